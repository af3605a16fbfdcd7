/*
 * Embeds a WebView that loads one web world from a single allowed origin and talks to the host app
 * over a per-view method channel. The constructor validates the given URL, builds the start URL
 * and registers an origin-and-loader binding in the shared BindingRegistry map. It then restricts
 * the WebView settings and attaches a kind-0 WorldWebViewClient and a channel handler, both of
 * which hold this view. The client reads the public fields closed, port, startUrl, nonce, origin
 * and loader to decide what to serve and when to hand the page a message port. close() ends the
 * session behind the closed flag, which no shown code resets. dispose() also unregisters the
 * binding, detaches the handler and destroys the WebView.
 */
package app.bridge;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerController;
import android.webkit.WebMessagePort;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import assets.AssetResolver;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class WorldPlatformView implements PlatformView {
  public WorldPlatformView(
      Context context,
      BinaryMessenger messenger,
      int viewId,
      String url,
      String destination) {
    super();
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(messenger, "messenger");
    final Context applicationContext = context.getApplicationContext();
    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
    this.loader = new AssetResolver(applicationContext);
    this.webView = new WebView(context);
    final String channelName = "academy.obsanor/world/" + viewId;
    this.channel = new MethodChannel(messenger, channelName);
    this.worldUri = Uri.parse(url);
    // Keeps only the scheme and encoded authority, dropping path, query and fragment. This value
    // is the target origin for the page's message port and part of the registry binding.
    this.origin = new Uri.Builder()
            .scheme(this.worldUri.getScheme())
            .encodedAuthority(this.worldUri.getEncodedAuthority())
            .build();
    // Plain http is only accepted for loopback hosts in debuggable builds.
    final boolean isDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    // In a debuggable build, http to localhost passes. http to any other host, or any http in a
    // release build, leaves originAllowed false, and the constructor throws below.
    final boolean loopbackAllowed = isDebuggable
            && Intrinsics.areEqual(this.worldUri.getScheme(), "http")
            && ArraysKt.toSet(new String[] {"127.0.0.1", "localhost"})
            .contains(this.worldUri.getHost());
    this.originAllowed = Intrinsics.areEqual(this.worldUri.getScheme(), "https") || loopbackAllowed;
    // The path is forced to "/" and embedded=1&native=1 is appended. For destination "city" the
    // URL ends in "/?embedded=1&native=1&destination=city". Any other destination, including null,
    // adds nothing. The given URL may carry no query, as checked below, so these are the only
    // parameters.
    final android.net.Uri.Builder uri = this.worldUri
            .buildUpon()
            .path("/")
            .appendQueryParameter("embedded", "1")
            .appendQueryParameter("native", "1");
    final String route = Intrinsics.areEqual(destination, "city") || Intrinsics.areEqual(destination, "library")
            ? destination
            : null;
    if (route != null) {
      uri.appendQueryParameter("destination", route);
    }
    final String startUrl = uri.build().toString();
    Intrinsics.checkNotNullExpressionValue(startUrl, "toString(...)");
    this.startUrl = startUrl;
    // This fresh identity object serves only as this view's key in the shared binding map, so two
    // views with the same origin never overwrite each other.
    this.owner = new Object();
    // The nonce is random per view and is sent to the page alongside its message port.
    final String nonce = UUID.randomUUID().toString();
    Intrinsics.checkNotNullExpressionValue(nonce, "toString(...)");
    this.nonce = nonce;
    // Rejects a disallowed scheme, a missing or blank host, user info, a fragment or a query. The
    // WebView is destroyed first because the constructor will not complete, so no caller could
    // ever reach it to dispose it.
    if (!this.originAllowed
            || this.worldUri.getHost() == null
            || StringsKt.isBlank(this.worldUri.getHost())
            || this.worldUri.getUserInfo() != null
            || this.worldUri.getFragment() != null
            || this.worldUri.getQuery() != null) {
      this.webView.destroy();
      throw new IllegalArgumentException("invalid_world_origin");
    }
    // The binding is added only after validation, so a rejected URL leaves the shared map and the
    // service-worker client untouched.
    ConcurrentHashMap<Object, Binding> bindings = app.bridge.BindingRegistry.bindings;
    Intrinsics.checkNotNullExpressionValue(this.origin, "origin");
    // The shared service-worker client is installed with the first registered view.
    if (bindings.isEmpty()) {
      ServiceWorkerController.getInstance().setServiceWorkerClient(BindingRegistry.defaultInterceptor);
    }
    bindings.put(this.owner, new Binding(this.origin, this.loader));

    // The page gets JavaScript and DOM storage, while file and content access, mixed content,
    // automatic popups and extra windows are all turned off.
    final WebSettings settings = this.webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, false);
    this.webView.setWebChromeClient(new PermissionDenyingChromeClient());
    this.webView.setWebViewClient(new WorldWebViewClient(0, this));
    this.channel.setMethodCallHandler(new WorldChannelHandler(5, this));
  }

  @Override
  public View getView() {
    return this.webView;
  }

  @Override
  public void dispose() {
    // The binding is removed before the emptiness check, so the last view to be disposed is the
    // one that clears the shared service-worker client.
    final ConcurrentHashMap<Object, Binding> bindings = BindingRegistry.bindings;
    bindings.remove(this.owner);
    // The shared service-worker client goes away with the last registered view.
    if (bindings.isEmpty()) {
      ServiceWorkerController.getInstance().setServiceWorkerClient(null);
    }
    this.close();
    this.channel.setMethodCallHandler(null);
    final ViewGroup parent = this.webView.getParent() instanceof ViewGroup
            ? (ViewGroup) this.webView.getParent()
            : null;
    if (parent != null) {
      parent.removeView(this.webView);
    }
    // The WebView is detached from its parent first, then destroyed, after close() has already
    // stopped loading and released the port.
    this.webView.destroy();
  }

  /**
   * Runs at most once. Closing the port stops further page messages. Loading about:blank fires
   * onPageStarted, which calls close() again, but that call returns at once because closed is
   * already true.
   */
  public final void close() {
    if (this.closed) {
      return;
    }
    this.closed = true;
    if (this.port != null) {
      this.port.close();
    }
    this.port = null;
    this.webView.stopLoading();
    this.webView.loadUrl("about:blank");
    this.webView.onPause();
    this.webView.clearHistory();
  }

  /**
   * Scheme, host and port must equal the world URL's, while path and query are ignored. getPort is
   * -1 when no port is written, so ":443" spelled out does not match a URL without it. The result
   * is always false when originAllowed is false.
   */
  public static boolean isWorldUri(WorldPlatformView view, Uri uri) {
    return Intrinsics.areEqual(uri.getScheme(), view.worldUri.getScheme())
      && view.originAllowed
      && Intrinsics.areEqual(uri.getHost(), view.worldUri.getHost())
      && uri.getPort() == view.worldUri.getPort()
      && uri.getUserInfo() == null;
  }

  /**
   * The error message reaches the host only while still open, so repeated errors send a single
   * message. close() still runs either way.
   */
  public static void closeWithError(WorldPlatformView view) {
    if (!view.closed) {
      view.channel.invokeMethod(
          "message",
          "{\"type\":\"wingo:native-error\"}",
          null);
    }
    view.close();
  }

  public final AssetResolver loader;
  public final WebView webView;
  public final MethodChannel channel;
  public final Uri worldUri;
  public final Uri origin;
  public final boolean originAllowed;
  public final String startUrl;
  public final Object owner;
  public final String nonce;
  /**
   * This is the kept end of the page's message channel. It is null before the first world page
   * finishes loading, and again after a restart or close.
   */
  public WebMessagePort port;
  public boolean closed;
  public boolean ready;
}
