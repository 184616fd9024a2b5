/*
 * Holds the string keys that the notification code reads from a push message's data bundle,
 * grouped by message source. It also holds a default channel id and the keys under which the
 * service stores its own notification data.
 */
package com.mibetra.notificationservice;

public class Constants {

  public static class TackleboxKeys {
    public static final String MESSAGE_TITLE = "title";
    public static final String MESSAGE_CHANNEL = "channel_name";
    public static final String MESSAGE_TEXT = "message";
    public static final String MESSAGE_IMAGE_URL = "image";
    public static final String MESSAGE_LARGE_ICON = "largeIcon";
  }

  public static class LeanplumKeys {
    public static final String MESSAGE_ID = "lp_messageId";
    public static final String MESSAGE_TITLE = "title";
    public static final String MESSAGE_CHANNEL = "lp_channel";
    public static final String MESSAGE_CHANNEL_ID = "id";
    public static final String MESSAGE_TEXT = "lp_message";
    public static final String MESSAGE_IMAGE_URL = "lp_imageUrl";
    public static final String MESSAGE_LARGE_ICON = "largeIcon";

    public static final String MESSAGE_ID_MUTE = "_lpv";
    public static final String MESSAGE_ID_NO_MUTE = "_lpn";
    /**
     * with action id
     **/
    public static final String MESSAGE_ID_MUTE_WITH_ACTION = "_lpu";
    public static final String MESSAGE_ID_NO_MUTE_WITH_ACTION = "_lpm";
  }

  public static class Defaults {
    public final static String MESSAGE_CHANNEL_ID = "Important";
  }

  public static class NotificationKeys {
    public static final String NOTIFICATION_ID = "notification_id";
    /**
     * NOTIFICATION_COLLAPSED_KEY and NOTIFICATION_ID are the same string, so both name one bundle
     * entry, and a write through either replaces the other's value.
     */
    public static final String NOTIFICATION_COLLAPSED_KEY = "notification_id";
    public static final String NOTIFICATION_CHANNEL = "notification_channelId";
  }
}
