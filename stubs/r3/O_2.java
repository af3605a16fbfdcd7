// Stand-in for the webview_flutter plugin's WebViewClient proxy (unreached ActionRunnable kinds 2-3).
package r3;

public class O_2 {
    /** The value the plugin's callbacks complete with. */
    public static final Object c = null;

    /** The proxy API this client belongs to. */
    public i_2 a;
}
