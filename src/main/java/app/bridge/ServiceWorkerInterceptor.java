package app.bridge;

import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

/**
 * Routes service worker requests to registered bindings; map order is unspecified, so overlapping
 * origins have no fixed winner.
 */
public final class ServiceWorkerInterceptor extends ServiceWorkerClient {
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        N3.h_2.e(request, "request");
        Uri url = request.getUrl();
        // Serve through the first binding whose origin matches scheme and authority.
        for (Object value : BindingRegistry.bindings.values()) {
            Binding binding = (Binding) value;
            if (N3.h_2.a(url.getScheme(), binding.origin.getScheme()) && N3.h_2.a(url.getEncodedAuthority(), binding.origin.getEncodedAuthority())) {
                return binding.city.q(request);
            }
        }
        // Null lets the WebView fetch the request normally.
        return null;
    }
}
