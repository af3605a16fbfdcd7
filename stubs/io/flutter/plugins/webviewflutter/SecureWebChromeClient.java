// Stand-in for the webview_flutter plugin's WebChromeClient that holds the WebViewClient a new
// window's navigation goes through (unreached OfflineWebViewClient kind 1).
package io.flutter.plugins.webviewflutter;

import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

public class SecureWebChromeClient extends WebChromeClient {
    public WebViewClient webViewClient;
}
