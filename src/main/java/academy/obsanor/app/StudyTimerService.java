/*
 * Runs the study timer as a foreground service: each start command (on API 26 and up) rebuilds the
 * timer notification channel, posts an ongoing chronometer notification with a redacted public
 * version, then uses the shared timerState and the intent's generation to hold a wake lock, wait,
 * or stop. The static fields are shared with MainActivity, which starts pendingStartIntent on
 * resume, and with TimerReviewReceiver, which marks the generation completed and stops
 * runningInstance directly.
 */
package academy.obsanor.app;

import behavior.ForegroundBehavior;

import compat.TimerChannelSettings;

import timer.TimerState;

import foreground.ForegroundCompat;

import kotlin.NoWhenBranchMatchedException;

import kotlin.text.StringsKt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import app.bridge.NotificationHelper;
import bridge.TimerPhase;

public final class StudyTimerService extends Service {
    /**
     * Set on every start command and cleared on destroy only when it still points at this
     * instance.
     */
    public static StudyTimerService runningInstance;
    /** Current timer generation and the last generation that was stopped. */
    public static final TimerState timerState = new TimerState(0);
    /**
     * A start intent waiting to be launched from the foreground; cleared once started or when the
     * review fires.
     */
    public static Intent pendingStartIntent;

    public PowerManager.WakeLock wakeLock;

    /**
     * Shared base for the full and public notifications: an ongoing chronometer counting from
     * startedAtMs that alerts only once, so posts from repeated start commands stay silent.
     */
    public static Notification.Builder buildNotification(final StudyTimerService s, final long startedAtMs, final PendingIntent intent) {
        Notification.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= 26) {
            notificationBuilder = NotificationHelper.createTimerNotificationBuilder(s);
        } else {
            notificationBuilder = new Notification.Builder(s);
        }
        Notification.Builder builder = notificationBuilder
                .setSmallIcon(R.drawable.ic_obsanor_notification)
                .setColor(StudyTimerColor)
                .setWhen(startedAtMs)
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(intent);
        return builder;
    }

    @Override
    public void onDestroy() {
        if (runningInstance == this) runningInstance = null;
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives an empty title and the current time as the start.
        String title = intent != null ? intent.getStringExtra("title") : null;
        if (title == null) title = "";
        long startedAtMs = intent != null ? intent.getLongExtra("startedAtMs", System.currentTimeMillis()) : System.currentTimeMillis();

        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26) {
            TimerChannelSettings.prepare();
            NotificationChannel ch = NotificationHelper.createStudyTimerChannel();
            TimerChannelSettings.configureChannel(ch);
            NotificationHelper.adjustChannel(ch);
            TimerChannelSettings.applyChannelSettings(ch);
            nm.createNotificationChannel(ch);
        }

        // 4107 serves as both the PendingIntent request code and the foreground notification id
        // below API 34.
        int mainCode = 4107;
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pi = PendingIntent.getActivity(this, mainCode, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The public version carries only the title, so the session title stays off a secure lock
        // screen.
        Notification pub = StudyTimerService.buildNotification(this, startedAtMs, pi)
            .setContentTitle("وینگو · در حال مطالعه").build();

        Notification.Builder b = StudyTimerService.buildNotification(this, startedAtMs, pi)
            .setContentTitle("وینگو · در حال مطالعه")
            .setContentText(StringsKt.isBlank(title) ? "تایمر مطالعه روشن است" : title)
            .setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(pub);
        if (Build.VERSION.SDK_INT >= 31) b.setCategory(Notification.CATEGORY_STOPWATCH);
        if (Build.VERSION.SDK_INT >= 31) ForegroundBehavior.apply(b);

        Notification n = b.build();
        if (Build.VERSION.SDK_INT >= 34) {
            ForegroundCompat.startForeground(this, n);
        } else {
            startForeground(mainCode, n);
        }

        runningInstance = this;
        long generation = intent != null ? intent.getLongExtra("generation", 0L) : 0L;
        // Example with timerState generation 5: completed 5 gives END; completed 4 with an intent
        // generation of 3 gives WAIT; completed 4 with intent generation 5 or more gives HOLD. A
        // missing generation extra reads as 0.
        TimerPhase phase = timerState.completedGeneration >= timerState.generation ? TimerPhase.END
                : generation < timerState.generation ? TimerPhase.WAIT : TimerPhase.HOLD;
        switch (phase) {
            case HOLD: {
                // Keep the CPU awake for at most 190 minutes while the timer runs.
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                PowerManager pm = getSystemService(PowerManager.class);
                PowerManager.WakeLock next = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "obsanor:study-timer");
                // Not reference counted, so one release frees it however often acquire ran; any
                // earlier lock is released first so only one is held.
                next.setReferenceCounted(false);
                next.acquire(11400000L);
                wakeLock = next; break;
            } case WAIT:
                break;
            case END:
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                wakeLock = null;
                stopForeground(Service.STOP_FOREGROUND_REMOVE);
                stopSelf();
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task from recents stops the timer service.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private static final int StudyTimerColor = -358144;
}
