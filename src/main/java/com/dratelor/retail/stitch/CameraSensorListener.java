/*
 * Turns Android sensor readings into photo-taking gates and a feed for an image stitcher. Callers
 * use one shared instance from getInstance, set it up with one or both init overloads, then call
 * registerSensor to subscribe to the rotation vector sensor (or the accelerometer as a fallback),
 * plus the magnetic field, gravity and gyroscope sensors. After a stitcher is set and
 * sdkInitCompleted is called, each rotation matrix or gravity sample goes to
 * ImageStitcher.updateSensor. Magnetic and gravity samples drive a tilt check reported through
 * sensorDirectionEnablePhoto, and gyroscope samples drive a shake check reported on the UI thread.
 * releaseSensor unsubscribes, and destroy also drops the shared instance.
 */
package com.dratelor.retail.stitch;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.dratelor.cvml.ImageStitcher;

public class CameraSensorListener implements SensorEventListener {

    /**
     * destroy sets this to null, so the next getInstance builds a fresh object with default
     * tolerances and flags.
     */
    public static CameraSensorListener mCameraSensorListener= null;

    Activity mActivity;

    public static CameraSensorListener getInstance() {
        if (mCameraSensorListener == null) {
            mCameraSensorListener = new CameraSensorListener();
        }

        return  mCameraSensorListener;
    }

    public void destroy() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }


        mSensorCallback = null;
        mSensorManager = null;
        mCameraSensorListener = null;
        mStitcher = null;
    }

    /**
     * Sets up only the tilt check: allowPitch and allowRoll are tolerances in degrees, and
     * mStitcher is left unchanged.
     */
    public void init(Activity activity, boolean isCounterTop, float allowPitch, float allowRoll) {
        mActivity = activity;
        this.isCounterTop = isCounterTop;
        this.allowPitch = allowPitch;
        this.allowRoll = allowRoll;
        isUseSensor = !Build.MODEL.trim().equalsIgnoreCase("SM-T225");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The stitcher gets nothing until it is set and sdkInitCompleted has run. mWithGyroscope
        // picks exactly one source, matching the sensor that registerSensor subscribed.
        if (mStitcher != null && sdkInitCompleted) {
            if(!mWithGyroscope && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
                // Copies into the reused three-element mGravity array so the stitcher always gets
                // exactly x, y and z.
                for (int i = 0; i < 3; i++) {
                    mGravity[i] =  event.values[i];
                }
                mStitcher.updateSensor(mGravity);
            }
            if(mWithGyroscope && event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR){
                // The nine-element target makes this a 3x3 rotation matrix.
                SensorManager.getRotationMatrixFromVector(mRotationMatrix , event.values);
                mStitcher.updateSensor(mRotationMatrix);
            }
        }

        // These checks run whether or not a stitcher is present.
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
            magneticFieldValues = event.values;
            calculateOrientation();
        }else if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            gravityValues = event.values;
            calculateOrientation();
        }else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {

            // This is the angular speed magnitude in rad/s. For example (0.2, 0.2, 0.0) gives
            // about 0.28, which is not above mShakeThreshold, so the photo stays enabled.
            double angularSpeed = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);

            mCurrentAngularSpeed = angularSpeed;
            // This is the peak since the instance was created or a caller last reset it to 0; this
            // class only ever raises it.
            mMaxMoveSensor = Math.max(mMaxMoveSensor, mCurrentAngularSpeed);
            // mActivity must already be set by an init call. The UI-thread task reads
            // mCurrentAngularSpeed when it runs, so it may see a newer reading.
            mActivity.runOnUiThread(() -> updateShakeState());
        }
    }

    /**
     * Uses a strict comparison, so exactly 0.3 rad/s still counts as steady. The angle arguments
     * are always zero for the shake check.
     */
    private void updateShakeState() {
        if (mCurrentAngularSpeed > mShakeThreshold) {
            if (mSensorCallback != null)
                mSensorCallback.sensorShakeEnablePhoto(0.0f, 0.0f, false);
        } else {
            if (mSensorCallback != null)
                mSensorCallback.sensorShakeEnablePhoto(0.0f, 0.0f, true);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    /**
     * A null value means the listener is not registered; registerSensor only subscribes while this
     * is null.
     */
    SensorManager mSensorManager = null;


    float[] magneticFieldValues = new float[3];
    float[] gravityValues = new float[3];
    /**
     * Holds the latest azimuth, pitch and roll in radians from getOrientation.
     */
    float[] exifSensorValue     = new float[3];
    double mCurrentAngularSpeed = 0;
    public double mMaxMoveSensor = 0;
    /**
     * Angular speed limit in rad/s for the shake check.
     */
    double mShakeThreshold = 0.3;
    public final float mAllowMoveValue = 0.5f;      // 摇晃传感器移动值

    // 方向
    boolean isCounterTop = false;
    /**
     * Defaults in degrees, used until init overrides them.
     */
    float allowRoll = 35;
    float allowPitch = 35;

    // 监听接口
    public SensorCallback mSensorCallback = null;

    ImageStitcher mStitcher = null;
    boolean isDetectDirection = false;
    boolean sdkInitCompleted = false;   // sdk初始化完成的时候设置为true
    /**
     * True when the rotation vector sensor registered, which selects the rotation matrix feed over
     * raw accelerometer values.
     */
    public boolean mWithGyroscope = false;

    private final float[] mRotationMatrix = new float[9];
    private final float[] mGravity = new float[3];
    private final float[] mRotation = new float[9];

    boolean isUseSensor = false;

    /**
     * Private, so instances only come from getInstance.
     */
    private CameraSensorListener() {

    }

    /**
     * The callback is replaced on every call, but sensors are subscribed only once until
     * releaseSensor clears mSensorManager.
     */
    public void registerSensor(SensorCallback callback) {
        mSensorCallback = callback;
        if (mSensorManager == null){
            mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
            // registerListener returns false when no rotation vector sensor exists, and that
            // result picks the stitcher feed.
            mWithGyroscope = mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
            // 如果旋转矢量传感器没有注册上,则注册加速度计
            if(!mWithGyroscope){
                mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            }
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Keeps the shared instance and stitcher, so a later registerSensor can subscribe again.
     */
    public void releaseSensor() {
        if (mSensorManager != null){
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
        }

        mSensorCallback = null;
    }

    public void sdkInitCompleted(){
        sdkInitCompleted = true;
    }

    /**
     * Remapping axis Y to Z measures angles for a device held upright. Radians are converted to
     * degrees; for example, a pitch of -0.5 rad becomes about -28.6 degrees.
     */
    private void calculateOrientation() {
        float[] rotate = new float[9];
        SensorManager.getRotationMatrix(rotate, null, gravityValues, magneticFieldValues);

        float[] outRotate = new float[9];
        SensorManager.remapCoordinateSystem(rotate, SensorManager.AXIS_X, SensorManager.AXIS_Z, outRotate);

        float[] values = new float[3];
        SensorManager.getOrientation(outRotate, values);
        exifSensorValue = values;
        float azimuth = (float)(values[0]*180.0f/Math.PI);
        int sign = azimuth < 0f ? -1: azimuth==0f? 0 : 1;
        float pitch = (float) (values[1]*180.0f/Math.PI);
        float roll = (float)(values[2]*180.0f/Math.PI);
        // In counter-top mode, roll must lie within ±allowRoll, then pitch must be within
        // allowPitch of 90 degrees. With a tolerance of 35, a pitch of 50 fails (90 - 50 = 40) and
        // a pitch of 60 passes (90 - 60 = 30).
        if (isCounterTop) {
            if (roll < (-1 * allowRoll) || roll > allowRoll) {
                if (mSensorCallback != null)
                    mSensorCallback.sensorDirectionEnablePhoto(0.0f, roll, false);
                return;
            } else {
                if (90.0f - pitch > allowPitch) {
                    if (mSensorCallback != null)
                        mSensorCallback.sensorDirectionEnablePhoto(pitch, 0.0f, false);
                    return;
                }
                if (mSensorCallback != null) {
                    mSensorCallback.sensorDirectionEnablePhoto(0.0f, 0.0f, true);
                }
                return;
            }
        }

        // Each flag is true when its angle lies outside its tolerance.
        boolean inRoll = roll > allowRoll || roll < -1*allowRoll;
        boolean inPitch = pitch > allowPitch || pitch < -1*allowPitch;

        // Roll is reported when it is out of range and pitch is either in range or smaller in
        // magnitude. For example, with roll 40, pitch -50 and tolerances of 35, the pitch branch
        // reports -50. A tolerance of zero turns off that axis's check.
        if (allowRoll > 0.0f && inRoll && (inPitch && Math.abs(roll) > Math.abs(pitch) || !inPitch)) {
            if (mSensorCallback != null){
                mSensorCallback.sensorDirectionEnablePhoto(0.0f, roll, false);
            }
        } else if (inPitch && allowPitch > 0.0f) {
            if (mSensorCallback != null)
                mSensorCallback.sensorDirectionEnablePhoto(pitch, 0.0f, false);
        } else {
            if (mSensorCallback != null) {
                mSensorCallback.sensorDirectionEnablePhoto(0.0f, 0.0f, true);
            }
        }
    }

    /**
     * The failing angle is passed in degrees, with zero for the other axis. enable is true when
     * the check passes.
     */
    public  interface SensorCallback {
        // 方向检测     false表示检测未通过
        public void sensorDirectionEnablePhoto(float pitch, float roll, boolean enable);
        // 晃动检测   false表示晃动检测未通过
        public void sensorShakeEnablePhoto(float pitch, float roll, boolean enable);
    }

    /**
     * Sends one enable callback and clears the flag, so repeated calls do not send it again.
     */
    public void stopDetectDirection() {
        if (mSensorCallback != null) {
            if (isDetectDirection) {
                isDetectDirection = false;
                mSensorCallback.sensorDirectionEnablePhoto(0.0f, 0.0f, true);
            }
        }
    }

    /**
     * Sets the stitcher but keeps the tolerances and counter-top mode from the defaults or an
     * earlier init call.
     */
    public void init(Activity activity, ImageStitcher imageStitcher) {
        mActivity = activity;
        mStitcher = imageStitcher;
        isUseSensor = !Build.MODEL.trim().equalsIgnoreCase("SM-T225");
    }
}
