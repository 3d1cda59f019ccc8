package co.alvedex.sandbox_activation18;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

/** Starts the stand-in server afresh for each test and waits for the app's answers from it. */
public final class AppTestSupport {

    private static Process server;

    public static synchronized void startServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
        File root = new File(System.getProperty("user.dir"));
        server = new ProcessBuilder("python3", "stubs/server/event_server.py", "stubs/server/sample_data.json", "--port", "8642")
                .directory(root).redirectErrorStream(true).start();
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
}
