/*
 * Exercises the home-screen widget through the broadcasts Android sends to ObsanorWidgetProvider
 * and the calls Dart makes on the app channel, then reads what Robolectric's widget host drew. Two
 * widgets are bound before each test. Without a fresh snapshot a widget shows a Presence line
 * chosen by hours since lastVisit; a synced snapshot gives fresh lines that TALK steps through for
 * each widget separately. Stats come either from saveWidgetStats or from a fetch run on
 * WidgetStats.executor, whose result is drawn back on the main thread.
 */
package academy.obsanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.bridge.WidgetStats;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.WidgetStatsServer;
import text.TextKit;
import widget.Presence;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Broadcast action a widget sends when it is tapped to move to its next line.
     */
    private static final String TALK = "academy.obsanor.widget.TALK";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowAppWidgetManager widgets;
    private SharedPreferences prefs;
    private int[] ids;
    private long now;

    @Before
    public void start() {
        // Builds the activity first, since the widget host, the broadcasts and the Dart calls all
        // go through it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        widgets = shadowOf(AppWidgetManager.getInstance(activity));
        // The launcher binds two widgets and Android asks the provider to draw them.
        ids = new int[]{11, 12};
        // Ids 11 and 12 are bound to the provider, so per-widget state can be told apart; 999 is
        // left unbound for the test that needs it.
        for (int id : ids) {
            widgets.bindAppWidgetId(id, new ComponentName(activity, ObsanorWidgetProvider.class));
        }
        // The update broadcast makes the provider draw both ids; before any sync they show the
        // stale Presence line.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        prefs = activity.getSharedPreferences("obsanor_widget", 0);
        now = System.currentTimeMillis();
    }

    /**
     * Every call goes to the app channel, and each must have answered once the main looper has
     * been idled.
     */
    private Object dart(String method, Object arguments) {
        DartExecutor.Reply reply = activity.getFlutterEngine().getDartExecutor().invokeFromDart("academy.obsanor/app", method, arguments);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reply.done);
        return reply.result;
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent.setClass(activity, ObsanorWidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void talk(int id) {
        broadcast(new Intent(TALK).putExtra("appWidgetId", id));
    }

    private <T extends View> T view(int widget, int id) {
        return widgets.getViewFor(widget).findViewById(id);
    }

    private String reply(int widget) {
        return this.<TextView>view(widget, R.id.widgetReply).getText().toString();
    }

    private String today() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The date is formatted in the Asia/Tehran zone, and the snapshot and stats both carry
        // this day.
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
        return format.format(new Date(now));
    }

    private String snapshot() throws Exception {
        String day = today();
        // expiresAt is one hour ahead, which bounds when the refresh alarm may be set; 3 active
        // peers and 2 ahead show up in the talk lines.
        JSONObject context = new JSONObject().put("date", day).put("observedAt", now).put("expiresAt", now + 3_600_000L)
                .put("goal", new JSONObject().put("targetField", "ریاضی").put("dailyMinutes", 60))
                .put("competition", new JSONObject().put("activePeers", 3).put("aheadPeers", 2));
        // minutes 45 and goal 60 drive the time line and the goal message; the reminder text is
        // one of the talk lines.
        return new JSONObject().put("date", day).put("updatedAt", now).put("action", "plan").put("minutes", 45)
                .put("reminder", "فصل سه رو مرور کن").put("context", context).toString();
    }

    /** Waits for the stats worker, then runs what it posted to the main thread. */
    private void awaitStats() throws Exception {
        // Queues an empty task behind the fetch and waits for it, then idles the main looper to
        // run what the fetch posted there.
        WidgetStats.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawsStaleThenFreshLinesAndSetsRefreshAlarm() throws Exception {
        // Before any sync, the widget shows the HERE line, because no visit is known yet, and the
        // time line is hidden.
        assertEquals(Presence.HERE.line, reply(ids[0]));
        assertEquals(View.GONE, view(ids[0], R.id.widgetTime).getVisibility());
        assertEquals(true, dart("setEnabled", true));
        dart("sync", snapshot());
        // A synced snapshot replaces the stale greeting with its first fresh line.
        assertEquals("یه قدم دیگه، با هم؟", reply(ids[0]));
        TextView time = view(ids[0], R.id.widgetTime);
        assertEquals(View.VISIBLE, time.getVisibility());
        // 45 minutes appears in Persian digits, as TextKit.formatMinutes writes them.
        assertEquals("۴۵ دقیقه مطالعه\u0654 امروز", time.getText().toString());
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm refresh = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("academy.obsanor.widget.REFRESH".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                refresh = alarm;
            }
        }
        assertNotNull(refresh);
        // The refresh alarm is set after now and no later than the snapshot's expiresAt.
        assertTrue(refresh.triggerAtTime > now && refresh.triggerAtTime <= now + 3_600_000L);

        // Text that is not JSON drops the snapshot, so the widget falls back to the stale line.
        dart("sync", "{not json");
        assertEquals(Presence.HERE.line, reply(ids[0]));
        assertEquals(View.GONE, view(ids[0], R.id.widgetTime).getVisibility());
        // lastVisit is 30 hours ago, and commit writes it before the alarm fires. 30 reaches DAY's
        // 24 but not DAYS's 72, so DAY is the line.
        prefs.edit().putLong("lastVisit", now - 30 * 3_600_000L).commit();
        // Sending the refresh alarm's PendingIntent redraws the widgets; the second widget shows
        // the DAY line.
        refresh.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Presence.DAY.line, reply(ids[1]));
    }

    @Test
    public void talkAdvancesOwnWidgetAndWrapsUnboundDoesNothingDeleteDropsKeys() throws Exception {
        dart("setEnabled", true);
        dart("sync", snapshot());
        List<String> lines = new ArrayList<>();
        // Six taps collect six lines; the sixth tap wraps back to the first.
        for (int i = 0; i < 6; i++) {
            lines.add(reply(ids[0]));
            talk(ids[0]);
        }
        assertEquals("یه قدم دیگه، با هم؟", lines.get(0));
        assertEquals("فصل سه رو مرور کن", lines.get(1));
        // Done 45 is under the goal of 60 and the action is not resume, so this is the form that
        // names the goal, the 45 done and the 15 left.
        assertEquals(TextKit.goalMessage("plan", 45, "ریاضی", 60), lines.get(2));
        // These three lines carry the active peers (3), the peers ahead (2) and today's 45
        // minutes, each in Persian digits.
        assertTrue(lines.get(3).contains("۳") && lines.get(4).contains("۲") && lines.get(5).contains("۴۵"));
        // After six taps the first widget is back at its first line.
        assertEquals(lines.get(0), reply(ids[0]));
        // The second widget was never tapped, so the turn is kept for each widget.
        assertEquals(lines.get(0), reply(ids[1]));
        talk(ids[0]);
        // Id 999 is not bound, so its TALK changes nothing and stores no turn_ or talkAt_ keys.
        talk(999);
        assertEquals(lines.get(1), reply(ids[0]));
        assertFalse(prefs.contains("turn_999") || prefs.contains("talkAt_999"));

        assertTrue(prefs.contains("turn_" + ids[0]) && prefs.contains("talkAt_" + ids[0]));
        // Deleting a widget removes its turn_ and talkAt_ keys.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]));
        assertFalse(prefs.contains("turn_" + ids[0]) || prefs.contains("talkAt_" + ids[0]));
    }

    @Test
    public void statsRefreshFetchesShowsChartClearsOn401AndWaitsAMinute() throws Exception {
        WidgetStatsServer.start();
        WidgetStatsServer.reset();
        // Registers ticket-ok with seven second counts; the chart later shows them as whole
        // minutes.
        WidgetStatsServer.register("ticket-ok", 600, 0, 1800, 3600, 0, 120, 2400);
        String url = "https://widget.obsanor.example/v1/widget";
        dart("setEnabled", true);
        // Empty stats with a ticket and url store the ticket but draw no stats group yet.
        dart("saveWidgetStats", "{\"stats\":{},\"ticket\":\"ticket-ok\",\"url\":\"" + url + "\"}");
        assertEquals("ticket-ok", prefs.getString("statsTicket", null));
        assertEquals(View.GONE, view(ids[0], R.id.widgetStatsGroup).getVisibility());

        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        // The update broadcast starts a fetch with the stored ticket on the stats executor.
        broadcast(update);
        awaitStats();
        assertEquals(1, WidgetStatsServer.requests());
        // The fetched seven counts are stored under stats.seconds.
        assertEquals(7, new JSONObject(prefs.getString("stats", "{}")).getJSONArray("seconds").length());
        assertEquals(View.VISIBLE, view(ids[0], R.id.widgetStatsGroup).getVisibility());
        ImageView chart = view(ids[0], R.id.widgetStatsChart);
        assertNotNull(chart.getDrawable());
        // The description lists minutes, each count divided by 60: 600→10, 1800→30, 3600→60,
        // 120→2, 2400→40.
        assertTrue(chart.getContentDescription().toString().endsWith(": 10، 0، 30، 60، 0، 2، 40"));
        assertTrue(this.<TextView>view(ids[0], R.id.widgetStrip).getText().toString().startsWith("۲"));

        // A second update right after the first makes no new request, so the count stays at one.
        broadcast(update);
        awaitStats();
        assertEquals(1, WidgetStatsServer.requests());

        // An unknown ticket forces a new request, which fails; the stored stats and ticket are
        // then removed and the group is hidden.
        dart("saveWidgetStats", "{\"stats\":{},\"ticket\":\"ticket-unknown\",\"url\":\"" + url + "\"}");
        broadcast(update);
        awaitStats();
        assertEquals(2, WidgetStatsServer.requests());
        assertFalse(prefs.contains("stats") || prefs.contains("statsTicket"));
        assertEquals(View.GONE, view(ids[0], R.id.widgetStatsGroup).getVisibility());
    }

    @Test
    public void avatarAndPromptShowAgainAfterResizeAndWhenStatsGo() throws Exception {
        int id = ids[0];
        dart("setEnabled", true);
        // Stats saved directly, with no ticket, so nothing is fetched.
        JSONObject stats = new JSONObject().put("date", today()).put("observedAt", now)
                .put("seconds", new JSONArray(new int[]{600, 0, 1800, 3600, 0, 120, 2400}));
        dart("saveWidgetStats", new JSONObject().put("stats", stats).toString());
        // At the default size, with stats shown, the avatar is visible and the action prompt is
        // hidden.
        assertEquals(View.VISIBLE, view(id, R.id.widgetAvatar).getVisibility());
        assertEquals(View.GONE, view(id, R.id.widgetAction).getVisibility());

        // The launcher makes the widget tall; the host applies each drawing to its existing views.
        Bundle tall = new Bundle();
        // Min and max height of 400 both make the widget tall.
        tall.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 400);
        tall.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 400);
        AppWidgetManager.getInstance(activity).updateAppWidgetOptions(id, tall);
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, tall));
        // When the widget is tall, the avatar gives way and the action prompt shows.
        assertEquals(View.GONE, view(id, R.id.widgetAvatar).getVisibility());
        assertEquals(View.VISIBLE, view(id, R.id.widgetAction).getVisibility());

        // clear drops the stats, and the avatar and prompt both come back even at the tall size.
        dart("clear", null);
        assertEquals(View.GONE, view(id, R.id.widgetStatsGroup).getVisibility());
        assertEquals(View.VISIBLE, view(id, R.id.widgetAvatar).getVisibility());
        assertEquals(View.VISIBLE, view(id, R.id.widgetAction).getVisibility());
    }

    @Test
    public void mainChannelWidgetCalls() throws Exception {
        assertEquals(false, dart("enabled", null));
        dart("sync", snapshot());
        // sync is ignored while the widget is disabled.
        assertFalse(prefs.contains("snapshot"));
        dart("setEnabled", true);
        assertEquals(true, dart("enabled", null));
        // Both clear and setEnabled(false) must drop the snapshot and stats and bring back the
        // HERE line; the loop runs each of them.
        for (String drop : new String[]{"clear", "setEnabled"}) {
            dart("sync", snapshot());
            dart("saveWidgetStats", "{\"stats\":{\"xp\":5}}");
            assertTrue(prefs.contains("snapshot") && prefs.contains("stats"));
            // clear gets false as its argument too; only setEnabled reads it.
            dart(drop, false);
            assertFalse(prefs.contains("snapshot") || prefs.contains("stats"));
            assertEquals(Presence.HERE.line, reply(ids[0]));
        }
        assertEquals(false, dart("enabled", null));

        // newIntent hands the widget action to the activity the way a widget tap would.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("obsanor_widget_action", "resume"));
        assertEquals("resume", dart("takeAction", null));
        // takeAction returns a pending action once, then null.
        assertNull(dart("takeAction", null));
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("obsanor_widget_action", "bogus"));
        // An action name the app does not know is not kept.
        assertNull(dart("takeAction", null));
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("obsanor_widget_action", "plan"));
        // plan is not an assignment action, so takeAssignmentAction answers false and leaves plan
        // for takeAction.
        assertEquals(false, dart("takeAssignmentAction", null));
        assertEquals("plan", dart("takeAction", null));
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("obsanor_widget_action", "notifications"));
        // notifications is taken by takeAssignmentAction, so nothing is left for takeAction.
        assertEquals(true, dart("takeAssignmentAction", null));
        assertNull(dart("takeAction", null));

        // pin answers whatever the widget manager reports about pin support.
        widgets.setRequestPinAppWidgetSupported(false);
        assertEquals(false, dart("pin", null));
        widgets.setRequestPinAppWidgetSupported(true);
        assertEquals(true, dart("pin", null));
    }
}
