/*
 * Volley JSON request that adds JSON Content-Type and Accept headers and an API version header to
 * every call. It adds an Authorization token header only when the shared user holds a non-empty
 * token.
 */
package co.alvedex.sandbox_activation18.network;

import co.alvedex.sandbox_activation18.Global;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PostRequest extends JsonObjectRequest {

    public PostRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The four-argument JsonObjectRequest constructor sends POST when jsonRequest is non-null
        // and GET when it is null.
        super(url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map getHeaders() throws AuthFailureError {
        Map headers = new HashMap();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json; charset=utf-8");
        headers.put("APIV", "application/vnd.qube.v2");

        // Reads Global.user when Volley builds the request, so Global.onCreate must already have
        // set user.
        if(Global.user.token.length() != 0) {
            headers.put("Authorization", "Token token=" + Global.user.token);
        }

        return headers;
    }
}
