/*
 * Handles Flutter method calls for the host activity in two modes chosen by kind. Mode 0 runs the
 * study timer: "hold" starts StudyTimerService with a title, a start time and a raised generation;
 * "release" marks that generation completed and stops any running service; the review calls
 * schedule, cancel or check review alarms through TimerReviewAlarm. Any other kind answers only
 * "systemBars", which hides or shows the status and navigation bars. Timer state lives in static
 * fields of StudyTimerService, so hold and release made through any handler instance act on the
 * same values.
 */
package app.bridge;

import academy.obsanor.app.MainActivity;
import academy.obsanor.app.StudyTimerService;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import timer.TimerReviewAlarm;
import timer.TimerState;
import ui.InsetsHelper;

public final class ActivityChannelHandler implements MethodCallHandler {
    public final Activity activity;
    /**
     * Chooses the set of methods this handler answers: 0 for the timer calls, any other value for
     * the system bar call.
     */
    public final int kind;

    public ActivityChannelHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, Result result) {
        Activity activity = this.activity;
        switch (this.kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(call, "call");
                String method = call.method;
                if (method != null) {
                    // Stands in for a missing title or sessionId, so the service and the alarms
                    // receive an empty string rather than null.
                    String fallback = "";
                    switch (method) {
                        case "cancelReview": {
                            String sessionId = call.argument("sessionId");
                            // A call without a sessionId cancels nothing but still reports
                            // success.
                            if (sessionId != null) {
                                TimerReviewAlarm.cancelReview(activity, sessionId);
                            }
                            result.success(null);
                            return;
                        }
                        case "hold": {
                            TimerState timerState = StudyTimerService.timerState;
                            String title = call.argument("title");
                            String safeTitle = title != null ? title : fallback;
                            Number number = call.argument("startedAtMs");
                            // The argument is read as Number because the Flutter codec can deliver
                            // a small value as Integer and a large one as Long; with no value, the
                            // current time becomes the start.
                            long startedAt = number != null ? number.longValue() : System.currentTimeMillis();
                            // The title is cut to its first 120 characters before it goes into the
                            // intent.
                            Intrinsics.checkNotNullParameter(activity, "context");
                            // Every hold raises generation, so each start intent carries a higher
                            // number than any earlier one. release copies the current number into
                            // completedGeneration.
                            Intent intent = new Intent(activity, StudyTimerService.class)
                                    .putExtra("title", StringsKt.take(safeTitle, 120)).putExtra("startedAtMs", startedAt)
                                    .putExtra("generation", timerState.generation += 1L);
                            Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
                            // Stays false when the start throws, so Dart learns that the service
                            // did not start.
                            boolean started = false;
                            try {
                                // From API 26 a service that must run in the foreground is started
                                // with startForegroundService; older versions use a plain
                                // startService.
                                if (Build.VERSION.SDK_INT >= 26) {
                                    NotificationHelper.startForegroundService(activity, intent);
                                } else {
                                    activity.startService(intent);
                                }
                                // A successful start drops any intent kept from an earlier failed
                                // attempt, so that intent cannot be used later in place of this
                                // one.
                                StudyTimerService.pendingStartIntent = null;
                                started = true;
                            } catch (IllegalStateException illegalStateException) {
                                // The service could not be started now; keep its intent
                                StudyTimerService.pendingStartIntent = intent;
                            }
                            // Reports true only when the start call returned without an
                            // IllegalStateException.
                            result.success(started);
                            return;
                        }
                        case "scheduleReview": {
                            String sessionId = call.argument("sessionId");
                            String safeSessionId = sessionId != null ? sessionId : fallback;
                            Number dueMs = call.argument("dueMs");
                            // A missing dueMs becomes 0 and a missing sessionId the empty string;
                            // both are passed on unchanged.
                            TimerReviewAlarm.scheduleReview(activity, dueMs != null ? dueMs.longValue() : 0L, safeSessionId);
                            result.success(null);
                            return;
                        }
                        case "reviewAllowed": {
                            Boolean allowed = TimerReviewAlarm.notificationsAllowed(activity);
                            result.success(allowed);
                            return;
                        }
                        case "release": {
                            // A kept start intent is dropped first, so a released timer is not
                            // started again from it.
                            StudyTimerService.pendingStartIntent = null;
                            TimerState timerState = StudyTimerService.timerState;
                            // After this, completedGeneration equals generation until the next
                            // hold raises it again.
                            timerState.completedGeneration = timerState.generation;
                            // With no running service, release only updates the shared timer
                            // state.
                            StudyTimerService service = StudyTimerService.runningInstance;
                            if (service != null) {
                                PowerManager.WakeLock wakeLock = service.wakeLock;
                                // The lock is released only while held, since releasing a lock
                                // that is not held throws.
                                if (wakeLock != null && wakeLock.isHeld()) {
                                    wakeLock.release();
                                }
                                service.wakeLock = null;
                                // STOP_FOREGROUND_REMOVE also removes the service's notification
                                // before the service stops itself.
                                service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                                service.stopSelf();
                            }
                            result.success(null);
                            return;
                        }
                        default:
                            break;
                    }
                }
                // Reached for a null method name and for any name the switch does not list.
                result.notImplemented();
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(call, "call");
                if (!Intrinsics.areEqual(call.method, "systemBars")) {
                    result.notImplemented();
                    return;
                }
                // Only an argument of exactly true hides the bars; false, null or any other value
                // shows them.
                boolean hide = Intrinsics.areEqual(call.arguments, Boolean.TRUE);
                boolean applied = false;
                // WindowInsetsController exists only from API 30, so older devices skip straight
                // to a false result.
                if (Build.VERSION.SDK_INT >= 30) {
                    Window window = activity.getWindow();
                    if (window != null) {
                        WindowInsetsController windowInsetsController = window.getInsetsController();
                        if (windowInsetsController != null) {
                            if (hide) {
                                InsetsHelper.beforeHide(windowInsetsController);
                                windowInsetsController.hide(WindowInsets.Type.systemBars());
                            } else {
                                windowInsetsController.show(WindowInsets.Type.systemBars());
                                InsetsHelper.afterShow(windowInsetsController);
                            }
                            applied = true;
                        }
                    }
                }
                // False when the API level is below 30 or the window or its controller is missing;
                // true once hide or show was called.
                result.success(applied);
                return;
            }
        }
    }
}
