// Stand-in for the webview_flutter plugin's WebViewClient (unreached ActionRunnable kinds 2-3).
package io.flutter.plugins.webviewflutter;

public class WebViewClientImpl {
    /** The value the plugin's callbacks complete with. */
    public static final Object CALLBACK_RESULT = null;

    /** The proxy API this client belongs to. */
    public PigeonProxyApi api;
}
