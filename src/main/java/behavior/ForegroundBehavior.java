package behavior;

import android.app.Notification;

/** API 31: the foreground notification is shown at once instead of after the usual delay. */
public final class ForegroundBehavior {
    private ForegroundBehavior() {
    }

    public static void apply(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
}
