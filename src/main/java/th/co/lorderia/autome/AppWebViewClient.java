/*
 * Keeps every link the page follows inside the app's WebView, and is built with the owning
 * MainActivity, which it stores but never reads here.
 */
package th.co.lorderia.autome;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the page's links and redirects inside the app's WebView instead of handing them to a
 * browser.
 */
class AppWebViewClient extends WebViewClient {
    final MainActivity activity;

    AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // False lets the WebView itself load the URL.
        return false;
    }

}
