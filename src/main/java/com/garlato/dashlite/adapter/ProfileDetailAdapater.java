package com.garlato.dashlite.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garlato.dashlite.R;
import com.garlato.dashlite.models.ProfileData;

import java.util.ArrayList;

/**
 * Shows a resident's name and home, cell and work phones.
 */
public class ProfileDetailAdapater extends ArrayAdapter<ProfileData> {
    private Context c;
    private ProfileData profileData;

    public ProfileDetailAdapater(Context context, ArrayList<ProfileData> profileData) {
        super(context, 0, profileData);

        c = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        profileData = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.profile_info_list, parent, false);
        }

        // residentName must not be null; Log.d throws NullPointerException on a null message.
        Log.d("PROIFLE", profileData.residentName);
        // Lookup view for data population
        TextView residentName = convertView.findViewById(R.id.resident_name);
        TextView homePhone = convertView.findViewById(R.id.resident_home);
        TextView cellPhone = convertView.findViewById(R.id.resident_cell);
        TextView workPhone = convertView.findViewById(R.id.residentWork);
        // Populate the data into the template view using the data object
        residentName.setText(profileData.residentName);
        // A null phone prints as "Home: null" because string concatenation turns null into that
        // text.
        homePhone.setText("Home: " + profileData.homePhone);
        cellPhone.setText("Cell: " + profileData.cellPhone);
        workPhone.setText("Work: " + profileData.workPhone);

        // Return the completed view to render on screen
        return convertView;
    }

}
