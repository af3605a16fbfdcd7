// Stand-in for the webview_flutter plugin's proxy APIs (unreached ActionRunnable kinds 2-3,
// WidgetSupport's pigeon helpers): each belongs to the registrar.
package io.flutter.plugins.webviewflutter;

public class PigeonProxyApi {
    /** The registrar that owns the codec, messenger and instance manager. */
    public ProxyApiRegistrar pigeonRegistrar;
}
