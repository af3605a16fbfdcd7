/*
 * Handles reminder alarm broadcasts: a daily or test alarm posts one notification only if its
 * stored generation matches, it is due and at most two hours late, notifications are allowed and,
 * for the daily slot, reminders are enabled and the Tehran clock is outside the quiet window. Any
 * other action just calls ReminderScheduler.rescheduleAll. The message is built from the widget
 * snapshot when that snapshot is fresh and dated today.
 */
package academy.obsanor.app;

import kotlin.collections.ArraysKt;

import text.TextKit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;

import app.bridge.NotificationHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONObject;

import app.reminder.ReminderScheduler;

import app.widget.WidgetSupport;

/** Posts the daily or test study reminder when its alarm fires. */
public final class ObsanorReminderReceiver extends BroadcastReceiver {

    /**
     * Two hours, 7,200,000 ms, used both as the lateness limit and as the snapshot freshness
     * limit.
     */
    private static final long REMINDER_TOLERANCE_MS = 2L * 60L * 60L * 1000L;

    @Override public void onReceive(Context context, Intent intent) {
        // A missing flag counts as pending, so nothing runs until it is stored as false.
        if (ReminderScheduler.getPrefs(context).getBoolean("accountPending", true)) return;
        String action = intent.getAction();
        if (action == null) return;
        if (!ArraysKt.asList(new String[]{"academy.obsanor.reminder.DAILY", "academy.obsanor.reminder.TEST"}).contains(action)) {
            ReminderScheduler.rescheduleAll(context);
            return;
        }
        SharedPreferences prefs = ReminderScheduler.getPrefs(context);
        String slot = action.equals("academy.obsanor.reminder.DAILY") ? "daily" : "test";
        String generation = intent.getStringExtra("generation");
        // An alarm whose generation extra differs from the one stored for its slot is stale and
        // ignored.
        if (generation == null || !generation.equals(prefs.getString(slot + "Generation", null))) return;
        long startAt = prefs.getLong(slot + "At", 0L);
        long now = System.currentTimeMillis();
        if (startAt == 0L || now < startAt) return;
        // Removing the slot keys consumes this alarm, so a repeat delivery fails the generation
        // check above; commit writes synchronously before anything is posted.
        prefs.edit().remove(slot + "Generation").remove(slot + "At").commit();
        boolean daily = action.equals("academy.obsanor.reminder.DAILY");
        if (daily && !prefs.getBoolean("enabled", false)) return;
        // The slot is consumed and rescheduleAll is called before the lateness and permission
        // checks, so a late or blocked daily alarm still reaches it.
        if (daily) ReminderScheduler.rescheduleAll(context);
        if (now - startAt > REMINDER_TOLERANCE_MS || !ReminderScheduler.areNotificationsAllowed(context)) return;
        if (daily) {
            int quietStartMin = prefs.getInt("quietStart", 22 * 60);
            int quietEndMin = prefs.getInt("quietEnd", 8 * 60);
            Calendar qc = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"));
            qc.setTimeInMillis(now);
            int curMin = qc.get(Calendar.HOUR_OF_DAY) * 60 + qc.get(Calendar.MINUTE);
            boolean inQuiet;
            // Equal start and end means no quiet window. With the defaults 22:00 to 08:00 (1320
            // and 480) the window wraps midnight, so 23:30 (1410) and 07:59 (479) are quiet and
            // 08:00 (480) is not.
            if (quietStartMin != quietEndMin) {
                inQuiet = quietStartMin < quietEndMin
                        ? (curMin >= quietStartMin && curMin < quietEndMin)
                        : (curMin >= quietStartMin || curMin < quietEndMin);
                if (inQuiet) return;
            }
        }
        JSONObject snapshot;
        try {
            String snapshotText = WidgetSupport.getWidgetPreferences(context).getString("snapshot", "{}");
            snapshot = new JSONObject(snapshotText == null ? "{}" : snapshotText);
        } catch (Exception ignored) {
            snapshot = new JSONObject();
        }
        // A missing updatedAt reads as 0, giving a huge age that fails the freshness test; below
        // tolerance plus one means up to exactly two hours.
        long age = now - snapshot.optLong("updatedAt");
        boolean freshSnapshot = WidgetSupport.getWidgetPreferences(context).getBoolean("enabled", false)
                && age >= 0L && age < REMINDER_TOLERANCE_MS + 1L;
        boolean snapshotFromToday = false;
        if (freshSnapshot) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            TimeZone tz = TimeZone.getTimeZone("Asia/Tehran");
            sdf.setTimeZone(tz);
            snapshotFromToday = Objects.equals(snapshot.optString("date"), sdf.format(new Date(now)));
        }
        // A daily reminder is skipped when today's snapshot action is resume or report.
        if (daily && snapshotFromToday && ArraysKt.asList(new String[]{"resume", "report"}).contains(snapshot.optString("action"))) {
            return;
        }
        JSONObject contextJson = snapshot.optJSONObject("context");
        String snapshotDate = snapshotFromToday ? (contextJson != null ? contextJson.optString("date") : null) : null;
        // The goal is used only when the context date equals the snapshot date.
        JSONObject goal = (snapshotDate != null && Objects.equals(snapshotDate, snapshot.optString("date")) && contextJson != null)
                ? contextJson.optJSONObject("goal") : null;
        int minutes = snapshot.optInt("minutes");
        String target = goal != null ? goal.optString("targetField") : "";
        if (target == null) target = "";
        Integer dailyGoal = null;
        if (goal != null) {
            // isNull is true for an absent key as well as for JSON null, so either leaves
            // dailyGoal null.
            dailyGoal = goal.isNull("dailyMinutes") ? null : goal.optInt("dailyMinutes");
        }
        String body = TextKit.goalMessage("plan", minutes, target, dailyGoal);
        // The test reminder always uses its fixed text and discards the computed message; the
        // daily one falls back to fixed text only when goalMessage returns null.
        if (daily) {
            if (body == null) body = "رفیق، وقتیه که خودت برای مطالعه کنار گذاشتی. من کنارتم؛ با یه قدم کوچیک شروع کنیم؟";
        } else {
            body = "این یادآوری آزمایشی واقعاً به گوشی رسید. هر وقت آماده بودی، من کنارتم.";
        }

        Notification notification;
        // CLEAR_TOP with SINGLE_TOP delivers this to a running MainActivity through onNewIntent,
        // where the widget-action extra raises actionAvailable.
        Intent openIntent = new Intent(context, MainActivity.class).putExtra("obsanor_widget_action", "plan").
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Separate request codes keep the daily and test PendingIntents from overwriting each
        // other, and the matching notification ids make a new reminder replace the previous one of
        // the same kind.
        int mainCode = daily ? 901 : 902;
        PendingIntent pi = PendingIntent.getActivity(context, mainCode, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification = (Build.VERSION.SDK_INT >= 26 ? NotificationHelper.createReminderNotificationBuilder(context) : new Notification.Builder(context))
                .setSmallIcon(R.drawable.ic_obsanor_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(daily ? "همراه وینگو · یه قدم با هم" : "همراه وینگو · آزمون یادآوری")
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pi).setAutoCancel(true).setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PRIVATE).setColor(-358144)
                .build();
        try {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            nm.notify(daily ? 901 : 902, notification);
            // lastDeliveredAt is written only after notify returns; a SecurityException skips it
            // silently.
            prefs.edit().putLong("lastDeliveredAt", now).commit();
        } catch (SecurityException ignored) {}
    }
}
