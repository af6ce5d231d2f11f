package com.dratelor.retail.stitch.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.Image;
import android.util.Size;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Camera, YUV and bitmap helpers.
 */
public class CameraUtils {

    /**
     * Preview frames go through Java and the stitching library on every frame, so sizes whose
     * short side is above this are not used.
     */
    private static final int MAX_PREVIEW_SHORT_SIDE = 1080;

    private static CameraUtils mCameraUtils;

    public static synchronized CameraUtils getInstance() {
        if (mCameraUtils == null) {
            mCameraUtils = new CameraUtils();
        }
        return mCameraUtils;
    }

    /**
     * True when the long and short sides are in the ratio ratioW:ratioH, within 1%. A ratio of
     * 0:0 accepts any size.
     */
    private static boolean isRatio(int width, int height, int ratioW, int ratioH) {
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        return ratioW == 0 || Math.abs(longSide * ratioH - shortSide * ratioW) * 100 <= shortSide * ratioW;
    }

    /**
     * The largest size of the given ratio whose short side is at most 1080, or null.
     */
    private static Camera.Size pickSize(List<Camera.Size> sizes, int ratioW, int ratioH) {
        Camera.Size best = null;
        if (sizes == null) {
            return null;
        }
        for (Camera.Size size : sizes) {
            if (isRatio(size.width, size.height, ratioW, ratioH)
                    && Math.min(size.width, size.height) <= MAX_PREVIEW_SHORT_SIDE
                    && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        return best;
    }

    /**
     * 4:3 preview size for video stitching: the largest one with a short side of at most 1080,
     * or null when there is none.
     */
    public static Camera.Size getPreviewSize4B3(List<Camera.Size> sizes) {
        return pickSize(sizes, 4, 3);
    }

    /**
     * Same rule as getPreviewSize4B3, for camera2 output sizes.
     */
    public static boolean havePreviewSize4B3(Size[] sizes) {
        if (sizes != null) {
            for (Size size : sizes) {
                if (isRatio(size.getWidth(), size.getHeight(), 4, 3)
                        && Math.min(size.getWidth(), size.getHeight()) <= MAX_PREVIEW_SHORT_SIDE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Preview size for classic capture: the largest 16:9 size with a short side of at most 1080,
     * else the largest size of any ratio within that bound, else null.
     */
    public Camera.Size getPreviewSize(List<Camera.Size> sizes) {
        Camera.Size size = pickSize(sizes, 16, 9);
        return size != null ? size : pickSize(sizes, 0, 0);
    }

    /**
     * Sets the supported fps range with the highest maximum, and of those the highest minimum,
     * for a steady frame rate. Leaves the parameters alone when the camera lists no ranges.
     */
    public void setPreviewFpsRange(Camera.Parameters parameters) {
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges == null || ranges.isEmpty()) {
            return;
        }
        int[] best = ranges.get(0);
        for (int[] range : ranges) {
            int max = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            int bestMax = best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            if (max > bestMax || (max == bestMax
                    && range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] > best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])) {
                best = range;
            }
        }
        parameters.setPreviewFpsRange(best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
    }

    /**
     * Degrees for Camera.setDisplayOrientation, from the display rotation and the sensor
     * orientation of the camera.
     */
    public int getCameraDisplayOrientation(Activity activity, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // the front camera is mirrored
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Writes the bitmap to path: PNG for ".png", WEBP for ".webp", JPEG otherwise. Returns true
     * when the file was written.
     */
    public static boolean saveBitmapToSDCard(Bitmap bitmap, String path) {
        String lower = path.toLowerCase();
        Bitmap.CompressFormat format = lower.endsWith(".png") ? Bitmap.CompressFormat.PNG
                : lower.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 95, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes an NV21 frame as the JPEG dir + fileName (dir ends with a separator) and returns the
     * file, or null when it could not be written. The frame is turned into ARGB pixels here and
     * encoded through Bitmap.
     */
    public static File saveYUVDataToSDCard(String dir, byte[] nv21, int width, int height, String fileName) {
        int frameSize = width * height;
        int[] argb = new int[frameSize];
        for (int row = 0; row < height; row++) {
            int uv = frameSize + (row >> 1) * width;
            int u = 0;
            int v = 0;
            for (int col = 0; col < width; col++) {
                int y = Math.max((nv21[row * width + col] & 0xff) - 16, 0);
                if ((col & 1) == 0) {
                    // NV21 keeps V before U for each 2x2 block
                    v = (nv21[uv++] & 0xff) - 128;
                    u = (nv21[uv++] & 0xff) - 128;
                }
                // BT.601 in fixed point, 10 fractional bits
                int y1192 = 1192 * y;
                int r = Math.min(Math.max(y1192 + 1634 * v, 0), 262143);
                int g = Math.min(Math.max(y1192 - 833 * v - 400 * u, 0), 262143);
                int b = Math.min(Math.max(y1192 + 2066 * u, 0), 262143);
                argb[row * width + col] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        File file = new File(dir + fileName);
        boolean saved = saveBitmapToSDCard(bitmap, file.getPath());
        bitmap.recycle();
        return saved ? file : null;
    }

    /**
     * Copies a YUV_420_888 image into an NV21 array, honouring row and pixel strides, so the
     * image can be closed afterwards. reuse is filled and returned when it has the right size.
     * Rows are read straight from the plane buffers, so rowBuf is not needed and may be null.
     */
    public static byte[] YUV_420_888toNV21_v2(byte[] reuse, byte[] rowBuf, Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int ySize = width * height;
        int size = ySize + (width / 2) * (height / 2) * 2;
        byte[] nv21 = reuse != null && reuse.length == size ? reuse : new byte[size];
        Image.Plane[] planes = image.getPlanes();

        ByteBuffer y = planes[0].getBuffer();
        int rowStride = planes[0].getRowStride();
        int pixelStride = planes[0].getPixelStride();
        for (int row = 0; row < height; row++) {
            if (pixelStride == 1) {
                y.position(row * rowStride);
                y.get(nv21, row * width, width);
            } else {
                for (int col = 0; col < width; col++) {
                    nv21[row * width + col] = y.get(row * rowStride + col * pixelStride);
                }
            }
        }

        // U and V planes share row and pixel strides; NV21 interleaves them V first.
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        rowStride = planes[1].getRowStride();
        pixelStride = planes[1].getPixelStride();
        int pos = ySize;
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int index = row * rowStride + col * pixelStride;
                nv21[pos++] = v.get(index);
                nv21[pos++] = u.get(index);
            }
        }
        return nv21;
    }

    /**
     * Builds a bitmap from RGB bytes, 3 a pixel, row by row.
     */
    public static Bitmap rgbToBitmap(byte[] rgb, int width, int height) {
        int[] pixels = new int[width * height];
        if (rgb == null || rgb.length < pixels.length * 3) {
            throw new IllegalArgumentException("RGB data does not match " + width + "x" + height);
        }
        for (int i = 0, j = 0; i < pixels.length; i++, j += 3) {
            pixels[i] = 0xff000000 | ((rgb[j] & 0xff) << 16) | ((rgb[j + 1] & 0xff) << 8) | (rgb[j + 2] & 0xff);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Text for a non-zero result of the stitching library: code n selects hints[n]; a code
     * outside the array selects the first entry, the generic one. Empty when there are no hints.
     */
    public static String getHintError(int code, String[] hints) {
        if (hints == null || hints.length == 0) {
            return "";
        }
        return code >= 1 && code < hints.length ? hints[code] : hints[0];
    }
}
