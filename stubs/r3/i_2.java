// Stand-in for the webview_flutter plugin's proxy API (unreached ActionRunnable kinds 2-3, WidgetSupport's pigeon helpers).
package r3;

public class i_2 {
    /** The registrar that owns the codec, messenger and instance manager. */
    public ProxyApiRegistrar a;
}
