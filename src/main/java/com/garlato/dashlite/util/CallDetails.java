/*
 * A dialog that, once created, posts the unit, envioid and recordid to resident/unitContacts and
 * fills two views from the reply. onCreate builds both adapters empty and starts the request.
 * ConnectAsync later calls onTaskComplete on the main thread, which adds one tab and one status
 * per contact. statuses is kept in the same order as the tabs, so a tab's position picks out its
 * contact's status. An error sent by the backend, or thrown while parsing, is shown in the title
 * in place of the unit.
 */
package com.garlato.dashlite.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlato.dashlite.R;
import com.garlato.dashlite.adapter.CallDetailsListAdapter;
import com.garlato.dashlite.adapter.CallTabsAdapter;
import com.garlato.dashlite.models.CallDetailsList;
import com.garlato.dashlite.models.CallDetailsTab;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Permission-to-enter details of a unit: its contacts as tabs, and each contact's status in the
 * list below. Tapping a tab shows that contact's status alone.
 */
public class CallDetails extends Dialog implements AsyncTaskCompleteListener<JSONObject> {

    private final String unit;
    private final String envioid;
    private final String recordid;
    /**
     * Kept apart from the list adapter, so the full set survives when a tab click clears the
     * adapter. Entry i belongs to tab i.
     */
    private final ArrayList<CallDetailsList> statuses = new ArrayList<>();
    private CallDetailsListAdapter listAdapter;
    private CallTabsAdapter tabsAdapter;
    private TextView title;

    public CallDetails(Activity activity, String unit, String envioid, String recordid) {
        super(activity);
        this.unit = unit;
        this.envioid = envioid;
        this.recordid = recordid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be requested before any content is set; window features cannot be changed after
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_details_dialog);
        title = findViewById(R.id.call_details_title);
        title.setText(String.format("Unit %s", unit));
        tabsAdapter = new CallTabsAdapter(getContext(), new ArrayList<CallDetailsTab>());
        listAdapter = new CallDetailsListAdapter(getContext(), new ArrayList<CallDetailsList>());
        GridView tabs = findViewById(R.id.call_details_tabs);
        tabs.setAdapter(tabsAdapter);
        ((ListView) findViewById(R.id.call_details_list)).setAdapter(listAdapter);
        tabs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as an index into statuses. This works because tabs
                // and statuses are filled in the same loop and order.
                listAdapter.clear();
                listAdapter.add(statuses.get(position));
            }
        });
        findViewById(R.id.call_details_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The form fields sent to the backend: mid carries envioid, uid the unit and did the
        // record id.
        ContentValues values = new ContentValues();
        values.put("mid", envioid);
        values.put("uid", unit);
        values.put("did", recordid);
        // Sent only after the views and adapters exist, because the reply goes straight into them
        // through onTaskComplete.
        new ConnectAsync(getContext(), this, values, "resident/unitContacts").execute();
    }

    private void showContacts(JSONObject result) throws JSONException {
        // ConnectAsync's own failure reply also has error true, so a network failure shows its
        // error_message here too.
        if (result.getBoolean("error")) {
            title.setText(result.getString("error_message"));
            return;
        }
        JSONArray contacts = result.getJSONObject("response").getJSONArray("contacts");
        // Each contact object yields one tab and one status, which keeps the two aligned. A
        // missing key throws JSONException and ends the loop early.
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.getJSONObject(i);
            CallDetailsTab tab = new CallDetailsTab();
            tab.setContactName(contact.getString("contactname"));
            tab.setCID(contact.getString("contactid"));
            tab.setResidentId(contact.getString("residentid"));
            tabsAdapter.add(tab);
            CallDetailsList status = new CallDetailsList();
            status.setContactName(contact.getString("contactname"));
            status.setPtestatus(contact.getString("ptestatus"));
            status.setPteStatusVal(contact.getString("pteval"));
            statuses.add(status);
        }
        // Added only after the loop, so the list opens showing every contact's status; a tab click
        // then narrows it to one.
        listAdapter.addAll(statuses);
    }

    @Override
    public void onTaskComplete(JSONObject result) {
        try {
            showContacts(result);
        } catch (JSONException e) {
            // A parse failure shows the exception's text in the title.
            title.setText(e.toString());
        }
    }
}
