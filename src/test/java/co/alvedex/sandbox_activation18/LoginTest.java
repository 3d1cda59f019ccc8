/*
 * Covers LoginActivity from launch to the scanner. The form is filled from the stored user, field
 * checks report the first bad field, and a wrong password shows the server's message. A good login
 * stores the user and syncs tickets and reservations, then asks for the camera before starting
 * EventQRCodeScannerActivity. The other cases cover a second login bringing server changes, a sync
 * refused for an unknown event, a user of another role staying on the form, a saved user skipping
 * the form, a refused token logging out, and an unreachable server.
 */
package co.alvedex.sandbox_activation18;

import static co.alvedex.sandbox_activation18.AppTestSupport.dialogWith;
import static co.alvedex.sandbox_activation18.AppTestSupport.idleUntil;
import static co.alvedex.sandbox_activation18.AppTestSupport.launch;
import static co.alvedex.sandbox_activation18.AppTestSupport.messageShown;
import static co.alvedex.sandbox_activation18.AppTestSupport.submitLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.EditText;

import co.alvedex.sandbox_activation18.model.Reservation;
import co.alvedex.sandbox_activation18.model.Ticket;
import co.alvedex.sandbox_activation18.model.User;
import co.alvedex.sandbox_activation18.ui.activities.EventQRCodeScannerActivity;
import co.alvedex.sandbox_activation18.ui.activities.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    @Test
    public void launcherShowsLoginFormWithStoredIpAndEmailAndEndsTaskOnBack() {
        // Set before launch, so the email field shows the form reads Global.user when it is
        // created.
        Global.user.email = "staff@example.com";
        LoginActivity activity = launch();
        assertEquals("staff@example.com", ((EditText) activity.findViewById(R.id.editText_email)).getText().toString());
        assertEquals(Global.user.ip, ((EditText) activity.findViewById(R.id.editText_ip)).getText().toString());
        assertTrue(activity.findViewById(R.id.editText_email).isShown());
        assertTrue(activity.findViewById(R.id.editText_password).isShown());
        assertTrue(activity.findViewById(R.id.btn_login).isShown());
        // Back finishes the login activity itself.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invalidFieldsShowTheFirstError() {
        LoginActivity activity = launch();
        // A malformed email is reported even though the password is valid, because the email check
        // comes first.
        submitLogin(activity, "not-an-email", "secret123");
        assertEquals("Please enter an email", messageShown());
        // With a valid email, the three-character password is the field now reported.
        submitLogin(activity, "staff@example.com", "abc");
        assertEquals("Please enter a password", messageShown());
        ((EditText) activity.findViewById(R.id.editText_password)).setText("secret123");
        ((EditText) activity.findViewById(R.id.editText_ip)).setText("");
        // Enter on the IP field submits the form just as the Login button does; an empty IP gives
        // its own message.
        activity.findViewById(R.id.editText_ip).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Please enter an IP address", messageShown());
    }

    @Test
    public void wrongPasswordThenLoginSyncsAllPagesAndOpensScanner() throws Exception {
        final LoginActivity activity = launch();
        // The server refuses the password; the "Logging In" dialog must be closed by the time the
        // error shows.
        submitLogin(activity, "staff@example.com", "wrong-password");
        idleUntil(() -> "Wrong email or password".equals(messageShown()));
        assertFalse(dialogWith("Logging In").isShowing());

        ((EditText) activity.findViewById(R.id.editText_password)).setText("secret123");
        activity.findViewById(R.id.editText_ip).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        final ShadowActivity shadow = shadowOf(activity);
        // The camera request comes only after a login succeeds, so it marks the end of login and
        // sync.
        idleUntil(() -> shadow.getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);

        // These fields come from the server's login answer and are written to row 1.
        User stored = User.findById(User.class, 1);
        assertEquals(7, stored.id1);
        assertEquals("Sara", stored.firstName);
        assertEquals(2, stored.roleId);
        assertEquals("http://127.0.0.1:8642", stored.ip);
        assertNotEquals("", stored.token);
        assertNotEquals("", stored.lastUpdate);
        // The counts match the server's sample data, so a sync that stopped after its first page
        // would fail here.
        assertEquals(5, Ticket.count(Ticket.class));
        assertEquals(2, Reservation.count(Reservation.class));
        assertFalse(dialogWith("Logging In").isShowing());

        // A denied camera shows the message and stays on the form; only the grant that follows
        // starts the scanner.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera Permission is needed in order to continue", messageShown());
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(EventQRCodeScannerActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reLoginTakesEveryPageOfChangesAndARefusedSyncSaysWhy() throws Exception {
        // The first login sets the token that post sends below.
        submitLogin(launch(), "staff@example.com", "secret123");
        idleUntil(() -> !dialogWith("Logging In").isShowing());
        // Tickets 101 to 103 are changed on the server after that first sync, so only a later sync
        // can bring them in.
        for (int id = 101; id <= 103; id++) {
            AppTestSupport.post("home/add_picture", "{\"ticket_id\": " + id + ", \"picture\": \"x\"}");
        }
        // The second login must bring all three changes; ticket 103, the last one changed, is the
        // one checked.
        submitLogin(launch(), "staff@example.com", "secret123");
        idleUntil(() -> !dialogWith("Logging In").isShowing());
        assertEquals("Checked In", Ticket.find(Ticket.class, "id1 = ?", "103").get(0).status);

        // The server refuses a sync for event 99; its message must show and the "Logging In"
        // dialog must be closed.
        Global.user.eventId = 99;
        submitLogin(launch(), "staff@example.com", "secret123");
        idleUntil(() -> "No such event".equals(messageShown()));
        assertFalse(dialogWith("Logging In").isShowing());
    }

    @Test
    public void userOfAnotherRoleStaysOnTheForm() throws Exception {
        LoginActivity activity = launch();
        // This account is stored as user 9 but neither asks for the camera nor starts an activity,
        // so it stays on the form.
        submitLogin(activity, "manager@example.com", "secret123");
        idleUntil(() -> !dialogWith("Logging In").isShowing());
        assertEquals(9, Global.user.id1);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void reopeningAsEventUserGoesToScanner() {
        // A saved user with id1 set and roleId 3 skips the form, and launch goes straight to the
        // camera request.
        Global.user.id1 = 7;
        Global.user.roleId = 3;
        Global.user.save();
        assertEquals(Manifest.permission.CAMERA, shadowOf(launch()).getLastRequestedPermission().requestedPermissions[0]);

        // With the camera already granted, launch starts the scanner without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(EventQRCodeScannerActivity.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedTokenLogsOutAndUnreachableServerShowsConnectionFailed() throws Exception {
        // A saved user whose token the server will refuse.
        Global.user.id1 = 7;
        Global.user.roleId = 2;
        Global.user.token = "expired";
        Global.user.save();
        // The scanner is opened directly, so its opening sync is the first request made with the
        // expired token.
        final EventQRCodeScannerActivity scanner = Robolectric.buildActivity(EventQRCodeScannerActivity.class).setup().get();
        final ShadowActivity shadow = shadowOf(scanner);
        // The refused token logs the user out: row 1 gets id1 0, the scanner finishes and
        // LoginActivity is started.
        idleUntil(scanner::isFinishing);
        assertEquals(0, User.findById(User.class, 1).id1);
        assertEquals(LoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // With no server listening, the login request fails and the connection message shows, with
        // the "Logging In" dialog closed.
        AppTestSupport.stopServer();
        LoginActivity activity = launch();
        submitLogin(activity, "staff@example.com", "secret123");
        idleUntil(() -> "Connection Failed, Please check your internet connection".equals(messageShown()));
        assertFalse(dialogWith("Logging In").isShowing());
    }
}
