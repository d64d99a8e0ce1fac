/*
 * Receives push messages: one with a notification body shows a notification that opens
 * MainActivity with the message's "url" value, and a data-only message with "sync" set to "true"
 * starts MainActivity.syncData. The current token lives in a volatile static field written by
 * storeToken and t and read by getToken.
 */
package br.com.melvotec;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import b3.i_2;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import common.Drawables;

import app.sync.SessionSyncAdapter;

import java.util.Objects;

public class MelvotecFirebaseMessagingService extends FirebaseMessagingService {
    private static final String logTag = MelvotecFirebaseMessagingService.class.getName();
    private static volatile String fcmToken;

    /**
     * Starts a token request and polls at most twice with 200 ms sleeps, blocking the caller up to
     * about 400 ms; it returns null if nothing arrived, and returns at once when a token is
     * already stored.
     */
    public static String getToken() {
        FirebaseMessaging.n().q().b(MelvotecFirebaseMessagingService::storeToken);

        // Aguarda a geração do token
        int i = 1;

        while(fcmToken == null && i < 3) {
            try {
                Thread.sleep(200);
            } catch (Exception ignored) { }

            i++;
        }

        return fcmToken;
    }

    /**
     * Keeps the task's i() value only when m() returns true; otherwise the field stays unchanged.
     */
    private static void storeToken(i_2 task) {
        if(task.m())
            fcmToken = (String)task.i();
    }

    @Override
    public void t(String token) {
        Log.d(logTag, "Refreshed token");

        saveToken(token);
    }

    private void saveToken(String token) {
        fcmToken = token;
    }

    /**
     * Chamado quando uma notificação é recebida
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        if(message.q() != null && message.q().a() != null) {
            Log.d(logTag, message.q().a());

            // With syncApp set to "true", no notification is shown unless SessionSyncAdapter finds
            // native sync data in the MELVOTEC_DB preferences.
            if(Objects.equals(message.o().get("syncApp"), "true") && !SessionSyncAdapter.hasNativeSyncData(getSharedPreferences("MELVOTEC_DB", Context.MODE_PRIVATE)))
                return;

            Intent intent = new Intent(this, MainActivity.class);

            intent.putExtra("url", message.o().get("url"));

            // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an earlier pending
            // intent, so each shown notification opens the latest url.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            NotificationCompat.Builder builder;

            // From API 26 the builder takes a channel ID; posting to a channel that doesn't exist
            // shows nothing.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                builder = new NotificationCompat.Builder(this, "HIGH_IMPORTANCE_NOTIFICATION_CHANNEL");
            else
                builder = new NotificationCompat.Builder(this);

            builder
                .t(Drawables.notificationIcon)
                .j(message.q().c())
                .i(message.q().a())
                .addAction(
                    Drawables.notificationIcon,
                    "Visualizar",
                    pendingIntent
                )
                .h(pendingIntent)
                .e(true);

            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                builder.r(NotificationManager.IMPORTANCE_MAX);

            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            // Fixed ID 0 makes each new notification replace the previous one.
            notificationManager.notify(0, builder.b());
        } // Mensagem de dados pedindo sincronização
        else if(Objects.equals(message.o().get("sync"), "true")) {
            MainActivity.syncData(
                getApplicationContext(),
                getSharedPreferences("MELVOTEC_DB", Context.MODE_PRIVATE)
            );
        }
    }
}
