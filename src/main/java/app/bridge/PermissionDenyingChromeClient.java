/*
 * Refuses every geolocation prompt and every web permission request a WebView page makes, such as
 * camera or microphone access, without asking the user.
 */
package app.bridge;

import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionDenyingChromeClient extends WebChromeClient {
    @Override
    public final void onGeolocationPermissionsShowPrompt
            (String origin, GeolocationPermissions.Callback callback) {
        if (callback != null) {
            // The first false denies access and the second stops the answer from being retained,
            // so each new request by the page is refused again.
            callback.invoke(origin, false, false);
        }
    }

    @Override
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        Intrinsics.checkNotNullParameter(permissionRequest, "request");
        permissionRequest.deny();
    }
}
