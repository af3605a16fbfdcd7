// Stand-in for the plugins' platform view wrapping an Android view: a player's view or a plain one
// (unreached PlatformViewFactory kinds 1-2).
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.view.View;

import io.flutter.plugin.platform.PlatformView;

public class PlatformVideoView implements PlatformView {
    private final View view;

    public PlatformVideoView(Context context, Object player) {
        this(new View(context));
    }

    public PlatformVideoView(View view) {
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
