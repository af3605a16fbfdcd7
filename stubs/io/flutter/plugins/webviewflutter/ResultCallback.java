// Stand-in for a Kotlin callback lambda of the webview_flutter plugin (unreached ActionRunnable kinds 2-3).
package io.flutter.plugins.webviewflutter;

public class ResultCallback {
    public final int kind;

    public ResultCallback(int kind) {
        this.kind = kind;
    }
}
