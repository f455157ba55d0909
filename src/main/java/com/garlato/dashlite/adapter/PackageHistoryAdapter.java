/*
 * Shows package history as one flat list in which each group's header row is followed by one row
 * per package in that group. setPosition builds a list of position markers from the grouped data.
 * getCount reports the size of that list. getView uses each marker to pick the header or package
 * layout and to read the matching group and package from items. Tapping a package row's delete
 * button passes that package's record id to the PackageHistoryCallback given at construction.
 */
package com.garlato.dashlite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.garlato.dashlite.R;
import com.garlato.dashlite.models.PHDModel;
import com.garlato.dashlite.models.PackageHistory;

import java.util.ArrayList;

public class PackageHistoryAdapter extends ArrayAdapter<PackageHistory.PackageHistoryData> {
    private Context context;
    private ArrayList<PackageHistory.PackageHistoryData> items;
    private LayoutInflater vi;
    private  PackageHistoryCallback packageHistCallBack;

    /**
     * Holds one PHDModel marker per visible row; getCount and getView read this list rather than
     * the items handed to ArrayAdapter.
     */
    private ArrayList<Object> sortedChildren = new ArrayList<>();


    public PackageHistoryAdapter(Context context, ArrayList<PackageHistory.PackageHistoryData> items,
                                 PackageHistoryCallback cb) {
        super(context, 0, items);
        this.items = items;
        vi=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.packageHistCallBack = cb;
        setPosition(items);
    }

    public  void setPosition(ArrayList<PackageHistory.PackageHistoryData> packageHistoryDatas){

        // Flattens the history into rows: a parent row per group header, a child row per package
        sortedChildren.clear();
        // For two groups holding two and one packages, this loop produces parent(0), child(0,0),
        // child(0,1), parent(1), child(1,0), which is five rows. getCount reads only this list, so
        // the row count changes only when this method runs again.
        int i=0;
        for (PackageHistory.PackageHistoryData historyData : packageHistoryDatas) {

            sortedChildren.add(new PHDModel(i,0, PHDModel.TYPE_PARENT));
            int y=0;
            for (PackageHistory.Packages pkg : historyData.packagesList ) {
                sortedChildren.add(new PHDModel(i,y, PHDModel.TYPE_CHILD));
                y++;
            }

            i++;
        }
    }

    @Override
    public int getCount() {
        return sortedChildren.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // ts.index selects the group in items, and for package rows ts.count selects the package
        // inside that group.
        PHDModel ts = (PHDModel) sortedChildren.get(position);
        int type = ts.type;

            View view = null;

            // Every call inflates a new view from the layout that matches the row type;
            // convertView is not used.
            if(type == PHDModel.TYPE_PARENT){
                view = vi.inflate(R.layout.packages_listview, null);
            }else{
                view = vi.inflate(R.layout.tracking_nos_list, null);
            }

            if(type == PHDModel.TYPE_PARENT){
                PackageHistory.PackageHistoryData data = items.get(ts.index);
                TextView packageSerial = view.findViewById(R.id.package_serial);
                TextView unitNo = view.findViewById(R.id.unit_no);
                TextView residentName = view.findViewById(R.id.resident_name);
                // Appending "" turns the numbers into strings, because TextView.setText(int) would
                // treat an int as a string resource id.
                packageSerial.setText(data.packagesList.size() + "");
                unitNo.setText(data.unitId + "");

                // Without this check, a null residentId would be concatenated into the text
                // "null".
                if (data.residentId == null){
                    residentName.setText("");
                }else{
                    residentName.setText(data.residentId+ "");
                }

            }else{
                PackageHistory.PackageHistoryData data = items.get(ts.index);
                    TextView tracking = view.findViewById(R.id.tracking_no);
                    tracking.setText(data.packagesList.get(ts.count).packageId+ "");
                    // The package's recordId becomes the view id of both the tracking text and the
                    // delete button, and the click handler reads it back with getId.
                    tracking.setId(data.packagesList.get(ts.count).recordId);

                Button packageDelBtn = view.findViewById(R.id.package_deleteBtn);
                packageDelBtn.setId(data.packagesList.get(ts.count).recordId);
                packageDelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int recordId = view.getId();

                        // The button's own id, set above, is the record id; the first argument is
                        // always 0 here.
                        packageHistCallBack.deletePackage(0, recordId);
                    }
                });




            }

        return view;
    }

    public  interface  PackageHistoryCallback{
        void deletePackage(int signoutType, int recId);
        void viewPkgOpts(int signoutType, int recId);
    }
    @Override
    public long getItemId(int i) {
        // The row position itself serves as the item id.
        return i;
    }
}
