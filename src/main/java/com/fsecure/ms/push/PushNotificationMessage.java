package com.fsecure.ms.push;

/**
 * A message that came by push, to be shown as a notification.
 */
public final class PushNotificationMessage {
    public final String title;
    public final String body;

    public PushNotificationMessage(String title, String body) {
        this.title = title;
        this.body = body;
    }
}
