// Stand-in for the Facebook Android SDK (com.facebook.android:facebook-login / facebook-core), GraphRequest: the
// SDK is a client of Facebook's Graph API, which these machines cannot reach. The me-request answers from the
// signed-in account, given as JSON (id, email, first_name, last_name) in the system property "facebook.account":
// only the fields named in the "fields" parameter (just "id" without it), on the main thread. The object is null
// when that property no longer holds the account the token was made for.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        JSONObject answer = answer();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCompleted(answer, new GraphResponse());
            }
        });
    }

    private JSONObject answer() {
        String json = System.getProperty("facebook.account");
        if (json == null || accessToken == null) {
            return null;
        }
        try {
            JSONObject account = new JSONObject(json);
            if (!account.optString("id").equals(accessToken.userId())) {
                return null;
            }
            String fields = parameters != null && parameters.getString("fields") != null ? parameters.getString("fields") : "id";
            JSONObject answer = new JSONObject();
            for (String field : fields.split(",")) {
                field = field.trim();
                if (account.has(field)) {
                    answer.put(field, account.get(field));
                }
            }
            return answer;
        } catch (JSONException e) {
            return null;
        }
    }
}
