/*
 * Application subclass that, at startup, loads or creates the stored User with id 1, stores its
 * FCM registration ID, sets a default font, and asks a remote time service for the current date.
 * From that reply it keeps timeDifference as server time minus device time in milliseconds. Other
 * classes read the shared static user and getTimeDifference(). The difference is 0 until the
 * asynchronous reply arrives, and stays 0 if the request fails or the reply cannot be parsed.
 * setDialogView builds and shows a one-message dialog and keeps it in the static dialogView.
 */
package co.alvedex.sandbox_activation18;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.alvedex.sandbox_activation18.model.User;
import co.alvedex.sandbox_activation18.network.VolleySingleton;
import co.alvedex.sandbox_activation18.util.CommonUtilities;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.orm.SugarApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/** This is the application class **/
public class Global  extends SugarApp {

    /**
     * Holds the dialog built by the latest setDialogView call; each call replaces it.
     */
    public static Dialog dialogView;
    /**
     * Set in onCreate and read and saved directly by other classes, so it is null until onCreate
     * has run.
     */
    public static User user;
    /**
     * Milliseconds to add to device time to get server time; for example, a server 5 seconds ahead
     * of the device gives 5000.
     */
    private static long timeDifference = 0;

    /** Returns a calendar in the app's time zone **/
    public static Calendar getCalendar() {
        return Calendar.getInstance(CommonUtilities.tz);
    }

    /** Returns the time difference with the server if there is a network connection on startup **/
    public static long getTimeDifference() {
        return timeDifference;
    }

    /**
     * Shows title with a check icon when status is true and a close icon when false; tapping
     * outside, pressing back or tapping the layout dismisses it.
     */
    public static Dialog setDialogView(final Activity activity, String title, boolean status) {
        dialogView = new Dialog(activity);
        dialogView.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogView.setContentView(R.layout.dialog_message);

        dialogView.setCanceledOnTouchOutside(true);
        dialogView.setCancelable(true);

        // Final local copy for the click listener, so that listener dismisses this dialog even if
        // dialogView is later replaced.
        final Dialog dialog = dialogView;
        RelativeLayout layoutMain = dialogView.findViewById(R.id.layout_dialog);
        TextView textView = dialogView.findViewById(R.id.textView);
        ImageView imageView = dialogView.findViewById(R.id.img);
        textView.setText(title);

        if (!status) {
            imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_close));
        }else {
            imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_check));
        }

        // Showing is posted through runOnUiThread and happens after this method returns the
        // dialog.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Global.dialogView.show();
            }
        });

        layoutMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialogView;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        CommonUtilities.setLocale(getApplicationContext());
        // Starts at 0, so readers get no offset until the time reply sets one.
        timeDifference = 0;

        // Initialize the user object
        user = User.findById(User.class, 1);

        // On first launch no row with id 1 exists, so a new User is created and saved; user is
        // never null after this block.
        if(user == null) {
            user = new User();
            user.save();
        }

        // Get FCM registration ID
        FirebaseApp.initializeApp(this);
        // getToken returns null when no token has been issued yet; an empty string is stored
        // instead, and MyFirebaseInstanceIDService fills regId when a token arrives.
        if(FirebaseInstanceId.getInstance().getToken() != null) {
            user.regId = FirebaseInstanceId.getInstance().getToken();
        }else {
            user.regId = "";
        }
        user.save();
        CommonUtilities.log("RegID: " + user.regId);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Swiss721BT_Roman.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        try {
            String findTimeURL = "https://script.googleusercontent.com/macros/echo?" +
                    "user_content_key=YOUR_USER_CONTENT_KEY&lib=YOUR_SCRIPT_LIB_ID";
            StringRequest stringRequest = new StringRequest(Request.Method.GET, findTimeURL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject resultObj = new JSONObject(response);

                                Calendar calendar = Calendar.getInstance(CommonUtilities.tz);
                                SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                                // The parse pattern has no commas, so commas in the fulldate value
                                // are removed first; a missing key or a parse failure is caught
                                // below and leaves timeDifference unchanged.
                                calendar.setTime(dateFormatter.parse(resultObj.getString("fulldate").replace(",", "")));
                                CommonUtilities.log(calendar.getTime().toString());
                                CommonUtilities.log(Global.getCalendar().getTime().toString());

                                // Positive when the device clock is behind the server.
                                timeDifference = calendar.getTimeInMillis() - Global.getCalendar().getTimeInMillis();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }
            );

            // Uses CommonUtilities.timeOut as the timeout, with Volley's default retry count and
            // backoff.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(CommonUtilities.timeOut, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
