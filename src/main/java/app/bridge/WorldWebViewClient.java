/*
 * A WebViewClient with two modes chosen by kind. With kind 0 it enforces a world view's rules:
 * every navigation is cancelled, and only same-origin requests are served through the view's
 * AssetResolver, all others getting an empty 403. Each page start either resets or closes the
 * session, and a finished world page is handed a message port with the view's nonce. SSL errors,
 * and HTTP or network errors on the main frame, become closeWithError. Order matters:
 * onPageStarted drops the old port, so the following onPageFinished creates a fresh one. With
 * other kinds every override defers to WebViewClient except the request-based navigation override.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Map;

import io.flutter.plugins.webviewflutter.WebViewHolder;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import org.json.JSONException;
import org.json.JSONObject;

/** Kind 0 drives a {@link WorldPlatformView}; any other kind only redirects navigations. */
public final class WorldWebViewClient extends WebViewClient {
  public WorldWebViewClient(int kind, Object owner) {
    super();
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    switch (this.kind) {
      case 0:
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        break;
      default:
        ((WebViewHolder) this.owner).owner.webView.loadUrl(request.getUrl().toString());
        break;
    }
    return true;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    if (this.kind != 0) {
      return super.shouldOverrideUrlLoading(view, url);
    }
    Intrinsics.checkNotNullParameter(view, "view");
    Intrinsics.checkNotNullParameter(url, "url");
    return true;
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(
      WebView view, WebResourceRequest request) {
    if (this.kind != 0) {
      return super.shouldInterceptRequest(view, request);
    }
    Intrinsics.checkNotNullParameter(view, "view");
    Intrinsics.checkNotNullParameter(request, "request");
    final WorldPlatformView world = (WorldPlatformView) this.owner;
    // Once the view is closed, every request falls through to the 403 below.
    if (!world.closed) {
      final Uri url = request.getUrl();
      Intrinsics.checkNotNullExpressionValue(url, "getUrl(...)");
      if (WorldPlatformView.isWorldUri(world, url)) {
        // Main-frame loads are only served for the start URL itself.
        if (!request.isForMainFrame() || Intrinsics.areEqual(request.getUrl().toString(), world.startUrl)) {
          // Subresources of the world origin, and the exact start URL, are served here. A
          // same-origin main-frame load of another path, such as "/other", falls through to the
          // 403.
          return world.loader.serve(request);
        }
      }
    }
    // A non-null response stops the WebView from fetching over the network, so blocked requests
    // see an empty 403 with no headers.
    final byte[] bytes = new byte[0];
    final ByteArrayInputStream body = new ByteArrayInputStream(bytes);
    final Map headers = MapsKt.emptyMap();
    return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked", headers, body);
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap bitmap) {
    if (this.kind != 0) {
      super.onPageStarted(view, url, bitmap);
      return;
    }
    Intrinsics.checkNotNullParameter(view, "view");
    Intrinsics.checkNotNullParameter(url, "url");
    final WorldPlatformView world = (WorldPlatformView) this.owner;
    final Uri uri = Uri.parse(url);
    Intrinsics.checkNotNullExpressionValue(uri, "parse(...)");
    // Only the start URL keeps the session alive: its old port is dropped so onPageFinished builds
    // a new one, for example on reload. Any other URL, including the about:blank loaded by
    // close(), closes the session.
    if (WorldPlatformView.isWorldUri(world, uri) && url.equals(world.startUrl)) {
      final WebMessagePort p = world.port;
      if (p != null) {
        p.close();
      }
      world.port = null;
    } else {
      world.close();
    }
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    if (this.kind != 0) {
      super.onPageFinished(view, url);
      return;
    }
    try {
      Intrinsics.checkNotNullParameter(view, "view");
      Intrinsics.checkNotNullParameter(url, "url");
      final WorldPlatformView world = (WorldPlatformView) this.owner;
      final WebView webView = world.webView;
      if (!world.closed) {
        final Uri uri = Uri.parse(url);
        Intrinsics.checkNotNullExpressionValue(uri, "parse(...)");
        // A port is created at most once per page load, and only while open, on a world URL, with
        // no port held.
        if (WorldPlatformView.isWorldUri(world, uri) && world.port == null) {
          // Keep one end of the channel and hand the other one to the page.
          final WebMessagePort[] ports = webView.createWebMessageChannel();
          Intrinsics.checkNotNullExpressionValue(ports, "createWebMessageChannel(...)");
          // ports[0] stays native and routes page messages to BridgeMessageCallback, while
          // ports[1] is transferred to the page inside the envelope.
          world.port = ports[0];
          ports[0].setWebMessageCallback(new BridgeMessageCallback(world));
          final String envelope = new JSONObject().put("type", "obsanor:native-port")
                  .put("nonce", world.nonce)
                  .toString();
          Intrinsics.checkNotNullExpressionValue(envelope, "toString(...)");
          // Using origin as the target means the message is delivered only if the page's origin
          // matches.
          webView.postWebMessage(new WebMessage(envelope, new WebMessagePort[] {ports[1]}), world.origin);
        }
      }
    } catch (JSONException e) {
      // JSONException is checked, and this override cannot declare it, so sneakyThrow rethrows it
      // unchanged.
      throw sneakyThrow(e);
    }
  }

  @Override
  public void onReceivedSslError(
      WebView view, SslErrorHandler handler, SslError error) {
    if (this.kind != 0) {
      super.onReceivedSslError(view, handler, error);
      return;
    }
    Intrinsics.checkNotNullParameter(view, "view");
    Intrinsics.checkNotNullParameter(handler, "handler");
    Intrinsics.checkNotNullParameter(error, "error");
    // Cancelling keeps the load from proceeding with the bad certificate before the session is
    // closed with an error.
    handler.cancel();
    WorldPlatformView.closeWithError((WorldPlatformView) this.owner);
  }

  @Override
  public void onReceivedHttpError(
      WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    if (this.kind != 0) {
      super.onReceivedHttpError(view, request, errorResponse);
      return;
    }
    Intrinsics.checkNotNullParameter(view, "view");
    Intrinsics.checkNotNullParameter(request, "request");
    Intrinsics.checkNotNullParameter(errorResponse, "response");
    // A 404 on the main page closes the session, while a 404 on an image only fails that image.
    if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400) {
      WorldPlatformView.closeWithError((WorldPlatformView) this.owner);
    }
  }

  @Override
  public void onReceivedError(
      WebView view, WebResourceRequest request, WebResourceError error) {
    if (this.kind != 0) {
      super.onReceivedError(view, request, error);
      return;
    }
    Intrinsics.checkNotNullParameter(view, "view");
    Intrinsics.checkNotNullParameter(request, "request");
    Intrinsics.checkNotNullParameter(error, "error");
    // Failures of subresources are ignored, and only a failed main-frame load closes the session.
    if (request.isForMainFrame()) WorldPlatformView.closeWithError((WorldPlatformView) this.owner);
  }

  /** Rethrows a checked exception without wrapping it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  public final int kind;
  public final Object owner;
}
