/*
 * Shared static helpers for the app's screens. They cover chunked logging, building request URLs,
 * hiding the keyboard, a blocking loading dialog, forcing the English locale, and reacting to
 * Volley failures. They also merge server JSON into locally stored Reservation and Ticket records.
 * The two update methods look up each record by its server id and update it if found or create it
 * otherwise, so repeated syncs of the same data do not add new rows.
 */
package co.alvedex.sandbox_activation18.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import co.alvedex.sandbox_activation18.Global;
import co.alvedex.sandbox_activation18.R;
import co.alvedex.sandbox_activation18.model.Reservation;
import co.alvedex.sandbox_activation18.model.Ticket;
import co.alvedex.sandbox_activation18.ui.activities.LoginActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommonUtilities {

    /**
     * This is a fixed offset two hours ahead of GMT, with no daylight-saving shifts.
     */
    public static final TimeZone tz = TimeZone.getTimeZone("GMT+02:00");
    private static final String TAG = "SandboxActivation";
    public static final int timeOut = 30000;
    /**
     * Double-brace initialization: an anonymous ArrayList subclass is filled in its instance
     * initializer, and the same pattern is used for conceptRoles.
     */
    public static final ArrayList<Integer> eventRoles = new ArrayList<Integer>(){{
        add(2);add(3);add(4);
    }};

    public static final ArrayList<Integer> conceptRoles = new ArrayList<Integer>(){{
        add(5);add(7);add(8);
    }};

    public static void log(String message) {
        // Splits the message into 4000-character pieces, one log entry each, and recurses on the
        // remainder. A 9000-character message logs as 4000, 4000 and 1000.
        if (message.length() > 4000) {
            Log.d(TAG, message.substring(0, 4000));
            log(message.substring(4000));
        } else {
            Log.d(TAG, message);
        }
    }

    public static void logError(String error) {
        // Uses the same chunking as log, but at error level.
        if (error.length() > 4000) {
            Log.e(TAG, error.substring(0, 4000));
            logError(error.substring(4000));
        } else {
            Log.e(TAG, error);
        }
    }

    public static String getURL(Activity context, String endpoint) {
        // The endpoint is appended directly to the globalURL resource with no separator added.
        return context.getResources().getString(R.string.globalURL) + endpoint;
    }

    public static String getURL(Context context, String endpoint) {
        return context.getResources().getString(R.string.globalURL) + endpoint;
    }

    public static String getLocalURL(Activity context, String endpoint) {
        // Builds the URL from the ip stored on the global user and inserts a slash, so the ip
        // followed by "tickets" becomes ip/tickets.
        return Global.user.ip + "/" + endpoint;
    }

    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Does nothing when no view has focus or the service is missing, and any exception
            // thrown here is ignored.
            if (inputManager != null && activity.getCurrentFocus() != null)
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignored) {

        }
    }

    public static Dialog createProgressDialog(Activity context, String message) {
        final Dialog dialog = new Dialog(context);
        // This must run before setContentView, because Android rejects window features requested
        // after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_loading);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog ignores back presses and outside touches, so the caller must dismiss the
        // returned dialog.
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.textView)).setText(message);
        dialog.show();
        return dialog;
    }

    public static void setLocale(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // The language is always English, whatever the device setting.
        String lang = "en";
        Locale locale = new Locale(lang);
        // From API 17 the configuration's setLocale is used. Older versions set the locale field
        // and the JVM default instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            context.getResources().updateConfiguration(config,
                    context.getResources().getDisplayMetrics());
        } else {
            Locale.setDefault(locale);
            config.locale = locale;
            context.getResources().updateConfiguration(config,
                    context.getResources().getDisplayMetrics());
        }
    }

    public static void handleError(Activity activity, VolleyError error, boolean dialog) {
        if (dialog)
            Global.setDialogView(activity, "Connection Failed, Please check your internet connection", false);

        logError(error.toString());

        if (error instanceof NetworkError) {
            logError("Network Error");
        } else if (error instanceof ClientError) {
            logError("Client Error");
        } else if (error instanceof ServerError) {
            logError("Server Error");
        } else if (error instanceof AuthFailureError) {
            logError("AuthFailure Error");
            // Resets the user's id1 to 0 and persists it before finishing this screen and opening
            // LoginActivity. No other error type changes state.
            Global.user.id1 = 0;
            Global.user.save();
            activity.finish();
            activity.startActivity(new Intent(activity, LoginActivity.class));
        } else if (error instanceof ParseError) {
            logError("Parse Error");
        } else if (error instanceof TimeoutError) {
            logError("Timeout Error");
        }
    }

    public static void updateReservations(JSONArray array) {
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject data = array.getJSONObject(i);
                // The server id becomes a string query argument, and only the first match is
                // reused.
                List<Reservation> reservations = Reservation.find(Reservation.class, "id1 = ?", String.valueOf(data.getInt("id")));
                Reservation reservation = new Reservation();
                if (reservations.size() > 0 && reservations.get(0) != null) reservation = reservations.get(0);
                reservation.id1 = data.getInt("id");
                reservation.name = data.getString("reservation_head_name");
                reservation.count = data.getInt("count");
                reservation.males = data.getInt("males");
                reservation.females = data.getInt("females");
                reservation.save();
            }

        } catch (JSONException e) {
            // A missing key or wrong type stops the loop at that element. Earlier records stay
            // saved and later ones are skipped.
            CommonUtilities.logError(e.toString());
        }
    }

    public static void updateTickets(JSONArray array) {
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject data = array.getJSONObject(i);
                // Matches stored tickets by server id, the same way updateReservations does.
                List<Ticket> tickets = Ticket.find(Ticket.class, "id1 = ?", String.valueOf(data.getInt("id")));
                Ticket ticket = new Ticket();

                if (tickets.size() > 0 && tickets.get(0) != null) ticket = tickets.get(0);

                ticket.id1 = data.getInt("id");
                ticket.reservationId = data.getInt("reservation_id");
                ticket.name = data.getString("name");
                ticket.gender = data.getString("gender");
                ticket.ticketType = data.getString("ticket_type");
                ticket.phoneNumber = data.getString("phone_number");
                // A locally checked-in ticket keeps its status
                if (!ticket.status.equals("Checked In")) {
                    ticket.status = data.getString("status");
                }
                // A server status of Checked In also sets synced to "1", while other statuses
                // leave synced as it was. For example, a local Checked In with a server Pending
                // keeps both its status and synced. A server Checked In sets both.
                String status = data.getString("status");
                if (status.equals("Checked In")) {
                    ticket.synced = "1";
                }

                ticket.code = data.getString("code");
                ticket.save();
            }

        } catch (JSONException e) {
            // As with reservations, a JSON error ends the sync at that element and leaves earlier
            // tickets saved.
            CommonUtilities.logError(e.toString());
        }
    }

}
