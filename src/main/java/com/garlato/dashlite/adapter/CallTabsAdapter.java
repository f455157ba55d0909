/*
 * Builds tab views, inflated from call_details_tabs, that each show a CallDetailsTab's contact
 * name in one TextView. getView stores the current item in a field, reuses the view it is given,
 * and then sets the text and tag.
 */
package com.garlato.dashlite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garlato.dashlite.R;
import com.garlato.dashlite.models.CallDetailsTab;

import java.util.ArrayList;

public class CallTabsAdapter extends ArrayAdapter<CallDetailsTab> {
    private CallDetailsTab calldetailstab;
    private Context context;


    public CallTabsAdapter(Context context, ArrayList<CallDetailsTab> tabs) {
        super(context, 0, tabs);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position

        this.calldetailstab = getItem(position);

        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.call_details_tabs, parent, false );
        }

        // Bind on every call so recycled views show this position's item
        TextView textView = convertView.findViewById(R.id.tab_name);
        textView.setText(calldetailstab.contactName);
        // Tagging the view with the whole item lets code that holds only this view get the
        // CallDetailsTab back through getTag, without knowing its position.
        textView.setTag(calldetailstab);




        return convertView;
    }

}
