/*
 * Hosts the Flutter UI and connects a Dart method channel to the DratelorCamera stitching camera.
 * When Dart calls "dratelorChannel", a CameraConfig is built from the call's arguments or from
 * fixed defaults. It is serialized with Gson and handed to the camera together with a
 * PhotoStitchCallback that holds the call's result, so Dart gets its reply only when capture ends
 * or fails. Engine setup also turns on Firebase messaging, stores the FCM token where Flutter can
 * read it, creates a notification channel and, on API 33+, asks for notification permission.
 * onActivityResult shows toasts for request codes 1 and 2.
 */
package com.garnevik.gulf

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import com.dratelor.retail.stitch.DratelorCamera
import com.dratelor.retail.stitch.utils.CameraConfig
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.google.gson.Gson

import stitch.bridge.FcmTokenStore
import stitch.bridge.PhotoStitchCallback

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity: FlutterFragmentActivity() {

    /**
     * Name, description and id of the one notification channel built in createNotificationChannel;
     * notifications must name this id to get its sound and importance.
     */
    private val notificationChannelName = "Garnevik Notifications"
    private val notificationChannelDescription = "Garnevik notification channel"
    private val notificationChannelId = "coke_notification_channel"
    private val logTag = "FLUTTER_TAG"

    companion object{
        /**
         * Kept in the companion so it outlives a single handler call; each new "dratelorChannel"
         * call overwrites it.
         */
        private var pendingResult: MethodChannel.Result? = null
    }

    /**
     * Dart must open the channel under this name; the method name checked inside the handler is a
     * different string, "dratelorChannel".
     */
    private val dratelorChannelName = "cloboticschannel"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Plugins are registered before Firebase setup and the handler, and initFirebaseServices
        // runs again each time the engine is configured.
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        initFirebaseServices()
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            dratelorChannelName
        ).setMethodCallHandler {
            call: MethodCall, result: MethodChannel.Result ->
            // This method is invoked on the main thread.
            if (call.method == "dratelorChannel") {
                val cameraConfig = CameraConfig()
                // Whether "userSelectedStitchingMode" is present decides between Dart's values and
                // the defaults; when it is, all four keys are read, and Number.toInt() accepts an
                // Integer or a Long from the channel codec.
                if (call.hasArgument("userSelectedStitchingMode")) {
                    cameraConfig.isAllowSelectStitchingMode =
                        call.argument<Any>("isAllowSelectStitchingMode") as Boolean
                    cameraConfig.userSelectedStitchingMode =
                        (call.argument<Any>("userSelectedStitchingMode") as Number).toInt()
                    cameraConfig.stitchingMinCount =
                        (call.argument<Any>("stitchingMinCount") as Number).toInt()
                    cameraConfig.stitchingMaxCount =
                        (call.argument<Any>("stitchingMaxCount") as Number).toInt()
                } else {
                    // With no Dart arguments the fields get fixed values: selection allowed, mode
                    // 3, min count 2, max count 3.
                    cameraConfig.isAllowSelectStitchingMode = true
                    cameraConfig.userSelectedStitchingMode = 3
                    cameraConfig.stitchingMinCount = 2
                    cameraConfig.stitchingMaxCount = 3
                }

                // The callback receives this same result object, so PhotoStitchCallback sends the
                // success or error later and this handler does not.
                pendingResult = result
                try {
                    // The callback is set before capture starts, so events raised once capture
                    // runs already have a receiver.
                    DratelorCamera.getInstance()
                        .setStitchingCameraCallback(
                            PhotoStitchCallback(
                                pendingResult
                            )
                        )
                    // The config is passed as Gson JSON; the last argument, 1, is the same number
                    // onActivityResult checks as requestCode 1.
                    DratelorCamera.getInstance()
                        .startCameraStitching(
                            this@MainActivity,
                            Gson().toJson(cameraConfig),
                            1
                        )
                } catch (ex: Exception) {
                    // Only exceptions thrown while starting the camera land here; later failures
                    // reach this result through the callback.
                    result.error("UNAVAILABLE", "Camera not available.", ex.message)
                }
            } else {
                // Any other method name gets notImplemented, which Dart sees as a
                // MissingPluginException.
                result.notImplemented()
            }
        }
    }

    /**
     * Turns on FCM auto-init, starts the asynchronous token fetch, creates the channel and may
     * then ask for permission; none of these steps waits for the one before it.
     */
    fun initFirebaseServices(): Unit {

        Firebase.messaging.isAutoInitEnabled = true

        fetchFcmToken()

        createNotificationChannel()

        // From API 33 notifications need the runtime permission; ask once it is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun createNotificationChannel() {
        // Points at the raw resource named sound in this app's package; it is used only when the
        // channel is created on API 26+.
        val soundUri =
            Uri.parse("android.resource://" + applicationContext.packageName + "/raw/sound")
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //AudioAttribute to set notification is music and not ring tone
            val att = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_ALARM).build()

            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(notificationChannelId, notificationChannelName, importance)
            channel.description = notificationChannelDescription
            channel.enableLights(true)
            channel.enableVibration(true)
            //set custom notification sound here
            channel.setSound(soundUri, att)
            channel.setShowBadge(true)
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun fetchFcmToken(): Unit {
        // The listener runs after the token task completes; a failed task only logs a warning and
        // leaves any stored token unchanged.
        Firebase.messaging.token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(logTag, "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result
            val msg = "FCM Registration token: $token"
            Log.d(logTag, msg)
            // The token is written to Flutter's shared preferences file so Dart code can read it;
            // the log after saving reads it back from the same store.
            val store = FcmTokenStore(applicationContext)
            store.saveToken(token)
            Log.d(logTag, store.getToken())
        }
    }


    private fun onNotificationPermissionResult(granted: Boolean) {
    }

    /**
     * Created as a property initializer, so the launcher exists before the activity starts, which
     * registerForActivityResult requires.
     */
    private val requestNotificationPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { isGranted: Boolean ->
            onNotificationPermissionResult(isGranted)
        }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(
            requestCode,
            resultCode,
            data
        )
        // requestCode 1 with any result other than RESULT_OK shows a cancel toast, and requestCode
        // 2 with RESULT_OK shows a success toast; every other combination does nothing beyond the
        // super call.
        if (requestCode == 1 && resultCode != RESULT_OK) {
            Toast.makeText(
                this,
                "Survey request canceled,Please try again.",
                Toast.LENGTH_SHORT
            ).show()
            return
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            Toast.makeText(
                this,
                "Image Capture Success",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
