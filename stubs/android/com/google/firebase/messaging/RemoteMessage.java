// Stand-in for Firebase Cloud Messaging's RemoteMessage (not served here): a data map and an optional
// notification.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * A title or body makes a notification message; without both it is a data message.
     */
    public RemoteMessage(Map<String, String> data, String title, String body) {
        this.data = data;
        this.notification = title == null && body == null ? null : new Notification(title, body);
    }

    /** The data map. */
    public Map<String, String> o() {
        return data;
    }

    /** The notification, or null for a data message. */
    public Notification q() {
        return notification;
    }

    /**
     * Only the title and body are kept, while FCM's RemoteMessage.Notification also has fields
     * such as icon, channel id and click action.
     */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        /** The body. */
        public String a() {
            return body;
        }

        /** The title. */
        public String c() {
            return title;
        }
    }
}
