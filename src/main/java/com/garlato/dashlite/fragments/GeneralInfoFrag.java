/*
 * Shows account and device details: the admin and building names from preferences, the current
 * Wi-Fi SSID, and the printer's MAC and IP when the database reports a printer. The Wi-Fi IP
 * address, network id and link speed are written only to the debug log.
 */
package com.garlato.dashlite.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlato.dashlite.R;
import com.garlato.dashlite.database.DatabaseHelper;

import java.util.Locale;

public class GeneralInfoFrag extends Fragment {
    /**
     * The same file name is passed as a literal in onCreateView, so the two must change together.
     */
    public static final String PREFS_NAME = "MyPrefsFile";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v= inflater.inflate(R.layout.general_info_fragment, container, false);



        SharedPreferences prefs = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        String adminanme = prefs.getString("aname", "NULL");
        String buildingname = prefs.getString("bname", "NULL");
        WifiManager mainWifi;


        mainWifi = (WifiManager) getActivity().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = mainWifi.getConnectionInfo();

        // The platform may return the SSID wrapped in quotes.
        String ssid = wifiInfo.getSSID();

        // Uses the same byte order as DashboardFragment.getIpAddress, with the lowest byte as the
        // first octet.
        Log.d("wifiinfo", "IP ADDRESS : " + String.format(Locale.getDefault(), "%d.%d.%d.%d",
                (wifiInfo.getIpAddress() & 0xff),
                (wifiInfo.getIpAddress() >> 8 & 0xff),
                (wifiInfo.getIpAddress() >> 16 & 0xff),
                (wifiInfo.getIpAddress() >> 24 & 0xff)));

        Log.d("wifiinfo","NETWORK ID : " + wifiInfo.getNetworkId());
        Log.d("wifiinfo","LINK SPEED : " + wifiInfo.getLinkSpeed());

        TextView adminame = v.findViewById(R.id.geninfo_adminame);
        TextView buildname = v.findViewById(R.id.geninfo_buildingname);
        TextView printername = v.findViewById(R.id.geninfo_printername);
        TextView printermac = v.findViewById(R.id.geninfo_printermacaddr);
        TextView printerip = v.findViewById(R.id.geninfo_printerip);
        TextView wifiname = v.findViewById(R.id.geninfo_wifiname);

        adminame.setText(adminanme);
        buildname.setText(buildingname);

        // The SSID is shown exactly as returned, quotes included when the platform adds them.
        wifiname.setText(ssid);

        final DatabaseHelper db = new DatabaseHelper(getActivity());
        // printerAvaialble and the getters are read only after this call. When the flag is false,
        // the three printer fields keep their layout text.
        db.getPrinterInfo();

        if(db.printerAvaialble){
            String ip = db.getPrinterIp();
            String mac = db.getPrinterMac();

            // The printer name is always blanked; only the MAC and IP are filled in.
            printername.setText("");
            printermac.setText(mac);
            printerip.setText(ip);

        }

        return v;
    }
}
