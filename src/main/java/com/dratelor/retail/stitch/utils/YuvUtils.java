package com.dratelor.retail.stitch.utils;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Yuv工具类
 */
public class YuvUtils {

    static {
        // The native methods below resolve against this library, so it must load before any of
        // them is called; if it is missing, loading this class fails.
        System.loadLibrary("DratelorCamera");
    }

    /**
     * Values accepted as imageType by getBytesFromImageAsType to pick the chroma layout of the
     * returned buffer.
     */
    public static final int YUV420P = 0;
    public static final int YUV420SP = 1;
    public static final int NV21 = 2;

    /**
     * 保存Yuv数据到图片中
     *
     * @param nv21     Yuv数据
     * @param filePath 图片路径
     * @param width    图片宽度
     * @param height   图片高度
     * @return 保存结果
     */
    public static native int saveNV21ByteToImage(byte[] nv21, byte[] filePath, int width, int height);

    /**
     * i420转换为rgba
     * @param src  yuv数据
     * @param srcWidth 宽
     * @param srcHeight 高
     * @param stride 跨度
     * @param dst  rgbadata
     */
    public static native int i420ToRgba(int colorFormat, byte[] src, int srcWidth, int srcHeight, int stride, byte[] dst, int outWidth, int outHeight, int outStride);

    public static native int i420ToRgba(int colorFormat, byte[] src, byte[] dst, int width, int height);

    /**
     * Yuv420sp 缩放
     *
     * @param src       需要缩放的数据
     * @param srcw      宽度
     * @param srch      高度
     * @param dst       缩放后的数据
     * @param dstw      宽度
     * @param dsth      高度
     * @param mode      缩放模式
     * @param use_yuv_p 目标数据是否是YUV420P
     */
    public static native void i420Scale(byte[] src, int srcw, int srch, byte[] dst, int dstw, int dsth, int mode, boolean use_yuv_p);

    /**
     * Nv21 缩放
     *
     * @param data   需要缩放的数据
     * @param srcw   宽度
     * @param srch   高度
     * @param dst    缩放后的数据
     * @param dstw   宽度
     * @param dsth   高度
     * @param method 缩放模式
     */
    public static native void nV21Scale(byte[] data, int srcw, int srch, byte[] dst, int dstw, int dsth, int method);

    /**
     * ABGR rgba缩放
     *
     * @param srcAbgr      需要缩放的ABGR数据
     * @param width        原始宽度
     * @param height       原始高度
     * @param outAbgr      缩放后的ABGR数据
     * @param outWidth     输出ABGR宽
     * @param outHeight    输出ABGR高
     * @param scaleToWidth scale的宽
     */
    public static native void rgbaScale(int colorFormat, byte[] srcAbgr, int width, int height, byte[] outAbgr, int outWidth, int outHeight, int scaleToWidth);

    /**
     * ABGR数据转换为Yu12
     *
     * @param colorFormat  abgr的颜色格式
     * @param abgr         需要转换的数据
     * @param yuv          转换后的数据
     * @param width  图片宽度
     * @param height 图片高度
     */
    public static native int rgbaToI420(int colorFormat, byte[] abgr, byte[] yuv, int width, int height);

    public static native int rgbaToI420WithStride(int colorFormat, byte[] abgr, int inStride, byte[] yuv, int inWidth, int inHeight, int outStride, int outWidth, int outHeight);

    /**
     * Yuv420sp数据转换为Yu12
     *
     * @param yuv_sp        需要转换的数据
     * @param yuv_p         转换后的数据
     * @param width         图片宽度
     * @param height        图片高度
     */
    public static native void nV21ToI420(byte[] yuv_sp, byte[] yuv_p, int width, int height, boolean isNv12OrYuv10t);

    /**
     * NV21 to I420
     *
     * @param nv21   nv21 数据
     * @param width  宽
     * @param height 高
     * @param i420   i420
     * @param mode   rotate
     */
    public static native void nV21ToI420Rotate(byte[] nv21, int width, int height, byte[] i420, int mode, boolean isYuv10T);

    /**
     * RGBA数据转换为YUV420sp数据
     *
     * @param abgr       需要转换的数据
     * @param yuv_sp     转换后的数据
     * @param width      图片宽度
     * @param height     图片高度
     */
    public static native int rgbaToNV21(byte[] abgr, byte[] yuv_sp, int width, int height);

    public static native void i420ToNV21(byte[] yuv_p, byte[] yuv_sp, int width, int height, boolean isYuv10T);

    /**
     * nv21 旋转
     *
     * @param data   源数据
     * @param width  宽
     * @param height 高
     * @param out    旋转后数据
     * @param mode   角度
     */
    public static native void rotateNV21(byte[] data, int width, int height, byte[] out, int mode);

    /**
     * argb Rotate
     *
     * @param src    源数据
     * @param dst    输出
     * @param width  宽
     * @param height 高
     * @param mode   角度
     * @return 返回
     */
    public static native int argbRotate(byte[] src, byte[] dst, int width, int height, int mode);

    public static byte[] getBytesFromImageAsType(Image image, int imageType) {
        try {
            //读取YuvData
            Image.Plane[] planes = image.getPlanes();

            //y data
            int width = image.getWidth();
            int height = image.getHeight();
            int ySize = width * height;

            //i420包含yuv
            byte[] nv21 = new byte[ySize * ImageFormat.getBitsPerPixel(ImageFormat.YV12) / 8];

            int uvSize = ySize / 4;
            int pos = 0, row_stride, pixel_stride;
            byte[] u_data = new byte[uvSize];
            byte[] v_data = new byte[uvSize];

            //数据填充
            int uIndex = 0;
            int vIndex = 0;
            for (int planeIndex = 0; planeIndex < planes.length; planeIndex++) {
                pixel_stride = planes[planeIndex].getPixelStride();
                row_stride = planes[planeIndex].getRowStride();
                ByteBuffer buffer = planes[planeIndex].getBuffer();


                // Copies the whole plane, row padding included; the loops below pick out the
                // samples.
                byte[] planeData = new byte[buffer.capacity()];
                buffer.get(planeData);

                //确认YUV数据
                if (planeIndex == 0) {
                    //y数据，逐行去掉row_stride的填充
                    for (int row = 0, loc = 0; row < height; row++) {
                        // Copies only width bytes per row and steps loc by row_stride, dropping
                        // the padding at the end of each row.
                        System.arraycopy(planeData, loc, nv21, pos, width);
                        loc += row_stride;
                        pos += width;
                    }
                } else if (planeIndex == 1) {
                    //u数据，按pixel_stride取样
                    for (int row = 0, loc = 0; row < height / 2; row++) {
                        // width/2 and height/2 truncate, so odd dimensions drop the last chroma
                        // column and row.
                        for (int col = 0; col < width / 2; col++) {
                            u_data[uIndex] = (planeData[loc]);
                            loc += pixel_stride;
                            uIndex++;
                        }
                        if (pixel_stride == 2) {
                            // With pixel_stride 2 the inner loop advanced loc by width bytes
                            // (width/2 samples × 2), so this skips the rest of the padded row to
                            // reach the next row start. A pixel_stride other than 1 or 2 gets no
                            // correction.
                            loc += row_stride - width;
                        } else if (pixel_stride == 1) {
                            loc += row_stride - width / 2;
                        }
                    }
                } else if (planeIndex == 2) {
                    //v数据，按pixel_stride取样
                    for (int row = 0, loc = 0; row < height / 2; row++) {
                        for (int col = 0; col < width / 2; col++) {
                            v_data[vIndex] = (planeData[loc]);
                            loc += pixel_stride;
                            vIndex++;
                        }
                        if (pixel_stride == 2) {
                            loc += row_stride - width;
                        } else if (pixel_stride == 1) {
                            loc += row_stride - width / 2;
                        }
                    }
                }
            }
            // pos now points just past the Y plane. YUV420P writes the whole U plane, then the
            // whole V plane. YUV420SP interleaves U,V and NV21 interleaves V,U. Any other
            // imageType leaves the chroma area all zero.
            switch (imageType) {
                case NV21:
                    for (int i = 0; i < v_data.length; i++) {
                        nv21[pos++] = v_data[i];
                        nv21[pos++] = u_data[i];
                    }
                    break;
                case YUV420P:
                    System.arraycopy(u_data, 0, nv21, pos, u_data.length);
                    pos += u_data.length;
                    System.arraycopy(v_data, 0, nv21, pos, v_data.length);
                    break;
                case YUV420SP:
                    for (int i = 0; i < v_data.length; i++) {
                        nv21[pos++] = u_data[i];
                        nv21[pos++] = v_data[i];
                    }
                    break;
            }
            return nv21;
        } catch (Exception e) {
            // Only the failure path closes the image here and returns null; on success the caller
            // keeps the image and must close it.
            if (image != null) {
                image.close();
            }
            return null;
        }
    }

}
