/*
 * Answers a web page's file-input requests by opening a system chooser that offers image content
 * pickers plus each camera app able to take a photo. Camera apps are told to write to a new
 * timestamped JPEG under the public Pictures directory. That location and the page's callback are
 * stored on the activity, whose onActivityResult completes the request under request code 1.
 * onShowFileChooser wraps WebView's Uri[] callback in a UriValueCallback so that the activity can
 * return a single Uri.
 */
package th.co.lorderia.autome;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class FileChooserClient extends WebChromeClient {
/**
 * Receives the chooser result and holds the pending callback and the camera output location
 * between launch and result.
 */
final MainActivity activity;

    FileChooserClient(MainActivity activity) {
        this.activity = activity;
    }

    // Opens a chooser offering the camera apps and image content pickers
    public void launchImageChooser(ValueCallback<?> uriCallback, String
            acceptType, String capture) {

        File storageDir = new File(Environment
                .getExternalStoragePublicDirectory
                        (Environment.DIRECTORY_PICTURES), "CAR.SCB");
        // Create the storage directory if it does not exist
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        // The name comes from the current time in milliseconds, so a value of 123456 gives
        // IMG_123456.jpg.
        File file = new File(storageDir + File.separator + "IMG_" + String
                .valueOf(System.currentTimeMillis()) + ".jpg");
        // This is stored before launch because onActivityResult falls back to it when the camera
        // returns no result data.
        activity.cameraImageUri = Uri.fromFile(file);

        // Camera capture
        List<Intent> cameraIntents = new ArrayList<Intent>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = activity.getPackageManager();
        // One explicit intent is built per resolved camera activity, so each app shows as its own
        // chooser entry and each one carries the same EXTRA_OUTPUT location.
        List<ResolveInfo> listCam = packageManager.queryIntentActivities
                (captureIntent, 0);
        for (ResolveInfo res : listCam) {
            String packageName = res.activityInfo.packageName;
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo
                    .packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    activity.cameraImageUri);
            cameraIntents.add(intent);
        }

        // A new request replaces any callback still stored from an earlier one.
        activity.fileCallback = uriCallback;
        // Filesystem
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent
                .addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent intentChooser = Intent.createChooser(contentSelectionIntent,
                "Image Chooser");
        // The camera intents become extra entries next to the apps that handle the content intent.
        // With no camera apps the array is empty.
        intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents
                .toArray(new Parcelable[] {}));

        // On select image call onActivityResult attached to activity.
        activity.startActivityForResult(intentChooser, 1);
    }

    // For Android 5.0+
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]>
            filePathsCallback, FileChooserParams fileChooserParams) {

        // Get accept types
        String[] acceptTypesArray = fileChooserParams.getAcceptTypes();
        String acceptTypes = "";

        for (int i = 0; i < acceptTypesArray.length; i++) {
            if (acceptTypesArray[i] != null && acceptTypesArray[i].length() !=
                    0) {
                acceptTypes = acceptTypes + acceptTypesArray[i] + ";";
            }
        }

        // Default request for all files
        if (acceptTypes.length() == 0) {
            acceptTypes = "*/*";
        }

        // Specify callback value type
        UriValueCallback fileUriCallback = new UriValueCallback(this,
                filePathsCallback);

        // Returning true tells WebView that the app will invoke the file callback itself.
        launchImageChooser(fileUriCallback, acceptTypes, "filesystem");

        return true;
    }

} // End Chrome Client
