// Stand-in for the in-app WebView plugin's client owner (unreached WorldWebViewClient kinds other than 0):
// a holds the owner whose WebView is q.
package n3;

import android.webkit.WebView;

public class h_2 {
    public h_2 a;
    public WebView q;
}
