package foreground;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** API 34 foreground start, naming the service type the manifest declares (dataSync). */
public final class ForegroundCompat {
    private ForegroundCompat() {
    }

    public static void startForeground(Service service, Notification notification) {
        service.startForeground(4107, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
