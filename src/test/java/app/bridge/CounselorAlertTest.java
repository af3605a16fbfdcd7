/*
 * Robolectric tests drive the app through calls that look as if they come from Dart on the
 * activity's Flutter engine, then check notifications, the JobScheduler and stored state. start
 * installs a key store provider, clears the static session vault and starts a local alert server
 * before the activity is built, so every test begins with no vault, no job and no requests
 * counted. runJob and awaited both poll with short sleeps while idling the main looper. Job work
 * and channel replies finish asynchronously and only complete once their posted main-thread
 * callbacks run.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import academy.obsanor.app.CounselorAlertJob;
import academy.obsanor.app.MainActivity;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import standin.AndroidKeyStoreProvider;
import standin.CounselorAlertServer;

/** Counselor alerts, their job, the session vault channel and the open-URL channel. */
@RunWith(RobolectricTestRunner.class)
public class CounselorAlertTest {
    /**
     * ENDPOINT is the only URL configureCounselorAlert accepts in these tests; a different path on
     * the same host is refused.
     */
    static final String ENDPOINT = "https://api.lumo.example/v1/device/counselor-alert";
    /**
     * A well-formed ticket; dropping its first character is enough for configureCounselorAlert to
     * reject it.
     */
    static final String TOKEN = "123e4567-e89b-12d3-a456-426614174000.1700000000000.abcdefghijklmnopqrstuvwxyzABCDEFGHIJ_-LMNOP";
    MainActivity activity;
    DartExecutor dart;
    NotificationManager notifications;

    /**
     * Builds an id of "sn-" followed by 43 copies of c, so each letter gives a distinct id of the
     * same length; new char[43] starts as NUL characters, which replace turns into c.
     */
    static String notice(char c) {
        return "sn-" + new String(new char[43]).replace('\0', c);
    }

    @Before
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        // Clears the shared static vault so a vault opened in an earlier test is not carried over.
        SessionVault.instance = null;
        // Started before the activity so the server's request counter and posted notices are fresh
        // for this test.
        CounselorAlertServer.start();
        // The inbox extra set here is what takeCounselorInbox hands back once in
        // mainChannelShowsClearsAndHandsOverCounselorNotices.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("obsanor_counselor_inbox", "notifications")).setup().get();
        // Without this grant the assertions on notifications 904 and 903 would have nothing posted
        // to find.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        dart = activity.getFlutterEngine().getDartExecutor();
        notifications = activity.getSystemService(NotificationManager.class);
    }

    /**
     * Turns alternating key and value arguments into the map the main channel expects, e.g.
     * app("m", "ticket", T, "url", U) sends {ticket: T, url: U}; an odd count throws
     * ArrayIndexOutOfBoundsException and a non-String key a ClassCastException. Only the reply's
     * result is returned, so error codes are not visible through this helper.
     */
    Object app(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put((String) keyValues[i], keyValues[i + 1]);
        }
        return dart.invokeFromDart("academy.obsanor/app", method, args).result;
    }

    /** Starts job 907 as JobScheduler does and waits until it finishes. */
    ShadowJobService runJob() throws Exception {
        // Robolectric creates the service, but the test starts it by hand, as the scheduler would.
        CounselorAlertJob job = Robolectric.buildService(CounselorAlertJob.class).create().get();
        java.lang.reflect.Constructor<?> make = null;
        for (java.lang.reflect.Constructor<?> c : JobParameters.class.getConstructors()) {
            if (c.getParameterCount() == 13) make = c; // the framework's own (hidden) constructor
        }
        // Passes 907 as the job id and null, 0 or false for every other argument.
        JobParameters params = (JobParameters) make.newInstance(null, null, 907, null, null, null, 0, false, false, false, null, null, null);
        // onStartJob must return true, meaning the work goes on after the call returns and the
        // test has to wait for jobFinished.
        assertTrue(job.onStartJob(params));
        ShadowJobService shadow = shadowOf(job);
        // Waits up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each round
        // so callbacks the job posts there get to run.
        for (int i = 0; i < 1000 && !shadow.getIsJobFinished(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadow.getIsJobFinished());
        return shadow;
    }

    /**
     * Same polling as runJob, for a channel reply that completes asynchronously.
     */
    DartExecutor.Reply awaited(DartExecutor.Reply reply) throws InterruptedException {
        for (int i = 0; i < 1000 && !reply.done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(reply.done);
        return reply;
    }

    @Test
    public void configureSchedulesThePollingJobOnlyForTheEndpointAndAWellFormedToken() {
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        // A URL other than ENDPOINT is refused even with a valid ticket.
        assertEquals(false, app("configureCounselorAlert", "ticket", TOKEN, "url", "https://api.lumo.example/v2"));
        assertEquals(false, app("configureCounselorAlert", "ticket", TOKEN.substring(1), "url", ENDPOINT));
        // Neither refused call may leave a job pending.
        assertNull(scheduler.getPendingJob(907));

        assertEquals(true, app("configureCounselorAlert", "ticket", TOKEN, "url", ENDPOINT));
        JobInfo job = scheduler.getPendingJob(907);
        assertTrue(job.isPeriodic());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        // The accepted ticket is stored in a vault with its own name and file, which a new
        // SessionVault reads back.
        assertEquals(TOKEN, new SessionVault(activity, "obsanor.counselor.alerts.v1", "counselor-alert.bin").load());
    }

    @Test
    public void jobPostsEachNewNoticeOnceClearsOnNullAndRetriesOnServerTrouble() throws Exception {
        // No stored token: the job finishes without asking the server.
        assertFalse(runJob().getIsRescheduleNeeded());
        assertEquals(0, CounselorAlertServer.requests.get());

        app("configureCounselorAlert", "ticket", TOKEN, "url", ENDPOINT);
        CounselorAlertServer.post(TOKEN, notice('a'));
        // With a stored ticket and one posted notice, a single request posts notification 904 and
        // the job ends without asking for a reschedule.
        assertFalse(runJob().getIsRescheduleNeeded());
        assertEquals(1, CounselorAlertServer.requests.get());
        assertNotNull(shadowOf(notifications).getNotification(904));
        // The notification is cancelled by hand while the same notice stays on the server; the
        // next run must not post it again, because each notice id is shown once.
        notifications.cancel(904);
        runJob();
        assertNull(shadowOf(notifications).getNotification(904));

        // A new id does post again.
        CounselorAlertServer.post(TOKEN, notice('b'));
        runJob();
        assertNotNull(shadowOf(notifications).getNotification(904));
        // A null notice from the server clears the notification that is showing.
        CounselorAlertServer.post(TOKEN, null);
        runJob();
        assertNull(shadowOf(notifications).getNotification(904));

        CounselorAlertServer.unavailable = true;
        // While the server is unavailable the job asks to be rescheduled instead of finishing as
        // done.
        assertTrue(runJob().getIsRescheduleNeeded());
        CounselorAlertServer.unavailable = false;

        // Only the newest 63 notice ids are kept.
        SharedPreferences state = activity.getSharedPreferences("counselor-alert-state", 0);
        SharedPreferences.Editor editor = state.edit();
        // The 62 entries get values 1000 to 1061, far below the times the job stores, so they rank
        // as oldest. Adding notice c pushes the count past 63, and the assertions expect exactly
        // old0 and old1 to be evicted, leaving 63 entries with c and old2 onward.
        for (int i = 0; i < 62; i++) {
            editor.putLong("old" + i, 1000L + i);
        }
        editor.commit();
        CounselorAlertServer.post(TOKEN, notice('c'));
        runJob();
        assertEquals(63, state.getAll().size());
        assertTrue(state.contains(notice('c')));
        assertFalse(state.contains("old1"));
        assertTrue(state.contains("old2"));
    }

    @Test
    public void sessionChannelKeepsTheSessionInOrderAndReportsACorruptVault() throws Exception {
        String channel = "academy.obsanor/session";
        // The four calls are issued without waiting, so the assertions check that the channel
        // answers them in order: the first read sees the written JSON, and the read after delete
        // sees null rather than an error.
        dart.invokeFromDart(channel, "write", "{\"user\":1}");
        DartExecutor.Reply first = dart.invokeFromDart(channel, "read", null);
        dart.invokeFromDart(channel, "delete", null);
        DartExecutor.Reply second = dart.invokeFromDart(channel, "read", null);
        assertEquals("{\"user\":1}", awaited(first).result);
        assertNull(awaited(second).result);
        assertNull(second.errorCode);

        // Overwrites the vault file in the no-backup directory with 40 zero bytes; the read must
        // then report session_storage_unavailable rather than return null.
        Files.write(new File(activity.getNoBackupFilesDir(), "session-vault.bin").toPath(), new byte[40]);
        assertEquals("session_storage_unavailable", awaited(dart.invokeFromDart(channel, "read", null)).errorCode);
    }

    @Test
    public void mainChannelShowsClearsAndHandsOverCounselorNotices() {
        // counselor true with an id posts notification 904; counselor false posts 903 instead.
        assertEquals(true, app("showAssignmentNotification", "counselor", true, "id", notice('d')));
        assertNotNull(shadowOf(notifications).getNotification(904));
        assertEquals(true, app("showAssignmentNotification", "counselor", false));
        assertNotNull(shadowOf(notifications).getNotification(903));
        // dismissCounselorAlert removes only the 904 notification.
        app("dismissCounselorAlert");
        assertNull(shadowOf(notifications).getNotification(904));

        app("configureCounselorAlert", "ticket", TOKEN, "url", ENDPOINT);
        app("showAssignmentNotification", "counselor", true, "id", notice('e'));
        // Clearing the counselor notification undoes the whole setup: job 907 is cancelled, the
        // stored ticket is gone, the seen-notice state is emptied and 904 is removed.
        app("clearAssignmentNotification", "counselor", true);
        assertNull(activity.getSystemService(JobScheduler.class).getPendingJob(907));
        assertNull(new SessionVault(activity, "obsanor.counselor.alerts.v1", "counselor-alert.bin").load());
        assertTrue(activity.getSharedPreferences("counselor-alert-state", 0).getAll().isEmpty());
        assertNull(shadowOf(notifications).getNotification(904));

        // The inbox extra from the launch intent is handed out once; the second take returns null.
        assertEquals("notifications", app("takeCounselorInbox"));
        assertNull(app("takeCounselorInbox"));
    }

    @Test
    public void openUrlStartsABrowserOnlyForHttpsWithAHostAndNoUserInfo() {
        String channel = "academy.obsanor/url";
        // Refused in turn: plain http, a URL with user info, https with no host, and text that is
        // not a URL; the assertion message names the input that failed.
        for (String refused : new String[]{"http://example.org/", "https://user@example.org/", "https:///path", "nothing"}) {
            assertEquals(refused, false, dart.invokeFromDart(channel, "open", refused).result);
        }
        // None of the refused inputs may start any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(true, dart.invokeFromDart(channel, "open", "https://example.org/page").result);
        // An accepted URL starts an ACTION_VIEW intent carrying the URL unchanged.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/page", browser.getDataString());
    }
}
