/*
 * Answers Flutter method-channel calls for the main activity: one handler class serves three
 * channels, and the constructor's kind number picks which method set applies. The offline-city
 * kind only opens that screen. The microphone kind asks for recording permission. The main kind
 * routes named calls to reminder scheduling, widget preferences, counselor alerts, permission
 * prompts and settings screens. Every branch replies exactly once through the given result or
 * parks it on a pending-result field of the activity for a later permission callback, and unknown
 * method names get notImplemented.
 */
package app.bridge;

import academy.obsanor.app.MainActivity;
import academy.obsanor.app.OfflineCityActivity;
import academy.obsanor.app.ObsanorWidgetProvider;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.reminder.ReminderScheduler;
import app.widget.WidgetSupport;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import timer.TimerReviewAlarm;

public final class ChannelHandler implements MethodChannel.MethodCallHandler {

    // 0: offline city channel, 1: microphone channel, otherwise the main app channel
    public final int handlerKind;
    /**
     * Host activity used as the Context for every call; the permission branches also read and
     * write its pending-result fields, so two handlers on the same activity share that state.
     */
    public final MainActivity activity;

    public ChannelHandler(MainActivity activity, int handlerKind) {
        this.handlerKind = handlerKind;
        this.activity = activity;
    }

    /**
     * Branches first on handlerKind and then on call.method, and each case returns right after
     * replying so control never falls through to the trailing notImplemented.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (this.handlerKind) {
            case 0:
                if (!Intrinsics.areEqual(call.method, "open")) {
                    result.notImplemented();
                } else {
                    // Replies null at once after starting the activity, so the Dart side learns
                    // only that the launch was issued, not how the screen ends.
                    activity.startActivity(new Intent(activity, OfflineCityActivity.class));
                    result.success(null);
                }
                return;
            case 1:
                if (!Intrinsics.areEqual(call.method, "requestMicrophone")) {
                    result.notImplemented();
                } else if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                    result.success(Boolean.TRUE);
                } else if (activity.pendingExactAlarmResult != null || activity.pendingPermissionResult != null) {
                    // Any pending permission request, for notifications or for the microphone,
                    // makes a second prompt impossible here, so the caller gets false instead of
                    // waiting.
                    result.success(Boolean.FALSE);
                } else {
                    // The result is not answered here; it is parked in pendingExactAlarmResult,
                    // and the prompt uses request code 702.
                    activity.pendingExactAlarmResult = result;
                    activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 702);
                }
                return;
            default:
                // Loaded once per call for the widget-related cases below; saveWidgetStats fetches
                // the same preferences again on its own.
                SharedPreferences widgetPreferences = WidgetSupport.getWidgetPreferences(activity);
                String method = call.method;
                // A null method name skips the switch and ends at the notImplemented reply below.
                if (method != null) {
                    switch (method) {
                        case "assignmentNotificationsAllowed":
                            result.success(CounselorNotifier.canNotify(activity,
                                    Intrinsics.areEqual(call.argument("counselor"), Boolean.TRUE)));
                            return;
                        case "dismissCounselorAlert":
                            activity.getSystemService(NotificationManager.class).cancel(904);
                            result.success(null);
                            return;
                        case "takeAction": {
                            // The extra is consumed: it is removed after reading so a second call
                            // returns null, and only the five listed action names are passed back,
                            // any other string becoming null.
                            String stringExtra = activity.getIntent().getStringExtra("obsanor_widget_action");
                            activity.getIntent().removeExtra("obsanor_widget_action");
                            result.success(SetsKt.setOf(new String[]{"plan", "resume", "report", "notifications",
                                    "timerReview"}).contains(stringExtra) ? stringExtra : null);
                            return;
                        }
                        case "enabled":
                            // The enabled flag defaults to false when the preference was never
                            // written.
                            result.success(widgetPreferences.getBoolean("enabled", false));
                            return;
                        case "configureCounselorAlert":
                            try {
                                // Missing arguments become empty strings rather than failing, and
                                // any exception from scheduling is turned into a false reply.
                                String ticket = call.argument("ticket");
                                if (ticket == null) {
                                    ticket = "";
                                }
                                String url = call.argument("url");
                                if (url == null) {
                                    url = "";
                                }
                                result.success(CounselorNotifier.INSTANCE.scheduleAlertJob(activity, ticket, url));
                            } catch (Exception unused) {
                                result.success(Boolean.FALSE);
                            }
                            return;
                        case "reminderState":
                            result.success(ReminderScheduler.getReminderState(activity));
                            return;
                        case "notificationSettings":
                            activity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                    .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName()));
                            result.success(null);
                            return;
                        case "saveReminder": {
                            Object arguments = call.arguments;
                            // A non-map argument is treated as an empty map, so every field below
                            // falls back to its default: disabled, 18:00, no days, quiet 1320 to
                            // 480.
                            Map values = arguments instanceof Map ? (Map) arguments : null;
                            if (values == null) {
                                values = MapsKt.emptyMap();
                            }
                            boolean enabled = Intrinsics.areEqual(values.get("enabled"), Boolean.TRUE);
                            Object hourValue = values.get("hour");
                            Number hourNumber = hourValue instanceof Number ? (Number) hourValue : null;
                            // Non-numeric values are ignored in favour of the default rather than
                            // rejected, and intValue truncates fractions, so 18.9 becomes 18.
                            int hour = hourNumber != null ? hourNumber.intValue() : 18;
                            Object minuteValue = values.get("minute");
                            Number minuteNumber = minuteValue instanceof Number ? (Number) minuteValue : null;
                            int minute = minuteNumber != null ? minuteNumber.intValue() : 0;
                            Object daysValue = values.get("days");
                            List dayList = daysValue instanceof List ? (List) daysValue : null;
                            Set days;
                            if (dayList != null) {
                                ArrayList dayNumbers = new ArrayList();
                                // Entries that are not numbers are dropped silently, and the set
                                // collapses duplicates, so [5, "x", 1, 5] yields {5, 1}.
                                for (Object day : dayList) {
                                    Number dayNumber = day instanceof Number ? (Number) day : null;
                                    Integer dayValue = dayNumber != null ? Integer.valueOf(dayNumber.intValue()) : null;
                                    if (dayValue != null) {
                                        dayNumbers.add(dayValue);
                                    }
                                }
                                days = CollectionsKt.toSet(dayNumbers);
                            } else {
                                days = SetsKt.emptySet();
                            }
                            Object quietStartValue = values.get("quietStart");
                            Number quietStartNumber = quietStartValue instanceof Number ? (Number) quietStartValue : null;
                            int quietStart = quietStartNumber != null ? quietStartNumber.intValue() : 1320;
                            Object quietEndValue = values.get("quietEnd");
                            Number quietEndNumber = quietEndValue instanceof Number ? (Number) quietEndValue : null;
                            int quietEnd = quietEndNumber != null ? quietEndNumber.intValue() : 480;
                            // Range checks run even when the reminder is disabled, so a disabled
                            // save with hour 24 is still refused; quiet times are minutes since
                            // midnight, 0 to 1439.
                            boolean invalid = hour < 0 || hour >= 24 || minute < 0 || minute >= 60 || quietStart < 0
                                    || quietStart >= 1440 || quietEnd < 0 || quietEnd >= 1440;
                            if (!invalid) {
                                // Days must be 1 to 7; the first value outside that range marks
                                // the request invalid and stops the scan.
                                for (Object day : days) {
                                    int dayOfWeek = ((Number) day).intValue();
                                    if (1 > dayOfWeek || dayOfWeek >= 8) {
                                        invalid = true;
                                        break;
                                    }
                                }
                            }
                            // Converts the reminder to minutes since midnight so it can be
                            // compared with the quiet bounds; 18:30 gives 1110.
                            int time = (hour * 60) + minute;
                            Map response;
                            if (invalid) {
                                response = MapsKt.mapOf(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("error",
                                        "\u0632\u0645\u0627\u0646 \u0627\u0646\u062a\u062e\u0627\u0628\u200c\u0634\u062f\u0647 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.")});
                            } else if (enabled && days.isEmpty()) {
                                response = MapsKt.mapOf(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("error",
                                        "\u062d\u062f\u0627\u0642\u0644 \u06cc\u06a9 \u0631\u0648\u0632 \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646.")});
                            } else if (enabled && quietStart != quietEnd && (quietStart < quietEnd
                                    ? time >= quietStart && time < quietEnd
                                    // quiet hours wrap past midnight
                                    : time >= quietStart || time < quietEnd)) {
                                response = MapsKt.mapOf(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("error",
                                        "\u0627\u06cc\u0646 \u0633\u0627\u0639\u062a \u062f\u0631 \u0632\u0645\u0627\u0646 \u0633\u06a9\u0648\u062a \u0627\u0633\u062a\u061b \u0633\u0627\u0639\u062a \u062f\u06cc\u06af\u0631\u06cc \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646.")});
                            } else if (enabled && !ReminderScheduler.areNotificationsAllowed(activity)) {
                                response = MapsKt.mapOf(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("error",
                                        "\u0627\u062c\u0627\u0632\u0647\u0654 \u0627\u0639\u0644\u0627\u0646 \u06cc\u0627 \u06a9\u0627\u0646\u0627\u0644 \u06cc\u0627\u062f\u0622\u0648\u0631\u06cc \u062e\u0627\u0645\u0648\u0634 \u0627\u0633\u062a\u061b \u0622\u0646 \u0631\u0627 \u062f\u0631 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u06af\u0648\u0634\u06cc \u0631\u0648\u0634\u0646 \u06a9\u0646.")});
                            } else {
                                // Existing reminders are cancelled before the new settings are
                                // written, so they are already gone if the commit below fails.
                                ReminderScheduler.cancelReminders(activity, true);
                                // commit is used rather than apply so the save can be checked and
                                // reported. Days are stored sorted and comma-joined with no limit,
                                // so {5, 1, 3} becomes "1,3,5". Saving also clears accountPending.
                                if (!ReminderScheduler.getPrefs(activity).edit().putBoolean("accountPending", false)
                                        .putBoolean("enabled", enabled).putInt("hour", hour).putInt("minute", minute)
                                        .putString("days", CollectionsKt.joinToString(CollectionsKt.sorted(days), ",", "", "", -1, "...", null))
                                        .putInt("quietStart", quietStart).putInt("quietEnd", quietEnd).commit()) {
                                    response = MapsKt.mapOf(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("error",
                                            "\u062a\u0646\u0638\u06cc\u0645 \u0630\u062e\u06cc\u0631\u0647 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646.")});
                                } else if (enabled && !ReminderScheduler.scheduleDaily(activity)) {
                                    // If scheduling fails after a successful save, the stored flag
                                    // is switched back to false so the preferences do not claim an
                                    // active reminder that was never scheduled.
                                    ReminderScheduler.getPrefs(activity).edit().putBoolean("enabled", false).commit();
                                    response = MapsKt.mapOf(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("error",
                                            "\u06af\u0648\u0634\u06cc \u0646\u062a\u0648\u0627\u0646\u0633\u062a \u06cc\u0627\u062f\u0622\u0648\u0631\u06cc \u0631\u0627 \u062b\u0628\u062a \u06a9\u0646\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646.")});
                                } else {
                                    // The success reply is the current reminder state copied into
                                    // a mutable map with ok=true added, so the caller sees what
                                    // was actually stored.
                                    Map state = new LinkedHashMap(ReminderScheduler.getReminderState(activity));
                                    state.putAll(MapsKt.mapOf(new Pair("ok", Boolean.TRUE)));
                                    response = state;
                                }
                            }
                            result.success(response);
                            return;
                        }
                        case "pin": {
                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);
                            // Pinning needs API 26 and launcher support; the reply is true only
                            // when the pin request was accepted, and the short-circuit keeps older
                            // platforms from reaching the newer calls.
                            result.success(Build.VERSION.SDK_INT >= 26
                                    && appWidgetManager.isRequestPinAppWidgetSupported()
                                    && appWidgetManager.requestPinAppWidget(
                                            new ComponentName(activity, ObsanorWidgetProvider.class), null, null));
                            return;
                        }
                        case "sync":
                            // The snapshot is stored only while the widget is enabled, and a
                            // non-string argument is saved as "{}"; the widgets are refreshed in
                            // both cases.
                            if (widgetPreferences.getBoolean("enabled", false)) {
                                SharedPreferences.Editor editor = widgetPreferences.edit();
                                Object arguments = call.arguments;
                                String snapshot = arguments instanceof String ? (String) arguments : null;
                                editor.putString("snapshot", snapshot == null ? "{}" : snapshot).commit();
                            }
                            WidgetSupport.updateWidgets(activity);
                            result.success(null);
                            return;
                        case "clear":
                            // Removes the snapshot and the stats keys in one commit before the
                            // widgets redraw, so they never show half-cleared data.
                            WidgetStats.clearStats(widgetPreferences.edit().remove("snapshot")).commit();
                            WidgetSupport.updateWidgets(activity);
                            result.success(null);
                            return;
                        case "testReminder": {
                            Map response;
                            // Notification permission is checked before anything is written, so a
                            // refused test leaves accountPending unchanged.
                            if (!ReminderScheduler.areNotificationsAllowed(activity)) {
                                response = MapsKt.mapOf(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("error",
                                        "\u0627\u0648\u0644 \u0627\u062c\u0627\u0632\u0647\u0654 \u0627\u0639\u0644\u0627\u0646 \u0631\u0627 \u0631\u0648\u0634\u0646 \u06a9\u0646.")});
                            } else if (!ReminderScheduler.getPrefs(activity).edit().putBoolean("accountPending", false)
                                    .commit()) {
                                response = MapsKt.mapOf(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("error",
                                        "\u062a\u0646\u0638\u06cc\u0645 \u0630\u062e\u06cc\u0631\u0647 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646.")});
                            } else if (!ReminderScheduler.scheduleReminderAt(activity, System.currentTimeMillis() + 30000,
                                    "academy.obsanor.reminder.TEST")) {
                                response = MapsKt.mapOf(new Pair[]{new Pair("ok", Boolean.FALSE), new Pair("error",
                                        "\u0622\u0632\u0645\u0648\u0646 \u062b\u0628\u062a \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646.")});
                            } else {
                                Map state = new LinkedHashMap(ReminderScheduler.getReminderState(activity));
                                state.putAll(MapsKt.mapOf(new Pair("ok", Boolean.TRUE)));
                                response = state;
                            }
                            result.success(response);
                            return;
                        }
                        case "showAssignmentNotification": {
                            boolean shown;
                            // Counselor alerts are recorded by id, with a missing id passed as an
                            // empty string; other assignments show the ordinary notification
                            // directly.
                            if (Intrinsics.areEqual(call.argument("counselor"), Boolean.TRUE)) {
                                String id = call.argument("id");
                                shown = CounselorNotifier.INSTANCE.rememberAlert(activity, id == null ? "" : id);
                            } else {
                                shown = CounselorNotifier.showNotification(activity, false, null);
                            }
                            result.success(shown);
                            return;
                        }
                        case "saveWidgetStats": {
                            Object arguments = call.arguments;
                            // A non-string payload is treated as "{}", which has no stats object,
                            // so nothing is written.
                            String payload = arguments instanceof String ? (String) arguments : null;
                            if (payload == null) {
                                payload = "{}";
                            }
                            SharedPreferences statsPreferences = WidgetSupport.getWidgetPreferences(activity);
                            // Stats are ignored while the widget is disabled, and a payload that
                            // fails to parse as JSON is dropped without an error reply.
                            if (statsPreferences.getBoolean("enabled", false)) {
                                JSONObject object;
                                try {
                                    object = new JSONObject(payload);
                                } catch (Throwable e) {
                                    object = null;
                                }
                                if (object != null) {
                                    JSONObject stats = object.optJSONObject("stats");
                                    if (stats != null) {
                                        // Old stats keys are cleared in the same edit that writes
                                        // the new stats object, so stale ticket and URL values do
                                        // not outlive a payload that lacks them.
                                        SharedPreferences.Editor editor = WidgetStats.clearStats(statsPreferences.edit())
                                                .putString("stats", stats.toString());
                                        // The ticket and URL are stored only when both keys are
                                        // present, so a payload with just one of them saves
                                        // neither.
                                        if (object.has("ticket") && object.has("url")) {
                                            try {
                                                editor.putString("statsTicket", object.getString("ticket"))
                                                        .putString("statsUrl", object.getString("url"));
                                            } catch (JSONException e) {
                                                throw new IllegalStateException(e);
                                            }
                                        }
                                        // apply writes to disk in the background, but the
                                        // in-memory preferences are already updated, so the widget
                                        // refresh on the next line reads the new stats.
                                        editor.apply();
                                        WidgetSupport.updateWidgets(activity);
                                    }
                                }
                            }
                            result.success(null);
                            return;
                        }
                        case "requestNotifications":
                            // The channel is created on every path, including when permission is
                            // already granted or the platform is below API 33, where no runtime
                            // prompt exists.
                            ReminderScheduler.createNotificationChannel(activity);
                            if (Build.VERSION.SDK_INT >= 33
                                    && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                                // Only one notification prompt may be pending; a second concurrent
                                // call gets a "busy" error instead of overwriting the parked
                                // result.
                                if (activity.pendingPermissionResult != null) {
                                    result.error("busy", "Permission request in progress", null);
                                    return;
                                }
                                // The result stays unanswered here and is held in
                                // pendingPermissionResult while the prompt with request code 701
                                // is shown.
                                activity.pendingPermissionResult = result;
                                activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 701);
                                return;
                            }
                            result.success(ReminderScheduler.areNotificationsAllowed(activity));
                            return;
                        case "resumeAccountReminders":
                            // Daily scheduling is retried only if clearing accountPending was
                            // committed; its own success is not reported and the reply is always
                            // null.
                            if (ReminderScheduler.getPrefs(activity).edit().putBoolean("accountPending", false).commit()) {
                                ReminderScheduler.scheduleDaily(activity);
                            }
                            result.success(null);
                            return;
                        case "takeCounselorInbox": {
                            // Like takeAction, the extra is consumed on first read, but any
                            // string, or null, is returned without filtering.
                            String stringExtra = activity.getIntent().getStringExtra("obsanor_counselor_inbox");
                            activity.getIntent().removeExtra("obsanor_counselor_inbox");
                            result.success(stringExtra);
                            return;
                        }
                        case "cancelReminders":
                            ReminderScheduler.cancelReminders(activity, true);
                            result.success(null);
                            return;
                        case "setEnabled": {
                            // Only a Boolean true argument enables; anything else, including null,
                            // disables.
                            boolean enabled = Intrinsics.areEqual(call.arguments, Boolean.TRUE);
                            SharedPreferences.Editor editor = widgetPreferences.edit().putBoolean("enabled", enabled);
                            // Disabling removes the snapshot and stats in the same commit as the
                            // flag, and the reply is whether that commit succeeded.
                            if (!enabled) {
                                WidgetStats.clearStats(editor.remove("snapshot"));
                            }
                            boolean committed = editor.commit();
                            WidgetSupport.updateWidgets(activity);
                            result.success(committed);
                            return;
                        }
                        case "clearTimerReview":
                            TimerReviewAlarm.cancelReview(activity, null);
                            result.success(null);
                            return;
                        case "clearAssignmentNotification":
                            if (Intrinsics.areEqual(call.argument("counselor"), Boolean.TRUE)) {
                                // Holds the notifier's lock so clearing the job, the stored alert
                                // and the state cannot interleave with other code that locks the
                                // same object.
                                synchronized (CounselorNotifier.INSTANCE) {
                                    activity.getSystemService(JobScheduler.class).cancel(907);
                                    try {
                                        // The finally block makes sure the state preferences and
                                        // notification 904 are cleared even if clearing the vault
                                        // throws; that exception still propagates and skips the
                                        // reply.
                                        new SessionVault(activity, "obsanor.counselor.alerts.v1", "counselor-alert.bin").clear();
                                    } finally {
                                        activity.getSharedPreferences("counselor-alert-state", Context.MODE_PRIVATE).edit().clear().commit();
                                        activity.getSystemService(NotificationManager.class).cancel(904);
                                    }
                                }
                            } else {
                                // Non-counselor assignments use notification 903, so clearing them
                                // leaves the counselor alert untouched.
                                activity.getSystemService(NotificationManager.class).cancel(903);
                            }
                            result.success(null);
                            return;
                        case "exactAlarmSettings":
                            // Below API 31 nothing is opened, yet the reply is still null, so the
                            // caller cannot tell whether a settings screen appeared.
                            if (Build.VERSION.SDK_INT >= 31) {
                                activity.startActivity(new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                                        Uri.parse("package:" + activity.getPackageName())));
                            }
                            result.success(null);
                            return;
                        case "takeAssignmentAction": {
                            // Consumes the widget action extra only when it equals
                            // "notifications", leaving other actions for takeAction. If takeAction
                            // runs first, it removes this value and the reply here is false.
                            boolean fromNotifications = Intrinsics.areEqual(
                                    activity.getIntent().getStringExtra("obsanor_widget_action"), "notifications");
                            if (fromNotifications) {
                                activity.getIntent().removeExtra("obsanor_widget_action");
                            }
                            result.success(fromNotifications);
                            return;
                        }
                        default:
                            break;
                    }
                }
                // Reached for an unmatched or null method name, since every handled case returns
                // before this point.
                result.notImplemented();
                return;
        }
    }
}
