// Stand-in for a Kotlin lambda of the webview_flutter plugin (unreached ActionRunnable kinds 2-3).
package W3;

public class l_2 {
    public final int a;

    public l_2(int kind) {
        this.a = kind;
    }
}
