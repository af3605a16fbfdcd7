// Stand-in for the webview_flutter plugin's pigeon message handler of the SslCertificateDName API (unreached WidgetSupport helpers).
package r3;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class z_2 implements MethodChannel.MethodCallHandler {
    public final i_2 a;
    public final int b;

    public z_2(i_2 api, int kind) {
        this.a = api;
        this.b = kind;
    }

    /** The stand-in proxy API holds no native SslCertificateDName instances to act on. */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }
}
