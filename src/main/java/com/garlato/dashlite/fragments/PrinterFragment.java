/*
 * Lists Brother label printers found on the local network, lets the user pick one, and shows and
 * edits the printer marked active. Active-printer details live in the shared preferences file,
 * where the placeholder "NULL" means no printer is set. onCreateView reads them to decide whether
 * the active block shows, and the unlink action writes the placeholders back. The refresh button
 * starts a SearchThread that runs discovery off the main thread, then posts the list fill to the
 * UI thread. Picking a row reaches updateUiPrinterList through the adapter callback, which posts
 * the printer to the server and shows it as active.
 */
package com.garlato.dashlite.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.brother.ptouch.sdk.NetPrinter;
import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;
import com.crashlytics.android.Crashlytics;
import com.garlato.dashlite.R;
import com.garlato.dashlite.adapter.PrinterListAdapter;
import com.garlato.dashlite.database.DatabaseHelper;
import com.garlato.dashlite.models.PrinterList;
import com.garlato.dashlite.util.AsyncTaskCompleteListener;
import com.garlato.dashlite.util.ConnectAsync;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Acts both as the adapter's callback for a chosen printer and as the listener for the server
 * reply that ConnectAsync delivers.
 */
public class PrinterFragment extends Fragment
        implements PrinterListAdapter.PrinterCallBack, AsyncTaskCompleteListener<JSONObject> {
    private ListView printerListView;
    private PrinterListAdapter printerAdapter;
    private FrameLayout overlay;
    /**
     * Written by SearchThread on its worker thread and read by the UI runnable it posts;
     * printerCount holds its length.
     */
    private NetPrinter[] mNetPrinter;
    private SearchThread searchPrinter;
    /**
     * Assigned in onCreateView and again by each search; the dialog handlers read whichever
     * instance is current when they are clicked.
     */
    private SharedPreferences settings;
    public static final String PREFS_NAME = "MyPrefsFile";
    private PrinterList plist;
    private SweetAlertDialog swal;
    View rootview;
    private int printerCount;
    private TextView noprintertext;
    /**
     * Read from the "bid" preference and sent as the "mid" parameter when a printer is picked.
     */
    private String masterid;

    public PrinterFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.printer_fragment, container, false);
        noprintertext = rootview.findViewById(R.id.no_printer_found_text);
        printerListView = rootview.findViewById(R.id.printer_list);
        ArrayList<PrinterList> printerList = new ArrayList<>();
        // The adapter starts empty and is not attached to the list until a search returns
        // printers.
        printerAdapter = new PrinterListAdapter(rootview.getContext(), printerList, this);
        final Button refreshButton = rootview.findViewById(R.id.refresh_printer_list);
        overlay = rootview.findViewById(R.id.printer_loader);
        settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // "NULL" is the placeholder for no active printer, the same value the unlink action
        // writes.
        final String activeIP = settings.getString("activeprinterip", "NULL");
        final String activeMAC = settings.getString("activeprintermac", "NULL");
        final String activeModel = settings.getString("activeprintermodel", "NULL");
        masterid = settings.getString("bid", "NULL");

        LinearLayout printerBlock = rootview.findViewById(R.id.active_printer_block);
        TextView settingPrinterTitle = rootview.findViewById(R.id.settings_active_printer_title);

        // Only the IP decides whether the active block shows; the MAC and model are displayed
        // exactly as stored.
        if (!activeIP.equals("NULL")) {
            showActivePrinter(activeModel, activeMAC, activeIP);
        } else {
            printerBlock.setVisibility(View.GONE);
            settingPrinterTitle.setVisibility(View.GONE);
        }

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printerListView = rootview.findViewById(R.id.printer_list);
                // Detaching and clearing the adapter hides stale rows while the loader overlay
                // shows; the search thread reattaches it when results arrive.
                printerListView.setAdapter(null);
                overlay = rootview.findViewById(R.id.printer_loader);
                overlay.setVisibility(View.VISIBLE);
                noprintertext.setVisibility(View.GONE);
                printerAdapter.clear();
                // Each tap starts a new thread, and nothing here stops a search that is still
                // running.
                searchPrinter = new SearchThread();
                searchPrinter.start();
            }

        });

        return rootview;
    }

    /**
     * Fills the active block with the given printer and makes a click on the block open a settings
     * dialog, which is built fresh on each click.
     */
    private void showActivePrinter(String printerModel, String printerMac, String printerIP) {
        LinearLayout printerBlock = rootview.findViewById(R.id.active_printer_block);
        TextView settingPrinterTitle = rootview.findViewById(R.id.settings_active_printer_title);
        TextView modelView = rootview.findViewById(R.id.active_printer_model);
        TextView macView = rootview.findViewById(R.id.active_printer_mac);
        TextView ipView = rootview.findViewById(R.id.active_printer_ip);

        printerBlock.setVisibility(View.VISIBLE);
        settingPrinterTitle.setVisibility(View.VISIBLE);
        modelView.setText(printerModel);
        macView.setText(printerMac);
        ipView.setText(printerIP);

        printerBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View layout = LayoutInflater.from(PrinterFragment.this.getContext())
                        .inflate(R.layout.printer_settings_dialog, null);
                Printer brotherPrinter = new Printer();
                PrinterInfo printerInfo = new PrinterInfo();
                // Only these four labels set a model; any other label leaves the PrinterInfo model
                // at its default.
                switch (printerModel) {
                    case "Brother QL-810W":
                        printerInfo.printerModel = PrinterInfo.Model.QL_810W;
                        break;
                    case "Brother QL-820NWB":
                        printerInfo.printerModel = PrinterInfo.Model.QL_820NWB;
                        break;
                    case "Brother QL-720NW":
                        printerInfo.printerModel = PrinterInfo.Model.QL_720NW;
                        break;
                    case "Brother QL-710W":
                        printerInfo.printerModel = PrinterInfo.Model.QL_710W;
                        break;
                }

                // The stored value is the exact spinner label that Save writes, so it matches an
                // entry below only if the text is identical.
                final String defaultPrinterSize = settings.getString("printer_paper_type", "");
                String[] printerSize = {"W17H54 (17mm x 54mm)", "W17H87 (17mm x 87mm)",
                        "W23H23 (23mm x 23mm)", "W29H42 (29mm x 42mm)", "W29H90 (29mm x 90mm)",
                        "W38H90 (38mm x 90mm)", "W39H48 (39mm x 48mm)", "W52H29 (52mm x 29mm)",
                        "W62H29 (62mm x 29mm)", "W62H100 (62mm x 100mm)",
                        "W12 (12mm)", "W29 (29mm)", "W38 (38mm)", "W50 (50mm)", "W54 (54mm)",
                        "W62 (62mm)", "W60H86 (60mm x 86mm)", "W54H29 (54mm x 29mm)",
                        "W62RB (62mm)"};
                // With "W29H90 (29mm x 90mm)" saved at index 4, arraycopy shifts indexes 0 to 3 up
                // by one and the saved label goes to index 0. The other sizes keep their order,
                // and the spinner, which starts on its first entry, shows the saved size. A value
                // not in the list leaves the order as written.
                if (Arrays.asList(printerSize).contains(defaultPrinterSize)) {
                    //move default printer size to the top of list
                    int indexdefaultPrinterSize = Arrays.asList(printerSize).indexOf(defaultPrinterSize);
                    String old = printerSize[indexdefaultPrinterSize];
                    System.arraycopy(printerSize, 0, printerSize, 1, indexdefaultPrinterSize);
                    printerSize[0] = old;
                }
                // The Printer object is configured for network printing at the address of the
                // active printer.
                printerInfo.port = PrinterInfo.Port.NET;
                printerInfo.ipAddress = printerIP;
                printerInfo.macAddress = printerMac;
                brotherPrinter.setPrinterInfo(printerInfo);
                final Spinner paperType = layout.findViewById(R.id.paper_size_list);
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(PrinterFragment.this.getContext(), R.layout.simple_spinner_item, printerSize);
                spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                paperType.setAdapter(spinnerArrayAdapter);
                Button unlinkPrinter = layout.findViewById(R.id.unlink_printer);
                Button webSettings = layout.findViewById(R.id.web_settings);
                Button saveSettings = layout.findViewById(R.id.save_printer_settings);
                ImageButton closeDialog = layout.findViewById(R.id.printer_dialog_close);
                TextView printDialogTitle = layout.findViewById(R.id.dialog_printer_title);
                printDialogTitle.setText(String.format("%s Settings", printerModel));
                AlertDialog.Builder dialog = new AlertDialog.Builder(PrinterFragment.this.getContext());
                dialog.setView(layout);
                // Because the dialog is not cancelable, it closes only through the close, unlink
                // or save buttons.
                dialog.setCancelable(false);
                final AlertDialog alertDialog = dialog.create();
                alertDialog.show();
                closeDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                webSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The IP is read from preferences when the button is clicked, not taken
                        // from this dialog's argument.
                        String printerIP = settings.getString("activeprinterip", "NULL");
                        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + printerIP));
                        startActivity(browser);
                    }
                });
                unlinkPrinter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DatabaseHelper db = new DatabaseHelper(PrinterFragment.this.getActivity());
                        // A failure to open the database is logged, and the deactivation is still
                        // attempted.
                        try {
                            db.openDataBase();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                        try {
                            db.deActivatePrinterInfo();
                            db.close();
                            // Writing "NULL" back makes the next onCreateView hide the active
                            // block; the block is also hidden right away below.
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("activeprinterip", "NULL");
                            editor.putString("activeprintermac", "NULL");
                            editor.putString("activeprintermodel", "NULL");
                            editor.putBoolean("isactiveprinter", false);
                            editor.apply();
                            printerBlock.setVisibility(View.GONE);
                            settingPrinterTitle.setVisibility(View.GONE);
                            alertDialog.dismiss();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                });
                saveSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saves the spinner label itself, which the next opening of this dialog
                        // matches against.
                        String selectedPaperSize = paperType.getSelectedItem().toString();
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("printer_paper_type", selectedPaperSize);
                        editor.apply();
                        alertDialog.dismiss();
                        swal = new SweetAlertDialog(PrinterFragment.this.getContext(), SweetAlertDialog.SUCCESS_TYPE);
                        swal.setTitleText("Settings Updated");
                        swal.setContentText("Printer settings have been updated");
                        swal.show();
                    }

                });
            }
        });
    }

    @Override
    public void onTaskComplete(JSONObject jsonObject) {
        //Log Response Data
        Log.d("CALLBACK", jsonObject.toString());
    }

    @Override
    public void updateUiPrinterList(String printerModel, String mac, String ip, String serial) {
        ContentValues postParams = new ContentValues();
        postParams.put("printerIP", ip);
        postParams.put("printerModel", printerModel);
        postParams.put("printerSerial", serial);
        postParams.put("printerMac", mac);
        postParams.put("mid", masterid);
        ConnectAsync async = new ConnectAsync(getContext(),this, postParams, "nines/printer");
        async.execute();
        showActivePrinter(printerModel, mac, ip);
        printerAdapter.clear();
    }

    /**
     * Runs printer discovery, which blocks, on its own thread. It shares the results with the UI
     * runnable through the fragment's fields.
     */
    public class SearchThread extends Thread {
        public SearchThread() {

        }

        public void run() {
            Printer mPrinter = new Printer();
            String macAddress = "";
            // The result array and its length are stored in fragment fields, where the runnable
            // posted below reads them.
            mNetPrinter = mPrinter.getNetPrinters(macAddress);
            printerCount = mNetPrinter.length;
            Activity activity = getActivity();
            // The screen may have been left while the search ran.
            if (activity == null) {
                return;
            }
            // Refreshes the settings field from the still-attached activity before the UI runnable
            // reads the active MAC.
            settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Views may only be changed on the main thread, so the list fill is posted there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String activeMAC = settings.getString("activeprintermac", "");
                    if (printerCount > 0) {
                        noprintertext.setVisibility(View.GONE);
                        printerListView.setVisibility(View.VISIBLE);
                        overlay.setVisibility(View.GONE);
                        // Reattaches the adapter that was detached when refresh was tapped.
                        printerListView.setAdapter(printerAdapter);
                        for (int i = 0; i < printerCount; i++) {
                            // The active printer is left out. If it is the only one found, the
                            // no-printer text shows.
                            if (!activeMAC.equals(mNetPrinter[i].macAddress)) {
                                plist = new PrinterList(mNetPrinter[i].ipAddress, mNetPrinter[i].macAddress,

                                        mNetPrinter[i].modelName, mNetPrinter[i].nodeName,
                                        mNetPrinter[i].serNo);
                                printerAdapter.add(plist);
                            }
                        }
                        if (printerAdapter.isEmpty()) {
                            noprintertext.setVisibility(View.VISIBLE);
                        }

                    } else {
                        // When discovery returns nothing, the list and the loader are hidden and
                        // only the no-printer text remains.
                        noprintertext.setVisibility(View.VISIBLE);
                        printerListView.setVisibility(View.GONE);
                        overlay.setVisibility(View.GONE);
                    }
                }
            });
        }

    }


}
