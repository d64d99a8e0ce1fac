/*
 * Feeds messages to the Firebase messaging service built by Robolectric and checks the
 * notifications it posts and the uploads it starts. Each test has its own service, notification
 * shadow and the private preferences file the service reads its pending entries from. A data entry
 * "url" makes the notification open MainActivity at that address; "syncApp" posts a notification
 * only while an entry is pending; "sync" uploads the pending entries to a local SyncServer. The
 * token test checks that the same token comes back on each call.
 */
package br.com.melvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.Map;

import app.sync.SessionSyncAdapterTest;
import backend.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class MelvotecFirebaseMessagingServiceTest {
    private final MelvotecFirebaseMessagingService service =
            Robolectric.buildService(MelvotecFirebaseMessagingService.class).create().get();
    private final ShadowNotificationManager notifications =
            shadowOf(service.getSystemService(NotificationManager.class));
    private final SharedPreferences prefs = service.getSharedPreferences("MELVOTEC_DB", Context.MODE_PRIVATE);

    @Test
    public void notificationMessageOpensTheAppAtItsUrl() {
        // A message with a url entry and a title and body posts one notification.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("url", "file:///android_asset/index.html#os"), "Título", "Corpo"));
        assertEquals(1, notifications.size());
        final Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Título", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Corpo", notification.extras.getString(Notification.EXTRA_TEXT));
        // Auto-cancel is set, so the notification goes away once tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The content intent opens MainActivity with the url as the extra it loads from.
        final Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("file:///android_asset/index.html#os", opened.getStringExtra("url"));
    }

    @Test
    public void syncAppNotificationNeedsPendingData() {
        final RemoteMessage message = new RemoteMessage(Map.of("syncApp", "true"), "Título", "Há dados a enviar");
        service.onMessageReceived(message);
        // With no pending entry stored, the syncApp message posts nothing.
        assertEquals(0, notifications.size());
        // commit() writes at once, so the entry is there for the next call.
        prefs.edit().putString("NativeSync1", "{}").commit();
        service.onMessageReceived(message);
        // With an entry pending, the same message posts one notification.
        assertEquals(1, notifications.size());
    }

    @Test
    public void syncDataMessageUploadsThePendingEntries() throws Exception {
        final SyncServer server = new SyncServer(0);
        // The server is stopped even when the upload wait fails.
        try {
            // Stores pending entries addressed to this server; two uploads are then awaited.
            SessionSyncAdapterTest.pending(prefs, server);
            service.onMessageReceived(new RemoteMessage(Map.of("sync", "true"), null, null));
            SessionSyncAdapterTest.awaitUploads(server, 2);
        } finally {
            server.stop();
        }
    }

    @Test
    public void tokenIsKept() {
        final String token = MelvotecFirebaseMessagingService.getToken();
        assertNotNull(token);
        // A second call returns the same token.
        assertEquals(token, MelvotecFirebaseMessagingService.getToken());
    }
}
