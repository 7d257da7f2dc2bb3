/*
 * Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage: Firebase is not served by
 * any registry here. A run or a test builds it from the sender and the data map, as the push
 * service would deliver them.
 */
package com.google.firebase.messaging;

import java.util.Map;

/**
 * A push message: its sender, its data payload and, where given, a notification body.
 */
public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * The notification part of a message.
     */
    public static class Notification {

        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    /**
     * A message with a data payload only.
     */
    public RemoteMessage(String from, Map<String, String> data) {
        this(from, data, null);
    }

    /**
     * A message with a data payload and a notification with the given body (none if null).
     */
    public RemoteMessage(String from, Map<String, String> data, String notificationBody) {
        this.from = from;
        this.data = data;
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        // Null when built with null; Firebase gives an empty map for a message without data.
        return data;
    }

    /**
     * The notification part, or null when the message has none.
     */
    public Notification getNotification() {
        return notification;
    }
}
