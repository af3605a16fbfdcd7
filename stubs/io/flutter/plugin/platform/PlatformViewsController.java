// Stand-in for Flutter's PlatformViewsController: keeps the registered view types and makes a
// view when the Dart side asks for one.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class PlatformViewsController implements PlatformViewRegistry {
    public final Map<String, PlatformViewFactory> factories = new LinkedHashMap<>();

    public PlatformViewRegistry getRegistry() {
        return this;
    }

    @Override
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    /** The Dart side's part: a platform view of a registered type for a new view id. */
    public PlatformView createView(Context context, String viewTypeId, int viewId, Object args) {
        PlatformViewFactory factory = factories.get(viewTypeId);
        if (factory == null) {
            throw new IllegalStateException("Unknown view type " + viewTypeId);
        }
        return factory.create(context, viewId, args);
    }
}
