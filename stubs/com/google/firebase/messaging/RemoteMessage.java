// Stand-in for Firebase Messaging, which can't be reached here (see README.md).
package com.google.firebase.messaging;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Messaging: a message, with its data and its notification, built by whoever
 * delivers it.
 */
public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    private RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data;
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final Uri imageUrl;

        Notification(String title, String body, Uri imageUrl) {
            this.title = title;
            this.body = body;
            this.imageUrl = imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public Uri getImageUrl() {
            return imageUrl;
        }
    }

    public static class Builder {
        private final String from;
        private final Map<String, String> data = new HashMap<>();
        private Notification notification;

        /**
         * This argument is the sender, returned by getFrom. In Firebase the builder's argument is
         * the recipient address instead.
         */
        public Builder(String from) {
            this.from = from;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        /**
         * Firebase's builder has no such setter, since only FCM attaches a notification. Here the
         * caller that builds the message supplies it.
         */
        public Builder setNotification(String title, String body, String imageUrl) {
            notification = new Notification(title, body, imageUrl == null ? null : Uri.parse(imageUrl));
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(from, new HashMap<>(data), notification);
        }
    }
}
