/*
 * Robolectric tests drive study reminders through the main channel and deliver them the way
 * Android does, by sending the PendingIntent of a scheduled alarm. Every test starts with the test
 * clock at MON_1000 and notification permission granted, so times are written as offsets from it
 * in MIN and DAY. save stores a reminder with fixed quiet hours. fire moves the clock to a
 * delivery time, sends the next alarm and returns the notification posted under a given id, and
 * snapshot syncs the day's study state that decides whether a due alarm posts.
 */
package app.reminder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import academy.obsanor.app.MainActivity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import io.flutter.embedding.engine.dart.DartExecutor.Reply;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import text.TextKit;

/** Study reminders through the main channel, delivered as Android fires the alarms. */
@RunWith(RobolectricTestRunner.class)
// Instrumented so that System.currentTimeMillis() follows the test clock (SystemClock).
@Config(instrumentedPackages = {"academy.obsanor.app", "app.bridge", "app.reminder"})
public class StudyRemindersTest {
    static final String POST = "android.permission.POST_NOTIFICATIONS";
    static final long MON_1000 = 1767594600000L; // Monday 2026-01-05 10:00 Tehran
    static final long MIN = 60_000L, DAY = 86_400_000L;
    Application app;
    MainActivity a;

    @Before
    public void start() {
        SystemClock.setCurrentTimeMillis(MON_1000);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(POST);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Idles the main looper after the call so that work posted there finishes before the test
    // reads the reply; a reply that waits on a permission result can still be pending.
    Reply call(String method, Object args) {
        Reply r = a.getFlutterEngine().getDartExecutor().invokeFromDart("academy.obsanor/app", method, args);
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    Map<String, Object> save(boolean enabled, int hour, int minute, Integer... days) {
        Map<String, Object> m = new HashMap<>();
        m.put("enabled", enabled);
        m.put("hour", hour);
        m.put("minute", minute);
        m.put("days", Arrays.asList(days));
        // Quiet hours run from 1320 to 480 minutes after midnight, 22:00 to 08:00 across midnight;
        // this is why 23:00 is refused and a 22:05 delivery stays silent.
        m.put("quietStart", 1320);
        m.put("quietEnd", 480);
        return (Map<String, Object>) call("saveReminder", m).result;
    }

    // Asserts the save failed and returns its error text for comparison.
    static Object rejected(Map<String, Object> reply) {
        assertEquals(Boolean.FALSE, reply.get("ok"));
        return reply.get("error");
    }

    List<ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /** Fires the next alarm at the given time the way AlarmManager does: its PendingIntent is sent. */
    Notification fire(long at, int id) throws Exception {
        // Only peeks, so the alarm stays in the scheduled list; the clock is set before sending so
        // the receiver sees the delivery time.
        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        SystemClock.setCurrentTimeMillis(at);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(id);
        // Cancelling everything makes each fire start from an empty notification list, so null
        // means this delivery posted nothing.
        nm.cancelAll();
        return n;
    }

    void snapshot(long updatedAt, String date, String action) {
        call("setEnabled", true);
        // The JSON sets the snapshot's date and action and 20 minutes against a 60-minute goal;
        // the action and date later decide whether a daily alarm posts.
        call("sync", "{\"updatedAt\":" + updatedAt + ",\"date\":\"" + date + "\",\"action\":\"" + action
                + "\",\"minutes\":20,\"context\":{\"date\":\"" + date + "\",\"goal\":{\"targetField\":\"tajrobi\",\"dailyMinutes\":60}}}");
    }

    @Test
    public void saveReminderStoresAndArmsOrRejects() {
        // Rejections in turn: hour 24 is invalid, no day is chosen, 23:00 is inside quiet hours,
        // and notification permission is denied; none of them arms an alarm.
        assertEquals("زمان انتخاب\u200cشده معتبر نیست.", rejected(save(true, 24, 0, 1)));
        assertEquals("حداقل یک روز را انتخاب کن.", rejected(save(true, 9, 0)));
        assertEquals("این ساعت در زمان سکوت است؛ ساعت دیگری انتخاب کن.", rejected(save(true, 23, 0, 1)));
        shadowOf(app).denyPermissions(POST);
        assertEquals("اجازه\u0654 اعلان یا کانال یادآوری خاموش است؛ آن را در تنظیمات گوشی روشن کن.", rejected(save(true, 9, 0, 1)));
        assertTrue(alarms().isEmpty());

        shadowOf(app).grantPermissions(POST);
        // 09:30 on Monday has passed: the next allowed day is Wednesday (Monday = 1).
        Map<String, Object> state = save(true, 9, 30, 3, 1);
        // Monday 10:00 plus two days, minus 30 minutes, is Wednesday 09:30.
        long wed0930 = MON_1000 + 2 * DAY - 30 * MIN;
        assertEquals(Boolean.TRUE, state.get("ok"));
        assertEquals(wed0930, state.get("nextAt"));
        // Days come back sorted, not in the order given.
        assertEquals(Arrays.asList(1, 3), state.get("days"));
        assertFalse(ReminderScheduler.getPrefs(app).getBoolean("accountPending", true));
        assertEquals(1, alarms().size());
        assertEquals(wed0930, alarms().get(0).triggerAtTime);
        Intent fired = shadowOf(alarms().get(0).operation).getSavedIntent();
        assertEquals("academy.obsanor.reminder.DAILY", fired.getAction());
        // The alarm carries the stored generation, which the receiver compares to tell a current
        // alarm from a superseded one.
        assertEquals(ReminderScheduler.getPrefs(app).getString("dailyGeneration", null), fired.getStringExtra("generation"));
    }

    @Test
    public void dailyAlarmPostsOnlyWhenDue() throws Exception {
        save(true, 10, 30, 1, 2, 3, 4, 5, 6, 7);
        snapshot(MON_1000, "2026-01-05", "plan");
        // At 10:30, with a plan snapshot for today, notification 901 shows the goal text built
        // from the synced action, minutes and goal, and the next alarm is Tuesday 10:30.
        Notification n = fire(MON_1000 + 30 * MIN, 901);
        assertEquals(TextKit.goalMessage("plan", 20, "tajrobi", 60), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MON_1000 + DAY + 30 * MIN, alarms().get(0).triggerAtTime);

        // Over two hours late: nothing, but Wednesday is armed.
        assertNull(fire(MON_1000 + DAY + 151 * MIN, 901));
        assertEquals(MON_1000 + 2 * DAY + 30 * MIN, alarms().get(0).triggerAtTime);
        // Today's snapshot says resume: nothing.
        snapshot(MON_1000 + 2 * DAY, "2026-01-07", "resume");
        assertNull(fire(MON_1000 + 2 * DAY + 30 * MIN, 901));
        // A superseded generation: nothing; the current one at the same time posts.
        SystemClock.setCurrentTimeMillis(MON_1000 + 3 * DAY + 30 * MIN);
        // A broadcast whose generation is not the stored one posts nothing, even at the due time.
        app.sendBroadcast(new Intent("academy.obsanor.reminder.DAILY").setPackage(app.getPackageName()).putExtra("generation", "old"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(901));
        assertNotNull(fire(MON_1000 + 3 * DAY + 30 * MIN, 901));
        // Thursday 21:50 is allowed, but the alarm arriving at 22:05 falls in quiet hours: nothing.
        save(true, 21, 50, 4);
        // Three days and 725 minutes after Monday 10:00 is Thursday 22:05.
        assertNull(fire(MON_1000 + 3 * DAY + 725 * MIN, 901));
    }

    @Test
    public void testCancelResumeAndBootArmAlarms() throws Exception {
        save(true, 10, 30, 1);
        // testReminder schedules a separate TEST alarm next to the daily one.
        assertEquals(Boolean.TRUE, ((Map<?, ?>) call("testReminder", null).result).get("ok"));
        assertEquals(2, alarms().size());
        // The TEST alarm comes first, 30 s after the call.
        assertEquals(30, (alarms().get(0).triggerAtTime - MON_1000) / 1000);
        // The test alarm posts under id 902 rather than 901.
        assertNotNull(fire(MON_1000 + 31_000, 902));

        call("testReminder", null);
        // cancelReminders removes both the pending test alarm and the daily alarm;
        // resumeAccountReminders then rearms the daily one for today at 10:30, still ahead of the
        // 10:00 clock.
        call("cancelReminders", null);
        assertTrue(alarms().isEmpty());
        call("resumeAccountReminders", null);
        assertEquals(MON_1000 + 30 * MIN, alarms().get(0).triggerAtTime);

        call("cancelReminders", null);
        // A boot broadcast rearms the daily alarm the same way.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MON_1000 + 30 * MIN, alarms().get(0).triggerAtTime);
    }

    @Test
    public void requestNotificationsPromptsOnce() {
        shadowOf(app).denyPermissions(POST);
        // When permission is denied, the reply waits on a request with code 701, and a second call
        // in the meantime fails with busy instead of queueing.
        Reply first = call("requestNotifications", null);
        assertFalse(first.done);
        assertEquals(701, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals("busy", call("requestNotifications", null).errorCode);
        shadowOf(app).grantPermissions(POST);
        a.onRequestPermissionsResult(701, new String[]{POST}, new int[]{0});
        assertEquals(Boolean.TRUE, first.result);
        // Once permission is granted, a new call answers true without asking.
        assertEquals(Boolean.TRUE, call("requestNotifications", null).result);
    }
}
