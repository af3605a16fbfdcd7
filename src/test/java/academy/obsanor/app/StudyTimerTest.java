/*
 * Drives the study timer from the Dart timer channel and then plays Android's part by hand: it
 * takes the start intent the app asked for and runs StudyTimerService with it. The tests cover the
 * foreground notification and wake lock, a start that is refused in the background and retried on
 * resume, and the review alarm. For the alarm they check its stored id and due time, which
 * broadcasts it ignores, firing, re-arming at boot and cancelling, plus the system-bar calls. A
 * start that arrives after a release or a due review must end straight away, which follows the
 * generation rule in TimerState.
 */
package academy.obsanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/** The study timer, its review alarm and the system bars, driven as Dart and Android do. */
@RunWith(RobolectricTestRunner.class)
public class StudyTimerTest {
    /**
     * Channel name shared by the hold, release and review calls.
     */
    private static final String TIMER = "academy.obsanor/timer";
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private Intent started;

    @Before
    public void start() {
        // These statics live on the service class, so they are reset here; otherwise each test
        // could begin with a kept start or a running instance left by an earlier one.
        StudyTimerService.pendingStartIntent = null;
        StudyTimerService.runningInstance = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Idles the main looper after each call, so work the handler posted is finished before the
     * test asserts.
     */
    private DartExecutor.Reply dart(String channel, String method, Object args) {
        DartExecutor.Reply reply = controller.get().getFlutterEngine().getDartExecutor().invokeFromDart(channel, method, args);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** hold: asks Android to start the service; Android runs it with the intent it was given. */
    private ShadowService holdAndRun(String title) {
        // startedAtMs 1000 is what the notification's when must show later.
        assertEquals(true, dart(TIMER, "hold", Map.of("title", title, "startedAtMs", 1000L)).result);
        // hold only asks Android for a start; the service runs only when the test builds it from
        // this intent. The intent is also kept in started for the late-start check.
        started = shadowOf((ContextWrapper) app).getNextStartedService();
        // startCommand(0, 1) delivers the intent with start id 1.
        return shadowOf(Robolectric.buildService(StudyTimerService.class, started).create().startCommand(0, 1).get());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private SharedPreferences review() {
        return app.getSharedPreferences("obsanor_timer_review", Context.MODE_PRIVATE);
    }

    @Test
    public void holdRunsInForegroundWithWakeLockAndReleaseStopsIt() {
        // 130 characters, so the notification text shows whether the title is cut to its first
        // 120.
        String title = "م".repeat(130);
        ShadowService service = holdAndRun(title);
        Notification n = service.getLastForegroundNotification();
        // 4107 is the foreground notification id; the review notice posted later uses 4108.
        assertEquals(4107, service.getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, StudyTimerService.runningInstance.getForegroundServiceType());
        assertEquals("وینگو · در حال مطالعه", n.extras.getString(Notification.EXTRA_TITLE));
        // The body text is the title cut to 120 characters.
        assertEquals(title.substring(0, 120), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // The chronometer counts from the hold's startedAtMs, not from the time the service
        // started.
        assertEquals(1000L, n.when);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        dart(TIMER, "release", null);
        // After release the service must have stopped itself, left the foreground and let go of
        // its wake lock.
        assertTrue(service.isStoppedBySelf());
        assertTrue(service.isForegroundStopped());
        assertFalse(lock.isHeld());

        // A hold released before Android runs the service: its late start ends at once.
        dart(TIMER, "hold", Map.of("title", "y"));
        // The release happens before the service runs, so that hold's generation is already marked
        // completed.
        dart(TIMER, "release", null);
        Intent late = shadowOf((ContextWrapper) app).getNextStartedService();
        // Start id 3 stands for a later delivery of the stale intent; because its generation is
        // completed, the service stops itself at once.
        assertTrue(shadowOf(Robolectric.buildService(StudyTimerService.class, late).create().startCommand(0, 3).get()).isStoppedBySelf());
    }

    @Test
    public void refusedStartIsKeptAndResumeStartsIt() {
        MainActivity activity = controller.get();
        Context base = activity.getBaseContext();
        // Swaps the activity's base context through reflection, so its startForegroundService
        // throws the way Android does for an app in the background.
        ReflectionHelpers.setField(ContextWrapper.class, activity, "mBase", new ContextWrapper(base) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new ForegroundServiceStartNotAllowedException("app in background");
            }
        });
        // hold answers false when the start is refused, and the intent is kept in
        // pendingStartIntent instead of being lost.
        assertEquals(false, dart(TIMER, "hold", Map.of("title", "x")).result);
        Intent kept = StudyTimerService.pendingStartIntent;
        assertNotNull(kept);
        // Nothing reached Android's start queue.
        assertNull(shadowOf((ContextWrapper) app).getNextStartedService());

        ReflectionHelpers.setField(ContextWrapper.class, activity, "mBase", base);
        // With the real context back, resuming the activity retries the kept start and clears
        // pendingStartIntent.
        controller.pause().resume();
        assertNull(StudyTimerService.pendingStartIntent);
        Intent started = shadowOf((ContextWrapper) app).getNextStartedService();
        // The retried intent carries the kept intent's generation; the defaults -1 and -2 make a
        // missing extra fail the comparison.
        assertEquals(kept.getLongExtra("generation", -1), started.getLongExtra("generation", -2));
    }

    @Test
    public void dueReviewStopsTimerPostsNoticeAndEndsLateStart() {
        ShadowService running = holdAndRun("x");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // One minute ahead, so the alarm is still pending when it is looked up.
        long due = System.currentTimeMillis() + 60_000;
        dart(TIMER, "scheduleReview", Map.of("sessionId", "s1", "dueMs", due));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(due, alarm.getTriggerAtMs());

        // Another session's or another time's check-in leaves the timer running.
        Intent checkIn = new Intent("academy.obsanor.timer.CHECK_IN").setClass(app, TimerReviewReceiver.class);
        // Wrong session id s0: the receiver must ignore it and leave the timer running.
        app.sendBroadcast(new Intent(checkIn).putExtra("id", "s0").putExtra("due", due));
        // Right id but due one millisecond off: also ignored, because both stored values have to
        // match.
        app.sendBroadcast(new Intent(checkIn).putExtra("id", "s1").putExtra("due", due + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(running.isStoppedBySelf());

        // Firing the real alarm delivers the matching id and due, so the service stops, the wake
        // lock is freed and review notice 4108 is posted.
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(running.isStoppedBySelf());
        assertFalse(lock.isHeld());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4108));

        // The start Android delivers after the review takes the END path.
        ShadowService after = shadowOf(Robolectric.buildService(StudyTimerService.class, started).create().startCommand(0, 2).get());
        // This is the intent kept by holdAndRun, delivered late with start id 2. Its generation
        // was completed by the review, so it stops and leaves the foreground.
        assertTrue(after.isStoppedBySelf());
        assertTrue(after.isForegroundStopped());
    }

    @Test
    public void bootRearmsReviewCancelClearsItAndAllowedFollowsChannel() {
        long due = System.currentTimeMillis() + 60_000;
        dart(TIMER, "scheduleReview", Map.of("sessionId", "s2", "dueMs", due));
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // Cancels the alarm but keeps the stored review, which is the state a reboot leaves.
        am.cancel(alarms().peekNextScheduledAlarm().operation); // a reboot drops alarms
        // The boot receiver re-arms the alarm from the stored id and due.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent armed = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("s2", armed.getStringExtra("id"));
        assertEquals(due, armed.getLongExtra("due", 0));

        // A session id that differs from the stored one leaves the stored review in place.
        dart(TIMER, "cancelReview", Map.of("sessionId", "other"));
        assertEquals("s2", review().getString("id", null));
        // The matching id clears both the stored review and its alarm.
        dart(TIMER, "cancelReview", Map.of("sessionId", "s2"));
        assertNull(review().getString("id", null));
        assertNull(alarms().peekNextScheduledAlarm());

        dart(TIMER, "scheduleReview", Map.of("sessionId", "s3", "dueMs", due));
        // clearTimerReview on the app channel drops the review without naming a session.
        dart("academy.obsanor/app", "clearTimerReview", null);
        assertNull(review().getString("id", null));
        assertNull(alarms().peekNextScheduledAlarm());

        // Notifications are enabled and the channel is either missing, in which case it is
        // created, or allowed.
        assertEquals(true, dart(TIMER, "reviewAllowed", null).result);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Recreates the review channel with IMPORTANCE_NONE, which makes reviewAllowed answer
        // false.
        nm.createNotificationChannel(new NotificationChannel("obsanor_timer_review", "x", NotificationManager.IMPORTANCE_NONE));
        assertEquals(false, dart(TIMER, "reviewAllowed", null).result);
    }

    @Test
    public void systemBarsHideAndShow() {
        WindowInsetsController bars = controller.get().getWindow().getInsetsController();
        // true hides the bars: none are requested visible, and a swipe brings them back briefly.
        assertEquals(true, dart("academy.obsanor/system", "systemBars", true).result);
        assertEquals(0, barsRequested(bars));
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        // false shows them again, with all system-bar types requested and the default behaviour.
        assertEquals(true, dart("academy.obsanor/system", "systemBars", false).result);
        assertEquals(WindowInsets.Type.systemBars(), barsRequested(bars));
        assertEquals(WindowInsetsController.BEHAVIOR_DEFAULT, bars.getSystemBarsBehavior());
    }

    /** The system-bar types the window asks to show (InsetsController's own record). */
    private static int barsRequested(WindowInsetsController bars) {
        // getRequestedVisibleTypes is not public API, so it is called through reflection.
        int requested = ReflectionHelpers.callInstanceMethod(bars, "getRequestedVisibleTypes");
        // Masks out other inset types, so the result is 0 for hidden bars and systemBars() for
        // shown ones.
        return requested & WindowInsets.Type.systemBars();
    }
}
