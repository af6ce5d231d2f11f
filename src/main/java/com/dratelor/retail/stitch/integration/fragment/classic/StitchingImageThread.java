/*
 * Converts a panorama given as RGB bytes into a bitmap, saves it to savePath and, when views were
 * given, shows the saved file in each of them. Saving runs on the calling thread, while loading is
 * posted to the UI thread and reads the file back through Glide with memory and disk caching off,
 * so a file rewritten at the same path is loaded fresh instead of from cache. When run() ends,
 * whether or not it failed, the bitmap is recycled and the byte array is dropped.
 */
package com.dratelor.retail.stitch.integration.fragment.classic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dratelor.retail.stitch.utils.CameraUtils;

public class StitchingImageThread implements Runnable {
    Activity mActivity;
    byte[] panoramaBytes;
    int panoramaWidth;
    int panoramaHeight;
    String savePath;
    Bitmap mBitmap = null;
    ImageView[] showViews;

    public StitchingImageThread(Activity activity, byte[] panoramaBytes,
                                int panoramaWidth, int panoramaHeight,
                                String savePath, ImageView... showViews) {
        this.mActivity = activity;
        this.panoramaBytes = panoramaBytes;
        this.panoramaWidth = panoramaWidth;
        this.panoramaHeight = panoramaHeight;
        this.savePath = savePath;
        this.showViews = showViews;
    }

    /**
     * Must run on the UI thread, which is why run() posts it there.
     */
    public void loadDataToView() {
        for (int i = 0; i < showViews.length; i++) {
            Glide.with(mActivity).load(savePath).skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE).into(showViews[i]);
        }
    }

    @Override
    public void run() {
        try {
            mBitmap = CameraUtils.rgbToBitmap(panoramaBytes, panoramaWidth,
                    panoramaHeight);
            CameraUtils.saveBitmapToSDCard(mBitmap, savePath);
            if (showViews != null && showViews.length > 0) {
                //load to show view
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadDataToView();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The bitmap can be recycled right after saving because the views load the file, not
            // this bitmap.
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
            }
            panoramaBytes = null;
        }
    }
}
