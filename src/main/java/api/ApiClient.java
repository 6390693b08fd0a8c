/*
 * Sends each call as a JSON request through one Volley queue per client and reports back through a
 * Callback. The body is the caller's object mapped by JsonMapper, and the method name picks the
 * base URL and is appended to it. Each call sets its callback's status to VISIBLE. The queue-wide
 * finish listener then sets it to GONE, after either a success or an error. Successful bodies
 * reach the callback as strings, and any failure reaches it as "HATA".
 */
package api;

import android.content.Context;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import callback.Callback;
import json.JsonMapper;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ApiClient {
    String TAG = this.getClass().getName();
    Context context;
    RequestQueue requestQueue;

    /**
     * Read on every sendRequest, so a change here affects only requests sent afterwards.
     */
    int timeoutSeconds = 120;
    /**
     * Holds the body of the most recent successful response. An error leaves the previous value in
     * place.
     */
    String lastResponse;

    public ApiClient(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
        // Empties whatever Volley has cached for this context before any request is sent.
        requestQueue.getCache().clear();
        // Registered once per client: each finished request ends the status of its own callback,
        // which it carries as its tag.
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                ((Callback) request.getTag()).onStatus(View.GONE);
            }
        });
    }

    public void sendRequest(Object objectIn, final String methodName, final Callback callback) {
        // Raised before the request is queued. The finish listener lowers it again, so each call
        // shows and hides its own status once.
        callback.onStatus(View.VISIBLE);

        String url;
        // Only the exact string "yakinmerkez" goes to the first host; any other name, including
        // other casing, goes to the proxy. For example, "yakinmerkez" becomes
        // ".../api/yakinmerkez".
        if (methodName.equals("yakinmerkez")) {
            url = "https://m.service-host.example/api/";
        }
        else {
            url = "https://app.service-host.example/haydigercek/api/HaydiGenelProxy/";
        }

        url += methodName;

        JsonMapper jm = new JsonMapper();
        JSONObject postParam = jm.toJsonObject(objectIn);

        Request<JSONObject> request = new JsonObjectRequest(url, postParam, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    lastResponse = response.toString();
                    // If toString or the callback itself throws, the callback is called again with
                    // "HATA", the same string used for network and HTTP errors.
                    callback.onResult(response.toString());
                } catch (Exception e) {
                    callback.onResult("HATA");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onResult("HATA");
            }
        });
        // The timeout is given in milliseconds: 120 s becomes 120,000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(timeoutSeconds),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The finish listener casts this tag to Callback, so every request on this queue must
        // carry its callback here.
        request.setTag(callback);
        requestQueue.add(request);
    }
}
