package com.garlato.dashlite.util;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts values to the api path off the main thread and hands the reply to the listener. A
 * failure is handed on as error true with response_code 500.
 */
public class ConnectAsync extends AsyncTask<Void, Void, JSONObject> {

    private final AsyncTaskCompleteListener<JSONObject> listener;
    private final ContentValues values;
    private final String apiPath;

    public ConnectAsync(Context context, AsyncTaskCompleteListener<JSONObject> listener, ContentValues values, String apiPath) {
        this.listener = listener;
        this.values = values;
        this.apiPath = apiPath;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        try {
            return HttpConUtil.HttpConnect(values, apiPath);
        } catch (IOException | JSONException e) {
            return failure(e);
        }
    }

    /**
     * The reply a caller hands on when the backend could not be reached: error true with
     * response_code 500.
     */
    private static JSONObject failure(Exception e) {
        JSONObject failure = new JSONObject();
        try {
            failure.put("error", true);
            failure.put("error_message", "Unable to connect to network " + e.toString());
            failure.put("response_code", 500);
        } catch (JSONException je) {
            Crashlytics.logException(je);
        }
        return failure;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        listener.onTaskComplete(result);
    }
}
