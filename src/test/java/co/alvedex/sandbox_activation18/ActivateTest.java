/*
 * Drives ticket activation end to end under Robolectric with native graphics. A scanned code opens
 * the activate dialog, whose positive button asks for camera and storage permissions; the camera
 * is faked by writing a JPEG to the output Uri the app hands out, and a real CropImageActivity
 * runs before its result goes back to the scanner. The test then waits for the upload to succeed
 * and checks that a sync brings the server's new ticket status into the local store. setUp gives
 * the capture intent an app to resolve to and a folder to write into.
 */
package co.alvedex.sandbox_activation18;

import static co.alvedex.sandbox_activation18.AppTestSupport.idleUntil;
import static co.alvedex.sandbox_activation18.AppTestSupport.messageShown;
import static co.alvedex.sandbox_activation18.AppTestSupport.openScanner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import co.alvedex.sandbox_activation18.model.Ticket;
import co.alvedex.sandbox_activation18.ui.activities.EventQRCodeScannerActivity;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivateTest {

    /**
     * Runs before every test, so each one talks to a new server process on port 8642 with nothing
     * left over from an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        // The device's camera app, and its Pictures folder.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registers an activity for ACTION_IMAGE_CAPTURE in the shadow package manager, so lookups
        // of the capture intent find a camera app instead of nothing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // Points the external storage root at the parent of the Pictures folder just created, so
        // paths the app builds under external storage land next to a folder that exists.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
    }

    @Test
    public void activatePhotographsCropsAndUploadsTicket() throws Exception {
        // openScanner has already logged in, granted the camera and waited for the first sync, so
        // the ticket store is filled before the scan.
        EventQRCodeScannerActivity scanner = openScanner();
        // A bare ticket code is scanned; the activate dialog that opens is the latest dialog
        // shown.
        ScannerTest.scan(scanner, "QX7K2M");
        Dialog activate = ShadowDialog.getLatestDialog();
        activate.findViewById(R.id.btn_positive).performClick();
        ShadowActivity shadow = shadowOf(scanner);
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[1]);
        // One grant and one denial must still be refused, and the refusal names the camera even
        // though storage was the denied permission; the second, fully granted result is what moves
        // on to the camera.
        scanner.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Camera Permission is needed in order to continue", messageShown());
        scanner.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The camera app writes its picture to the Uri it was given.
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The output Uri must belong to the app's FileProvider authority, so the picture is
        // written through the content resolver rather than to a bare file path.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("co.alvedex.sandbox_activation18.android.fileprovider", output.getAuthority());
        // An 800 by 600 solid blue JPEG at quality 90 gives the cropper a real image it can
        // decode.
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (OutputStream out = scanner.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, so the app has to read the photo from the Uri it
        // handed out.
        shadow.receiveResult(capture, Activity.RESULT_OK, null);

        Intent crop = shadow.getNextStartedActivityForResult().intent;
        // The crop intent is run in a real CropImageActivity, and its result code and intent are
        // passed back unchanged as the crop result.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        ShadowActivity cropped = shadowOf(cropper);
        shadow.receiveResult(crop, cropped.getResultCode(), cropped.getResultIntent());

        // The upload goes over the network, so the main looper is idled until the success message
        // shows.
        idleUntil(() -> "Ticket activated successfully".equals(messageShown()));
        assertFalse(activate.isShowing());
        // After the sync the server's status for ticket 101 must appear locally; the query matches
        // on the id1 column.
        scanner.findViewById(R.id.img_sync).performClick();
        idleUntil(() -> "Syncing Successful".equals(messageShown()));
        assertEquals("Checked In", Ticket.find(Ticket.class, "id1 = ?", "101").get(0).status);
    }
}
