/*
 * WebViewClient with two behaviours, each fixed by one of the constructors through kind. Kind 0
 * serves OfflineCityActivity's page from bundled assets and blocks all other requests. Kind 1
 * hands navigation decisions to the webViewClient of a SecureWebChromeClient. owner and delegate
 * hold the activity and AssetResolver for kind 0, or the WebView and client for kind 1, and each
 * method casts them back according to kind.
 */
package app.bridge;

import academy.obsanor.app.OfflineCityActivity;

import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

import assets.AssetResolver;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import io.flutter.plugins.webviewflutter.SecureWebChromeClient;

public final class OfflineWebViewClient extends WebViewClient {
    public final int kind;
    public final KeyEvent.Callback owner;
    public final Object delegate;

    public OfflineWebViewClient(OfflineCityActivity activity, AssetResolver assetLoader) {
        this.kind = 0;
        this.owner = activity;
        this.delegate = assetLoader;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(request, "request");
                Uri url = request.getUrl();
                // Only the bundled app assets are served; anything else is blocked.
                if (Intrinsics.areEqual(url.getScheme(), "https") && Intrinsics.areEqual(url.getEncodedAuthority(), "appassets.androidplatform.net")) {
                    // A main-frame load is allowed only for the one fixed entry URL; subresource
                    // requests on the asset host go on to the checks below.
                    if (!request.isForMainFrame() || Intrinsics.areEqual(url.toString(), "https://appassets.androidplatform.net/?practice=1&nosw=1")) {
                        // The config path is answered in place with a fixed JSON body and no-store
                        // caching, without asking the resolver.
                        if (Intrinsics.areEqual(url.getPath(), "/api/world/config")) {
                            return new WebResourceResponse("application/json", "utf-8", 200, "OK", MapsKt.mapOf(new Pair("Cache-Control", "no-store")), new ByteArrayInputStream("{\"localDevelopment\":false}".getBytes(Charsets.UTF_8)));
                        }
                        WebResourceResponse response = ((AssetResolver) this.delegate).serve(request);
                        // A null from the resolver becomes a 403, because returning null would let
                        // WebView load the request normally.
                        if (response == null) {
                            response = new WebResourceResponse("text/plain", "utf-8", 403, "Blocked", MapsKt.emptyMap(), new ByteArrayInputStream("".getBytes(Charsets.UTF_8)));
                        }
                        return response;
                    }
                }
                return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked", MapsKt.emptyMap(), new ByteArrayInputStream("".getBytes(Charsets.UTF_8)));
            default:
                return super.shouldInterceptRequest(view, request);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(request, "request");
                // Every navigation is cancelled by returning true; a main-frame request for the
                // fixed exit URL also finishes the activity.
                if (request.isForMainFrame() && Intrinsics.areEqual(request.getUrl().toString(), "https://appassets.androidplatform.net/exit")) {
                    ((OfflineCityActivity) this.owner).finish();
                }
                return true;
            default:
                // If the wrapped client does not claim the request, the URL is loaded directly in
                // the owner WebView. Either way true is returned, so WebView never navigates on
                // its own.
                if (!((SecureWebChromeClient) this.delegate).webViewClient.shouldOverrideUrlLoading((WebView) this.owner, request)) {
                    ((WebView) this.owner).loadUrl(request.getUrl().toString());
                }
                return true;
        }
    }

    public OfflineWebViewClient(SecureWebChromeClient client, WebView view) {
        this.kind = 1;
        this.delegate = client;
        this.owner = view;
    }
}
