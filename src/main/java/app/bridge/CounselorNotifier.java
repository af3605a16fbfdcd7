/*
 * Posts counselor notices as system notifications of two kinds, panel under notification id 904
 * and assignment under 903, each on its own channel. It also keeps the alert token and a record of
 * panel notices already shown. scheduleAlertJob checks the endpoint and the token format, stores
 * the token in a SessionVault and schedules a periodic CounselorAlertJob. handleAlert later acts
 * only when given that same stored token: it either cancels the panel notification or passes the
 * notice id to rememberAlert, which shows each id once and keeps the 63 newest records. The
 * instance methods synchronize on the object.
 */
package app.bridge;

import academy.obsanor.app.CounselorAlertJob;
import academy.obsanor.app.MainActivity;
import academy.obsanor.app.R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import app.widget.WidgetSupport;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.regex.Pattern;

public final class CounselorNotifier {
    public static final CounselorNotifier INSTANCE = new CounselorNotifier();

    /**
     * On API 26+ the channel is created or refreshed before any check, so it exists when
     * showNotification posts to it. The method then returns false if POST_NOTIFICATIONS is not
     * granted on API 33+, or if notifications are off for the whole app.
     */
    public static boolean canNotify(Context context, boolean panel) {
        Intrinsics.checkNotNullParameter(context, "c");
        boolean atLeastOreo = Build.VERSION.SDK_INT >= 26;
        String panelChannel = "obsanor_counselor_panel_v1";
        String assignmentChannel = "obsanor_counselor_assignment_v1";
        if (atLeastOreo) {
            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            NotificationChannel channel = NotificationHelper.createChannel(panel ? panelChannel : assignmentChannel, panel ? "\u067e\u0646\u0644 \u0645\u0634\u0627\u0648\u0631 \u0644\u0648\u0645\u0648" : "\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0645\u0634\u0627\u0648\u0631", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(panel ? "\u067e\u06cc\u0627\u0645\u200c\u0647\u0627 \u0648 \u0627\u0639\u0644\u0627\u0646\u200c\u0647\u0627\u06cc \u067e\u0646\u0644 \u0645\u0634\u0627\u0648\u0631" : "\u0627\u0639\u0644\u0627\u0646 \u0627\u0646\u062a\u062e\u0627\u0628\u06cc \u0627\u062a\u0635\u0627\u0644 \u062a\u0623\u06cc\u06cc\u062f\u0634\u062f\u0647 \u0628\u0647 \u0645\u0634\u0627\u0648\u0631\u060c \u0647\u0646\u06af\u0627\u0645 \u0628\u0627\u0632\u0628\u0648\u062f\u0646 \u0644\u0648\u0645\u0648");
            NotificationHelper.hideBadge(channel);
            notifications.createNotificationChannel(channel);
        }
        if (!(Build.VERSION.SDK_INT < 33 || context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) || !context.getSystemService(NotificationManager.class).areNotificationsEnabled()) {
            return false;
        }
        // Below API 26 there are no channels, so the app-wide switch alone decides.
        if (Build.VERSION.SDK_INT < 26) {
            return true;
        }
        // assignmentChannel is reused to hold the id of the channel to look up, panel or
        // assignment.
        if (panel) {
            assignmentChannel = panelChannel;
        }
        // A channel the user turned off (importance none) blocks the notice.
        NotificationChannel notificationChannel = context.getSystemService(NotificationManager.class).getNotificationChannel(assignmentChannel);
        // A channel that does not exist is treated as allowed.
        return notificationChannel == null || notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Each kind posts under a fixed notification id, 904 for panel and 903 for assignment, so a
     * new notice replaces the earlier one of the same kind instead of stacking.
     */
    public static boolean showNotification(Context context, boolean panel, String noticeId) {
        Notification.Builder builder;
        Intrinsics.checkNotNullParameter(context, "c");
        if (!canNotify(context, panel)) {
            return false;
        }
        // The request code and the extra key also differ per kind, and the extra carries noticeId,
        // or "notifications" when noticeId is null. FLAG_UPDATE_CURRENT makes the pending intent
        // carry the newest extra.
        PendingIntent activity = PendingIntent.getActivity(context, panel ? 904 : 903, new Intent(context, MainActivity.class).putExtra(panel ? "obsanor_counselor_inbox" : "obsanor_widget_action", noticeId == null ? "notifications" : noticeId).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= 26) {
            builder = NotificationHelper.createNotificationBuilder(context, panel ? "obsanor_counselor_panel_v1" : "obsanor_counselor_assignment_v1");
        } else {
            builder = new Notification.Builder(context);
        }
        if (!panel && Build.VERSION.SDK_INT >= 26) {
            NotificationHelper.hideBadgeIcon(builder);
        }
        // The notification is cancelled when tapped and uses private lock-screen visibility.
        // Assignment notices alert only once while posted, but each panel notice alerts again.
        context.getSystemService(NotificationManager.class).notify(panel ? 904 : 903, builder.setSmallIcon(R.drawable.ic_obsanor_notification).setContentTitle(panel ? "\u0627\u0639\u0644\u0627\u0646 \u062a\u0627\u0632\u0647 \u062f\u0631 \u067e\u0646\u0644 \u0645\u0634\u0627\u0648\u0631 \u0644\u0648\u0645\u0648" : "\u0627\u0631\u062a\u0628\u0627\u0637\u062a \u0628\u0627 \u0645\u0634\u0627\u0648\u0631 \u0641\u0639\u0627\u0644 \u0634\u062f").setContentText("\u0628\u0631\u0627\u06cc \u067e\u06cc\u06af\u06cc\u0631\u06cc\u060c \u0635\u0646\u062f\u0648\u0642 \u0627\u0639\u0644\u0627\u0646 \u0644\u0648\u0645\u0648 \u0631\u0627 \u0628\u0627\u0632 \u06a9\u0646.").setContentIntent(activity).setAutoCancel(true).setOnlyAlertOnce(!panel).setVisibility(Notification.VISIBILITY_PRIVATE).build());
        return true;
    }

    /**
     * Returns true only when endpoint equals the one expected URL and the token matches three
     * dot-separated parts: 36 hex digits or dashes, 13 digits, then 43 letters, digits,
     * underscores or dashes.
     */
    public synchronized boolean scheduleAlertJob(Context context, String token, String endpoint) {
        Pattern pattern;
        Intrinsics.checkNotNullParameter(context, "c");
        if (endpoint.equals("https://api.lumo.example/v1/device/counselor-alert")) {
            pattern = Pattern.compile("[a-f0-9-]{36}\\.\\d{13}\\.[A-Za-z0-9_-]{43}");
            Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
            if (pattern.matcher(token).matches()) {
                JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
                // The token is saved before the pending-job check, so a new valid token replaces
                // the stored one even when job 907 is already scheduled; handleAlert then accepts
                // only the new token.
                new SessionVault(context, "obsanor.counselor.alerts.v1", "counselor-alert.bin").save(token);
                // An already pending job 907 counts as success and is not rescheduled, so it keeps
                // its existing settings.
                if (jobScheduler.getPendingJob(907) != null) {
                    return true;
                }
                // Runs every 900000 ms (15 minutes) with a network, persisted across reboots.
                if (jobScheduler.schedule(new JobInfo.Builder(907, new ComponentName(context, CounselorAlertJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setPeriodic(900000L).build()) == JobScheduler.RESULT_SUCCESS) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing unless token equals the token saved by scheduleAlertJob; the vault is read
     * under the same lock that scheduleAlertJob holds while saving. A null noticeId cancels the
     * panel notification 904; any other id goes to rememberAlert, and its result is ignored.
     */
    public void handleAlert(Context context, String token, String noticeId) {
        synchronized (this) {
            if (Intrinsics.areEqual(new SessionVault(context, "obsanor.counselor.alerts.v1", "counselor-alert.bin").load(), token)) {
                if (noticeId == null) {
                    context.getSystemService(NotificationManager.class).cancel(904);
                } else {
                    rememberAlert(context, noticeId);
                }
            }
        }
    }

    /**
     * Returns false when id is not "sn-" followed by 43 letters, digits, underscores or dashes, or
     * when showNotification fails. It returns true without a new notification if the id is already
     * recorded, so an id alerts only once while it remains among the kept records.
     */
    public synchronized boolean rememberAlert(Context context, String id) {
        Pattern pattern;
        Intrinsics.checkNotNullParameter(context, "c");
        Intrinsics.checkNotNullParameter(id, "id");
        pattern = Pattern.compile("sn-[A-Za-z0-9_-]{43}");
        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
        if (!pattern.matcher(id).matches()) {
            return false;
        }
        // In this preferences file each key is a notice id and each value the time it was
        // recorded, in milliseconds.
        SharedPreferences sharedPreferences = context.getSharedPreferences("counselor-alert-state", Context.MODE_PRIVATE);
        if (sharedPreferences.contains(id)) {
            return true;
        }
        if (!showNotification(context, true, id)) {
            return false;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit().putLong(id, System.currentTimeMillis());
        // getAll() sees only committed entries: commit the new id first so it counts among the 63.
        editor.commit();
        // Sort the saved notices newest first and remove all after the first 63.
        Collection entries = sharedPreferences.getAll().entrySet();
        EntryTimeComparator comparator = new EntryTimeComparator();
        List sorted;
        // With zero or one entry there is nothing to sort.
        if (entries.size() <= 1) {
            sorted = CollectionsKt.toList(entries);
        } else {
            Object[] array = entries.toArray(new Object[0]);
            if (array.length > 1) {
                Arrays.sort(array, comparator);
            }
            sorted = ArraysKt.asList(array);
        }
        // Example: with 65 entries excess is 2, so positions 63 and 64 of the newest-first list,
        // the two oldest, are removed; with 64 entries only the last one goes, and with 63 or
        // fewer nothing does.
        int excess = sorted.size() - 63;
        Iterable stale;
        if (excess <= 0) {
            stale = CollectionsKt.emptyList();
        } else if (excess == 1) {
            stale = WidgetSupport.singletonListOf(CollectionsKt.last(sorted));
        } else {
            ArrayList list = new ArrayList(excess);
            if (sorted instanceof RandomAccess) {
                int size = sorted.size();
                // Copies from position 63 to the end, the same entries the iterator branch
                // collects for lists without random access.
                for (int i = 63; i < size; i++) {
                    list.add(sorted.get(i));
                }
            } else {
                Iterator iterator = sorted.listIterator(63);
                while (iterator.hasNext()) {
                    list.add(iterator.next());
                }
            }
            stale = list;
        }
        // Removals go through the same editor and are written by the second commit.
        for (Map.Entry entry : (Iterable<Map.Entry>) stale) {
            editor.remove((String) entry.getKey());
        }
        editor.commit();
        return true;
    }
}
