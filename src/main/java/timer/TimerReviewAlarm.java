package timer;

import academy.obsanor.app.TimerReviewReceiver;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import app.bridge.NotificationHelper;

/**
 * The study timer's review alarm: the pending review (session id and due time) is kept in
 * obsanor_timer_review, and the alarm delivers CHECK_IN with both to TimerReviewReceiver.
 */
public final class TimerReviewAlarm {
    public static final String ACTION_CHECK_IN = "academy.obsanor.timer.CHECK_IN";
    private static final int REQUEST_CODE = 0;

    private TimerReviewAlarm() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("obsanor_timer_review", Context.MODE_PRIVATE);
    }

    private static PendingIntent reviewIntent(Context context, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Stores the review and arms its alarm at due, replacing any earlier one. */
    public static void scheduleReview(Context context, long due, String id) {
        prefs(context).edit().putString("id", id).putLong("due", due).apply();
        Intent intent = new Intent(context, TimerReviewReceiver.class).setAction(ACTION_CHECK_IN)
                .putExtra("id", id).putExtra("due", due);
        PendingIntent pi = reviewIntent(context, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        // Without the exact-alarm grant (API 31+) the alarm may come a little late.
        if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, pi);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, pi);
        }
    }

    /** Drops the stored review of this session (any review for a null id) and its alarm. */
    public static void cancelReview(Context context, String id) {
        SharedPreferences p = prefs(context);
        if (id != null && !id.equals(p.getString("id", null))) return;
        p.edit().remove("id").remove("due").apply();
        PendingIntent pi = reviewIntent(context, new Intent(context, TimerReviewReceiver.class).setAction(ACTION_CHECK_IN),
                PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            context.getSystemService(AlarmManager.class).cancel(pi);
            pi.cancel();
        }
    }

    /** Creates the review channel if missing and answers whether its notifications can show. */
    public static boolean notificationsAllowed(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (!nm.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT < 26) return true;
        NotificationChannel channel = NotificationHelper.getReviewChannel(nm);
        if (channel == null) {
            nm.createNotificationChannel(NotificationHelper.createReviewChannel());
            channel = NotificationHelper.getReviewChannel(nm);
        }
        return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }
}
