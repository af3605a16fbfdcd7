/*
 * Creates the notification channels and builders for three fixed channel ids: the study timer, the
 * timer review and the companion reminders. Each builder method uses the same id as the matching
 * channel method, so a notification built here lands in a channel this class also creates. Channel
 * settings such as silence and badges are changed through separate calls on an already created
 * channel or builder.
 */
package app.bridge;

import academy.obsanor.app.StudyTimerService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

public abstract class NotificationHelper {

    /**
     * startForegroundService exists only from API 26; the timer handler calls it only after
     * checking the API level.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static Notification.Builder createTimerNotificationBuilder(StudyTimerService context) {
        // Uses the same id as createStudyTimerChannel, so timer notifications go to that
        // low-importance channel.
        return new Notification.Builder((Context) context, "obsanor_study_timer_v1");
    }

    public static Notification.Builder createReviewNotificationBuilder(Context context) {return new Notification.Builder(context, "obsanor_timer_review");
    }
    public static Notification.Builder createReminderNotificationBuilder(Context context) {
        return new Notification.Builder(context, "obsanor_companion_reminders_v1");
    }

    public static NotificationChannel createStudyTimerChannel() {
        return new NotificationChannel("obsanor_study_timer_v1", "زمان مطالعه", NotificationManager.IMPORTANCE_LOW);
    }

    /** The study timer's channel makes no sound: the chronometer runs silently. */
    public static void adjustChannel(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    /**
     * getNotificationChannel returns null when no channel with this id has been created yet.
     */
    public static NotificationChannel getReviewChannel(NotificationManager context) {
        return context.getNotificationChannel("obsanor_timer_review");
    }

    public static NotificationChannel createReviewChannel() {return new NotificationChannel("obsanor_timer_review", "یادآوری تایمر مطالعه", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel getReminderChannel(NotificationManager context) {return context.getNotificationChannel("obsanor_companion_reminders_v1");
    }

    public static NotificationChannel createReminderChannel() {return new NotificationChannel("obsanor_companion_reminders_v1", "یادآوری\u200cهای همراه نیمبو", NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * Builds a channel for any id, name and importance given by the caller.
     */
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void setReminderDescription(NotificationChannel context) {
        context.setDescription("یادآوری\u200cهای انتخابی مطالعه، با زبان دوستانه\u0654 همراهت");
    }

    /**
     * Stops the launcher from showing a badge for notifications in this channel.
     */
    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /**
     * The channel id must name an existing channel for the notification to be shown.
     */
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * BADGE_ICON_NONE asks the launcher to show no icon for this notification's badge.
     */
    public static void hideBadgeIcon(Notification.Builder builder) {
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
    }
}
