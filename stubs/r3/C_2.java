// Stand-in for the webview_flutter plugin's channel reply adapter (unreached ActionRunnable kinds 2-3).
package r3;

public class C_2 {
    public final int a;
    public final Object b;

    public C_2(int kind, Object callback) {
        this.a = kind;
        this.b = callback;
    }
}
