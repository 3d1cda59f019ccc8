/*
 * Checks start-up and the Firebase services. The first start saves a User row with a device UUID
 * and the current FCM token and sets the Calligraphy default font, and text stays in English even
 * under a French qualifier. A second onCreate must reuse that one row. The other tests cover a
 * token refresh storing the token and registering the device with the server, push messages
 * syncing only for the user's own event and only while logged in, the events spinner adapter, and
 * turning a file path into a Uri.
 */
package co.alvedex.sandbox_activation18;

import static co.alvedex.sandbox_activation18.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.alvedex.sandbox_activation18.image.Utils;
import co.alvedex.sandbox_activation18.model.Event;
import co.alvedex.sandbox_activation18.model.Ticket;
import co.alvedex.sandbox_activation18.model.User;
import co.alvedex.sandbox_activation18.notification.MyFirebaseInstanceIDService;
import co.alvedex.sandbox_activation18.notification.MyFirebaseMessagingService;
import co.alvedex.sandbox_activation18.ui.activities.LoginActivity;
import co.alvedex.sandbox_activation18.ui.adapters.EventsAdapter;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        // Each test gets a new server process.
        AppTestSupport.startServer();
    }

    @Test
    @Config(qualifiers = "fr")
    public void startKeepsOneUserWithTokenFontEnglishAndNoTimeOffset() throws Exception {
        // With the "fr" qualifier set, the framework's cancel string still reads in English, which
        // shows start-up has set the locale.
        assertEquals("Cancel", RuntimeEnvironment.getApplication().getString(android.R.string.cancel));
        // The app keeps its user in row 1, created before any test code runs.
        User first = User.findById(User.class, 1);
        assertNotEquals("", first.deviceUUID);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), first.regId);
        assertEquals("fonts/Swiss721BT_Roman.ttf", CalligraphyConfig.get().getFontPath());
        // The configured font path must also load from the assets, not just be set in the config.
        assertNotNull(TypefaceUtils.load(RuntimeEnvironment.getApplication().getAssets(), CalligraphyConfig.get().getFontPath()));

        // Calling onCreate again acts as a second start; one row and the same UUID in Global.user
        // show the stored user is reused rather than created again.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(1, User.count(User.class));
        assertEquals(first.deviceUUID, Global.user.deviceUUID);
        // The sleep gives the start-up time request time to reach the server and come back, and
        // idling the main looper delivers the answer; server and app share a clock here, so the
        // offset is expected to be 0.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Global.getTimeDifference());
    }

    @Test
    public void tokenRefreshStoresAndRegistersToken() throws Exception {
        // Clearing regId means only the refresh service can put the token back.
        Global.user.regId = "";
        // Starts the service with the INSTANCE_ID_EVENT action, the way a token refresh arrives.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), User.findById(User.class, 1).regId);
        // The device is registered with the server asynchronously, so the test waits for the
        // "Device saved" log line under the SandboxActivation tag.
        idleUntil(() -> ShadowLog.getLogsForTag("SandboxActivation").stream().anyMatch(log -> log.msg.contains("Device saved")));
    }

    /**
     * Delivers a MESSAGING_EVENT intent with the event_id extra, as an incoming push would.
     */
    static void push(String eventId) {
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("event_id", eventId)).create().startCommand(0, 1);
    }

    /**
     * Returns the status of the first ticket whose id1 matches; get(0) throws if no ticket has
     * that id.
     */
    static String status(String id) {
        return Ticket.find(Ticket.class, "id1 = ?", id).get(0).status;
    }

    @Test
    public void pushForUsersEventSyncsChanges() throws Exception {
        // lastUpdate counts whole seconds: a stamp in the second the server loaded its data would
        // bring all of it again, in pages that the push sync does not follow.
        Thread.sleep(1000);
        // The login ends by asking for the camera, so waiting for that request means the login and
        // its sync are done.
        LoginActivity login = AppTestSupport.launch();
        AppTestSupport.submitLogin(login, "staff@example.com", "secret123");
        idleUntil(() -> shadowOf(login).getLastRequestedPermission() != null);
        // Changes ticket 103 on the server directly, as another device would, after lastUpdate has
        // been set.
        AppTestSupport.post("home/add_picture", "{\"ticket_id\": 103, \"picture\": \"x\"}");
        // Kept so the test can show that a later sync moves the stamp.
        String synced = Global.user.lastUpdate;

        // Event 26 is not the user's event, so even after a second and an idle the ticket must
        // still be Pending.
        push("26");
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pending", status("103"));

        // A push for the user's event 25 syncs: ticket 103 becomes Checked In and lastUpdate moves
        // past the stored stamp.
        push("25");
        idleUntil(() -> "Checked In".equals(status("103")));
        assertNotEquals(synced, Global.user.lastUpdate);

        // The post comes before clear() because post sends Global.user.token; once the user is
        // cleared, a push for event 25 must not sync, so ticket 105 stays Pending.
        AppTestSupport.post("home/add_picture", "{\"ticket_id\": 105, \"picture\": \"x\"}");
        Global.user.clear();
        push("25");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pending", status("105"));
    }

    @Test
    public void eventsAdapterShowsEventNames() {
        Event event = new Event();
        event.name = "Spring Gala";
        ArrayList<Event> events = new ArrayList<>();
        events.add(event);
        // android.R.layout.simple_spinner_item has a TextView as its root, which is why both views
        // below can be cast to TextView.
        EventsAdapter adapter = new EventsAdapter(RuntimeEnvironment.getApplication(), android.R.layout.simple_spinner_item, events);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        assertEquals(1, adapter.getCount());
        // The closed view and the drop-down view must both show the event's name.
        assertEquals("Spring Gala", ((TextView) adapter.getView(0, null, parent)).getText().toString());
        assertEquals("Spring Gala", ((TextView) adapter.getDropDownView(0, null, parent)).getText().toString());
    }

    @Test
    public void imagePathBecomesFileUri() {
        // An absolute path becomes a file Uri with three slashes: the scheme, an empty authority,
        // then the path.
        assertEquals(Uri.parse("file:///storage/emulated/0/Pictures/a.jpg"), Utils.getImageUri("/storage/emulated/0/Pictures/a.jpg"));
    }
}
