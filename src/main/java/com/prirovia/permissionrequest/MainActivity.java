/*
 * Drives a chain of runtime permission requests when this Unity-hosting activity starts. onCreate
 * asks only for the first missing permission, checking camera, then phone state, then storage.
 * Each granted result requests the next permission in the cycle camera, phone state, storage,
 * camera. Because requestPermission does nothing for a held permission, the chain stops once it
 * reaches one already granted. An allow click in the explanation dialog repeats the same request
 * with a null message, so it goes to the system directly.
 */
package com.prirovia.permissionrequest;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity implements RequestPermissionDialogFragment.RequestPermissionDialogListener {

    /**
     * Created in onCreate and used by the result and dialog callbacks; it holds no state, so one
     * instance serves all requests.
     */
    private CheckPermissionUtility mCheckPermissionUtility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCheckPermissionUtility = new CheckPermissionUtility();
        Log.e("TAG", "READ_PHONE_STATE grant: " + CheckPermissionUtility.checkPermissionGranted(this, android.Manifest.permission.READ_PHONE_STATE));
        Log.e("TAG", "WRITE_EXTERNAL_STORAGE grant: " + CheckPermissionUtility.checkPermissionGranted(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // For example, with camera granted but phone state missing, only requestReadPhoneState
        // runs here, and storage is asked for later from that request's result.
        if (!CheckPermissionUtility.checkPermissionGranted(this, android.Manifest.permission.CAMERA)) {
            mCheckPermissionUtility.requestCamera(this, "This is for your needs. Camera");
        } else if (!CheckPermissionUtility.checkPermissionGranted(this, android.Manifest.permission.READ_PHONE_STATE)) {
            mCheckPermissionUtility.requestReadPhoneState(this, "This is for your needs. Phone state");
        } else if (!CheckPermissionUtility.checkPermissionGranted(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mCheckPermissionUtility.requestWriteExternalStorage(this, "This is for your needs. EXTERNAL");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each request carries a single permission, so grantResults[0] is its outcome; an empty
        // array or a denial requests nothing further and the chain stops.
        switch (requestCode) {
            case CheckPermissionUtility.PERMISSIONS_REQUEST_READ_PHONE_STATE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mCheckPermissionUtility.requestWriteExternalStorage(this, "This is for your needs. EXTERNAL");
                }
                break;
            case CheckPermissionUtility.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mCheckPermissionUtility.requestCamera(this, "This is for your needs. Camera");
                }
                break;
            case CheckPermissionUtility.PERMISSIONS_REQUEST_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mCheckPermissionUtility.requestReadPhoneState(this, "This is for your needs. Phone state");
                }
                break;
        }
    }

    @Override
    public void onDialogPositiveClick(String resultTag) {
        // Tags come from the dialog built in requestPermission; the null message makes
        // requestPermission open the system prompt instead of showing this dialog again.
        if (resultTag.equals(RequestPermissionDialogFragment.READ_PHONE_STATE_TAG)) {
            mCheckPermissionUtility.requestReadPhoneState(this, null);
        } else if (resultTag.equals(RequestPermissionDialogFragment.WRITE_EXTERNAL_STORAGE_TAG)) {
            mCheckPermissionUtility.requestWriteExternalStorage(this, null);
        } else if (resultTag.equals(RequestPermissionDialogFragment.CAMERA_TAG)) {
            mCheckPermissionUtility.requestCamera(this, null);
        }
    }

    /**
     * Cancel only dismisses the dialog, so nothing is requested and the chain stops at this
     * permission until the next onCreate.
     */
    @Override
    public void onDialogNegativeClick(String resultTag) {
    }
}
