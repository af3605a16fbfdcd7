// Stand-in for the webview_flutter plugin's error factory (unreached ActionRunnable kinds 2-3).
package m3;

public class j {
    /** An error with code, message and details. */
    public static Exception i(String code, String message, String details) {
        return new IllegalStateException(code + ": " + message + (details.isEmpty() ? "" : " (" + details + ")"));
    }
}
