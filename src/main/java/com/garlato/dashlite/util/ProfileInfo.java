/*
 * A dialog that, once created, posts envioid and uid to resident/profileInfo and lists one row per
 * resident in the reply. onCreate sets up an empty adapter and starts ConnectAsync; onTaskComplete
 * then parses the reply on the main thread and adds the rows. A reply with error true, including
 * ConnectAsync's own network failure, becomes one row whose name field holds the error message.
 */
package com.garlato.dashlite.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.garlato.dashlite.R;
import com.garlato.dashlite.adapter.ProfileDetailAdapater;
import com.garlato.dashlite.models.ProfileData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phones of the resident behind a dashboard request (uid is the request's record id).
 */
public class ProfileInfo extends Dialog implements AsyncTaskCompleteListener<JSONObject> {

    private final String uid;
    private final String envioid;
    private ProfileDetailAdapater adapter;

    public ProfileInfo(Activity activity, String uid, String envioid) {
        super(activity);
        this.uid = uid;
        this.envioid = envioid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_info_dialog);
        adapter = new ProfileDetailAdapater(getContext(), new ArrayList<ProfileData>());
        ((ListView) findViewById(R.id.profile_info_view)).setAdapter(adapter);
        findViewById(R.id.profile_info_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ContentValues values = new ContentValues();
        values.put("mid", envioid);
        // The backend reads this value under the key did.
        values.put("did", uid);
        new ConnectAsync(getContext(), this, values, "resident/profileInfo").execute();
    }

    private void showProfile(JSONObject result) throws JSONException {
        // Created before the error check so the failure row can use it; its phone fields stay
        // null.
        ProfileData data = new ProfileData();
        if (result.getBoolean("error")) {
            data.residentName = result.getString("error_message");
            adapter.add(data);
            return;
        }
        JSONArray profile = result.getJSONObject("response").getJSONArray("profile");
        // An empty profile array adds no rows and leaves the list blank with no message.
        for (int i = 0; i < profile.length(); i++) {
            JSONObject resident = profile.getJSONObject(i);
            data = new ProfileData();
            data.residentName = resident.getString("residentName");
            data.homePhone = resident.getString("homePhone");
            data.cellPhone = resident.getString("cellPhone");
            data.workPhone = resident.getString("workPhone");
            adapter.add(data);
        }
    }

    @Override
    public void onTaskComplete(JSONObject result) {
        try {
            showProfile(result);
        } catch (JSONException e) {
            // A missing key is only logged. Rows added before the failure stay shown, and the
            // dialog says nothing about the error.
            Crashlytics.logException(e);
        }
    }
}
