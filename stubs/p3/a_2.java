// Stand-in for the plugins' platform view wrapping an Android view (unreached PlatformViewFactory kinds 1-2).
package p3;

import android.content.Context;
import android.view.View;

import io.flutter.plugin.platform.PlatformView;

public class a_2 implements PlatformView {
    private final View view;

    public a_2(Context context, Object player) {
        this(new View(context));
    }

    public a_2(View view) {
        this.view = view;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void dispose() {
    }
}
