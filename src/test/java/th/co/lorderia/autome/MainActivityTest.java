/*
 * Drives MainActivity under Robolectric through startup with and without a network, the offline
 * prompt, back navigation and the page's file chooser. start fakes connectivity before building
 * the activity, and the tests then read its web and firstAppImage fields through shadows.
 * clickPrompt always acts on the most recently shown dialog, so it must follow the create or
 * resume that opened it. openChooser invokes the installed chrome client directly and returns the
 * intent the activity started for a result. Feeding that intent to receiveResult routes the reply
 * into onActivityResult, which is how the chooser tests answer the page.
 */
package th.co.lorderia.autome;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.net.*;
import android.os.*;
import android.provider.*;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both states report a Wi-Fi network, so only CONNECTED versus DISCONNECTED tells the activity
     * whether it is online.
     */
    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI,
                0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /**
     * Connectivity is set before setup because setup runs create, start and resume, where the
     * activity decides between loading the page and showing the prompt.
     */
    static ActivityController<MainActivity> start(boolean online) {
        setOnline(online);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Idling the main looper runs the click's posted work, so the dialog is dismissed before
     * isShowing is checked.
     */
    static void clickPrompt(int button) {
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prompt.isShowing());
    }

    @Test
    public void startsOnlineLoadingThePageThroughBothClients() {
        MainActivity activity = start(true).get();
        ShadowWebView web = shadowOf(activity.web);
        assertEquals("https://car.scb", web.getLastLoadedUrl());
        assertTrue(web.getWebViewClient() instanceof AppWebViewClient);
        assertTrue(web.getWebChromeClient() instanceof FileChooserClient);
        RoboWebSettings settings = (RoboWebSettings) activity.web.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getAppCacheEnabled());
        assertEquals(View.GONE, activity.firstAppImage.getVisibility());
    }

    @Test
    public void offlineShowsPlaceholderAndPromptOnEveryResume() {
        ActivityController<MainActivity> controller = start(false);
        MainActivity activity = controller.get();
        // Offline, no WebViewClient is installed and nothing is loaded, so the page setup happens
        // only on the online path.
        assertNull(shadowOf(activity.web).getWebViewClient());
        assertNull(shadowOf(activity.web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.firstAppImage.getVisibility());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("No network connection",
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        assertEquals("OK", prompt.getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals("Settings", prompt.getButton(BUTTON_NEGATIVE).getText().toString());

        controller.pause().resume();
        // A different dialog instance after pause and resume shows the prompt is built anew on
        // every resume, not re-shown.
        assertNotSame(prompt, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void promptOkClosesAndSettingOpensWifiSettings() {
        ActivityController<MainActivity> controller = start(false);
        clickPrompt(BUTTON_POSITIVE);
        // OK only dismisses the prompt and starts no activity.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        controller.pause().resume();
        clickPrompt(BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());

        // Going online and resuming loads the page and hides the placeholder without re-creating
        // the activity.
        setOnline(true);
        controller.pause().resume();
        assertEquals(View.GONE, controller.get().firstAppImage.getVisibility());
        assertEquals("https://car.scb", shadowOf(controller.get().web).getLastLoadedUrl());
    }

    @Test
    public void backLoadsEditPageStepsBackOrCloses() {
        MainActivity activity = start(true).get();
        ShadowWebView web = shadowOf(activity.web);
        // History is reported as available, so the first check proves the images page maps to its
        // edit page instead of calling goBack.
        web.setCanGoBack(true);
        activity.web.loadUrl("https://car.scb/requests/42/images");
        activity.onBackPressed();
        assertEquals("https://car.scb/requests/42/edit", web.getLastLoadedUrl());
        assertEquals(0, web.getGoBackInvocations());

        // Any other page steps back through history and the activity stays open.
        activity.web.loadUrl("https://car.scb/requests/42");
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history left, back finishes the activity.
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Does the host's part: turns the camera's file Uri into a content Uri. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Every call returns this same Uri, which the test then expects as the camera intent's
         * EXTRA_OUTPUT.
         */
        static final Uri SCANNED = Uri.parse("content://media/external/images/media/1");
        /**
         * Holds the arg of the latest call, so the test can check it is the camera file's path.
         */
        String scannedPath;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scannedPath = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, SCANNED);
            return out;
        }

        /**
         * onCreate returns true so the provider loads; the other operations return null or 0
         * because only call is used.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static IntentForResult openChooser(MainActivity activity, ValueCallback<Uri[]> page) {
        // Describes a single-file image pick with capture off, and createIntent returns null, so
        // the chooser must build its own picker intent.
        FileChooserParams params = new FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        // The chrome client must report the request as handled; the result is the next activity
        // started for a result, or null if none was.
        assertTrue(shadowOf(activity.web).getWebChromeClient().onShowFileChooser(activity.web, page, params));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void fileInputOpensOneChooserWithPickerAndEachCamera() {
        // Registered under the media authority so the activity's provider call reaches this
        // instance.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        MainActivity activity = start(true).get();
        // The camera is registered only after setup, so cameras must be resolved when the chooser
        // opens, not at create.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        IntentForResult started = openChooser(activity, value -> { });
        // Request code 1 is the one chosenFileReachesThePageOnce passes straight to
        // onActivityResult.
        assertEquals(1, started.requestCode);
        assertEquals("Image Chooser", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        Intent picker = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // One initial intent per resolved camera activity, each aimed at that activity's
        // component.
        Parcelable[] cameras = started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, cameras.length);
        Intent capture = (Intent) cameras[0];
        assertEquals("com.example.camera.Capture", capture.getComponent().getClassName());
        assertEquals(MediaProvider.SCANNED, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The file path given to the provider is the activity's cameraImageUri path, named IMG_
        // plus digits and a .jpg suffix under Pictures/CAR.SCB.
        assertEquals(activity.cameraImageUri.getPath(), media.scannedPath);
        assertTrue(media.scannedPath.matches(".*/Pictures/CAR\\.SCB/IMG_\\d+\\.jpg"));
    }

    @Test
    public void chosenFileReachesThePageOnce() {
        MainActivity activity = start(true).get();
        List<Uri[]> answers = new ArrayList<>();
        Uri picked = Uri.parse("content://images/7");
        // Trace: OK with data adds picked; the extra direct result adds nothing; cancel adds null;
        // OK with no data or an empty intent each add cameraImageUri, giving four answers.
        shadowOf(activity).receiveResult(openChooser(activity, answers::add).intent, RESULT_OK,
                new Intent().setData(picked));
        // No request is pending now, so a second result reaches nothing.
        activity.onActivityResult(1, RESULT_OK, new Intent().setData(picked));
        shadowOf(activity).receiveResult(openChooser(activity, answers::add).intent, RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(openChooser(activity, answers::add).intent, RESULT_OK, null);
        assertArrayEquals(new Uri[] {activity.cameraImageUri}, answers.get(2));
        shadowOf(activity).receiveResult(openChooser(activity, answers::add).intent, RESULT_OK, new Intent());
        assertEquals(4, answers.size());
        assertArrayEquals(new Uri[] {picked}, answers.get(0));
        assertNull(answers.get(1));
        assertArrayEquals(new Uri[] {activity.cameraImageUri}, answers.get(3));
    }

    @Test
    public void failureWhileAnsweringThePageShowsToast() {
        MainActivity activity = start(true).get();
        // The page callback throws, so the activity must catch it and show a toast of "activity :"
        // followed by the exception's toString.
        IntentForResult started = openChooser(activity, value -> {
            throw new IllegalStateException("page gone");
        });
        shadowOf(activity).receiveResult(started.intent, RESULT_OK, null);
        assertEquals("activity :java.lang.IllegalStateException: page gone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksStayInTheAppsWebView() {
        MainActivity activity = start(true).get();
        // False leaves the WebView to load the link itself instead of passing it to another app.
        assertFalse(shadowOf(activity.web).getWebViewClient()
                .shouldOverrideUrlLoading(activity.web, "https://car.scb/requests/42"));
    }
}
