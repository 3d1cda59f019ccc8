/*
 * Firebase calls onTokenRefresh when the device's FCM token changes. The new token is stored on
 * the shared user and saved, then sent with the device UUID to the create_device endpoint. The
 * send is fire-and-forget: replies and errors are only logged, and the retry count is zero, so a
 * failed send is not repeated here. Global.onCreate reads the token at startup, and this service
 * covers tokens issued after that point.
 */
package co.alvedex.sandbox_activation18.notification;

import co.alvedex.sandbox_activation18.Global;
import co.alvedex.sandbox_activation18.network.PostRequest;
import co.alvedex.sandbox_activation18.network.VolleySingleton;
import co.alvedex.sandbox_activation18.util.CommonUtilities;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    public MyFirebaseInstanceIDService() {
    }

    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        CommonUtilities.log("FCM token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(final String regId) {
        // Saved before the request is built, so the token is kept locally even if building or
        // sending the request fails.
        Global.user.regId = regId;
        Global.user.save();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("device_uuid", Global.user.deviceUUID);
            jsonObject.put("regId", Global.user.regId);
            // Marks the device's platform for the server.
            jsonObject.put("is_android", true);

            PostRequest createDeviceRequest = new PostRequest(
                    CommonUtilities.getURL(getApplicationContext(), "create_device"),
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            CommonUtilities.log(response.toString());
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            CommonUtilities.logError(error.toString());
                        }
                    }
            );

            // Zero retries: one attempt bounded by CommonUtilities.timeOut.
            createDeviceRequest.setRetryPolicy(new DefaultRetryPolicy(CommonUtilities.timeOut, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(createDeviceRequest);
        } catch (Exception e) {
            CommonUtilities.logError(e.toString());
        }
    }
}
