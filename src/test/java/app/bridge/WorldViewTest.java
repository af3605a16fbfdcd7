/*
 * Robolectric tests cover the world web view embedded in Flutter, the offline city activity,
 * service-worker interception and the microphone permission channel. A shadow replaces
 * ServiceWorkerController so that the service-worker client the app sets can be read from a static
 * field. start clears that field and the static BindingRegistry before building the activity,
 * because both outlive a test. Views are created through the engine's platform views controller
 * under the academy.obsanor/world type, and sentArgs reads back from the executor's sent list what
 * the native side sends to Dart.
 */
package app.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.*;
import academy.obsanor.app.MainActivity;
import academy.obsanor.app.OfflineCityActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformView;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorldViewTest.ShadowSwController.class)
public class WorldViewTest {
    /** Robolectric has no web engine: a service-worker controller that keeps the client set. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowSwController {
        /**
         * Holds the last client set through any controller instance; getInstance returns a new
         * controller on each call, so the client must be static to be seen across them. Null means
         * no client is set.
         */
        static ServiceWorkerClient client;

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                // The tests need no service-worker settings, so null is returned.
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient c) { client = c; }
            };
        }
    }

    /**
     * Builds a minimal GET request with no headers and no redirect or gesture; main says whether
     * it targets the main frame, which the interceptors treat differently.
     */
    static WebResourceRequest req(String url, boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Reads the whole response stream as UTF-8; the stream is consumed, so each response can be
     * read only once.
     */
    static String body(WebResourceResponse r) throws Exception {
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    MainActivity main;
    DartExecutor dart;

    @Before
    public void start() {
        // BindingRegistry.bindings is static, so views bound in an earlier test would otherwise
        // still count in the size assertions.
        BindingRegistry.bindings.clear();
        ShadowSwController.client = null;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = main.getFlutterEngine().getDartExecutor();
    }

    PlatformView view(int id, String url, String destination) {
        Map<String, Object> args = new HashMap<>();
        args.put("worldUrl", url);
        args.put("destination", destination);
        // The args map carries worldUrl and destination, and destination may be null.
        return main.getFlutterEngine().getPlatformViewsController().createView(main, "academy.obsanor/world", id, args);
    }

    /**
     * Collects what native code sent to Dart on one channel as method:arguments strings in sending
     * order, e.g. message:hi.
     */
    List<Object> sentArgs(String channel) {
        List<Object> out = new ArrayList<>();
        for (DartExecutor.Sent s : dart.sent) if (s.channel.equals(channel)) out.add(s.call.method + ":" + s.call.arguments);
        return out;
    }

    @Test
    public void offlineCityServesOnlyBundledAssetsAndExits() throws Exception {
        // The open call replies at once and starts OfflineCityActivity through an intent, which is
        // then used to build that activity.
        DartExecutor.Reply reply = dart.invokeFromDart("academy.obsanor/offline", "open", null);
        assertTrue(reply.done);
        android.content.Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(OfflineCityActivity.class.getName(), started.getComponent().getClassName());

        OfflineCityActivity city = Robolectric.buildActivity(OfflineCityActivity.class, started).setup().get();
        String practice = "https://appassets.androidplatform.net/?practice=1&nosw=1";
        assertEquals(practice, shadowOf(city.webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(city.webView).getWebViewClient();

        // The practice URL as main frame serves an HTML page that links to the exit URL, the
        // page's way out of the activity.
        WebResourceResponse page = client.shouldInterceptRequest(city.webView, req(practice, true));
        assertEquals("text/html", page.getMimeType());
        assertTrue(body(page).contains("https://appassets.androidplatform.net/exit"));
        // The config endpoint must not be cached and reports localDevelopment false.
        WebResourceResponse config = client.shouldInterceptRequest(city.webView, req("https://appassets.androidplatform.net/api/world/config", false));
        assertEquals("no-store", config.getResponseHeaders().get("Cache-Control"));
        assertFalse(new org.json.JSONObject(body(config)).getBoolean("localDevelopment"));
        // A foreign host, an asset that does not exist and index.html requested as the main frame
        // all get a 403 response rather than null, so the WebView uses that response instead of
        // loading them.
        for (WebResourceRequest blocked : Arrays.asList(
                req("https://other.example/index.html", false),
                req("https://appassets.androidplatform.net/missing.js", false),
                req("https://appassets.androidplatform.net/index.html", true))) {
            assertEquals(403, client.shouldInterceptRequest(city.webView, blocked).getStatusCode());
        }

        // Navigation to another host is swallowed without closing the activity; only the exit URL
        // finishes it.
        assertTrue(client.shouldOverrideUrlLoading(city.webView, req("https://other.example/", true)));
        assertFalse(city.isFinishing());
        assertTrue(client.shouldOverrideUrlLoading(city.webView, req("https://appassets.androidplatform.net/exit", true)));
        assertTrue(city.isFinishing());
    }

    @Test
    public void factoryChoosesViewAndBindsServiceWorkerOrigins() throws Exception {
        PlatformView first = view(1, "https://world.example", "city");
        assertTrue(first instanceof WorldPlatformView);
        // The start URL appends embedded=1 and native=1 to the origin, plus the destination when
        // it is kept: city is kept here, while elsewhere below is left out.
        assertEquals("https://world.example/?embedded=1&native=1&destination=city", ((WorldPlatformView) first).startUrl);
        PlatformView second = view(2, "https://other.example", "elsewhere");
        assertEquals("https://other.example/?embedded=1&native=1", ((WorldPlatformView) second).startUrl);
        // An http scheme, a query, a fragment or user info in worldUrl each give the fallback view
        // instead.
        for (String url : new String[] {"http://world.example", "https://world.example?x=1", "https://world.example#f", "https://u@world.example"}) {
            assertTrue(url, view(9, url, null) instanceof FallbackPlatformView);
        }

        // Only the two world views registered bindings; the four fallback views added none.
        assertEquals(2, BindingRegistry.bindings.size());
        ServiceWorkerClient client = ShadowSwController.client;
        // The client installed is the registry's shared default interceptor.
        assertSame(BindingRegistry.defaultInterceptor, client);
        // A request to a bound origin is answered with an HTML page, while an unbound host gets
        // null and loads normally.
        WebResourceResponse served = client.shouldInterceptRequest(req("https://world.example/", false));
        assertTrue(body(served).contains("<html"));
        assertNull(client.shouldInterceptRequest(req("https://third.example/", false)));

        // Disposing one view leaves the client in place while another binding remains; disposing
        // the last one clears the client and empties the registry.
        first.dispose();
        assertSame(client, ShadowSwController.client);
        second.dispose();
        assertNull(ShadowSwController.client);
        assertTrue(BindingRegistry.bindings.isEmpty());
    }

    @Test
    public void worldChannelDrivesPageAndErrorsClose() throws Exception {
        WorldPlatformView world = (WorldPlatformView) view(3, "https://world.example", "library");
        String channel = "academy.obsanor/world/3";
        WebView web = world.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // load returns true and loads the start URL, but postMessage fails before the page has
        // finished loading.
        assertEquals(Boolean.TRUE, dart.invokeFromDart(channel, "load", null).result);
        assertEquals(world.startUrl, shadowOf(web).getLastLoadedUrl());
        assertEquals(Boolean.FALSE, dart.invokeFromDart(channel, "postMessage", "early").result);

        // Finishing the page creates a message channel; element 1 of the first port pair is the
        // page's end.
        client.onPageStarted(web, world.startUrl, null);
        client.onPageFinished(web, world.startUrl);
        RoboWebMessagePort page = shadowOf(web).getCreatedPorts().get(0)[1];
        // Only a JSON message carrying this view's nonce is forwarded to Dart as its payload; a
        // wrong nonce and non-JSON text are dropped.
        page.postMessage(new WebMessage("{\"bridgeNonce\":\"" + world.nonce + "\",\"payload\":\"hi\"}"));
        page.postMessage(new WebMessage("{\"bridgeNonce\":\"wrong\",\"payload\":\"no\"}"));
        page.postMessage(new WebMessage("not json"));
        assertEquals(Arrays.asList("message:hi"), sentArgs(channel));
        // Once the page has loaded, postMessage delivers the text to the page port.
        assertEquals(Boolean.TRUE, dart.invokeFromDart(channel, "postMessage", "to page").result);
        assertEquals(Arrays.asList("to page"), page.getReceivedMessages());

        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, world.startUrl);
        // Two SSL errors send one native-error message and close the view; after closing, load
        // returns false.
        client.onReceivedSslError(web, handler, error);
        client.onReceivedSslError(web, handler, error);
        assertEquals(Arrays.asList("message:hi", "message:{\"type\":\"wingo:native-error\"}"), sentArgs(channel));
        assertTrue(world.closed);
        assertEquals(Boolean.FALSE, dart.invokeFromDart(channel, "load", null).result);

        WorldPlatformView other = (WorldPlatformView) view(4, "https://world.example", null);
        WebViewClient otherClient = shadowOf(other.webView).getWebViewClient();
        WebResourceResponse failed = new WebResourceResponse("text/html", "utf-8", 500, "Error", null, new ByteArrayInputStream(new byte[0]));
        // An HTTP error on a subresource does not close the view. One on the main frame does, and
        // a second main-frame error sends nothing more.
        otherClient.onReceivedHttpError(other.webView, req("https://world.example/x.js", false), failed);
        assertFalse(other.closed);
        otherClient.onReceivedHttpError(other.webView, req(other.startUrl, true), failed);
        otherClient.onReceivedHttpError(other.webView, req(other.startUrl, true), failed);
        assertEquals(1, sentArgs("academy.obsanor/world/4").size());
        assertTrue(other.closed);

        // An http worldUrl yields a fallback view whose channel still answers: load gives false,
        // close gives null, and reload is not implemented.
        view(5, "http://world.example", null);
        assertEquals(Boolean.FALSE, dart.invokeFromDart("academy.obsanor/world/5", "load", null).result);
        assertNull(dart.invokeFromDart("academy.obsanor/world/5", "close", null).result);
        assertTrue(dart.invokeFromDart("academy.obsanor/world/5", "reload", null).notImplemented);
    }

    @Test
    public void microphoneAsksOnceAndAnswersOnResult() {
        Application app = RuntimeEnvironment.getApplication();
        String channel = "academy.obsanor/microphone";
        // With permission granted the reply is true at once, without asking.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(Boolean.TRUE, dart.invokeFromDart(channel, "requestMicrophone", null).result);

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // When permission is denied, the reply is held open while a request with code 702 goes
        // out. A second call during that wait answers false at once.
        DartExecutor.Reply held = dart.invokeFromDart(channel, "requestMicrophone", null);
        assertFalse(held.done);
        assertEquals(702, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Boolean.FALSE, dart.invokeFromDart(channel, "requestMicrophone", null).result);
        // The result for 702 with 0, PackageManager.PERMISSION_GRANTED, completes the held reply
        // with true, and replies shows it was answered only once.
        main.onRequestPermissionsResult(702, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
        assertEquals(Boolean.TRUE, held.result);
        assertEquals(1, held.replies);
    }
}
