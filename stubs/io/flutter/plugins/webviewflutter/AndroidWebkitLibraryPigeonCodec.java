// Stand-in for the webview_flutter plugin's pigeon message codec (unreached WidgetSupport pigeon helpers).
package io.flutter.plugins.webviewflutter;

import io.flutter.plugin.common.MessageCodec;

public class AndroidWebkitLibraryPigeonCodec implements MessageCodec<Object> {
    public final int kind;

    public AndroidWebkitLibraryPigeonCodec(int kind) {
        this.kind = kind;
    }
}
