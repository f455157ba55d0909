/*
 * Callback taking one JSONObject result, the same shape as AsyncTaskCompleteListener fixed to
 * JSONObject.
 */
package com.garlato.dashlite.util;

import org.json.JSONObject;

public interface OnTaskCompleted {
    void onTaskCompleted(JSONObject result);
}
