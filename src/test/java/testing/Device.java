/*
 * Sets up the Robolectric application as a phone for tests. present() puts a back Camera1 camera,
 * six rotation and motion sensors, granted permissions and memory figures on the shadows of the
 * system services. present4K() runs present() first, then raises the memory and adds a camera2
 * device with its stream sizes and characteristics. Both return the one RuntimeEnvironment
 * application, so each call changes shadow state shared by the running test.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Size;


import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** The host's part for tests and launchers: presents the phone a user would hold, as a device would. */
public final class Device {
    private Device() {
    }

    /**
     * A back camera (Camera1, 4:3 preview sizes 320x240 and 640x480), rotation and motion sensors, permissions granted,
     * 2 GiB of memory with 1 GiB free.
     */
    public static Application present() {
        Application app = RuntimeEnvironment.getApplication();
        // 2L << 30 is 2,147,483,648 bytes (2 GiB); memory() records half of that, 1 GiB, as
        // available.
        memory(app, 2L << 30);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Orientation 90 means the camera image must be turned 90 degrees clockwise to be upright
        // in the display's natural orientation.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GAME_ROTATION_VECTOR,
                Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GRAVITY, Sensor.TYPE_GYROSCOPE}) {
            // Each type gets a fresh shadow sensor, so the sensor manager lists all six.
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS);
        return app;
    }

    /** Also a 4K-capable camera2 device: 4 GiB of memory and camera "0" with 16:9 and 4:3 YUV sizes up to 3840x2160. */
    public static Application present4K() {
        Application app = present();
        // This second call replaces the 2 GiB figure that present() set, giving 4 GiB total and 2
        // GiB available.
        memory(app, 4L << 30);
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[]{new Size(3840, 2160), new Size(1920, 1080), new Size(1440, 1080), new Size(640, 480)}) {
            // Each of the four sizes is added for both formats, so the YUV and still outputs offer
            // the same size list.
            sizes.addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(0x21 /* HAL_PIXEL_FORMAT_BLOB, JPEG as the map stores it */, size);
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-4, 4));
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{0, 2});
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // The characteristics are complete before they are registered, and the camera manager
        // shadow hands them back for id "0".
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        return app;
    }

    /**
     * Replaces the activity manager's memory info: availMem is always total / 2, so 4 GiB gives 2
     * GiB free.
     */
    private static void memory(Application app, long total) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = total;
        memory.availMem = total / 2;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }
}
