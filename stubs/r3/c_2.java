// Stand-in for the webview_flutter plugin's instance manager (unreached PlatformViewFactory kind 2).
package r3;

public class c_2 {
    private final java.util.Map<Long, Object> instances = new java.util.HashMap<>();

    /** The instance kept under an identifier, or null. */
    public Object e(long identifier) {
        return instances.get(identifier);
    }

    /** Whether the instance is kept (ActionRunnable kinds 2-3). */
    public boolean d(Object instance) {
        return instances.containsValue(instance);
    }
}
