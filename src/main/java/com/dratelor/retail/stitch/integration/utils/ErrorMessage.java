package com.dratelor.retail.stitch.integration.utils;

import com.dratelor.cvml.ImageStitcher;
import com.dratelor.retail.stitch.R;
import com.dratelor.retail.stitch.integration.fragment.video.StitchingCameraFragment;

/**
 * Maps stitcher result codes to user-facing text. Codes are grouped by hundreds: 1xx are warnings,
 * 2xx task events, 3xx fatal errors. Every string comes from the fragment, so the fragment must be
 * attached to a context when a message is looked up, or Fragment.getString throws.
 */
public class ErrorMessage {
    ImageStitcher mStitcher;
    StitchingCameraFragment mFragment;

    public ErrorMessage(ImageStitcher stitcher, StitchingCameraFragment fragment) {
        mStitcher = stitcher;
        mFragment = fragment;
    }

    /**
     * Chooses between two tables with isFreedom. The tables differ only for
     * WARN_INVALID_ORIENTATION, WARN_OUTSIDE_ROI_FOR_SHOOTING and TASK_FAILED_TO_STITCH, so a new
     * code has to be added to both switches to keep them in step.
     */
    public String errorMessage(int code) {
        if (isFreedom()) {
            return freedomErrorMessage(code);
        }
        switch (code) {
            case WARN_INVALID_ORIENTATION:
                return mFragment.getString(R.string.invalid_orientation);
            // WARN_NOT_ENOUGH_FEATURES and WARN_FAILED_TO_MATCH deliberately share the
            // missing_tips text.
            case WARN_NOT_ENOUGH_FEATURES:
                return mFragment.getString(R.string.missing_tips);
            case WARN_MOVING_TOO_FAST:
                return mFragment.getString(R.string.not_move);
            case WARN_FAILED_TO_MATCH:
                return mFragment.getString(R.string.missing_tips);
            case WARN_OUTSIDE_ROI_FOR_SHOOTING:
                return mFragment.getString(R.string.outside_roi_for_shooting);
            case TASK_RESET_TRACKING:
                return mFragment.getString(R.string.reset_tracking);
            case TASK_EXCEED_MAX_IMAGE_NUMBER:
                return mFragment.getString(R.string.exceed_max_image_number);
            case TASK_FAILED_TO_STITCH:
                return mFragment.getString(R.string.failed_to_stitch);
            case FATAL_INVALID_DIRECTORY:
                return mFragment.getString(R.string.invalid_directory);
            case FATAL_FAIL_TO_SAVE_IMAGE:
                return mFragment.getString(R.string.fail_to_save_image);
            case FATAL_INVALID_PANORAMA_SIZE:
                return mFragment.getString(R.string.invalid_panorama_size);
            case FATAL_INVALID_PREVIEW_ASPECT_RATIO:
                return mFragment.getString(R.string.invalid_priview_aspect_ratio);
            case FATAL_INVALID_MODEL:
                return mFragment.getString(R.string.invalid_model);
            case FATAL_OUT_OF_MEMORY:
                return mFragment.getString(R.string.out_of_memory);
            case FATAL_INVALID_CONFIG:
                return mFragment.getString(R.string.invalid_config);
            case FATAL_FAIL_TO_INFER:
                return mFragment.getString(R.string.fail_to_infer);
            case FATAL_INFER_WITH_UNINITIALIZED_MODEL:
                return mFragment.getString(R.string.unififialized_model);
            case FATAL_START_TASK_BEFORE_INITIALIZE_SDK:
                return mFragment.getString(R.string.un_initiakize_sdk);
            case FATAL_FAIL_TO_INIT_LOGGER:
                return mFragment.getString(R.string.fial_to_init_logger);
            case FATAL_GYROSCOPE_NOT_FOUND:
                return mFragment.getString(R.string.gyroscope_not_found);
            // Codes not listed here, such as FATAL_INVALID_PREVIEW_SIZE,
            // TASK_CANNOT_DELETE_FIRST_IMAGE and the distance and angle warnings, fall back to the
            // stitcher's own message text.
            default:
                return mStitcher.errorMessage(code);
        }
    }

    /**
     * Same mapping as errorMessage, except that orientation and stitch failures both read as
     * stitching_fail here. This method can return null, so callers must check the result before
     * showing it.
     */
    public String freedomErrorMessage(int code) {
        switch (code) {
            case WARN_INVALID_ORIENTATION:
                return mFragment.getString(R.string.stitching_fail);
            case WARN_NOT_ENOUGH_FEATURES:
                return mFragment.getString(R.string.missing_tips);
            case WARN_MOVING_TOO_FAST:
                return mFragment.getString(R.string.not_move);
            case WARN_FAILED_TO_MATCH:
                return mFragment.getString(R.string.missing_tips);
            // Returns null rather than text, so this warning produces no message in this mode.
            case WARN_OUTSIDE_ROI_FOR_SHOOTING:
                return null;
            case TASK_RESET_TRACKING:
                return mFragment.getString(R.string.reset_tracking);
            case TASK_EXCEED_MAX_IMAGE_NUMBER:
                return mFragment.getString(R.string.exceed_max_image_number);
            case TASK_FAILED_TO_STITCH:
                return mFragment.getString(R.string.stitching_fail);
            case FATAL_INVALID_DIRECTORY:
                return mFragment.getString(R.string.invalid_directory);
            case FATAL_FAIL_TO_SAVE_IMAGE:
                return mFragment.getString(R.string.fail_to_save_image);
            case FATAL_INVALID_PANORAMA_SIZE:
                return mFragment.getString(R.string.invalid_panorama_size);
            case FATAL_INVALID_PREVIEW_ASPECT_RATIO:
                return mFragment.getString(R.string.invalid_priview_aspect_ratio);
            case FATAL_INVALID_MODEL:
                return mFragment.getString(R.string.invalid_model);
            case FATAL_OUT_OF_MEMORY:
                return mFragment.getString(R.string.out_of_memory);
            case FATAL_INVALID_CONFIG:
                return mFragment.getString(R.string.invalid_config);
            case FATAL_FAIL_TO_INFER:
                return mFragment.getString(R.string.fail_to_infer);
            case FATAL_INFER_WITH_UNINITIALIZED_MODEL:
                return mFragment.getString(R.string.unififialized_model);
            case FATAL_START_TASK_BEFORE_INITIALIZE_SDK:
                return mFragment.getString(R.string.un_initiakize_sdk);
            case FATAL_FAIL_TO_INIT_LOGGER:
                return mFragment.getString(R.string.fial_to_init_logger);
            case FATAL_GYROSCOPE_NOT_FOUND:
                return mFragment.getString(R.string.gyroscope_not_found);
            // Unmapped codes fall back to the stitcher's own message text, as in errorMessage.
            default:
                return mStitcher.errorMessage(code);
        }
    }

    /**
     * Returns a constant true, so errorMessage always resolves through freedomErrorMessage.
     */
    public boolean isFreedom() {
        return true;
    }

    /**
     * @brief Invalid directory.
     */
    public static final int FATAL_INVALID_DIRECTORY = 300;
    /**
     * @brief Fail to save image.
     */
    public static final int FATAL_FAIL_TO_SAVE_IMAGE = 301;
    /**
     * @brief Invalid panorama image size.
     */
    public static final int FATAL_INVALID_PANORAMA_SIZE = 302;
    /**
     * @brief Invalid preview size.
     */
    public static final int FATAL_INVALID_PREVIEW_SIZE = 303;
    /**
     * @brief Invalid preview aspect ratio.
     */
    public static final int FATAL_INVALID_PREVIEW_ASPECT_RATIO = 304;
    /**
     * @brief Invalid model.
     */
    public static final int FATAL_INVALID_MODEL = 305;
    /**
     * @brief Invalid configuration.
     */
    public static final int FATAL_INVALID_CONFIG = 306;
    /**
     * @brief Out of memory.
     */
    public static final int FATAL_OUT_OF_MEMORY = 307;
    /**
     * @brief Uninitialized model.
     */
    public static final int FATAL_INFER_WITH_UNINITIALIZED_MODEL = 308;
    /**
     * @brief Fail to inference.
     */
    public static final int FATAL_FAIL_TO_INFER = 309;
    /**
     * @brief Start task before initialize SDK.
     */
    public static final int FATAL_START_TASK_BEFORE_INITIALIZE_SDK = 310;
    /**
     * @brief Fail to initialize logger.
     */
    public static final int FATAL_FAIL_TO_INIT_LOGGER = 311;
    /**
     * @brief Gyroscope is not found.
     */
    public static final int FATAL_GYROSCOPE_NOT_FOUND = 312;

    /**
     * @brief Exceed max image number.
     */
    public static final int TASK_EXCEED_MAX_IMAGE_NUMBER = 200;
    /**
     * @brief Failed to stitch images.
     */
    public static final int TASK_FAILED_TO_STITCH = 201;
    /**
     * @brief Reset tracking.
     */
    public static final int TASK_RESET_TRACKING = 202;
    /**
     * @brief Cannot delete first image.
     */
    public static final int TASK_CANNOT_DELETE_FIRST_IMAGE = 203;

    /**
     * @brief Invalid device orientation.
     */
    public static final int WARN_INVALID_ORIENTATION = 100;
    /**
     * @brief Not enough features detected in current image.
     */
    public static final int WARN_NOT_ENOUGH_FEATURES = 101;
    /**
     * @brief Failed to match features between current and previous images.
     */
    public static final int WARN_FAILED_TO_MATCH = 102;
    /**
     * @brief Outside RoI for shooting.
     */
    public static final int WARN_OUTSIDE_ROI_FOR_SHOOTING = 103;
    /**
     * @brief Distance is too far away from object.
     */
    public static final int WARN_DISTANCE_TOO_FAR = 104;
    /**
     * @brief Distance is too close to object.
     */
    public static final int WARN_DISTANCE_TOO_CLOSE = 105;
    /**
     * @brief The movement is too fast for recording image.
     */
    public static final int WARN_MOVING_TOO_FAST = 106;
    /**
     * @brief Yaw angle is too small for shooting.
     */
    public static final int WARN_YAW_TOO_SMALL = 107;
    /**
     * @brief Yaw angle is too large for shooting.
     */
    public static final int WARN_YAW_TOO_LARGE = 108;
    /**
     * @brief Pitch angle is too small for shooting.
     */
    public static final int WARN_PITCH_TOO_SMALL = 109;
    /**
     * @brief Pitch angle is too large for shooting.
     */
    public static final int WARN_PITCH_TOO_LARGE = 110;
    /**
     * @brief Roll angle is too small for shooting.
     */
    public static final int WARN_ROLL_TOO_SMALL = 111;
    /**
     * @brief Roll angle is too large for shooting.
     */
    public static final int WARN_ROLL_TOO_LARGE = 112;
}
