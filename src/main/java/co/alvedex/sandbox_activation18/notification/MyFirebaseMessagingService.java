/*
 * Treats an incoming FCM data message as a signal to sync reservations. The sync runs when the
 * message's event_id equals the shared user's non-zero eventId and the user has a non-zero id1. It
 * then posts the event id and last update time to get_event_reservations. When the reply's success
 * is "1", the returned reservations and tickets go to CommonUtilities to update local records.
 * lastUpdate is then set to the current server-adjusted time and saved, ready for the next sync.
 */
package co.alvedex.sandbox_activation18.notification;

import co.alvedex.sandbox_activation18.Global;
import co.alvedex.sandbox_activation18.network.PostRequest;
import co.alvedex.sandbox_activation18.network.VolleySingleton;
import co.alvedex.sandbox_activation18.util.CommonUtilities;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        CommonUtilities.log("FCM Data Message: " + remoteMessage.getData());

        // A message without event_id keeps 0, which never passes the check below, because that
        // check requires a non-zero eventId.
        int notificationEventId = 0; // check if message contains an event ID
        if (remoteMessage.getData().containsKey("event_id")) {
            // Integer.parseInt throws NumberFormatException for a non-numeric value, and this
            // method does not catch it.
            notificationEventId = Integer.parseInt(remoteMessage.getData().get("event_id"));
        }

        // If this user has a filled profile, logged in, and there is consistency with the events
        if(Global.user.id1 != 0 && Global.user.eventId != 0 && Global.user.eventId == notificationEventId) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("event_id", Global.user.eventId);
                // Empty on the first sync, before any successful reply has set it.
                jsonObject.put("last_update", Global.user.lastUpdate);

                PostRequest getReservationsRequest = new PostRequest(
                        CommonUtilities.getURL(getApplicationContext(), "get_event_reservations"),
                        jsonObject,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    CommonUtilities.log(response.toString());

                                    if(response.getString("success").equals("1")) {
                                        JSONArray reservations = response.getJSONArray("reservations");
                                        // Reservations are applied before tickets. If "tickets" is
                                        // missing, the JSONException is thrown after reservations
                                        // are already updated, and lastUpdate is not advanced.
                                        CommonUtilities.updateReservations(reservations);

                                        JSONArray tickets = response.getJSONArray("tickets");
                                        CommonUtilities.updateTickets(tickets);

                                        Calendar calendar = Calendar.getInstance(CommonUtilities.tz);
                                        // Adds the server offset from Global so the stamp is in
                                        // server time; the offset is 0 if the time request failed.
                                        calendar.setTimeInMillis(calendar.getTimeInMillis() + Global.getTimeDifference());
                                        // Same pattern that Global uses to parse server time, so
                                        // the stored stamp has the same shape.
                                        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                                        Global.user.lastUpdate = dateFormatter.format(calendar.getTime());
                                        Global.user.save();
                                    }
                                }catch (JSONException je) {
                                    CommonUtilities.logError(je.toString());
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        }
                );

                // Up to 5 retries with Volley's default backoff, each bounded by
                // CommonUtilities.timeOut.
                getReservationsRequest.setRetryPolicy(new DefaultRetryPolicy(CommonUtilities.timeOut, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(getReservationsRequest);
            } catch (Exception e) {
                CommonUtilities.logError(e.toString());
            }
        }
    }
}
