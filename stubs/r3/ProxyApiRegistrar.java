// Stand-in for the webview_flutter plugin's proxy API registrar (unreached ActionRunnable kinds 2-3).
package r3;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

public class ProxyApiRegistrar {
    /** The binary messenger. */
    public Object o;
    /** The instance manager (a {@link c_2}). */
    public Object p;

    /** The codec of the plugin's channels. */
    public MessageCodec<Object> b() {
        return StandardMessageCodec.INSTANCE;
    }
}
