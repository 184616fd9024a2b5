/*
 * Stand-in for Firebase Cloud Messaging's received message (Firebase is not served here): the
 * host's part fills it with the push's data, collapse key and notification part.
 */
package com.google.firebase.messaging;

import android.net.Uri;

import java.util.Map;

/**
 * Returns the values given to its constructors as they are, so getData may return null here;
 * Firebase parses a Bundle and gives an empty map.
 */
public class RemoteMessage {
    private final Map<String, String> data;
    private final String collapseKey;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, String collapseKey, Notification notification) {
        this.data = data;
        this.collapseKey = collapseKey;
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final String channelId;
        private final Uri imageUrl;

        public Notification(String title, String body, String channelId, Uri imageUrl) {
            this.title = title;
            this.body = body;
            this.channelId = channelId;
            this.imageUrl = imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getChannelId() {
            return channelId;
        }

        public Uri getImageUrl() {
            return imageUrl;
        }
    }
}
