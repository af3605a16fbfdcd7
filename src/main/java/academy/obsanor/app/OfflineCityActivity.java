/*
 * Shows a full-screen WebView whose page must come from OfflineWebViewClient and the asset
 * resolver it is given, since network loads are blocked and file and content access are off; the
 * WebView follows the activity's resume, pause and destroy.
 */
package academy.obsanor.app;

import assets.AssetResolver;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.bridge.OfflineWebViewClient;

public final class OfflineCityActivity extends Activity {
    public WebView webView;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        AssetResolver assets = new AssetResolver(getApplicationContext());
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        webView.setWebViewClient(new OfflineWebViewClient(this, assets));
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(webView);
        // With network loads blocked, this page can only load if the client set above answers the
        // request.
        webView.loadUrl("https://appassets.androidplatform.net/?practice=1&nosw=1");
    }

    @Override public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override public void onPause() {
        // The WebView is paused before the activity, and resumed after it.
        webView.onPause();
        super.onPause();
    }

    @Override public void onDestroy() {
        // Detached from its parent before destroy is called.
        ViewParent parent = webView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(webView);
        }
        webView.destroy();
        super.onDestroy();
    }
}
