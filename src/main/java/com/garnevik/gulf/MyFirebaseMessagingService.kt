/*
 * Receives Firebase Cloud Messaging events: incoming messages only log their sender, and a
 * refreshed token is logged and passed to sendTokenToServer, which also only logs. The nested
 * MyWorker is a WorkManager Worker whose doWork reports success at once without doing any work.
 */
package com.garnevik.gulf

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // TODO(developer): Handle FCM messages here.
        Log.d("MyFirebaseMsgService", "From: ${remoteMessage.from}")
    }

    override fun onNewToken(token: String) {
        Log.d("MyFirebaseMsgService", "Refreshed token: $token")

        sendTokenToServer(token)
    }

    class MyWorker(appContext: Context, workerParams: WorkerParameters) :
        Worker(appContext, workerParams) {

        override fun doWork(): Result {
            // TODO(developer): add long running task here.
            return Result.success()
        }
    }

    private fun sendTokenToServer(token: String?) {
        // Only logs the token; nothing is sent.
        Log.d("MyFirebaseMsgService", "sendRegistrationTokenToServer($token)")
    }
}
