package app.reminder;

import academy.obsanor.app.ObsanorReminderReceiver;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import app.bridge.NotificationHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The study reminders: settings in "obsanor_reminders", one alarm slot per action ("daily" for
 * DAILY, "test" for TEST), each stored as slot + "Generation" and slot + "At". The receiver posts
 * only for the generation stored in its slot, so a re-armed slot makes older alarms stale.
 */
public final class ReminderScheduler {
    public static final String ACTION_DAILY = "academy.obsanor.reminder.DAILY";
    public static final String ACTION_TEST = "academy.obsanor.reminder.TEST";

    private ReminderScheduler() {
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("obsanor_reminders", Context.MODE_PRIVATE);
    }

    /** The reminder channel with its description; re-creating it keeps the user's settings. */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = NotificationHelper.createReminderChannel();
            NotificationHelper.setReminderDescription(channel);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /** The permission (API 33+), the app-wide switch and the reminder channel must all allow. */
    public static boolean areNotificationsAllowed(Context context) {
        createNotificationChannel(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (!manager.areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT < 26) {
            return true;
        }
        NotificationChannel channel = NotificationHelper.getReminderChannel(manager);
        return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    public static boolean canScheduleExact(Context context) {
        return Build.VERSION.SDK_INT < 31 || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    /** The stored settings, the next daily alarm, the last delivery and what the phone allows. */
    public static Map<String, Object> getReminderState(Context context) {
        SharedPreferences prefs = getPrefs(context);
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("enabled", prefs.getBoolean("enabled", false));
        state.put("hour", prefs.getInt("hour", 18));
        state.put("minute", prefs.getInt("minute", 0));
        state.put("days", storedDays(prefs));
        state.put("quietStart", prefs.getInt("quietStart", 1320));
        state.put("quietEnd", prefs.getInt("quietEnd", 480));
        state.put("accountPending", prefs.getBoolean("accountPending", true));
        long nextAt = prefs.getLong("dailyAt", 0L);
        state.put("nextAt", nextAt == 0L ? null : nextAt);
        long lastDeliveredAt = prefs.getLong("lastDeliveredAt", 0L);
        state.put("lastDeliveredAt", lastDeliveredAt == 0L ? null : lastDeliveredAt);
        state.put("notificationsAllowed", areNotificationsAllowed(context));
        state.put("exactAlarmsAllowed", canScheduleExact(context));
        return state;
    }

    /** Removes the daily alarm and its slot; with all, the test alarm and its slot too. */
    public static void cancelReminders(Context context, boolean all) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        SharedPreferences.Editor editor = getPrefs(context).edit();
        for (String action : all ? new String[]{ACTION_DAILY, ACTION_TEST} : new String[]{ACTION_DAILY}) {
            PendingIntent pending = PendingIntent.getBroadcast(context, requestCode(action), alarmIntent(context, action),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pending != null) {
                alarms.cancel(pending);
                pending.cancel();
            }
            editor.remove(slot(action) + "Generation").remove(slot(action) + "At");
        }
        editor.commit();
    }

    /**
     * Arms the daily alarm for the next allowed weekday (1 = Monday ... 7 = Sunday) at the stored
     * hour:minute in Tehran time. False when reminders are off, no day is chosen or arming fails.
     */
    public static boolean scheduleDaily(Context context) {
        SharedPreferences prefs = getPrefs(context);
        List<Integer> days = storedDays(prefs);
        if (!prefs.getBoolean("enabled", false) || days.isEmpty()) {
            cancelReminders(context, false);
            return false;
        }
        long now = System.currentTimeMillis();
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"));
        at.setTimeInMillis(now);
        at.set(Calendar.HOUR_OF_DAY, prefs.getInt("hour", 18));
        at.set(Calendar.MINUTE, prefs.getInt("minute", 0));
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        for (int offset = 0; offset <= 7; offset++) {
            // Calendar counts Sunday as 1; the stored days count Monday as 1.
            int weekday = (at.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
            if (at.getTimeInMillis() > now && days.contains(weekday)) {
                return scheduleReminderAt(context, at.getTimeInMillis(), ACTION_DAILY);
            }
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        return false;
    }

    /** Arms the action's alarm at the given time under a new generation. */
    public static boolean scheduleReminderAt(Context context, long at, String action) {
        return arm(context, at, action, UUID.randomUUID().toString());
    }

    /** Re-arms the daily reminder and a pending test reminder (after boot or a clock change). */
    public static void rescheduleAll(Context context) {
        SharedPreferences prefs = getPrefs(context);
        scheduleDaily(context);
        String testGeneration = prefs.getString("testGeneration", null);
        long testAt = prefs.getLong("testAt", 0L);
        if (testGeneration != null && testAt != 0L) {
            arm(context, testAt, ACTION_TEST, testGeneration);
        }
    }

    private static boolean arm(Context context, long at, String action, String generation) {
        SharedPreferences prefs = getPrefs(context);
        // The slot is stored first, so the alarm can never arrive before its generation is known.
        if (!prefs.edit().putString(slot(action) + "Generation", generation).putLong(slot(action) + "At", at).commit()) {
            return false;
        }
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode(action),
                alarmIntent(context, action).putExtra("generation", generation),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        try {
            if (canScheduleExact(context)) {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
            } else {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
            }
            return true;
        } catch (SecurityException | IllegalStateException e) {
            prefs.edit().remove(slot(action) + "Generation").remove(slot(action) + "At").commit();
            return false;
        }
    }

    private static Intent alarmIntent(Context context, String action) {
        return new Intent(context, ObsanorReminderReceiver.class).setAction(action);
    }

    private static int requestCode(String action) {
        return ACTION_DAILY.equals(action) ? 901 : 902;
    }

    private static String slot(String action) {
        return ACTION_DAILY.equals(action) ? "daily" : "test";
    }

    /** The stored "days" text ("1,3,5") as numbers; unreadable entries are skipped. */
    private static List<Integer> storedDays(SharedPreferences prefs) {
        List<Integer> days = new ArrayList<>();
        String text = prefs.getString("days", "");
        for (String part : text == null ? new String[0] : text.split(",")) {
            try {
                days.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return days;
    }
}
