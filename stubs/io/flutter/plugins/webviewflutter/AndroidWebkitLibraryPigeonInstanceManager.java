// Stand-in for the webview_flutter plugin's instance manager (unreached PlatformViewFactory kind 2,
// ActionRunnable kinds 2-3).
package io.flutter.plugins.webviewflutter;

public class AndroidWebkitLibraryPigeonInstanceManager {
    private final java.util.Map<Long, Object> instances = new java.util.HashMap<>();

    /** The instance kept under an identifier, or null. */
    public Object getInstance(long identifier) {
        return instances.get(identifier);
    }

    /** Whether the instance is kept. */
    public boolean containsInstance(Object instance) {
        return instances.containsValue(instance);
    }
}
