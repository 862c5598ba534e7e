/*
 * Wraps Volley calls to the backend for a given Context and an optional VolleyCallback. Logging in
 * by email and password or by Facebook saves the returned token and the credentials through
 * PrefStore. Later JSON or multipart requests read that token as a bearer authorization header at
 * each send. Any request error goes to reGenerateToken. On a 401 it logs in again with the saved
 * credentials and re-queues the failed request, which deliverError recorded in lastRequest or
 * lastMultiPartRequest. If that log-in fails, it ends the session and opens AuthActivity. Other
 * errors are turned into user messages by handleVolleyError and passed to the callback.
 */
package au.com.pelnovex.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Toast;

import au.com.pelnovex.pelnovex.AuthActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {


    public Context ctx;
    VolleyCallback callback;
    /**
     * Set in deliverError before Volley calls the error listener, so reGenerateToken finds the
     * request that just failed; shared by every JSON request made through this client.
     */
    JsonObjectRequest lastRequest = null;
    VolleyMultipartRequest lastMultiPartRequest = null;

    /**
     * callback may be null; each place that uses it checks for null first.
     */
    public RestClient(Context ctx, VolleyCallback callback) {
        this.ctx = ctx;
        this.callback = callback;

    }

    //AUTHENTICATION

    public void authAPI(String email, String password, final AuthCallback authCallback)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);
        params.put("password", password);
        // Device id saved by PelnovexApp once the messaging token has arrived.
        params.put("device_token", PrefStore.getDeviceId(ctx));
        params.put("device_type", "android");

        JSONObject jsonObject = new JSONObject(params);
        String strURL = "https://backend.example/api/authenticate";


        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, strURL, jsonObject,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Default "" means a missing "token" key is treated the same as an
                                // empty token, that is, as a failed log-in.
                                String auth_token = response.optString("token", "");
                                Common.printLog("Auth token " + (auth_token.isEmpty() ? "missing" : "received"));
                                // Email and password are saved only on success; reGenerateToken
                                // reads them back later to log in again.
                                if (!auth_token.isEmpty())
                                {
                                    PrefStore.setAuthToken(ctx,auth_token);
                                    PrefStore.setEmail(ctx,email);
                                    PrefStore.setPassword(ctx,password);
                                    if (authCallback != null) authCallback.onResponse (true, auth_token);
                                }
                                else
                                {
                                    // On failure the second argument is the empty token, not an
                                    // error message.
                                    authCallback.onResponse (false, auth_token);
                                }


                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(ContentValues.TAG, "Error: " + error.getMessage());
                        // Passing its own ErrorCallback keeps the error from also reaching the
                        // client's VolleyCallback, so authCallback gets the mapped message or the
                        // server's "msg" text.
                        handleVolleyError(error, new ErrorCallback() {
                            @Override
                            public void onError(VolleyError volleyerror, String errorType, String errorStr) {
                                authCallback.onResponse (false, errorStr);
                            }
                        });
                    }
                });

        // Sent with Volley's default headers and retry policy, without the authorization header
        // built by getHeaders.
        VolleySingleton.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
    }

    public void FbAuthAPI(String facebookEmail,
                          String firstName,
                          String lastName,
                          String fbId,
                          String mobileNumber,
                          final AuthCallback authCallback)
    {
        // mobileNumber must not be null because isEmpty is called on it; "phone" is added only
        // when it is non-empty, and a renewal passes "".
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("email", facebookEmail);
        params.put("first_name",firstName);
        params.put("last_name", lastName);
        params.put("fbid",fbId );
        params.put("device_token", PrefStore.getDeviceId(ctx));
        params.put("device_type", "android");
        // The device's default zone id, in a form such as "Australia/Sydney".
        String timeZoneID = TimeZone.getDefault().getID();

        params.put("timezone", timeZoneID);
        if (!mobileNumber.isEmpty())
            params.put("phone",mobileNumber);


        JSONObject jsonObject = new JSONObject(params);
        String strURL = "https://backend.example/api/authenticate-with-facebook";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, strURL, jsonObject,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                String auth_token = response.optString("token", "");
                                if (!auth_token.isEmpty())
                                {
                                    PrefStore.setAuthToken(ctx,auth_token);
                                    PrefStore.setEmail(ctx,facebookEmail);
                                    // Password is saved as empty; reGenerateToken picks the
                                    // Facebook log-in whenever the fbId saved on the next lines is
                                    // non-empty.
                                    PrefStore.setPassword(ctx,"");
                                    PrefStore.setFirstName(ctx,firstName);
                                    PrefStore.setLastName(ctx,lastName);
                                    PrefStore.setFbId(ctx,fbId);
                                    if (authCallback != null) authCallback.onResponse (true, auth_token);
                                }
                                else
                                {
                                    authCallback.onResponse (false, auth_token);
                                }

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(ContentValues.TAG, "Error: " + error.getMessage());
                        handleVolleyError(error, new ErrorCallback() {
                            @Override
                            public void onError(VolleyError volleyerror, String errorType, String errorStr) {
                                authCallback.onResponse (false, errorStr);
                            }
                        });

                    }
                });

        VolleySingleton.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
    }


    //OTHERS
    public void fireAPI(String method, final String url, Map<String, Object> params)
    {
        // 0 is Volley's value for GET, so a method string other than get, post, put or delete is
        // sent as GET without its params in the URL.
        int methodInt = 0;
        String reqURL = url;
        if (method.compareToIgnoreCase("get") == 0)
        {
            methodInt = Request.Method.GET;
            // For GET the params are added to the URL by Common.generateURL.
            reqURL = Common.generateURL(url,params);
        }
        else
        {
            if (method.compareToIgnoreCase("post") == 0)
                methodInt = Request.Method.POST;
            else if (method.compareToIgnoreCase("put") == 0)
                methodInt = Request.Method.PUT;
            else if (method.compareToIgnoreCase("delete") == 0)
                methodInt = Request.Method.DELETE;
        }

        JSONObject jsonObject = null;
        // Null or empty params give a null body.
        if (params != null && !params.isEmpty()) {
            jsonObject = new JSONObject(params);
            Common.printLog("params " + jsonObject.toString());
        }

        Common.printLog( method + " url "+reqURL);
        JsonObjectRequest request = new JsonObjectRequest(methodInt, reqURL,
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Common.printLog( "response "+response.toString() );
                        if (callback != null) callback.onSuccess(response);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Common.printLog( "inside onErrorResponse "  );
                        // Every error goes through reGenerateToken, which passes anything other
                        // than a 401 on to handleVolleyError.
                        reGenerateToken(error,false);
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
               // Headers are built again at each send, so a request re-queued after a renewal
               // carries the new token.
               return RestClient.this.getHeaders();
            }

            // The failing request is the one a renewal re-sends, not the latest one fired.
            @Override
            public void deliverError(VolleyError error) {
                lastRequest = this;
                super.deliverError(error);
            }
        };

        // The first timeout is 5000 ms, with Volley's default retry count and backoff; a timeout
        // that outlasts the retries reaches the caller as "Server Timeout".
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        VolleySingleton.getInstance(ctx).addToRequestQueue(request);
    }

    public void fireMultiPartAPI(final Drawable d, String url, final Map<String, String> params,final int allowedSize )
    {
        // d is turned into image bytes by Common.getFileDataFromDrawable, limited by allowedSize;
        // params are sent as extra form fields.
        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest( url,
                getHeaders(),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // The body bytes are decoded with the platform's default charset before
                        // they are parsed as JSON.
                        String resultResponse = new String(response.data);
                        Common.printLog( "Multipart onResponse success "+ resultResponse);
                        JSONObject jsonResponse = null;
                            try {
                                jsonResponse = new JSONObject(resultResponse);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A ParseError built here has no networkResponse, so the callback
                                // gets the generic response-error message.
                                handleVolleyError(new ParseError(e), null);
                                return;
                            }
                        if (callback != null) callback.onSuccess(jsonResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // true makes a renewal re-queue lastMultiPartRequest rather than
                        // lastRequest.
                        reGenerateToken(error,true);
                    }
                }) {

            // Read at each send, so a request re-queued after a renewal carries the new token.
            @Override
            public Map<String, String> getHeaders() {
                return RestClient.this.getHeaders();
            }

            @Override
            public void deliverError(VolleyError error) {
                lastMultiPartRequest = this;
                super.deliverError(error);
            }

            /*
             * Extra form parameters sent along with the image
             * */
            @Override
            protected Map<String, String> getParams() {

                return params;
            }

            /*
             * The image is sent as the "photo" part
             * */
            @Override
            protected Map<String, DataPart> getByteData() {
                // The image bytes are built again each time Volley asks for them; "photo" is the
                // form field name, and the file name and MIME type are fixed.
                Map<String, DataPart> params = new HashMap<>();
                params.put("photo", new DataPart("myImage.png",  Common.getFileDataFromDrawable(ctx,d,allowedSize), "image/png"));
                return params;
            }
        };

        VolleySingleton.getInstance(ctx).addToRequestQueue(multipartRequest);

    }



    /**
     * errorType is always "Error" when it comes from handleVolleyError; errorStr is the message
     * meant for the user.
     */
    public interface VolleyCallback{
        void onSuccess(JSONObject json);
        void onError(VolleyError error, String errorType, String errorStr);
    }

    /**
     * On success the second argument carries the new token; on failure it is empty or an error
     * message.
     */
    public interface AuthCallback{
        void onResponse(boolean hasAuthCompleted, String errorStr);
    }

    /**
     * Lets log-in listeners receive an error instead of the client's VolleyCallback.
     */
    private interface ErrorCallback{
        void onError(VolleyError volleyError, String errorType, String errorStr);
    }

    /**
     * The first matching Volley error class sets a default message; Volley's NoConnectionError
     * extends NetworkError, so both get the network message.
     */
    public  void handleVolleyError(VolleyError error, ErrorCallback errorCallback)
    {
        String errorStr = "";

        if ( error instanceof TimeoutError) {
            Log.i("RestClient","timeout");
            errorStr = "Server Timeout. Please try again later.";
        } else if (error instanceof AuthFailureError) {
            Log.i("RestClient","auth");
            errorStr = "Authentication error. Please use correct credentials.";
        } else if (error instanceof ServerError) {
            Log.i("RestClient","servererror");
            errorStr = "Server not reachable. Please contact system admin.";
        } else if (error instanceof NetworkError || error instanceof NoConnectionError) {
            Log.i("RestClient","network");
            errorStr = "Network is not available. Please check your internet connection.";
        } else if (error instanceof ParseError) {
            Log.i("RestClient","parse");
            errorStr = "Server response error. Please contact system admin.";
        }
        else
        {
            errorStr = "Some error has occurred. Please contact System Admin.";
        }



        //get status code here
        if (error.networkResponse != null && error.networkResponse.data!=null){
            // When there is a response body, error is replaced by one whose message is the body
            // text, and the callback receives that replacement. For example, a body of
            // {"msg":"Invalid password"} makes errorStr "Invalid password".
            VolleyError newError = new VolleyError(new String(error.networkResponse.data));
            int errorCode = error.networkResponse.statusCode;
            error = newError;

            // Logs the body text followed straight away by the status code.
            Log.i("RestClient", error.getMessage() +  errorCode) ;
            try {
                JSONObject errorJSON = new JSONObject(error.getMessage());
                // getString throws when "msg" is missing, and a non-JSON body throws too; in both
                // cases, and when msg is empty, the default message stays.
                String errorMsg = errorJSON.getString("msg");
                if (errorMsg.isEmpty() == false)
                    errorStr = errorMsg;
            }catch (JSONException ex)
            {
                // body is not JSON; keep the generic message
            }
        }

        // With its own errorCallback (a renewal's log-in) the error goes there alone, so the
        // caller is told once, of its own request.
        if (callback != null && errorCallback == null) {
            // With no ErrorCallback, the client's callback, if any, is told.
            callback.onError(error, "Error",errorStr);
        }
        if (errorCallback != null) {
            errorCallback.onError(error,"Error", errorStr);
        }
    }

    private HashMap<String, String> getHeaders() {
        // A new map is built on each call, so each send reads the current token from PrefStore.
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "client_android");
        headers.put("app_id", "YOUR_APP_ID");
        String authToken = "";
        // With no saved token the authorization value is an empty string rather than being left
        // out; otherwise it looks like "bearer abc123".
        if (!PrefStore.getAuthToken(ctx).isEmpty())
            authToken = "bearer " + PrefStore.getAuthToken(ctx);

        headers.put("authorization",authToken);
        return headers;
    }

    private void reGenerateToken(VolleyError error, boolean isMultipart)
    {
        // Stays 0 when there is no response body, for example on a timeout or with no connection,
        // so those errors never trigger a renewal.
        int errorCode = 0;
        if (error.networkResponse != null && error.networkResponse.data!=null){
            // The body text is used only for this log line.
            VolleyError newError = new VolleyError(new String(error.networkResponse.data));

            errorCode = error.networkResponse.statusCode;
            Log.i("RestClient", errorCode + " error reGenerateToken response " +   newError.getMessage());
        }

            if (errorCode == 401) {
                //REGENERATE THE TOKEN AND REFIRE THE REQUEST
                final JsonObjectRequest failedRequest = lastRequest;
                // Both are copied now, before the log-in runs asynchronously, because a later
                // failing request would overwrite the shared fields; isMultipart picks which copy
                // is re-sent.
                final VolleyMultipartRequest failedMultiPartRequest = lastMultiPartRequest;
                // With no saved email no renewal is tried, and the 401 is reported through
                // handleVolleyError.
                if (!PrefStore.getEmail(ctx).isEmpty()) {
                    Log.i("RestClient", "regenerate token");
                    // An empty saved fbId means the last log-in used email and password, so that
                    // path is repeated; otherwise the Facebook log-in is repeated with the saved
                    // names and no phone.
                    if (PrefStore.getFbId(ctx).isEmpty()) {
                        authAPI(PrefStore.getEmail(ctx), PrefStore.getPassword(ctx), new AuthCallback() {
                            @Override
                            public void onResponse(boolean hasAuthCompleted, String errorStr) {
                                // authAPI saves the new token before calling back, so the
                                // re-queued request's getHeaders reads the renewed value.
                                if (hasAuthCompleted) {
                                    Common.printLog("Success regenerate token");

                                    if (isMultipart)
                                        VolleySingleton.getInstance(ctx).addToRequestQueue(failedMultiPartRequest);
                                    else
                                        VolleySingleton.getInstance(ctx).addToRequestQueue(failedRequest);
                                } else {
                                    Common.printLog("failed regenerate token");
                                    // Volley reports a 401 as AuthFailureError, so unless the body
                                    // has a "msg" the caller sees the authentication message; the
                                    // session is then ended.
                                    handleVolleyError(error, null);
                                    showLoginScreen();
                                }


                            }
                        });
                    } else {
                        FbAuthAPI(PrefStore.getEmail(ctx), PrefStore.getFirstName(ctx), PrefStore.getLastName(ctx),
                                PrefStore.getFbId(ctx), "", new AuthCallback() {
                                    @Override
                                    public void onResponse(boolean hasAuthCompleted, String errorStr) {
                                        if (hasAuthCompleted) {

                                            // Same re-send choice as in the email and password
                                            // branch above.
                                            if (isMultipart)
                                                VolleySingleton.getInstance(ctx).addToRequestQueue(failedMultiPartRequest);
                                            else
                                                VolleySingleton.getInstance(ctx).addToRequestQueue(failedRequest);
                                        } else {
                                            handleVolleyError(error, null);
                                            showLoginScreen();
                                        }


                                    }
                                });
                    }
                }
                else
                {
                    // The original error reaches the callback through handleVolleyError.
                    handleVolleyError(error, null);
                }
            }
            else
            {
                handleVolleyError(error, null);
            }


    }

    /**
     * Called only after a renewal has failed: clears the saved session through PrefStore, then
     * opens AuthActivity from ctx and shows a short toast.
     */
    private void showLoginScreen()
    {
        PrefStore.destroySession(ctx);
        Intent intent = new Intent(ctx, AuthActivity.class);
        ctx.startActivity(intent);
        Toast.makeText(ctx,"Login required",Toast.LENGTH_SHORT).show();
    }

}
