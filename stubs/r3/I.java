// Stand-in for the webview_flutter plugin's wrapped WebViewClient holder (unreached OfflineWebViewClient kind 1).
package r3;

import android.webkit.WebViewClient;

public class I {
    public WebViewClient a;
}
