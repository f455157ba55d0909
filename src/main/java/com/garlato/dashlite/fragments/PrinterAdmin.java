/*
 * Shows a printer's own web admin page inside a WebView, loaded over plain HTTP from the address
 * passed through newInstance. JavaScript is enabled, and a default WebViewClient keeps followed
 * links inside the view instead of handing them to a browser.
 */
package com.garlato.dashlite.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garlato.dashlite.R;

public class PrinterAdmin extends Fragment {

    public View rootview;
    private String mid;
    private String printerIP;
    private WebView mWebView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        if(getArguments() != null){
            printerIP= getArguments().getString("printerip");
        }
        rootview = inflater.inflate(R.layout.printer_admin_fragment,container,false);
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // Read from the "bid" preference, defaulting to "NULL".
        mid= sharedPreferences.getString("bid", "NULL");


        mWebView = rootview.findViewById(R.id.printer_admin_web);
        mWebView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);



        mWebView.loadUrl("http://"+printerIP);
        return rootview;

    }

    public static PrinterAdmin newInstance(String printerip) {
        Bundle args = new Bundle();
        // Stored under "printerip", the key onCreateView reads back.
        args.putString("printerip", printerip);
        PrinterAdmin fragment = new PrinterAdmin();
        fragment.setArguments(args);
        return fragment;
    }

}
