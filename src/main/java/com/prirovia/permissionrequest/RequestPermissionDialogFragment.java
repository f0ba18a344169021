/*
 * Builds an AlertDialog that explains why a permission is needed and reports which button was
 * pressed. The constructor stores the context, an argument bundle holding the message and a tag
 * naming the permission. It also adopts the context as listener when that context implements the
 * listener interface. onCreateDialog then creates the dialog, whose buttons pass the stored tag
 * back to that listener. It is a plain class rather than a platform fragment, so the caller must
 * show the returned dialog itself.
 */
package com.prirovia.permissionrequest;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class RequestPermissionDialogFragment {
    public static final String READ_PHONE_STATE_TAG = "READ_PHONE_STATE_TAG";
    public static final String WRITE_EXTERNAL_STORAGE_TAG = "WRITE_EXTERNAL_STORAGE_TAG";
    public static final String CAMERA_TAG = "CAMERA_TAG";
    private Context mContext;
    private Bundle mArguments;
    /**
     * Starts as the no-op STUB so the button handlers can call it without a null check when the
     * context is not a listener.
     */
    private RequestPermissionDialogListener mRequestPermissionDialogListener = RequestPermissionDialogListener.STUB;
    private String mTag;

    public RequestPermissionDialogFragment(Context context, Bundle arguments, String tag) {
        mContext = context;
        mArguments = arguments;
        mTag = tag;

        if (mContext instanceof RequestPermissionDialogListener) {
            mRequestPermissionDialogListener = (RequestPermissionDialogListener) mContext;
        }
    }

    /**
     * Returns null when no argument bundle was given; the shown caller in requestPermission builds
     * a bundle every time, so it can call show() on the result directly.
     */
    public Dialog onCreateDialog() {
        AlertDialog.Builder builder = null;
        if (mArguments != null) {
            String message = mArguments.getString(CheckPermissionUtility.MESSAGE_KEY);

            builder = new AlertDialog.Builder(mContext);
            builder.setMessage(message)
                    .setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The listener decides what allow means; in the activity it
                            // re-requests the tagged permission with a null message.
                            mRequestPermissionDialogListener.onDialogPositiveClick(mTag);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mRequestPermissionDialogListener.onDialogNegativeClick(mTag);
                            // User cancelled the dialog
                            dialog.dismiss();
                        }
                    });
        }
        return builder == null ? null : builder.create();
    }

    /**
     * Implemented by the context passed to the constructor; STUB supplies empty handlers for
     * contexts that do not implement it.
     */
    public interface RequestPermissionDialogListener {
        void onDialogPositiveClick(String resultTag);

        void onDialogNegativeClick(String resultTag);

        RequestPermissionDialogListener STUB = new RequestPermissionDialogListener() {
            @Override
            public void onDialogPositiveClick(String resultTag) {

            }

            @Override
            public void onDialogNegativeClick(String resultTag) {

            }
        };
    }

}
