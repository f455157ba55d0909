/*
 * Fills list rows, inflated from call_details_list, with a CallDetailsList item's contact name and
 * status text, and colors an image view by the item's status code. ArrayAdapter holds the items.
 * getView stores the current item in a field, reuses the row it is given, and then fills it.
 */
package com.garlato.dashlite.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlato.dashlite.R;
import com.garlato.dashlite.models.CallDetailsList;

import java.util.ArrayList;

public class CallDetailsListAdapter extends ArrayAdapter<CallDetailsList> {

    private CallDetailsList callDetailsList;
    private Context context;



    public CallDetailsListAdapter(Context context, ArrayList<CallDetailsList> statuses) {
        // A resource id of 0 is passed because getView inflates its own layout rather than using
        // ArrayAdapter's default view.
        super(context, 0, statuses);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position

        this.callDetailsList = getItem(position);

        // A layout is inflated only when no recycled row is offered; a reused row still shows an
        // earlier item, so the text below is set on every call.
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.call_details_list, parent, false );
        }

        TextView contact_name = convertView.findViewById(R.id.visitor_pte_name);
        TextView contact_status = convertView.findViewById(R.id.visitor_pte_status);
        ImageView imageView = convertView.findViewById(R.id.imageView2);

        // Each of the status codes "1", "2" and "0" picks its own background color; any other
        // value sets none.
        if(callDetailsList.pte_status_val.equals("1")) {
            imageView.setBackgroundColor(Color.parseColor("#27ae60"));
        } else if(callDetailsList.pte_status_val.equals("2")){
            imageView.setBackgroundColor(Color.parseColor("#f39c12"));
        } else if(callDetailsList.pte_status_val.equals("0")){
            imageView.setBackgroundColor(Color.parseColor("#e74c3c"));
        }

        contact_name.setText(callDetailsList.contactName);
        contact_status.setText(callDetailsList.pte_status);
        return convertView;
    }

}
