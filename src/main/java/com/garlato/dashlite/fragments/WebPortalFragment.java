/*
 * Shows a portal web page inside a toolbar of image buttons that either swap the fragment in the
 * activity's main container or open the settings screen. When the view is created, three string
 * flags are read from the private "MyPrefsFile" preferences, and two of them decide whether the
 * rapid-entry and grid buttons appear. Each click listener replaces whatever fragment sits in
 * R.id.mainFragment with a new instance, and none of those transactions is added to the back
 * stack. newInstance hands each fragment an empty argument bundle.
 */
package com.garlato.dashlite.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.garlato.dashlite.R;
import com.garlato.dashlite.activity.Settings;

public class WebPortalFragment extends Fragment{

    public View rootview;
    private WebView mWebView;
    private String mid;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
        rootview = inflater.inflate(R.layout.web_portal_fragment, container, false);

        SharedPreferences myPrefs = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // A missing key reads as the literal string "NULL", so the equals checks below never see
        // null and treat an absent flag as off.
        mid = myPrefs.getString("bid", "NULL");
        String pkgEntry = myPrefs.getString("pkgEntry", "NULL");
        String signoutPkgs = myPrefs.getString("signoutPkgs", "NULL");

        mWebView = rootview.findViewById(R.id.web_portal_view);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // a browser app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl("https://www.portal.example/admin_tmp");

        ImageButton bt_home = rootview.findViewById(R.id.pkgmgmt_home);
        ImageButton bt_rpe = rootview.findViewById(R.id.pkgmgmt_rpe);
        ImageButton bt_grid = rootview.findViewById(R.id.pkgmgmt_grid);
        ImageButton bt_settings = rootview.findViewById(R.id.pkgmgmt_settings_main);
        ImageButton bt_view = rootview.findViewById(R.id.webportal_btn_view);

        // Only the exact string "1" shows the button; "0", "NULL" or any other value uses GONE, so
        // the hidden button takes no layout space.
        if (pkgEntry.equals("1")) {
            bt_rpe.setVisibility(View.VISIBLE);
        } else {
            bt_rpe.setVisibility(View.GONE);
        }

        if (signoutPkgs.equals("1")) {
            bt_grid.setVisibility(View.VISIBLE);
        } else {
            bt_grid.setVisibility(View.GONE);
        }


        bt_grid.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace( R.id.mainFragment, PackageMgmtFragment.newInstance() )
                        .commit();
            }
        } );

        bt_home.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace( R.id.mainFragment, DashboardFragment.newInstance() )
                        .commit();
            }
        } );

        bt_rpe.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace( R.id.mainFragment, RapidPackageEntryFragment.newInstance() )
                        .commit();
            }
        } );

        bt_view.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // This swaps in a new copy of this same fragment, which rebuilds the view and
                // loads the portal page again from the start.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace( R.id.mainFragment, WebPortalFragment.newInstance() )
                        .commit();
            }
        } );

        bt_settings.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Settings opens as a separate activity rather than through a fragment swap, so
                // this fragment stays in place underneath it.
                Intent intent = new Intent( getActivity(), Settings.class );
                startActivity( intent );
            }
        } );

        return rootview;
    }

    public static WebPortalFragment newInstance() {
        Bundle args = new Bundle();
        WebPortalFragment fragment = new WebPortalFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
