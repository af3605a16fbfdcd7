package academy.obsanor.app;

import result.ChannelResult;

import host.HostActivity;

import android.content.Intent;
import android.os.Build;

import app.bridge.NotificationHelper;

import channel.NativeChannel;

import reminder.ReminderScheduler;

import app.widget.WidgetSupport;

public final class MainActivity extends HostActivity {
    public static final int ZERO_CODE = 0;
    public NativeChannel eventChannel;
    public ChannelResult pendingPermissionResult;
    public ChannelResult pendingExactAlarmResult;

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls see this intent, not the one that created the activity.
        setIntent(intent);
        if (intent.hasExtra("obsanor_widget_action")) {
            NativeChannel channel = this.eventChannel;
            if (channel != null) {
                // With no channel set, no event is sent; the extra stays on the stored intent.
                channel.send("actionAvailable", null, null);
            }
        }
        if (intent.hasExtra("obsanor_counselor_inbox")) {
            NativeChannel channel = this.eventChannel;
            if (channel != null) {
                channel.send("counselorNoticeAvailable", null, null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        WidgetSupport.resetTurnsAndRefresh(this);
        // A start that failed earlier is retried on each resume until one succeeds.
        final Intent pendingStart = StudyTimerService.pendingStartIntent;
        if (pendingStart != null) {
            try {
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationHelper.startForegroundService(this, pendingStart);
                } else {
                    startService(pendingStart);
                }
                // Cleared only after the start call returns without throwing.
                StudyTimerService.pendingStartIntent = null;
            } catch (final IllegalStateException unused) {
                // A refused start keeps the intent for the next resume.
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
        if (requestCode == 701) {
            ChannelResult result = pendingPermissionResult;
            if (result != null) {
                result.success(ReminderScheduler.canPostNotifications(this));
            }
            // Cleared even when nothing was waiting, so each result is answered at most once.
            pendingPermissionResult = null;
        }
        if (requestCode == 702) {
            ChannelResult result = pendingExactAlarmResult;
            if (result != null) {
                // Granted only if a result exists and the first equals 0 (granted); an empty array
                // counts as denied.
                boolean granted = (results.length == 0 ? null : Integer.valueOf(results[ZERO_CODE])) != null && results[ZERO_CODE] == 0;
                result.success(granted);
            }
            pendingExactAlarmResult = null;
        }
    }
}
