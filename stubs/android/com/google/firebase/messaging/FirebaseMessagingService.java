// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served here): the Service that the
// platform binds for com.google.firebase.MESSAGING_EVENT, with no-op callbacks for the subclass.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Never called in this stub, while FCM calls it with each incoming message.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called with a new token. */
    public void t(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
