/*
 * Lists units with their resident name and package count, and opens the package sign-out screen
 * for the unit the user taps. getView binds a PackageMgmt item to a recycled or newly inflated row
 * and stores the item as the tag of the row's clickable block. loadSignOut reads that tag back and
 * builds the arguments for a new PackageSignOut fragment, which then replaces the main content.
 */
package com.garlato.dashlite.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlato.dashlite.R;
import com.garlato.dashlite.activity.AppMainActivity;
import com.garlato.dashlite.fragments.PackageSignOut;
import com.garlato.dashlite.models.PackageMgmt;

import java.util.ArrayList;

public class PackageMgmtAdapter extends ArrayAdapter<PackageMgmt> {
    private Context c;

    public PackageMgmtAdapter(Context context, ArrayList<PackageMgmt> packageMgmts) {
        super(context, 0, packageMgmts);

        c = context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        PackageMgmt packageMgmt = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.package_management_custom, parent, false);
        }
        // Lookup view for data population
        TextView unitID = convertView.findViewById(R.id.grid_unit_id);
        TextView residentName = convertView.findViewById(R.id.grid_resident_name);
        TextView packageCount = convertView.findViewById(R.id.grid_package_count);
        LinearLayout package_layout = convertView.findViewById(R.id.package_unit_block);
        // Populate the data into the template view using the data object
        unitID.setText(packageMgmt.unitid);
        residentName.setText(packageMgmt.residentName);
        packageCount.setText(packageMgmt.packageCount);
        // The tag is rewritten on every bind, so a recycled row's click handler reads the item
        // currently shown and not the one the row was first built for.
        package_layout.setTag(packageMgmt);

        package_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loadSignOut(v);
            }
        });
        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Replaces the main content with PackageSignOut for the tapped row.
     */
    private void loadSignOut(View v) {

        String contactid = ((PackageMgmt)v.getTag()).contactid;
        String unitid = ((PackageMgmt)v.getTag()).unitid;


        // The context given to the constructor must be an AppMainActivity, or this cast throws
        // ClassCastException.
        FragmentTransaction ft  = ((AppMainActivity)c).getSupportFragmentManager().beginTransaction();
        Bundle bundlePackageSignOut = new Bundle();
        PackageSignOut packageSignOut = new PackageSignOut();

        // PackageSignOut receives the tapped unit's contact and unit ids plus fixed values:
        // sign-out type 0, an empty dashboard id, signoutm 1 and rstatus "1".
        bundlePackageSignOut.putString("contactid", contactid);
        bundlePackageSignOut.putString("unitid", unitid);
        bundlePackageSignOut.putInt("signoutype", 0);
        bundlePackageSignOut.putString("dashboardid", "");
        bundlePackageSignOut.putInt("signoutm", 1);
        bundlePackageSignOut.putString("rstatus", "1");

        packageSignOut.setArguments(bundlePackageSignOut);

        ft.replace(R.id.mainFragment, packageSignOut);
        // commitAllowingStateLoss lets the replace go through even after the activity has saved
        // its state, but then the change can be lost if the activity is later restored from that
        // saved state.
        ft.commitAllowingStateLoss();
    }
}
