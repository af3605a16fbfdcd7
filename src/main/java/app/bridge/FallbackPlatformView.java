package app.bridge;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import io.flutter.plugin.platform.PlatformView;

/**
 * Shown in place of the world view. It binds a handler on the same per-view channel name, and
 * dispose() unbinds it.
 */
public final class FallbackPlatformView implements PlatformView {
  public FallbackPlatformView(
      Context context,
      PlatformViewFactory factory,
      int viewId) {
    super();
    this.textView = new TextView(context);
    this.textView.setText("نشانی امن جهان یا نسخهٔ دستگاه پشتیبانی نمی‌شود.");
    this.channel = new g3.r_2((g3.f_2) factory.messenger, L2.b_2.f(viewId, "academy.obsanor/world/"));
    this.channel.b(new B0.c_2(21));
  }

  @Override
  public View getView() {
    return this.textView;
  }

  @Override
  public void dispose() {
    this.channel.b(null);
  }

  public final TextView textView;
  public final g3.r_2 channel;
}
