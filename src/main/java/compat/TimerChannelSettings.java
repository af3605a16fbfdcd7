package compat;

import android.app.Notification;
import android.app.NotificationChannel;

/** API 26 settings of the study timer's notification channel. */
public final class TimerChannelSettings {
    private TimerChannelSettings() {
    }

    /** Nothing to prepare: the channel is built by NotificationHelper and set up below. */
    public static void prepare() {
    }

    /** An ongoing timer shows no launcher badge. */
    public static void configureChannel(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /** The lock screen shows the public version only, as the notification asks. */
    public static void applyChannelSettings(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    }
}
