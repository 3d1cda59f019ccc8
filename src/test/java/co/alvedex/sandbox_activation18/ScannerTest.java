/*
 * Tests EventQRCodeScannerActivity after a login. Opening it syncs server changes, and the sync
 * icon reports success or the server's refusal. Scanned text is looked up as a ticket and opens
 * its activate dialog, and search filters the ticket list and opens the chosen ticket. Log out
 * asks first, then clears the session but keeps the device UUID, the last sync stamp and the
 * server address.
 */
package co.alvedex.sandbox_activation18;

import static co.alvedex.sandbox_activation18.AppTestSupport.idleUntil;
import static co.alvedex.sandbox_activation18.AppTestSupport.messageShown;
import static co.alvedex.sandbox_activation18.AppTestSupport.openScanner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import co.alvedex.sandbox_activation18.model.Ticket;
import co.alvedex.sandbox_activation18.model.User;
import co.alvedex.sandbox_activation18.ui.activities.EventQRCodeScannerActivity;
import co.alvedex.sandbox_activation18.ui.activities.LoginActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.scottyab.aescrypt.AESCrypt;

import java.lang.reflect.Field;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    @Before
    public void setUp() throws Exception {
        // Each test gets a new server process.
        AppTestSupport.startServer();
    }

    /** Hands decoded text to the scanner's handler, as ZXingScannerView does after decoding a frame. */
    static void scan(EventQRCodeScannerActivity scanner, String text) throws Exception {
        // The private mResultHandler field is read by reflection, so the activity must already
        // have registered a handler on the view or the call below fails on null.
        Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
        handler.setAccessible(true);
        ZXingScannerView view = scanner.findViewById(R.id.qrdecoderview);
        ((ZXingScannerView.ResultHandler) handler.get(view)).handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        // Idling runs whatever the handler posted to the main looper, so the dialogs it opens are
        // showing when scan returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the text of the TextView with this id inside the dialog.
     */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void openingSyncsChangesAndSyncIconReportsResult() throws Exception {
        // This first scanner only does the login and first sync; finishing it leaves the user
        // logged in.
        openScanner().finish();
        AppTestSupport.post("home/add_picture", "{\"ticket_id\": 102, \"picture\": \"x\"}");
        // The scanner is built without an intent, as on a later app start, and its opening sync
        // must bring the change to ticket 102.
        final EventQRCodeScannerActivity scanner = Robolectric.buildActivity(EventQRCodeScannerActivity.class).setup().get();
        idleUntil(() -> "Checked In".equals(Ticket.find(Ticket.class, "id1 = ?", "102").get(0).status));
        // Back must not close the scanner.
        scanner.onBackPressed();
        assertFalse(scanner.isFinishing());

        // Even with the stamp emptied, a manual sync succeeds and stores a new stamp.
        Global.user.lastUpdate = "";
        scanner.findViewById(R.id.img_sync).performClick();
        idleUntil(() -> "Syncing Successful".equals(messageShown()));
        assertNotEquals("", Global.user.lastUpdate);

        // With an unknown event id the sync icon shows the server's refusal message instead.
        Global.user.eventId = 99;
        scanner.findViewById(R.id.img_sync).performClick();
        idleUntil(() -> "No such event".equals(messageShown()));
    }

    @Test
    public void scanOpensActivateDialogOrSaysNoTicket() throws Exception {
        EventQRCodeScannerActivity scanner = openScanner();
        // The QR text is encrypted with the app's key and holds a name and a ticket code joined by
        // ##; the dialog shows that name as the ticket name.
        scan(scanner, AESCrypt.encrypt("YOUR_AES_KEY", "Omar H.##QX7K2M"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Omar H.", text(dialog, R.id.textView_ticket_name));
        assertEquals("Pending", text(dialog, R.id.textView_status));
        // The head name is not in the QR text, so it comes from the stored ticket data.
        assertEquals("Omar Hany", text(dialog, R.id.textView_head_name));
        dialog.findViewById(R.id.btn_negative).performClick();
        assertFalse(dialog.isShowing());

        // A code that matches no stored ticket gives the "please sync" message.
        scan(scanner, AESCrypt.encrypt("YOUR_AES_KEY", "Someone##NOPE00"));
        assertEquals("No ticket found with this QR. Please sync", messageShown());
        // The message dialog is closed and the looper idled before the next scan.
        Global.dialogView.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // Plain, unencrypted code text also finds its ticket.
        scan(scanner, "HB5J6D");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Nour Samir", text(dialog, R.id.textView_ticket_name));
        assertEquals("Checked In", text(dialog, R.id.textView_status));
        assertEquals("Laila Samir", text(dialog, R.id.textView_head_name));
    }

    @Test
    public void searchListsMatchesAndOpensTicket() throws Exception {
        EventQRCodeScannerActivity scanner = openScanner();
        EditText search = scanner.findViewById(R.id.editText_search);
        RecyclerView list = scanner.findViewById(R.id.recycler_view);
        // A name fragment matches three tickets.
        search.setText("Samir");
        scanner.findViewById(R.id.button_search).performClick();
        assertEquals(3, list.getAdapter().getItemCount());
        // A phone number matches exactly one ticket.
        search.setText("01011110002");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(1, list.getAdapter().getItemCount());
        // An empty query empties the list rather than listing every ticket.
        search.setText("");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(0, list.getAdapter().getItemCount());

        // A ticket code search; the list is measured and laid out by hand because it has no size
        // under Robolectric, and only then does child 0 exist to be clicked.
        search.setText("ZT9W3C");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Laila Samir", text(dialog, R.id.textView_ticket_name));
        // Closing the ticket dialog also clears the search text and empties the list.
        dialog.findViewById(R.id.btn_negative).performClick();
        assertEquals("", search.getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void logOutAsksThenClearsUserAndOpensLogin() throws Exception {
        final EventQRCodeScannerActivity scanner = openScanner();
        // Saved so the test can show that log out keeps them.
        String uuid = Global.user.deviceUUID, lastUpdate = Global.user.lastUpdate;
        scanner.findViewById(R.id.btn_log_out).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to log out?", text(dialog, R.id.textView_message));
        // Cancelling closes the confirm dialog and does nothing else.
        dialog.findViewById(R.id.btn_negative).performClick();
        assertFalse(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();

        scanner.findViewById(R.id.btn_log_out).performClick();
        // Confirming logs out, which finishes the scanner.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        idleUntil(scanner::isFinishing);
        // Log out clears id1 and the token in row 1 but keeps the UUID, the last sync stamp and
        // the server address, then starts LoginActivity.
        User stored = User.findById(User.class, 1);
        assertEquals(0, stored.id1);
        assertEquals("", stored.token);
        assertEquals(uuid, stored.deviceUUID);
        assertEquals(lastUpdate, stored.lastUpdate);
        assertEquals("http://127.0.0.1:8642", stored.ip);
        assertEquals(LoginActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
    }
}
