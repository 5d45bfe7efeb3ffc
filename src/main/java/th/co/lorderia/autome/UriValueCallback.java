/*
 * Adapts a single Uri result to the Uri[] form WebView's file chooser expects: a one-element
 * array, or null when nothing was chosen.
 */
package th.co.lorderia.autome;

import android.net.Uri;
import android.webkit.ValueCallback;

class UriValueCallback implements ValueCallback {

    final FileChooserClient chromeClient;
    final ValueCallback callback;

    UriValueCallback(FileChooserClient chromeClient, ValueCallback callback) {
        this.chromeClient = chromeClient;
        this.callback = callback;
    }

    public void deliverUri(Uri uri) {
        Uri[] uriArray = uri != null ? new Uri[] {uri} : null;
        callback.onReceiveValue(uriArray);
    }

    @Override
    public void onReceiveValue(Object value) {
        deliverUri((Uri) value);
    }

}
