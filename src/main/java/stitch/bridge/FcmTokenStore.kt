/*
 * Reads and writes the FCM token in the "FlutterSharedPreferences" file under a
 * "flutter."-prefixed key, the naming used by Flutter's shared_preferences plugin, so Dart can
 * read the token.
 */
package stitch.bridge

import android.content.Context

class FcmTokenStore(context: Context) {

    private val tokenKey = "flutter.fcmToken"

    fun getToken(): String {
        // Returns an empty string when no token has been saved.
        return "${prefs.getString(tokenKey, "")}"
    }

    fun saveToken(value: String) {
        prefs.edit().putString(tokenKey, value).apply()
    }

    private val prefs = context.getSharedPreferences(
        "FlutterSharedPreferences",
        Context.MODE_PRIVATE,
    )
}
