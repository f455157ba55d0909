/*
 * Binds resident directory entries (name, unit, home and cell numbers, and resident type) to list
 * rows with alternating background colours. Recycled row views are reused when the list offers
 * them.
 */
package com.garlato.dashlite.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garlato.dashlite.R;
import com.garlato.dashlite.models.ProfileList;

import java.util.ArrayList;

public class ProfileListAdapter extends ArrayAdapter<ProfileList> {
    /**
     * Holds the item bound most recently by getView; each call reassigns it.
     */
    private ProfileList profile_list;
    private Context c;
    public ProfileListAdapter(Context context, ArrayList<ProfileList> profile_list) {
        super(context, 0, profile_list);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        profile_list = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.profile_list_row, parent, false);
        }

        // Odd positions get the grey background and even ones white, so position 3 is grey and
        // position 4 is white. Both branches set a colour because a recycled row keeps whatever
        // colour it had before.
        if (position % 2 == 1) {
            convertView.setBackgroundColor(Color.parseColor("#ECF0F1"));
        } else {
            convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        TextView dir_resname = convertView.findViewById(R.id.dir_resname);
        TextView dir_unituid = convertView.findViewById(R.id.dir_resunit);
        TextView dir_homenum = convertView.findViewById(R.id.dir_reshome);
        TextView dir_cellnum = convertView.findViewById(R.id.dir_rescell);
        TextView dir_residenttype = convertView.findViewById(R.id.dir_restype);

        dir_resname.setText(profile_list.rname);
        dir_unituid.setText(profile_list.unitnum);
        dir_homenum.setText(profile_list.homenum);
        dir_cellnum.setText(profile_list.cellnum);
        dir_residenttype.setText(profile_list.residenttype);

        return convertView;

    }
}
