/*
 * Hosts the Flutter UI and bridges it to the platform side: it binds the method channels and the
 * world view factory when the engine is set up, relays widget and counselor intents to Dart over
 * the events channel, retries a deferred study timer start on each resume, and answers a pending
 * Dart permission call when the system returns its result. Each pending Result is answered at most
 * once here and then cleared.
 */
package academy.obsanor.app;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import app.bridge.ActivityChannelHandler;
import app.bridge.ChannelHandler;
import app.bridge.NotificationHelper;
import app.bridge.PlatformViewFactory;
import app.bridge.UrlLaunchHandler;

import app.reminder.ReminderScheduler;

import app.widget.WidgetSupport;

public final class MainActivity extends FlutterActivity {
    /**
     * Null until configureFlutterEngine runs; onNewIntent skips notifying Dart while it is null.
     */
    public MethodChannel eventChannel;
    /**
     * Answered once for request code 701 and then cleared, so a later result for that code finds
     * nothing to answer.
     */
    public MethodChannel.Result pendingPermissionResult;
    public MethodChannel.Result pendingExactAlarmResult;

    /** Binds every channel Dart talks to and the world view type; nothing else registers them. */
    @Override
    public void configureFlutterEngine(final FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor();
        // Handlers of one class are told apart only by the index passed with this activity, so
        // each channel name must stay paired with its index.
        new MethodChannel(messenger, "academy.obsanor/offline").setMethodCallHandler(new ChannelHandler(this, 0));
        new MethodChannel(messenger, "academy.obsanor/microphone").setMethodCallHandler(new ChannelHandler(this, 1));
        new MethodChannel(messenger, "academy.obsanor/app").setMethodCallHandler(new ChannelHandler(this, 2));
        new MethodChannel(messenger, "academy.obsanor/timer").setMethodCallHandler(new ActivityChannelHandler(this, 0));
        new MethodChannel(messenger, "academy.obsanor/system").setMethodCallHandler(new ActivityChannelHandler(this, 1));
        new MethodChannel(messenger, "academy.obsanor/session").setMethodCallHandler(new UrlLaunchHandler(this, 0));
        new MethodChannel(messenger, "academy.obsanor/url").setMethodCallHandler(new UrlLaunchHandler(this, 1));
        eventChannel = new MethodChannel(messenger, "academy.obsanor/events");
        flutterEngine.getPlatformViewsController().getRegistry()
                .registerViewFactory("academy.obsanor/world", new PlatformViewFactory(messenger));
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent, so its extras can still be read
        // after this call.
        setIntent(intent);
        if (intent.hasExtra("obsanor_widget_action")) {
            MethodChannel channel = this.eventChannel;
            if (channel != null) {
                // Only the event name is sent, with no arguments and no reply callback; the
                // extra's value stays on the intent.
                channel.invokeMethod("actionAvailable", null, null);
            }
        }
        if (intent.hasExtra("obsanor_counselor_inbox")) {
            MethodChannel channel = this.eventChannel;
            if (channel != null) {
                channel.invokeMethod("counselorNoticeAvailable", null, null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The widget is refreshed on both resume and pause.
        WidgetSupport.resetTurnsAndRefresh(this);
        final Intent pendingStart = StudyTimerService.pendingStartIntent;
        // A start that could not be made earlier is retried here; it is cleared only when the
        // start call returns without throwing, and an IllegalStateException leaves it set for the
        // next resume.
        if (pendingStart != null) {
            try {
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationHelper.startForegroundService(this, pendingStart);
                } else {
                    startService(pendingStart);
                }
                StudyTimerService.pendingStartIntent = null;
            } catch (final IllegalStateException unused) {
                StudyTimerService.pendingStartIntent = pendingStart;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        WidgetSupport.resetTurnsAndRefresh(this);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Code 701 reports the notification state read from ReminderScheduler rather than the
        // grant array.
        if (requestCode == 701) {
            MethodChannel.Result result = pendingPermissionResult;
            if (result != null) {
                result.success(ReminderScheduler.areNotificationsAllowed(this));
            }
            pendingPermissionResult = null;
        }
        if (requestCode == 702) {
            MethodChannel.Result result = pendingExactAlarmResult;
            if (result != null) {
                // Granted only if a result exists and the first is granted; an empty array counts
                // as denied.
                boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
                result.success(granted);
            }
            pendingExactAlarmResult = null;
        }
    }
}
