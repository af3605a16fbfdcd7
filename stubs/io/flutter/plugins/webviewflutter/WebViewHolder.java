// Stand-in for a WebView plugin's client owner (unreached WorldWebViewClient kinds other than 0):
// owner holds the holder whose WebView is webView.
package io.flutter.plugins.webviewflutter;

import android.webkit.WebView;

public class WebViewHolder {
    public WebViewHolder owner;
    public WebView webView;
}
