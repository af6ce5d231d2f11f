/*
 * Checks that ErrorMessage turns stitcher codes into user texts. It builds a real
 * StitchingCameraActivity from a JSON CameraConfig, takes the StitchingCameraFragment hosted at
 * R.id.main, and passes it with a fresh ImageStitcher to ErrorMessage. Some codes must map to the
 * fragment's string resources, one code must give null, and codes without their own text must give
 * exactly what the stitcher returns.
 */
package com.dratelor.retail.stitch.integration.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.dratelor.cvml.ImageStitcher;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.integration.StitchingCameraActivity;
import com.dratelor.retail.stitch.integration.fragment.video.StitchingCameraFragment;
import com.dratelor.retail.stitch.utils.CameraConfig;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class ErrorMessageTest {

    @Test
    public void codesMapToTheFreedomTextsAndUnknownOnesToTheStitcher() {
        // Called before the activity is built, as every screen-building test here does.
        Device.present();
        CameraConfig config = new CameraConfig();
        config.setUserSelectedStitchingMode(3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StitchingCameraActivity.class)
                .putExtra("data", new Gson().toJson(config)).putExtra("isDeviceSupportVideoStitching", true);
        StitchingCameraFragment fragment = (StitchingCameraFragment) Robolectric.buildActivity(StitchingCameraActivity.class,
                intent).setup().get().getSupportFragmentManager().findFragmentById(R.id.main);
        ImageStitcher stitcher = new ImageStitcher();
        ErrorMessage messages = new ErrorMessage(stitcher, fragment);

        // Pairs of {code, expected string resource}; several codes share one text, e.g. both
        // feature and match warnings give missing_tips.
        int[][] texts = {{ErrorMessage.WARN_INVALID_ORIENTATION, R.string.stitching_fail},
                {ErrorMessage.TASK_FAILED_TO_STITCH, R.string.stitching_fail},
                {ErrorMessage.WARN_NOT_ENOUGH_FEATURES, R.string.missing_tips},
                {ErrorMessage.WARN_FAILED_TO_MATCH, R.string.missing_tips},
                {ErrorMessage.WARN_MOVING_TOO_FAST, R.string.not_move},
                {ErrorMessage.TASK_RESET_TRACKING, R.string.reset_tracking},
                {ErrorMessage.FATAL_INVALID_DIRECTORY, R.string.invalid_directory},
                {ErrorMessage.FATAL_GYROSCOPE_NOT_FOUND, R.string.gyroscope_not_found}};
        for (int[] text : texts) {
            assertEquals(fragment.getString(text[1]), messages.errorMessage(text[0]));
        }
        // This code deliberately yields no message at all rather than a fallback.
        assertNull(messages.errorMessage(ErrorMessage.WARN_OUTSIDE_ROI_FOR_SHOOTING));
        // Codes without their own entry fall through to the stitcher's text, compared on the same
        // stitcher instance.
        for (int code : new int[]{ErrorMessage.WARN_YAW_TOO_LARGE, ErrorMessage.TASK_CANNOT_DELETE_FIRST_IMAGE,
                ErrorMessage.FATAL_INVALID_PREVIEW_SIZE}) {
            assertEquals(stitcher.errorMessage(code), messages.errorMessage(code));
        }
    }
}
