/*
 * Service worker client that serves each worker request through the AssetResolver of a registered
 * Binding whose origin has the same scheme and encoded authority.
 */
package app.bridge;

import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceWorkerInterceptor extends ServiceWorkerClient {
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(request, "request");
        Uri url = request.getUrl();
        // Serve through the first binding whose origin matches scheme and authority.
        for (Object value : BindingRegistry.bindings.values()) {
            Binding binding = (Binding) value;
            if (Intrinsics.areEqual(url.getScheme(), binding.origin.getScheme()) && Intrinsics.areEqual(url.getEncodedAuthority(), binding.origin.getEncodedAuthority())) {
                return binding.city.serve(request);
            }
        }
        // Returns null when no binding matches, so WebView handles the request normally. The path
        // is not compared, and when several bindings match, the concurrent map's iteration order
        // picks one.
        return null;
    }
}
