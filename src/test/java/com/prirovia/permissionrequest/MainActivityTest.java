/*
 * Tests MainActivity's permission flow under Robolectric by granting chosen permissions on the
 * shared application, launching the activity, and reading each permission request it sends to the
 * system off the shadow activity. A test first takes the pending request with request(), which
 * checks its code and permission. answer() then grants or withholds the permission and delivers a
 * platform-shaped result, and the tests check which request the activity sends next. Rationale
 * dialogs are read through ShadowAlertDialog and pressed with click().
 */
package com.prirovia.permissionrequest;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Starts MainActivity as the launcher does and answers each system request as the platform does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Grants and denials set on this application's shadow last for the whole test, so later grant
     * checks in the activity and the utility see them.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Permissions are granted before the build so the launch already sees them, and setup() runs
     * the launch lifecycle, leaving any request made at start pending on return.
     */
    private MainActivity start(String... granted) {
        shadowOf(app).grantPermissions(granted);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Takes the pending system request, checks its permission and code, and returns it. */
    private IntentForResult request(Activity activity, String permission, int requestCode) {
        // Takes the request off the shadow's queue, so a later call sees only newer requests; if
        // none is pending this returns null and the test fails on the next line.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(new String[]{permission},
                request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        return request;
    }

    private void answer(Activity activity, IntentForResult request, boolean grant) {
        // Reads the name back from the request itself so the reply always names what was asked;
        // only the first entry is used because request() checks that exactly one permission was
        // asked.
        String permission = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0];
        // The grant is made before the result arrives, so any grant-state check made while
        // handling it already sees the new state.
        if (grant) {
            shadowOf(app).grantPermissions(permission);
        }
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Passing the original intent routes the reply back under that request's code.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    private void assertNothingAsked(Activity activity) {
        // Null means no request is left pending.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private MainActivity startWithCameraRationale() {
        // Only CAMERA has the rationale flag, and start() grants nothing, so the first missing
        // permission shows a dialog instead of asking the system.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        MainActivity activity = start();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNothingAsked(activity);
        return activity;
    }

    private void click(int which, String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button button = dialog.getButton(which);
        // The label is checked before clicking so that pressing the wrong button fails here rather
        // than later.
        assertEquals(label, button.getText().toString());
        button.performClick();
        // Idling the main looper runs the click's posted work, such as dismissal, before the
        // dialog state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void startLogsGrantsAndAsksForCameraFirst() {
        MainActivity activity = start();
        // Both grant states are logged in this order, phone then storage, before any request.
        assertEquals("READ_PHONE_STATE grant: false", ShadowLog.getLogsForTag("TAG").get(0).msg);
        assertEquals("WRITE_EXTERNAL_STORAGE grant: false", ShadowLog.getLogsForTag("TAG").get(1).msg);
        // With nothing granted, the camera is asked first under code 1002, and it is the only
        // pending request.
        request(activity, CAMERA, 1002);
        assertNothingAsked(activity);
    }

    @Test
    public void asksTheSystemStraightWithItsOwnCodeWhenNoRationaleIsDue() {
        MainActivity activity = start(CAMERA, READ_PHONE_STATE);
        // With camera and phone granted, storage is the first missing permission, and since no
        // rationale flag is set it goes straight to the system under 1001.
        request(activity, WRITE_EXTERNAL_STORAGE, 1001);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void explainsFirstAndAllowAsksTheSystem() {
        MainActivity activity = startWithCameraRationale();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This is for your needs. Camera", shadowOf(dialog).getMessage());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(DialogInterface.BUTTON_POSITIVE, "Allow");
        request(activity, CAMERA, 1002);
    }

    @Test
    public void cancelInTheDialogAsksNothing() {
        MainActivity activity = startWithCameraRationale();
        click(DialogInterface.BUTTON_NEGATIVE, "Cancel");
        assertNothingAsked(activity);
    }

    @Test
    public void eachGrantLeadsToTheNextRequestUntilCameraIsGrantedAgain() {
        MainActivity activity = start();
        // Traced: camera 1002 is granted, then phone 1000, then storage 1001, and after that
        // nothing more is asked because the camera is already granted.
        answer(activity, request(activity, CAMERA, 1002), true);
        answer(activity, request(activity, READ_PHONE_STATE, 1000), true);
        answer(activity, request(activity, WRITE_EXTERNAL_STORAGE, 1001), true);
        assertNothingAsked(activity);
    }

    @Test
    public void aStorageGrantAsksForTheCameraAgainWhenItIsMissing() {
        MainActivity activity = start(CAMERA, READ_PHONE_STATE);
        IntentForResult storage = request(activity, WRITE_EXTERNAL_STORAGE, 1001);
        // Revoking the camera between the storage request and its answer shows that the answer
        // rechecks the camera's live grant state.
        shadowOf(app).denyPermissions(CAMERA);
        answer(activity, storage, true);
        request(activity, CAMERA, 1002);
    }

    @Test
    public void aDenialOrACancelledRequestEndsTheChain() {
        MainActivity denied = start();
        answer(denied, request(denied, CAMERA, 1002), false);
        assertNothingAsked(denied);

        MainActivity cancelled = start();
        // A cancelled request carries no data, as when the system dialog is dismissed.
        shadowOf(cancelled).receiveResult(request(cancelled, CAMERA, 1002).intent, Activity.RESULT_CANCELED, null);
        assertNothingAsked(cancelled);
    }

    @Test
    public void checksAnswerFromTheGrantStateAndGrantedPermissionsAreNotAsked() {
        MainActivity activity = start(CAMERA, READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE);
        assertNothingAsked(activity);
        assertTrue(CheckPermissionUtility.isCameraPermitted(activity));
        assertTrue(CheckPermissionUtility.checkPermissionGranted(activity, READ_PHONE_STATE));
        CheckPermissionUtility utility = new CheckPermissionUtility();
        // With everything granted, these request methods send nothing, and the labels are never
        // shown.
        utility.requestCamera(activity, "camera");
        utility.requestReadPhoneState(activity, "phone");
        utility.requestWriteExternalStorage(activity, "storage");
        assertNothingAsked(activity);

        // The revocation is seen at once, so isCameraPermitted reads the current grant state
        // rather than a cached one.
        shadowOf(app).denyPermissions(CAMERA);
        assertFalse(CheckPermissionUtility.isCameraPermitted(activity));
    }
}
