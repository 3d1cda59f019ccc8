package co.alvedex.sandbox_activation18;

import static co.alvedex.sandbox_activation18.AppTestSupport.idleUntil;
import static co.alvedex.sandbox_activation18.AppTestSupport.messageShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import co.alvedex.sandbox_activation18.ui.activities.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    @Test
    public void launcherShowsLoginForm() {
        Global app = (Global) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertNotNull(activity.findViewById(R.id.editText_email));
        assertEquals(Global.user.ip, ((EditText) activity.findViewById(R.id.editText_ip)).getText().toString());
        assertNotNull(activity.findViewById(R.id.btn_login));
    }
}
