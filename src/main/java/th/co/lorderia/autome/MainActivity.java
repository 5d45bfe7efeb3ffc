/*
 * Hosts one WebView with JavaScript and app cache enabled, and shows a placeholder image while
 * there is no network. onCreate loads the page when online. onResume checks connectivity again on
 * every resume: when offline it shows an alert whose second button opens Wi-Fi settings, and when
 * online it sets up and loads the page if nothing has loaded yet. Picks started by
 * FileChooserClient return through onActivityResult, which passes the chosen or captured Uri to
 * the stored callback and then clears it. Back navigation turns image pages into their edit pages.
 */
package th.co.lorderia.autome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import scb.car.R;

public class MainActivity extends AppCompatActivity implements DialogInterface.OnClickListener {
	WebView web = null;
	ImageView firstAppImage = null;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		web = findViewById(R.id.webview);
		firstAppImage = findViewById(R.id.imageFirstApp);

		// When offline at creation, no clients are set and no page is loaded. onResume then shows
		// the placeholder image and the prompt; once online it sets the clients and loads the page.
		if (isNetworkAvailable()) {

			web.setWebViewClient(new AppWebViewClient(this));
			web.setWebChromeClient(new FileChooserClient(this));

			web.loadUrl("https://car.scb");

			WebSettings webSettings = web.getSettings();
			webSettings.setAppCacheEnabled(true);
			webSettings.setJavaScriptEnabled(true);

		}

	}

	// Camera output location handed to the capture intents
	Uri cameraImageUri;
	/**
	 * Set by FileChooserClient before the chooser opens. After a normal or cancelled result it is
	 * reset to null, so the same request is not answered twice.
	 */
	ValueCallback fileCallback;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		// This matches the request code passed by launchImageChooser.
		case 1:
			if (fileCallback == null)
				return;
			try {
				if (resultCode != Activity.RESULT_OK) {
					// Selection cancelled or failed, report no file
					fileCallback.onReceiveValue(null);
					fileCallback = null;
				} else {
					// Without result data the photo was written to the
					// camera output location
					Uri uri;
					// Content pickers return the picked Uri in data, while a camera writing to
					// EXTRA_OUTPUT usually returns no data Uri. In that case the prepared file
					// location is reported instead.
					if (data == null || data.getData() == null) {
						uri = cameraImageUri;
					} else {
						uri = data.getData();
					}
					fileCallback.onReceiveValue(uri);
					fileCallback = null;
				}
			} catch (Exception ex) {
				// Error message
				Toast.makeText(getApplicationContext(), "activity :" + ex,
						Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (web.canGoBack()) {

			String url = web.getUrl();
			// A URL such as .../requests/42/images.../ is reloaded as .../requests/42/edit....
			// replaceFirst changes only the first "/images" in the whole URL.
			if (url.matches(".*/requests\\/.*\\/images.*")) {
				Log.d(getLocalClassName(), "onBackPressed URL : " + url);
				url = url.replaceFirst("/images", "/edit");
				web.loadUrl(url);
			} else {
				web.goBack();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// do nothing yet
			break;
		// The positive button only dismisses the dialog. The negative one opens the system Wi-Fi
		// settings.
		case DialogInterface.BUTTON_NEGATIVE:
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			startActivity(intent);
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Check network connected
		if (isNetworkAvailable() == false) {
			// The placeholder covers the WebView while offline.
			firstAppImage.setVisibility(View.VISIBLE);

			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setMessage(R.string.network_error);
			build.setPositiveButton(R.string.ok, this);
			build.setNegativeButton(R.string.setting, this);
			build.create().show();

		} else {
			firstAppImage.setVisibility(View.GONE);
			// A null URL means no page has loaded, as when onCreate ran offline. Checking it
			// prevents a reload on every resume once the page is up.
			if (web.getUrl() == null) {
				web.setWebViewClient(new AppWebViewClient(this));
				web.setWebChromeClient(new FileChooserClient(this));
				web.loadUrl("https://car.scb");
				web.getSettings().setAppCacheEnabled(true);
				web.getSettings().setJavaScriptEnabled(true);
			}
		}

	}

	// Network connectivity Check
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
