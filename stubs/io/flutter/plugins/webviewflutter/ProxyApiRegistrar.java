// Stand-in for the webview_flutter plugin's proxy API registrar (unreached ActionRunnable kinds 2-3,
// WidgetSupport's pigeon helpers).
package io.flutter.plugins.webviewflutter;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

public class ProxyApiRegistrar {
    public BinaryMessenger binaryMessenger;
    public AndroidWebkitLibraryPigeonInstanceManager instanceManager;

    /** The codec of the plugin's channels. */
    public MessageCodec<Object> getCodec() {
        return StandardMessageCodec.INSTANCE;
    }
}
