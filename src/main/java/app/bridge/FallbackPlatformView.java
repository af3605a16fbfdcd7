/*
 * Shows a fixed text message in place of the world view, yet still opens the per-view method
 * channel named from the view id so calls for that id get a handler; dispose only detaches that
 * handler.
 */
package app.bridge;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

public final class FallbackPlatformView implements PlatformView {
  public FallbackPlatformView(
      Context context,
      PlatformViewFactory factory,
      int viewId) {
    super();
    this.textView = new TextView(context);
    this.textView.setText("نشانی امن جهان یا نسخهٔ دستگاه پشتیبانی نمی‌شود.");
    // The factory's source field is cast to a messenger, and the channel name uses the same prefix
    // and view id as a world view.
    this.channel = new MethodChannel((BinaryMessenger) factory.source, "academy.obsanor/world/" + viewId);
    this.channel.setMethodCallHandler(new FallbackChannelHandler(21));
  }

  @Override
  public View getView() {
    return this.textView;
  }

  @Override
  public void dispose() {
    this.channel.setMethodCallHandler(null);
  }

  public final TextView textView;
  public final MethodChannel channel;
}
