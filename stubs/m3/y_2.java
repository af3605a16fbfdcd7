// Stand-in for the webview_flutter plugin's pigeon message codec (unreached WidgetSupport pigeon helpers).
package m3;

import io.flutter.plugin.common.MessageCodec;

public class y_2 implements MessageCodec<Object> {
    public final int a;

    public y_2(int kind) {
        this.a = kind;
    }
}
