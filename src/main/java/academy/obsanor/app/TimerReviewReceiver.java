/*
 * Handles the timer review alarm: after a reboot or package update it reschedules the stored
 * review, and when a CHECK_IN alarm matching the stored id and due time arrives it clears the due
 * time, marks the current timer generation completed, stops any running StudyTimerService and, if
 * notifications are allowed, posts a review notification. The id and due time live in the
 * obsanor_timer_review preferences.
 */
package academy.obsanor.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import app.bridge.NotificationHelper;

import java.util.Objects;

import timer.TimerReviewAlarm;

public final class TimerReviewReceiver extends BroadcastReceiver {
    /**
     * Stored due value meaning no review is pending.
     */
    public static final int NO_DUE = 0;

    @Override public void onReceive(Context c, Intent intent) {
        SharedPreferences p = c.getSharedPreferences("obsanor_timer_review", Context.MODE_PRIVATE);
        String id = p.getString("id", null);
        // Any action, boot included, does nothing without both a stored id and a due time.
        if (id == null) return;
        long due = p.getLong("due", NO_DUE);
        if (due == NO_DUE) return;
        // After a reboot or an app update the pending review is scheduled again.
        if (Objects.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED) ||
                Objects.equals(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) {
            TimerReviewAlarm.scheduleReview(c, due, id);
            return;
        }
        // Alarms for an older id or due time are ignored.
        if (!Objects.equals(intent.getAction(), "academy.obsanor.timer.CHECK_IN")
                || !Objects.equals(intent.getStringExtra("id"), id)
                || intent.getLongExtra("due", 0L) != due) return;

        // The review for this timer is due: clear it, stop the running timer and notify.
        p.edit().remove("due").apply();
        // Dropping the pending start keeps MainActivity from launching the timer on its next
        // resume.
        StudyTimerService.pendingStartIntent = null;
        // With completed equal to the current generation, the next StudyTimerService start command
        // resolves to END.
        StudyTimerService.timerState.completedGeneration = StudyTimerService.timerState.generation;
        StudyTimerService s = StudyTimerService.runningInstance;
        if (s != null) {
            if (s.wakeLock != null && s.wakeLock.isHeld()) s.wakeLock.release();
            s.wakeLock = null;
            s.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            s.stopSelf();
        }

        if (!TimerReviewAlarm.notificationsAllowed(c)) return;
        Intent openIntent = new Intent(c, MainActivity.class).putExtra("obsanor_widget_action", "timerReview").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // 4108 is both the request code and the notification id, apart from the timer's 4107.
        int mainCode = 4108;
        PendingIntent pi = PendingIntent.getActivity(c, mainCode, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = (Build.VERSION.SDK_INT >= 26 ? NotificationHelper.createReviewNotificationBuilder(c) : new Notification.Builder(c))
                .setSmallIcon(R.drawable.ic_obsanor_notification)
                .setContentTitle("تایمر مطالعه موقتاً متوقف شد")
                .setContentText("شاید یادت رفته تایمر را ببندی. برای بررسی جلسه، وینگو را باز کن.")
                .setStyle(new Notification.BigTextStyle().bigText("شاید یادت رفته تایمر را ببندی. برای بررسی جلسه، وینگو را باز کن."))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true).setContentIntent(pi).build();
        try { NotificationManager nm = c.getSystemService(NotificationManager.class); nm.notify(4108, n); } catch (SecurityException ignored) {}
    }
}
