/*
 * Checks the Firebase messaging service and its worker. A message from a given sender and a new
 * token must log exactly three lines, in order, under the "MyFirebaseMsgService" tag. The nested
 * MyWorker, built with minimal WorkerParameters, must return success.
 */
package com.garnevik.gulf;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void serviceLogsMessagesAndTokensAndTheWorkerSucceeds() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender-1");
        // RemoteMessage reads the sender from the bundle's "from" key.
        service.onMessageReceived(new RemoteMessage(bundle));
        service.onNewToken("token-1");
        // A new token logs both the refresh and the hand-off to the server, after the message
        // line.
        assertEquals(Arrays.asList("From: sender-1", "Refreshed token: token-1", "sendRegistrationTokenToServer(token-1)"),
                ShadowLog.getLogsForTag("MyFirebaseMsgService").stream().map(log -> log.msg).collect(Collectors.toList()));

        // Only an id and empty input data are given; the other parameters are null or zero, which
        // doWork must tolerate.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                null, 0, null, null, null, null, null);
        assertEquals(ListenableWorker.Result.success(),
                new MyFirebaseMessagingService.MyWorker(RuntimeEnvironment.getApplication(), params).doWork());
    }
}
