package com.garlato.dashlite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlato.dashlite.R;
import com.garlato.dashlite.models.Residents;

import java.util.ArrayList;

/**
 * Resident picker; tapping a row passes the resident's unit, name and contact id to the callback.
 */
public class ResidentAdapter extends ArrayAdapter<Residents> {

    private ResidentSelectorCallback  mResidentSelectorCallback;
    public ResidentAdapter(Context context, ArrayList<Residents> residents, ResidentSelectorCallback cb) {
        super(context, 0, residents);
        mResidentSelectorCallback = cb;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Residents res = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.resident_list, parent, false);
        }
        LinearLayout residnetHolder = convertView.findViewById(R.id.residentDataHolder);
        // Lookup view for data population
        TextView tvName = convertView.findViewById(R.id.custom_item);
        TextView tvUnit = convertView.findViewById(R.id.custom_unit);
        // Populate the data into the template view using the data object
        if(res != null) {
            tvName.setText(res.contactname);
            tvUnit.setText(res.unitnum);
            // The click handler reads the resident from the tag, not from position.
            residnetHolder.setTag(res);

            residnetHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String unitNum =  ((Residents)v.getTag()).unitnum;
                    String contactName = ((Residents)v.getTag()).contactname;
                    String contactId =   ((Residents)v.getTag()).contactid;

                    // Argument order is unit number, contact name, contact id.
                    mResidentSelectorCallback.setResidentSelector(unitNum,contactName, contactId);


                }
            });
        }
        // Return the completed view to render on screen
        return convertView;
    }

    public  interface  ResidentSelectorCallback{
        void setResidentSelector(String unitN, String cName, String cId);
    }
}
