/*
 * Signs an administrator in against the server typed in the IP field, then pages through the
 * event's reservations and tickets before opening the QR scanner. The button and the Enter key
 * both run the Saripaar validator, and success calls login. On a success of "1", login fills and
 * saves Global.user and calls sync(0). sync calls itself with a growing offset until a page brings
 * no tickets, then stamps lastUpdate and checks the user's role and camera permission before
 * starting the scanner. A stored non-zero id1 skips the request and goes straight to that role and
 * permission check.
 */
package co.alvedex.sandbox_activation18.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.OnClick;

import co.alvedex.sandbox_activation18.Global;
import co.alvedex.sandbox_activation18.R;
import co.alvedex.sandbox_activation18.model.Ticket;
import co.alvedex.sandbox_activation18.network.PostRequest;
import co.alvedex.sandbox_activation18.network.VolleySingleton;
import co.alvedex.sandbox_activation18.util.CommonUtilities;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements Validator.ValidationListener {
    /**
     * The validator checks these annotated fields, and these messages are what onValidationFailed
     * shows.
     */
    @Email(message = "Please enter an email")
    @BindView(R.id.editText_email)
    EditText emailField;
    @Password(message = "Please enter a password")
    @BindView(R.id.editText_password)
    EditText passwordField;
    @NotEmpty(message = "Please enter an IP address")
    @BindView(R.id.editText_ip)
    EditText ipField;
    // create member variables
    private Validator validator;
    /**
     * Holds this activity for use inside the anonymous listeners.
     */
    private Activity activity;
    /**
     * The dialog is created by login and dismissed by the listeners of login or sync, so sync
     * expects login to have created it first.
     */
    private Dialog loading;

    @Override
    protected void beforeInflation() {

    }

    @Override
    protected int getResLayout() {
        return R.layout.activity_login;
    }

    @Override
    protected void afterInflation(Bundle savedInstanceState) {
        // initialize member variables
        activity = this;
        // Results reach onValidationSucceeded and onValidationFailed through this listener.
        validator = new Validator(activity);
        validator.setValidationListener(this);

        // The saved IP is shown first, since a successful login stores the field's text back into
        // Global.user.ip.
        ipField.setText(Global.user.ip);
        // A non-zero id1, as set and saved by an earlier login, skips both the request and sync,
        // and users outside the event roles simply stay on this screen.
        if (Global.user.id1 != 0) { // user already logged in
            if (CommonUtilities.eventRoles.contains(Global.user.roleId)) { // user belongs in event roles
                // Runtime camera permission exists only from API 23; on older devices the first
                // test fails and the && skips checkSelfPermission, which those platforms lack,
                // going straight to the scanner.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                    String[] permissions = new String[]{Manifest.permission.CAMERA};
                    // Request code 0 is the one onRequestPermissionsResult checks, and the scanner
                    // opens only from there once permission is granted.
                    requestPermissions(permissions, 0);
                }else{
                    Intent intent = new Intent(activity, EventQRCodeScannerActivity.class);
                    activity.startActivity(intent);
                }
            }
        }

        // apply listener onto the keyboard to perform login when enter button is pressed
        ipField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // if enter button is pressed
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // hide the keyboard and perform login
                    CommonUtilities.hideSoftKeyboard(activity);
                    // Validation runs only on the key-down event, so one Enter press makes one
                    // attempt, and returning true consumes the key.
                    validator.validate();
                    return true;
                }
                return false;
            }
        });
        //Sets previously logged in email
        if (!Global.user.email.equals("")){
            emailField.setText(Global.user.email);
            // With the email already known, focus moves to the password so only that needs typing.
            passwordField.requestFocus();
        }
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and the ones below it in the task, so Back leaves
        // the app instead of returning to an earlier screen.
        ActivityCompat.finishAffinity(activity);
    }

    /**
     * Bound to btn_login; this takes the same validation path as the Enter key.
     */
    @OnClick(R.id.btn_login)
    public void loginView() {
        validator.validate();
    }

    @Override
    public void onValidationSucceeded() {
        login();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Only the first error is shown; getCollatedErrorMessage joins that field's failed-rule
        // messages.
        String message = errors.get(0).getCollatedErrorMessage(activity);
        Global.setDialogView(activity, message, false);
    }

    private void login() {
        try {
            // The dialog stays open through the whole sync after a successful login. It is
            // dismissed on the last page, on an answer whose success is not "1", or by an error
            // listener.
            loading = CommonUtilities.createProgressDialog(activity, "Logging In");
            // The request body holds the typed credentials plus the device's stored UUID and regId
            // and an is_android flag.
            JSONObject object = new JSONObject();
            object.put("email", emailField.getText().toString());
            object.put("password", passwordField.getText().toString());
            object.put("device_uuid", Global.user.deviceUUID);
            object.put("regId", Global.user.regId);
            object.put("is_android", true);
            // The endpoint address comes from CommonUtilities.getURL for "login_admin", and Volley
            // delivers both listeners on the main thread.
            PostRequest request = new PostRequest(CommonUtilities.getURL(activity, "login_admin"),
                    object,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // getString coerces a numeric success to text, so 1 and "1" both
                                // pass; a missing success, message or user key throws
                                // JSONException, which is only logged.
                                String success = response.getString("success");
                                String message = response.getString("message");
                                if (success.equals("1")) {
                                    JSONObject user = response.getJSONObject("user");
                                    // Fields are copied one by one before save, so a missing key
                                    // stops the copy part-way and nothing is saved.
                                    Global.user.token = response.getString("token");
                                    Global.user.id1 = user.getInt("id");
                                    Global.user.firstName = user.getString("first_name");
                                    Global.user.lastName = user.getString("last_name");
                                    Global.user.email = user.getString("email");
                                    Global.user.gender = user.getString("gender");
                                    Global.user.phoneNumber = user.getString("phone_number");
                                    Global.user.birthDate = user.getString("birth_date");
                                    Global.user.roleId = user.getInt("role_id");
                                    // set other global variables
                                    Global.user.ip = ipField.getText().toString();
                                    Global.user.save();
                                    // if a user has logged in, download data first from the server
                                    sync(0);
                                } else {
                                    loading.dismiss();
                                    Global.setDialogView(activity, message, false);
                                }
                            } catch (JSONException e) {
                                CommonUtilities.logError(e.toString());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            loading.dismiss();
                            CommonUtilities.handleError(activity, error, true);
                        }
                    });
            // With zero retries, a timed-out login is not sent again; the timeout is
            // CommonUtilities.timeOut milliseconds.
            request.setRetryPolicy(new DefaultRetryPolicy(CommonUtilities.timeOut,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Access the RequestQueue through your singleton class.
            VolleySingleton.getInstance(activity).addToRequestQueue(request);
        } catch (Exception e) {
            // Any exception while building or queuing the request is only logged, and no request
            // is sent.
            CommonUtilities.logError(e.toString());
        }
    }

    /**
     * Fetches one page of the event's reservations and tickets starting at offset, then calls
     * itself for the next page, so pages are requested one after another, never in parallel. For
     * example, pages of 50, 50 and 0 tickets mean requests at offsets 0, 50 and 100, and the empty
     * third page ends the loop.
     */
    public void sync(final int offset) {
        try {
            JSONObject object = new JSONObject();
            object.put("event_id", Global.user.eventId);
            // last_update is the stamp saved at the end of the previous completed sync.
            object.put("last_update", Global.user.lastUpdate);
            object.put("offset", offset);
            PostRequest request = new PostRequest(CommonUtilities.getURL(activity, "get_event_reservations"),
                    object,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                String success = response.getString("success");
                                if (success.equals("1")) {
                                    // Reservations are stored from every page, but only the
                                    // tickets array decides when paging stops.
                                    CommonUtilities.updateReservations(response.getJSONArray("reservations"));
                                    CommonUtilities.updateTickets(response.getJSONArray("tickets"));
                                    if(response.getJSONArray("tickets").length() == 0) { // no more results
                                        // The stamp is taken in CommonUtilities.tz and shifted by
                                        // Global.getTimeDifference() milliseconds, then written in
                                        // English so day and month names do not follow the device
                                        // language.
                                        Calendar rightNow = Calendar.getInstance(CommonUtilities.tz);
                                        // set the calendar to Client Device new date.
                                        rightNow.setTimeInMillis(rightNow.getTimeInMillis()+ Global.getTimeDifference());
                                        SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                                        Global.user.lastUpdate = sdf.format(rightNow.getTime());
                                        Global.user.save();
                                        loading.dismiss();
                                        // This is the same role and permission branch as in
                                        // afterInflation, and users outside the event roles stay
                                        // on this screen with the dialog closed.
                                        if (CommonUtilities.eventRoles.contains(Global.user.roleId)) { // user belongs in event roles
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                                    activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                                                String[] permissions = new String[]{Manifest.permission.CAMERA};
                                                requestPermissions(permissions, 0);
                                            }else{
                                                Intent intent = new Intent(activity, EventQRCodeScannerActivity.class);
                                                activity.startActivity(intent);
                                            }
                                        }
                                    } else {
                                        // The next offset follows the rows of this page, whether
                                        // they were added or updated.
                                        sync(offset + response.getJSONArray("tickets").length());
                                    }
                                } else {
                                    loading.dismiss();
                                    // An answer whose success is not "1" ends paging, and pages
                                    // already applied stay stored.
                                    Global.setDialogView(activity, response.getString("message"), false);
                                }
                            } catch (JSONException e) {
                                CommonUtilities.logError(e.toString());
                            }
                        }
                    },
                    new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error) {
                            loading.dismiss();
                            CommonUtilities.handleError(activity, error, true);
                        }
                    });
            // Each page gets 60 seconds and no retry, so a slow page ends the sync through the
            // error listener instead of being sent again.
            request.setRetryPolicy(new DefaultRetryPolicy(60000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Access the RequestQueue through your singleton class.
            VolleySingleton.getInstance(activity).addToRequestQueue(request);
        } catch (Exception e) {
            CommonUtilities.logError(e.toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 0, used by both permission requests in this activity, is handled.
        if (requestCode == 0) {
            // An empty result array, as when the request is interrupted, counts as a denial and
            // shows the dialog.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(activity, EventQRCodeScannerActivity.class);
                activity.startActivity(intent);
            }else{
                Global.setDialogView(activity, "Camera Permission is needed in order to continue", false);
            }
        }
    }
}
