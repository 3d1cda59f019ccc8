package co.alvedex.sandbox_activation18;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import co.alvedex.sandbox_activation18.ui.activities.EventQRCodeScannerActivity;
import co.alvedex.sandbox_activation18.ui.activities.LoginActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Starts the stand-in server afresh for each test and waits for the app's answers from it. */
public final class AppTestSupport {

    /** Kept in the system properties, which all of Robolectric's sandboxes share. */
    private static final String SERVER = "stand-in.server";

    public static synchronized void stopServer() throws Exception {
        Process server = (Process) System.getProperties().remove(SERVER);
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    public static synchronized void startServer() throws Exception {
        stopServer();
        File root = new File(System.getProperty("user.dir"));
        Process server = new ProcessBuilder("python3", "stubs/server/event_server.py", "stubs/server/sample_data.json", "--port", "8642")
                .directory(root).redirectErrorStream(true).start();
        System.getProperties().put(SERVER, server);
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue("stand-in server did not start: " + line, line != null && line.startsWith("serving"));
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    }

    /** Runs the main looper until the condition holds, as the app's answers arrive on it. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The message of the last one-message dialog, or null when none shows. */
    public static String messageShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.img) == null) return null;
        return ((TextView) dialog.findViewById(R.id.textView)).getText().toString();
    }

    /** Opens the app from its launcher, as a device launcher does. */
    public static LoginActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    /** Types into the login form and taps Login. */
    public static void submitLogin(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.editText_email)).setText(email);
        ((EditText) activity.findViewById(R.id.editText_password)).setText(password);
        ((EditText) activity.findViewById(R.id.editText_ip)).setText("http://127.0.0.1:8642");
        activity.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs the staff user in, grants the camera and opens the scanner once its first sync is done. */
    public static EventQRCodeScannerActivity openScanner() throws Exception {
        final LoginActivity login = launch();
        submitLogin(login, "staff@example.com", "secret123");
        final ShadowActivity shadow = shadowOf(login);
        idleUntil(() -> shadow.getLastRequestedPermission() != null);
        login.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        EventQRCodeScannerActivity scanner = Robolectric.buildActivity(EventQRCodeScannerActivity.class, shadow.getNextStartedActivity()).setup().get();
        idleUntil(() -> !dialogWith("Syncing").isShowing());
        return scanner;
    }

    /** The last dialog shown with this text in its R.id.textView. */
    public static Dialog dialogWith(String text) {
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.findViewById(R.id.textView);
            if (view != null && view.getText().toString().equals(text)) found = dialog;
        }
        return found;
    }

    /** Calls the stand-in server directly, as another device would, with the user's token. */
    public static String post(String endpoint, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8642/" + endpoint).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Token token=" + Global.user.token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes("UTF-8"));
        }
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
