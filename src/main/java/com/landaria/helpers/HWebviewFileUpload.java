/*
 * Bridges WebView file-input requests to Android chooser activities and hands the picked or
 * captured file back to the page. A request arrives through onShowFileChooser (array callback) or
 * one of the openFileChooser overloads (single-Uri callback). Each stores its callback, builds an
 * intent with createFileChooserIntent and starts it from the fragment under its own request code.
 * The host passes the activity result to onActivityResult, which matches the request code,
 * delivers the value to the stored callback and clears it. When storage permission is missing no
 * chooser starts, and onPermissionReturned later reopens it from the saved params.
 */
package com.landaria.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.landaria.R;
import com.landaria.utils.UString;
import com.landaria.webview.download.FileDownloader;
import com.landaria.ws.utils.UFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HWebviewFileUpload {

    /**
     * Passed to requestPermissions in createFileChooserIntent; public so the host's permission
     * callback can match it before calling onPermissionReturned.
     */
    public static final int REQ_CODE_WEBVIEW_FILE_UPLOAD_WRITE_EXTERNAL_STORAGE = 1;
    public static final int REQ_CODE_WEBVIEW_CAMERA = 10;
    public static final int REQ_CODE_WEBVIEW_AUDIO_RECORD = 11;
    public static final int REQ_CODE_WEBVIEW_LOCATION = 12;
    private static final String TAG = UString.makeTag(HWebviewFileUpload.class);
    /**
     * onActivityResult routes by these two codes: the first answers the single-Uri callback and
     * the second the array callback.
     */
    private final int REQ_CODE_WEBVIEW_FILE_CHOOSER_OLD = 89856;
    private final int REQ_CODE_WEBVIEW_FILE_CHOOSER_LP = 89857;
    /**
     * Set together with cameraImageFile just before camera intents are offered. onActivityResult
     * hands this Uri to the page, and checkIfFileIsEmpty reads the File's length.
     */
    private Uri outputFileUri;
    private File cameraImageFile;
    private Context mCtx;
    private Fragment mFrag;
    /**
     * At most one pending callback of each kind is held. A new request first answers the old one
     * with null, and each callback is cleared once a result is delivered.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessageLP;

    // WebChromeClient.FileChooserParams from the onShowFileChooser(), so we have
    // it after opening the permission dialog and we can use it to show the
    // file chooser dialog again once the permission request has returned
    private WebChromeClient.FileChooserParams mFileChooserParamsLP;

    public HWebviewFileUpload(Context ctx, Fragment frag) {
        mCtx = ctx;
        mFrag = frag;
    }


    /**
     * A missing callback or an unknown request code leaves all state untouched. Every path returns
     * false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult");

        // A camera app writes into outputFileUri and usually returns no data. So a null intent,
        // null data or the capture action means the result is the camera file, while a document
        // pick carries its Uri in getData.
        boolean useCamera = intent == null || intent.getData() == null || MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction());

        if (requestCode == REQ_CODE_WEBVIEW_FILE_CHOOSER_OLD) {
            if (mUploadMessage == null)
                return false;
            if (resultCode == Activity.RESULT_OK) {
                if (useCamera) {
                    // A zero-byte capture file is logged and answered with null.
                    mUploadMessage.onReceiveValue(checkIfFileIsEmpty() ? null : outputFileUri);
                } else {
                    Uri result = intent.getData();
                    mUploadMessage.onReceiveValue(result);
                }
            } else {
                // A cancel is still answered with null, because the page's request only completes
                // once the callback is invoked.
                mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = null;
        } else if (requestCode == REQ_CODE_WEBVIEW_FILE_CHOOSER_LP) {
            if (mUploadMessageLP == null)
                return false;
            if (resultCode == Activity.RESULT_OK) {
                if (useCamera) {
                    mUploadMessageLP.onReceiveValue(checkIfFileIsEmpty() ? null : new Uri[]{outputFileUri});
                } else {
                    // parseResult extracts the picked Uri(s) from the returned intent.
                    mUploadMessageLP.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                }
            } else {
                mUploadMessageLP.onReceiveValue(null);
            }
            mUploadMessageLP = null;
            return false;
        }
        return false;
    }


    /**
     * Requires cameraImageFile to be set by createFileChooserIntent. A missing file also has
     * length 0; an empty file is logged and true returned.
     */
    private boolean checkIfFileIsEmpty() {
        File file = cameraImageFile;
        if (file.length() <= 0) {
            RuntimeException e = new RuntimeException("Empty file from camera");
            // The empty capture is reported to analytics rather than thrown, and the caller
            // answers the page with null.
            HAnalytics.instance().safeLogException(e);
            return true;
        }
        return false;
    }

    // Re-opens the pending file chooser once the permission request has returned
    public void onPermissionReturned(boolean granted) {
        // Only onShowFileChooser saves params, so only array-callback requests are retried. The
        // grant result becomes the camera flag. When permission is denied, camera is false, the
        // permission branch is skipped and a plain document chooser opens instead of asking again.
        if (mFileChooserParamsLP != null) {
            showFileChooserIntentLP(mFileChooserParamsLP, granted);
            mFileChooserParamsLP = null;
        }
    }

    /**
     * Returns true when the chooser started or permission was requested. It returns false only
     * when no activity could handle the intent, and in that case the callback has already been
     * dropped.
     */
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (mUploadMessageLP != null) {
            mUploadMessageLP.onReceiveValue(null);
            mUploadMessageLP = null;
        }

        mUploadMessageLP = filePathCallback;
        mFileChooserParamsLP = fileChooserParams;

        return !showFileChooserIntentLP(fileChooserParams, true);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }

        this.mUploadMessage = uploadMsg;

        if (acceptType == null) {
            acceptType = "*/*";
        }

        // The camera flag is always true here, so a wildcard or image type may trigger the
        // permission request. There are no saved params to retry this path afterwards.
        Intent intent = this.createFileChooserIntent(new String[]{acceptType}, true);

        // No intent while the storage permission is being requested
        if (intent != null) {
            mFrag.startActivityForResult(intent, REQ_CODE_WEBVIEW_FILE_CHOOSER_OLD);
        }
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        openFileChooser(uploadMsg, acceptType, null);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        openFileChooser(uploadMsg, null, null);
    }

    /**
     * Returns true only when starting the chooser threw ActivityNotFoundException. Then the array
     * callback is dropped and a toast is shown. A null intent, meaning permission is pending,
     * returns false.
     */
    private boolean showFileChooserIntentLP(WebChromeClient.FileChooserParams fileChooserParams, boolean camera) {

        Intent intent = createFileChooserIntent(fileChooserParams.getAcceptTypes(), camera);

        try {
            if (intent != null)
                mFrag.startActivityForResult(intent, REQ_CODE_WEBVIEW_FILE_CHOOSER_LP);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage());
            mUploadMessageLP = null;
            Toast.makeText(mCtx, R.string.unable_to_open_file_chooser, Toast.LENGTH_LONG).show();
            return true;
        }

        return false;
    }


    /**
     * Returns null after requesting storage and camera permission. That happens only when camera
     * is true, images or any type are accepted, and storage permission is not granted. Otherwise
     * it returns a chooser over a GET_CONTENT intent.
     */
    private Intent createFileChooserIntent(String[] acceptedTypes, boolean camera) {
        List<String> acceptedTypesList = new ArrayList<String>();

        for (String acceptedType : acceptedTypes) {
            // Convert types separated by comma to list
            String[] split = acceptedType.split("[,;\\s]");
            for (String accepted : split) {
                if (accepted.startsWith(".")) {
                    // MimeTypeMap expects the extension without the leading dot
                    accepted = MimeTypeMap.getSingleton().getMimeTypeFromExtension(accepted.substring(1));

                    // An unknown extension gives null and is skipped. Tokens without a leading dot
                    // or a slash, such as "image", are ignored.
                    if (accepted != null) {
                        acceptedTypesList.add(accepted);
                    }
                } else if (accepted.contains("/")) {
                    acceptedTypesList.add(accepted);
                }
            }
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // With nothing usable, for example a single empty accept string, any type is allowed, and
        // this also enables the camera branch.
        if (acceptedTypesList.isEmpty()) {
            acceptedTypesList.add("*/*");
        }

        List<Intent> extraIntents = new ArrayList<>();

        if ((acceptedTypesList.contains("image/*") || acceptedTypesList.contains("*/*")) && camera) {
            // File Upload
            if (ContextCompat.checkSelfPermission(mCtx, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mFrag.getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                        REQ_CODE_WEBVIEW_FILE_UPLOAD_WRITE_EXTERNAL_STORAGE);
                return null;
            }

            // Image capture (Camera), into the app's files, shared with the camera app through
            // the FileProvider
            File path = new File(mCtx.getFilesDir() + File.separator + "photos" + File.separator);
            // If the directory can't be created, no camera intents are added and only document
            // pickers appear.
            boolean isDirectoryCreated = path.exists();
            if (!isDirectoryCreated)
                isDirectoryCreated = path.mkdirs();

            if (isDirectoryCreated) {
                String imageName = UFile.getUniqueImageFilename();
                cameraImageFile = new File(path, imageName);
                // getUriForFile throws IllegalArgumentException unless the provider under this
                // authority is configured to cover the files/photos directory.
                outputFileUri = FileProvider.getUriForFile(mCtx, FileDownloader.AUTHORITY, cameraImageFile);

                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                PackageManager packageManager = mFrag.getActivity().getPackageManager();
                List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
                // One explicit intent is made per camera activity. Each carries the output Uri
                // plus read and write grants, so that camera app can write into this app's private
                // file.
                for (ResolveInfo res : listCam) {
                    String packageName = res.activityInfo.packageName;
                    Intent intentCamera = new Intent(captureIntent);
                    intentCamera.setComponent(new ComponentName(packageName, res.activityInfo.name));
                    intentCamera.setPackage(packageName);
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    intentCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    extraIntents.add(intentCamera);
                }
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Parcelable[extraIntents.size()]));
            }
        }

        /* MIME types */
        if (acceptedTypesList.size() == 1) {
            intent.setType(acceptedTypesList.get(0));
        } else {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptedTypesList.toArray(new String[0]));
        }

        /* Chooser */
        Intent chooserIntent = Intent.createChooser(intent, mFrag.getResources().getString(R.string.webview_select_file_chooser_title));

        // The chooser reads EXTRA_INITIAL_INTENTS from itself and lists the camera apps beside the
        // document pickers. Without the camera branch the array is empty.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Parcelable[extraIntents.size()]));

        return chooserIntent;
    }
}
