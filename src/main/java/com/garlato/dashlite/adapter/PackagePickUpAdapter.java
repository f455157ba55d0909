/*
 * Shows packages awaiting pickup with their id, recipient and delivery date, and lets the user
 * mark or unmark each one. A row's selector image is visible when the package status is "1". When
 * the adapter is built with sign-out type 0, tapping a row flips that image and reports the
 * package's record id and the new state to the PackageSelectorCB. For other types, getView sets no
 * click listener.
 */
package com.garlato.dashlite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlato.dashlite.R;
import com.garlato.dashlite.models.Packages;

import java.util.ArrayList;

public class PackagePickUpAdapter extends ArrayAdapter<Packages> {

    private Context c;
    private  PackageSelectorCB mPackageSelCB;
    /**
     * Holds only the item most recently bound by getView. The click handler reads the row's tag
     * instead, because this field changes as other rows are bound.
     */
    private  Packages packages;
    private int signOutType = 0;

    public PackagePickUpAdapter(Context context, ArrayList<Packages> packages,
                                PackageSelectorCB cb, int signot) {
        super(context, 0, packages);

        c = context;
        mPackageSelCB = cb;
        signOutType = signot;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
         packages = getItem(position);
        final  View selectorView;
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.package_pickup, parent, false);
        }



        // Lookup view for data population
        TextView packageScanId = convertView.findViewById(R.id.package_id);
        TextView recipeintName = convertView.findViewById(R.id.recipient_name);
        TextView deliveryDate = convertView.findViewById(R.id.delivery_date);
        ImageView pkgSelectorView = convertView.findViewById(R.id.package_selector);
        LinearLayout pkgSelectorLayout = convertView.findViewById(R.id.itemSelectorPkg);

        // Populate the data into the template view using the data object
        packageScanId.setText(packages.packageid);
        recipeintName.setText(packages.recipientName);
        deliveryDate.setText(packages.deliveryDate);

        // pkgstatus must not be null, since equals is called on it.
        if(packages.pkgstatus.equals("1")){
            pkgSelectorView.setVisibility(View.VISIBLE);
        }else{
            pkgSelectorView.setVisibility(View.GONE);
        }

        pkgSelectorLayout.setTag(packages);

        // Captured as final so the click handler can find the selector image of this particular
        // row.
        selectorView = convertView;

        if(signOutType == 0) {
            pkgSelectorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ImageView esimg = selectorView.findViewById(R.id.package_selector);
                    String recordid = ((Packages) v.getTag()).recordid;
                    Boolean isRemoved = false;

                    // isShown is true only when the image and all its ancestors are visible. A
                    // shown image is hidden and reported with isRemoved true; a hidden one is
                    // shown and reported with isRemoved false.
                    if (esimg.isShown()) {
                        esimg.setVisibility(View.GONE);
                        isRemoved = true;
                    } else {
                        esimg.setVisibility(View.VISIBLE);
                        isRemoved = false;
                    }

                    mPackageSelCB.makePackageSelection(recordid, isRemoved);
                }
            });
        }


        return convertView;

    }

    public  interface  PackageSelectorCB{

        void makePackageSelection(String recordid, Boolean isRemoved);
    }
    public static class ViewHolder {

        public TextView packageid;
        public TextView recipeint;
        public TextView deliveryDate;
        public ImageView pkgCheck;


    }
}
