/*
 * Checks runtime permissions and starts requests for camera, phone state and external storage.
 * Each request method passes a permission, a dialog tag and a request code to requestPermission.
 * That method does nothing if the permission is already held. Otherwise it shows an explanation
 * dialog when a message is given and the platform says a rationale should be shown, and asks the
 * system directly in every other case.
 */
package com.prirovia.permissionrequest;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class CheckPermissionUtility {
    /**
     * Request codes handed to ActivityCompat.requestPermissions; the activity's
     * onRequestPermissionsResult switches on these same values to tell which permission a result
     * belongs to.
     */
    public static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 1000;
    public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1001;
    public static final int PERMISSIONS_REQUEST_CAMERA = 1002;
    /**
     * Bundle key under which requestPermission stores the rationale text, read back by the dialog
     * when it builds its message.
     */
    public static final String MESSAGE_KEY = "message_key";

    public static boolean isCameraPermitted(Context context) {
        return checkPermissionGranted(context, Manifest.permission.CAMERA);
    }

    public void requestReadPhoneState(Activity activity, String message) {
        requestPermission(activity, message, Manifest.permission.READ_PHONE_STATE, RequestPermissionDialogFragment.READ_PHONE_STATE_TAG, PERMISSIONS_REQUEST_READ_PHONE_STATE);
    }

    public void requestWriteExternalStorage(Activity activity, String message) {
        requestPermission(activity, message, Manifest.permission.WRITE_EXTERNAL_STORAGE, RequestPermissionDialogFragment.WRITE_EXTERNAL_STORAGE_TAG, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    public void requestCamera(Activity activity, String message) {
        requestPermission(activity, message, Manifest.permission.CAMERA, RequestPermissionDialogFragment.CAMERA_TAG, PERMISSIONS_REQUEST_CAMERA);
    }

    public void requestPermission(Activity activity, String message, String permission, String resultTag, int permissionsRequestCode) {
        // An already granted permission returns here with no request and no callback, which is
        // what ends the activity's request chain.
        if (ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e("TAG", "" + ActivityCompat.shouldShowRequestPermissionRationale(activity, permission));
            // A null message skips the dialog and requests at once; the dialog's allow button
            // relies on this to reach the system prompt without showing the explanation again. The
            // rationale flag is false before the first request, so a first request goes straight
            // to the system.
            if (message != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                Bundle bundle = new Bundle();
                bundle.putString(MESSAGE_KEY, message);
                RequestPermissionDialogFragment dialogFragment = new RequestPermissionDialogFragment(activity, bundle, resultTag);
                dialogFragment.onCreateDialog().show();
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{permission},
                        permissionsRequestCode);
            }
        }
    }

    /**
     * Stateless wrapper around ContextCompat.checkSelfPermission, used by the activity to pick
     * which permission to ask for first.
     */
    public static boolean checkPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }
}
