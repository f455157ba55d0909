/*
 * Runs a quick package check-in screen. The user types a unit or name, picks a resident from a
 * debounced server search, sets handling flags and a tracking number, and adds the package. Every
 * server call goes through CustomAsyncTask, whose onPostExecute routes the JSON reply by an action
 * number to residentResponse, addPackageRequest or sendNotificationResponse. A successful add is
 * stored in the local PackageHistory list and tagged with the server's package session id, which
 * is kept in shared preferences. When a printer IP is set, the add also queues a label, which is
 * drawn to a 375 by 320 bitmap, saved as a JPEG and printed by PrintThread once PingDevice reports
 * back through onTaskComplete. Sending notifications clears the local list and swaps in the
 * session id the server returns.
 */
package com.garlato.dashlite.fragments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;
import com.garlato.dashlite.R;
import com.garlato.dashlite.activity.AppMainActivity;
import com.garlato.dashlite.adapter.PackageHistoryAdapter;
import com.garlato.dashlite.adapter.ResidentAdapter;
import com.garlato.dashlite.models.PackageHistory;
import com.garlato.dashlite.models.PackageLabels;
import com.garlato.dashlite.models.Print;
import com.garlato.dashlite.models.PrintErrors;
import com.garlato.dashlite.models.Residents;
import com.garlato.dashlite.util.AsyncTaskCompleteListener;
import com.garlato.dashlite.util.HttpConUtil;
import com.garlato.dashlite.util.PingDevice;
import com.garlato.dashlite.util.PingUrl;
import com.garlato.dashlite.util.Util;
import com.novoda.merlin.MerlinsBeard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for three kinds of callback: the printer reachability result through onTaskComplete,
 * resident picks from ResidentAdapter through setResidentSelector, and row actions from
 * PackageHistoryAdapter through deletePackage and viewPkgOpts.
 */
public class RapidPackageEntryFragment extends Fragment implements AsyncTaskCompleteListener<Boolean>, ResidentAdapter.ResidentSelectorCallback, PackageHistoryAdapter.PackageHistoryCallback {

    /**
     * Shows the search results. It is emptied and hidden when the search text is empty, and when a
     * search fails or returns no rows.
     */
    public GridView residentGrid;
    private String adminid, masterid, buildingName;
    private View rootview;
    /**
     * Set only by setResidentSelector and reset to empty by clearFields. While it is empty, the
     * add button refuses with a no-resident dialog.
     */
    private String packageCid = "";
    /**
     * Holds the dialog shown last. addPackageRequest and sendNotificationResponse dismiss it
     * first, expecting it to be the progress dialog opened by the add or notify click.
     */
    private SweetAlertDialog swal;
    private PackageHistoryAdapter packageAdapter;
    /**
     * The same list object is handed to packageAdapter. After each change to local storage it is
     * refreshed in place with clear, addAll and notifyDataSetChanged.
     */
    private ArrayList<PackageHistory.PackageHistoryData> packageHistoryData;
    /**
     * Handling flags sent as 0 or 1. Each one mirrors the selected state of its toggle button, and
     * clearFields resets all four to 0.
     */
    private int isUrgent=0,isPerishable=0,isXHeavy=0,isFragine=0;
    /**
     * Uid of the chosen resident, set by setResidentSelector and sent as "uid" when a package is
     * added.
     */
    private String packageUid;
    /**
     * Compared against the "lastRequest" value of each search reply in
     * CustomAsyncTask.onPostExecute; see getResidents.
     */
    private int lastRequestD = 0;
    /**
     * Cancelled on every keystroke and replaced with a fresh Timer when text remains, because a
     * cancelled Timer cannot schedule new tasks.
     */
    private Timer timer = new Timer();
    /**
     * packageSid is loaded from "packageSessionId" and replaced by the server's "pkgsessionid"
     * after each successful add, and by its new "sessionid" once notifications are sent.
     */
    private String packageSid,localPkgSid; //ID sent from server to group packages
    /**
     * Created from the preferences in onCreateView and used with apply to persist the session ids.
     */
    private SharedPreferences.Editor editor;
    /**
     * The most recently started print task. Navigation and new labels are refused while it is
     * RUNNING. Earlier tasks are not tracked once a newer one replaces this field.
     */
    private PrintThread printThread;

    //Checker Objects
    private MerlinsBeard checkConnection;
    /**
     * Network state comes from MerlinsBeard and server reachability from PingUrl's isReachable
     * flag. Both are read before adding a package or sending notifications.
     */
    private PingUrl pingUrl;

    /**
     * Active printer settings read from preferences. An empty printerip turns label printing off
     * after an add.
     */
    private String printerip,printermac,printermodel,printertype;
    private boolean isPrinterUsb;
    private PackageLabels pkgLabels;
    /**
     * Labels waiting to print. addPackageRequest appends to it, onTaskComplete prints every entry,
     * and each PrintThread removes its own label when it finishes.
     */
    private ArrayList<PackageLabels> packageLabelList;


    private final long tdelay = 200; //200ms debounce for the resident search

    private String TAG = RapidPackageEntryFragment.class.getSimpleName();

    /**
     * Builds the fragment with an empty argument bundle; all of its state comes from preferences
     * in onCreateView.
     */
    public static RapidPackageEntryFragment newInstance() {
        Bundle args = new Bundle();

        RapidPackageEntryFragment fragment = new RapidPackageEntryFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the screen, loads settings, wires every button and the search field, and
        // returns the view with the tracking number field focused.
        rootview = inflater.inflate(R.layout.rpe_activity, container, false);
        // Values are read once per view creation. A missing key falls back to an empty string,
        // false or "0", so for example no saved printer leaves printerip empty and skips printing.
        SharedPreferences settings = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        editor = settings.edit();

        adminid = settings.getString("aid", "");
        masterid = settings.getString("bid", "");
        packageSid = settings.getString("packageSessionId", "");
        localPkgSid = settings.getString("localSessionId", "");

        printerip       = settings.getString("activeprinterip", "");
        printermac      = settings.getString("activeprintermac", "");
        printermodel    = settings.getString("activeprintermodel", "");
        printertype     = settings.getString("printer_paper_type", "");
        buildingName    = settings.getString("bname", "");
        isPrinterUsb    = settings.getBoolean("isUsbPrinter",false);

        checkConnection = MerlinsBeard.from(getContext());
        pingUrl = new PingUrl(getContext());
        packageLabelList = new ArrayList<>();

        final EditText unitText = rootview.findViewById(R.id.unit);
        final Button urgentBtn = rootview.findViewById(R.id.urgentBtn);
        final Button perishableBtn = rootview.findViewById(R.id.perishableBtn);
        final Button heavyBtn = rootview.findViewById(R.id.xheavyBtn);
        final Button sendNotificationBtn = rootview.findViewById(R.id.sendNotification);
        final Button addPackageBtn = rootview.findViewById(R.id.addPackageBtn);
        
        ListView packageListView = rootview.findViewById(R.id.package_listview);
        ImageButton homeBtn     = rootview.findViewById(R.id.pkgmgmt_home);
        ImageButton rpeBtn      = rootview.findViewById(R.id.pkgmgmt_rpe);

        ImageButton gridBtn     = rootview.findViewById(R.id.pkgmgmt_grid);
        ImageButton settingsBtn = rootview.findViewById(R.id.pkgmgmt_settings_main);
        ImageButton webPortalBtn = rootview.findViewById(R.id.webportal_btn_view);
        ImageButton profileBtn  = rootview.findViewById(R.id.profile_directory);

        // Loads the locally stored packages into the list view at startup.
        packageHistoryData = PackageHistory.getAllPackages(getContext());
        packageAdapter = new PackageHistoryAdapter(this.getContext(),packageHistoryData, this);
        packageListView.setAdapter(packageAdapter);
        // The web portal button is hidden here, so its listener below only runs if the button is
        // made visible again.
        webPortalBtn.setVisibility(View.GONE);

        residentGrid = rootview.findViewById(R.id.resident_data);

        // Each navigation button refuses to leave while the latest print task is RUNNING and shows
        // a busy dialog instead. Otherwise it hides the keyboard and replaces the main fragment.
        gridBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (printThread != null && printThread.getStatus()== AsyncTask.Status.RUNNING) {
                    swal = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                    swal.setTitleText("Printer is busy");
                    swal.setContentText("Please wait for current \n label to finish printing.");
                    swal.show();
                } else {
                    Util.hideKeyBoard(v, getContext());
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.mainFragment, PackageMgmtFragment.newInstance(), "PKG_GRID").commit();
                }
            }
        });

        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (printThread != null && printThread.getStatus()== AsyncTask.Status.RUNNING) {
                    swal = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                    swal.setTitleText("Printer is busy");
                    swal.setContentText("Please wait for current \n label to finish printing.");
                    swal.show();
                } else {
                    Util.hideKeyBoard(v, getContext());
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.mainFragment,DashboardFragment.newInstance(),"DASH_HOME").commit();
                }
            }
        });

        // Replaces the screen with a new instance of this same fragment, which reloads preferences
        // and the package list from scratch.
        rpeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (printThread != null && printThread.getStatus()== AsyncTask.Status.RUNNING) {
                    swal = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                    swal.setTitleText("Printer is busy");
                    swal.setContentText("Please wait for current \n label to finish printing.");
                    swal.show();
                } else {
                    Util.hideKeyBoard(v, getContext());
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.mainFragment, RapidPackageEntryFragment.newInstance(), "RPE_FRG").commit();
                }
            }
        });

        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (printThread != null && printThread.getStatus()== AsyncTask.Status.RUNNING) {
                    swal = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                    swal.setTitleText("Printer is busy");
                    swal.setContentText("Please wait for current \n label to finish printing.");
                    swal.show();
                } else {
                    Util.hideKeyBoard(v, getContext());
                    final int newSettingsOption = 1;
                    // Opens the settings input dialog with option 1 instead of switching
                    // fragments.
                    AppMainActivity.showInputDialog(newSettingsOption, getActivity());
                }
            }
        });

        webPortalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (printThread != null && printThread.getStatus()== AsyncTask.Status.RUNNING) {
                    swal = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                    swal.setTitleText("Printer is busy");
                    swal.setContentText("Please wait for current \n label to finish printing.");
                    swal.show();
                } else {
                    Util.hideKeyBoard(v, getContext());
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.mainFragment, WebPortalFragment.newInstance(), "WEB_FRG").commit();
                }
            }
        });

        String userProfilePermission = settings.getString("profilePermission","0");
        // The profile button is wired only when the stored permission is exactly "1". Any other
        // value, including the "0" default, hides the button.
        if(userProfilePermission.equals("1")){
            profileBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (printThread != null && printThread.getStatus()== AsyncTask.Status.RUNNING) {
                        swal = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                        swal.setTitleText("Printer is busy");
                        swal.setContentText("Please wait for current \n label to finish printing.");
                        swal.show();
                    } else {
                        Util.hideKeyBoard(v, getContext());
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.mainFragment, ProfileListFragment.newInstance(), "PROF_FRG").commit();
                    }
                }
            });
        }else{
            profileBtn.setVisibility(View.GONE);
        }

        // Debounces the resident search: each edit cancels the pending search, and a new one is
        // scheduled tdelay after the last change.
        unitText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancelling here means only the final edit in a burst of typing within 200 ms
                // reaches getResidents.
                if(timer != null){
                    timer.cancel();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                final String searchTerm = s.toString();
                if(searchTerm.length() > 0) {
                    // A new Timer is needed because the previous one was cancelled in
                    // onTextChanged and can no longer schedule tasks.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer's background thread, not the UI thread.
                            // getResidents only builds the request and starts the async task.
                            getResidents(searchTerm);
                        }
                    }, tdelay);
                }else{
                    // Empty text clears and hides the results without sending a request. This also
                    // happens when clearFields empties the field.
                    residentGrid.setAdapter(null);
                    residentGrid.setVisibility(View.GONE);
                }
            }
        });

        // Each flag button toggles its selected state and its 0/1 flag together, so the two stay
        // in step until clearFields resets both.
        urgentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideKeyBoard(v,getContext());
                if(urgentBtn.isSelected()){
                    urgentBtn.setSelected(false);
                    isUrgent = 0;
                }else{
                    urgentBtn.setSelected(true);
                    isUrgent = 1;
                }
            }
        });

        perishableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideKeyBoard(v,getContext());
                if(perishableBtn.isSelected()){
                    perishableBtn.setSelected(false);
                    isPerishable = 0;
                }else{
                    perishableBtn.setSelected(true);
                    isPerishable = 1;
                }
            }
        });

        heavyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideKeyBoard(v,getContext());
                if(heavyBtn.isSelected()){
                    heavyBtn.setSelected(false);
                    isXHeavy = 0;
                }else{
                    heavyBtn.setSelected(true);
                    isXHeavy = 1;
                }
            }
        });

        final Button fragileBtn = rootview.findViewById(R.id.fragileBtn);

        fragileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideKeyBoard(v,getContext());
                if(fragileBtn.isSelected()){
                    fragileBtn.setSelected(false);
                    isFragine = 0;
                }else{
                    fragileBtn.setSelected(true);
                    isFragine = 1;
                }
            }
        });

        addPackageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A resident must have been picked first; packageCid is only filled by
                // setResidentSelector.
                if(packageCid.length() > 0) {
                    //Test Package Session Id
                    if (localPkgSid.length() == 0) {
                        localPkgSid = "";
                        editor.putString("localSessionId", localPkgSid);
                        editor.apply();
                    }

                    EditText etcom = rootview.findViewById(R.id.comment);
                    EditText etpnum = rootview.findViewById(R.id.packageid);

                    String packageNum = etpnum.getText().toString();
                    String comment = etcom.getText().toString();

                    Util.hideKeyBoard(v, getContext());

                    // The request goes out only when the device is connected and the server is
                    // marked reachable. Without a connection the click ends with no request and no
                    // dialog.
                    if (checkConnection.isConnected()) {
                        if(pingUrl.isReachable){
                            // This non-cancelable progress dialog stays open until
                            // addPackageRequest dismisses it.
                            swal = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
                            swal.setCancelable(false);
                            swal.show();

                            ContentValues cv = new ContentValues();
                            cv.put("aid", adminid);
                            cv.put("mid", masterid);
                            cv.put("cid", packageCid);
                            cv.put("tnum", packageNum);
                            cv.put("uid", packageUid);
                            cv.put("com", comment);

                            // Flags go out as integers 0 or 1 under their own keys; for example,
                            // only urgent and fragile selected sends uOpts 1, fopts 1, xopts 0,
                            // popts 0.
                            cv.put("uOpts", isUrgent);
                            cv.put("fopts", isFragine);
                            cv.put("xopts", isXHeavy);
                            cv.put("popts", isPerishable);

                            // With no stored session the request sends an empty pkgsess. The
                            // reply's pkgsessionid is then stored as packageSid, so later adds
                            // send it.
                            if(packageSid.length() == 0){
                                cv.put("pkgsess", "");
                            }else{
                                cv.put("pkgsess", packageSid);
                            }

                            // Action type 2 routes the reply to addPackageRequest. execute runs
                            // the task on the serial executor.
                            CustomAsyncTask caf = new CustomAsyncTask(cv, "package/addPackage", RapidPackageEntryFragment.this, 2);
                            caf.execute();
                        }else{
                            swal = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);
                            swal.setTitleText("Cloud Server is UnReachable");
                            swal.setContentText("We are currently not able to reach \n the application's cloud server at this time. \n The package has been added locally but not to the server");
                            swal.show();
                        }
                    }
                }else{
                    swal = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);
                    swal.setTitleText("No Resident Selected");
                    swal.setContentText("You need to associate a resident with this package");
                    swal.show();
                }
            }
        });

        sendNotificationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs at least one package in the local list; otherwise an error dialog is shown
                // and nothing is sent.
                if (packageHistoryData.size() > 0) {
                    if (checkConnection.isConnected() && pingUrl.isReachable) {
                        swal = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
                        swal.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                        swal.setTitleText("Sending Notifications");
                        swal.setCancelable(false);
                        swal.show();
                        ContentValues cv = new ContentValues();
                        cv.put("aid", adminid);
                        cv.put("mid", masterid);
                        // Sends the current session id so the server can address the packages
                        // grouped under it.
                        cv.put("pkgsess", packageSid);
                        // Action type 3 routes the reply to sendNotificationResponse.
                        CustomAsyncTask caf = new CustomAsyncTask(cv, "package/sendNotifications", RapidPackageEntryFragment.this, 3);
                        caf.execute();

                    } else {
                        swal = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);
                        swal.setTitleText("Unable to connect to the network");
                        swal.setContentText("The device does not seem to be connected to a network at this time.");
                        swal.show();
                    }
                } else {
                    swal = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);
                    swal.setTitleText("No Packages To Send");
                    swal.setContentText("There are no packages in your list at this time");
                    swal.show();
                }
            }
        });

        // Touching the background hides the keyboard. Returning false leaves the touch event to
        // any other handlers.
        rootview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Util.hideKeyBoard(view,getContext());
                return false;
            }
        });

        // The screen starts with the tracking number field focused.
        EditText autoFocus = rootview.findViewById(R.id.packageid);
        autoFocus.requestFocus();
        return rootview;
    }

    /**
     * Resets the form after a successful add. Emptying the unit field fires the TextWatcher, which
     * hides the result grid. Clearing packageCid means the next add needs a new resident pick.
     */
    private void clearFields(){
        EditText unitText = rootview.findViewById(R.id.unit);
        Button urgentBtn = rootview.findViewById(R.id.urgentBtn);
        Button perishableBtn = rootview.findViewById(R.id.perishableBtn);
        Button heavyBtn = rootview.findViewById(R.id.xheavyBtn);
        Button fragileBtn = rootview.findViewById(R.id.fragileBtn);

        EditText etcom , etpnum ;
        etcom = rootview.findViewById(R.id.comment);
        etpnum = rootview.findViewById(R.id.packageid);

        unitText.setText("");
        urgentBtn.setSelected(false);
        perishableBtn.setSelected(false);
        heavyBtn.setSelected(false);
        fragileBtn.setSelected(false);
        etcom.setText("");
        etpnum.setText("");
        isFragine = 0;
        isPerishable = 0;
        isUrgent = 0;
        isXHeavy = 0;
        packageUid = "";
        packageCid = "";
    }

    //Get Resident Information
    private void getResidents(String searchTerm) {
        // Sends the search text as "uid" with "method" set to "2" to resident/residents.
        ContentValues cv = new ContentValues();
        cv.put("mid", masterid);
        cv.put("aid", adminid);
        cv.put("method", "2");
        cv.put("uid", searchTerm);

        // The counter grows by one per search and is sent as "lastRequest". Only the reply to the
        // latest search is shown; it is never reset, so it only increases while the fragment lives.
        lastRequestD = lastRequestD + 1;
        cv.put("lastRequest", lastRequestD);
        CustomAsyncTask caf = new CustomAsyncTask(cv, "resident/residents", this, 1);
        // Searches use the thread pool executor, so they run alongside the add, notify and delete
        // tasks, which use execute and the serial executor.
        caf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Makes the grid visible first, then hides it again on every path that has no rows. Rows
     * appear only when error is false, response_code is 200, count is above 0 and residentdata is
     * non-empty; for example, count 2 with two entries fills the grid with two Residents. An error
     * flag or another response code also shows errorMsg in a dialog, while a count of 0 just hides
     * the grid.
     */
    public void residentResponse(JSONObject response) throws JSONException {
        boolean error  = response.getBoolean("error");
        String errorMsg = response.getString("error_message");
        int error_code = response.getInt("response_code");
        residentGrid.setVisibility(View.VISIBLE);
        ArrayList<Residents> residentArrayList = new ArrayList<>();
        // The adapter is built over an empty list before the branches and is attached only when
        // there are rows to add.
        ResidentAdapter residentAdapter = new ResidentAdapter(getContext(), residentArrayList, this);

        if(!error){
            if(error_code == 200){
                JSONObject responseArray = response.getJSONObject("response");
                int count = responseArray.getInt("count");
                if(count>0){
                    JSONArray residentData = responseArray.getJSONArray("residentdata");
                    if(residentData.length() > 0) {
                        // The adapter is attached before the loop, and each row is added through
                        // the adapter rather than the backing list.
                        residentGrid.setAdapter(residentAdapter);
                        for (int i = 0; i < residentData.length(); i++) {
                            JSONObject d = residentData.getJSONObject(i);
                            Residents r = new Residents(d.getString("rid"), d.getString("contactname"), d.getString("contactid"), d.getString("unitid"));
                            residentAdapter.add(r);
                        }
                    }else{
                        residentGrid.setAdapter(null);
                        residentGrid.setVisibility(View.GONE);
                    }
                }else{
                    residentGrid.setAdapter(null);
                    residentGrid.setVisibility(View.GONE);
                }
            }else{
                residentGrid.setAdapter(null);
                residentGrid.setVisibility(View.GONE);
                swal = new SweetAlertDialog(this.getContext(), SweetAlertDialog.ERROR_TYPE);
                swal.setTitleText("Cannot load Results");
                swal.setContentText(errorMsg);
                swal.show();
            }
        }else{
            residentGrid.setAdapter(null);
            residentGrid.setVisibility(View.GONE);
            swal = new SweetAlertDialog(this.getContext(), SweetAlertDialog.ERROR_TYPE);
            swal.setTitleText("Cannot load Results");
            swal.setContentText(errorMsg);
            swal.show();
        }
    }

    //Send Package From RPE
    public void addPackageRequest(JSONObject response) throws JSONException {
        // Closes the progress dialog opened by the add click before any result dialog replaces
        // swal.
        swal.dismiss();
        boolean error = response.getBoolean("error");
        int response_code = response.getInt("response_code");
        String error_message = response.getString("error_message");

        if(!error){
            if(response_code == 200){
                EditText pkgidText = rootview.findViewById(R.id.packageid);
                EditText unitText = rootview.findViewById(R.id.unit);

                // requestFocus returns true when focus moves. The keyboard is then forced visible
                // and the unit field loses focus, ready for the next tracking number.
                if(pkgidText.requestFocus()){
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    unitText.clearFocus();
                }

//              Update Session List
                JSONObject packagePayload = response.getJSONObject("response");
                JSONObject packageData = packagePayload.getJSONObject("packageData");
                // The server's session id replaces packageSid in memory and in preferences, so the
                // next add and the notify call use it.
                packageSid = packagePayload.getString("pkgsessionid");
                editor.putString("packageSessionId", packagePayload.getString("pkgsessionid"));
                editor.apply();
                // Local timestamp in day-month-year order with a 12-hour clock, since "hh" has no
                // AM/PM marker.
                String currentDateTimeString = DateFormat.format("dd-MM-yyyy hh:mm:ss", new Date()).toString();

                PackageHistory ph =new PackageHistory();
                // Stores the server's view of the package locally, together with the local and
                // server session ids.
                ph.addPackage(
                        packageData.getString("pkgTrackingNum"),
                        packageData.getString("pkgResidentName"),
                        packageData.getString("pkgUnitNumber"),
                        packageData.getString("packageCarrier"),
                        packageData.getInt("pkgIsUrgent"),
                        packageData.getInt("pkgIsHeavy"),
                        packageData.getInt("pkgIsPerishable"),
                        packageData.getInt("pkgIsFragile"),
                        packageData.getString("pkgComment"),
                        currentDateTimeString,
                        packageData.getString("pkgCid"),
                        localPkgSid,
                        packageSid,
                        this.getContext());


                // The id of the row just inserted is read right away and used for the three record
                // updates below.
                int lastRecordInserted = ph.getLastRecord(this.getContext());

                // Clears the form and reloads the list from storage so the new package appears.
                clearFields();
                packageHistoryData.clear();
                packageAdapter.setPosition( PackageHistory.getAllPackages(this.getContext()) );
                packageHistoryData.addAll(PackageHistory.getAllPackages(this.getContext()) );
                packageAdapter.notifyDataSetChanged();
                // Marks the local row with the server's pkgrid, a sent flag of "1" and the current
                // session id.
                ph.updatePkgrecord("pkgrid", packagePayload.getString("pkgrid"), lastRecordInserted, this.getContext());
                ph.updatePkgrecord("is_sent_to_server", "1", lastRecordInserted, this.getContext());
                ph.updateSessionId(packageSid, lastRecordInserted, this.getContext());

                // A label is made only when a printer IP is stored, whether or not the printer is
                // marked as USB.
                if(!printerip.equals("")) {
                    //Use current values to generate label
                    //Add current object to the object that is in package.
                    Log.d("ASYNC_TASK","PACKAGES PRINTER");
                    // While a print is RUNNING this package's label is not queued, so it gets no
                    // label.
                    if (printThread != null && printThread.getStatus()== AsyncTask.Status.RUNNING) {
                        swal = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                        swal.setTitleText("Printer is busy");
                        swal.setContentText("Please wait for current \n label to finish printing.");
                        swal.show();
                    } else {
                        pkgLabels           = new PackageLabels();
                        // The tracking number is read from the payload's "trackingnum", while the
                        // unit and name come from packageData.
                        pkgLabels.setTrackingNumber(packagePayload.getString("trackingnum"));
                        pkgLabels.setUnitNumber(packageData.getString("pkgUnitNumber"));
                        pkgLabels.setLabelResidentName(packageData.getString("pkgResidentName"));
                        pkgLabels.setBuildingName(buildingName);
                        pkgLabels.setLabelDate(packagePayload.getString("pkgDate"));
                        pkgLabels.setLabelTime(packagePayload.getString("pkgTime"));

                        packageLabelList.add(pkgLabels);
                        // PingDevice reports the printer's reachability to onTaskComplete, which
                        // prints every queued label.
                        new PingDevice(this, printerip).execute();
                    }
                }

            }else{
                // A non-200 code with the error flag false still shows the server's error_message.
                swal = new SweetAlertDialog(this.getContext(), SweetAlertDialog.ERROR_TYPE);
                swal.setTitleText("Unable to Add Package");
                swal.setContentText(error_message);
                swal.show();
            }
        }else{
            swal = new SweetAlertDialog(this.getContext(), SweetAlertDialog.ERROR_TYPE);
            swal.setTitleText("Unable to Add Package");
            swal.setContentText(error_message);
            swal.show();
        }

    }

    // Send Packages From Bulk
    //When requests are dispatched it gives a sid which is used to group them
    private void sendNotificationResponse(JSONObject response){
        // Closes the progress dialog opened by the notify click.
        swal.dismissWithAnimation();
        try{
            boolean error = response.getBoolean("error");
            String error_message = response.getString("error_message");

            if(!error){
                JSONObject topResponse = response.getJSONObject("response");
                PackageHistory ph =new PackageHistory();
                // On success every local package is removed and the list is reloaded from the now
                // empty storage.
                ph.removeAllPackage(this.getContext());
                packageHistoryData.clear();
                packageAdapter.setPosition( PackageHistory.getAllPackages(this.getContext()) );
                packageHistoryData.addAll(PackageHistory.getAllPackages(this.getContext()) );
                packageAdapter.notifyDataSetChanged();

                // The reply's new sessionid replaces packageSid, so the next adds are grouped
                // under it.
                packageSid = topResponse.getString("sessionid");
                editor.putString("packageSessionId", packageSid);
                editor.apply();

                swal = new SweetAlertDialog(this.getContext(), SweetAlertDialog.SUCCESS_TYPE);
                swal.setTitleText("Package Notifications Sent");
                swal.setCancelable(false);
                swal.show();
            }else{
                swal = new SweetAlertDialog(this.getContext(), SweetAlertDialog.ERROR_TYPE);
                swal.setTitleText("Unable to send notifications");
                swal.setContentText(error_message);
                swal.setCancelable(false);
                swal.show();
            }

        }catch(JSONException ex){
            ex.printStackTrace();
            swal = new SweetAlertDialog(this.getContext(), SweetAlertDialog.ERROR_TYPE);
            swal.setTitleText("Unable to send notifications");
            swal.setContentText("An Application error is preventing sending Notifications");
            swal.setCancelable(false);
            swal.show();
            Crashlytics.logException(ex);

        }
    }

    /**
     * Returns the x position that centres str on a 375 px wide label at the given text size. For
     * example, text 75 px wide gives (375 - 75) / 2 = 150. Text wider than 375 px gives a negative
     * x. The paint is left at that size.
     */
    private int getCenterPos(String str, Paint paint, int height){
        int pixelWidth = 375;
        Rect bounds = new Rect();
        paint.setTextSize(height);
        paint.getTextBounds(str,0,str.length(),bounds);
        int width = bounds.width();
        int x = (pixelWidth - width)/2;
        return x;
    }

    /**
     * Returns the x position that leaves an 80 px right margin on the 375 px label. Example: 200
     * px of text gives 375 - 200 - 80 = 95. The width is measured at text size 16, the size it is
     * drawn at, and the paint stays at that size.
     */
    private int getRightAlignPos(String str, Paint paint){
        int pixelWidth = 375;
        Rect bounds = new Rect();
        paint.setTextSize(16);
        paint.getTextBounds(str,0,str.length(),bounds);
        int width = bounds.width();
        int x = (pixelWidth - width - 80);
        return x;
    }

    /**
     * Draws the label on a white 375 by 320 bitmap: the building name centred at y 30, the
     * resident name at size 35, the tracking number at size 18, the unit number centred at size
     * 100, and the date and time right-aligned near the bottom. It then saves the image and starts
     * printing it.
     */
    private void createLabel(String trackingNum, String labelTime, String labelDate, String residentName, String unitNum, String buildingName, int label_array_id){
        int width=375;int height = 320;

        final Bitmap imageCreator = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(imageCreator);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // getCenterPos already sets the size to 18; the setTextSize call that follows keeps the
        // draw size explicit.
        int nameStartPos = getCenterPos(buildingName,paint,18);
        paint.setTextSize(18);
        canvas.drawText(buildingName,nameStartPos,30,paint);

        paint.setTextSize(35);
        canvas.drawText(residentName,15,80, paint);

        paint.setTextSize(18);
        canvas.drawText("Tracking #: "+trackingNum,15,100, paint);

        // The unit number is measured at the same size 100 that it is drawn at, so the centring
        // matches the drawn width.
        int unitStartPos = getCenterPos(unitNum,paint, 100); //Unit number, paint, and initial text size.
        paint.setTextSize(100);
        canvas.drawText(unitNum,unitStartPos,220, paint);

        //Start from right part of image
        String dateandTime = labelDate+" "+labelTime;

        // The paint is still at size 100 from the unit number; getRightAlignPos resets it to 16
        // before measuring.
        int rightAlignPosition = getRightAlignPos(dateandTime, paint);
        paint.setTextSize(16);
        canvas.drawText(labelDate+" "+labelTime,rightAlignPosition,300, paint);
        // label_array_id is the label's index in packageLabelList and is passed on to PrintThread.
        saveImage(imageCreator, label_array_id);

    }

    public void saveImage(Bitmap finalBitmap, int label_array_id) {
        // Images go to a Barcodes folder on external storage, which is created on first use.
        String file_path     = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Barcodes/";
        try{
            File dir     = new File(file_path);
            if(!dir.exists()){
                dir.mkdirs();
            }
            Random random = new Random();
            // The file name uses a random number from 0 to 9999. If that name already exists,
            // createNewFile returns false and the stream overwrites the file.
            int myRandomNumber = random.nextInt(10000);

            String nameOfImage = "Image-" + myRandomNumber +".jpeg";

            File file = new File(file_path, nameOfImage);
            file.createNewFile();
            // The stream closes even when compress or flush fails.
            try (OutputStream fOut = new FileOutputStream(file)) {
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
            }

            // Starts printing this image with orientation 1 and printer status true, and records
            // it as the latest print task.
            printThread = new RapidPackageEntryFragment.PrintThread(printermodel, printertype, 1, nameOfImage, true, printerip, printermac, label_array_id, isPrinterUsb, this);
            printThread.execute();

        }catch (Exception att){
            Crashlytics.logException(att);
        }
    }

    /*
    * Receiving reachability status from PingDevice
    * */
    @Override
    public void onTaskComplete(Boolean result) {
        // When the printer is not reachable nothing is printed, and the labels stay queued. When
        // it is reachable, every queued label is drawn and given its own PrintThread. Each execute
        // call uses the serial executor, so the prints run one after another.
        if(result){
           for(int r=0;r<packageLabelList.size();r++){
               PackageLabels currentLabel = packageLabelList.get(r);
               String trackingNumber    = currentLabel.getTrackingNum();
               String residentName      = currentLabel.residentName;
               String unitNumber        = currentLabel.unitNumber;
               String buildingName      = currentLabel.buildingName;
               String labelDate         = currentLabel.labelDate;
               // r is passed as the label index; PrintThread reads the label at that index when it
               // is constructed.
               createLabel(trackingNumber, currentLabel.labelTime, labelDate, residentName, unitNumber, buildingName, r);
           }
        }
    }

    /**
     * Prints one saved label image in the background. It keeps only a weak reference to the
     * fragment, so a finished print does not hold a screen that has been left.
     */
    private static class PrintThread extends AsyncTask<String, Void, String> {
        private String  pModel, pType, lName; //Printer Model, Printer Type, and Label Name
        private Boolean pStatus;
        private String  pIp,pMac;
        private int     pOrientation; //Label orientation
        private Boolean isPrinterUsb;
        private PackageLabels label;

        private WeakReference<RapidPackageEntryFragment> fragmentReference;

        PrintThread(String printerModel, String printerType, int printerOrientation, String labelName, Boolean printerStatus, String pip, String pmac, int labelIndex, Boolean pusb, RapidPackageEntryFragment context){
            this.pModel    = printerModel; this.pType    = printerType; this.lName     = labelName;
            this.pStatus   = printerStatus; this.pIp      = pip;             this.pMac      = pmac;
            this.pOrientation = printerOrientation;
            // Keeps the label object rather than the index, so onPostExecute removes it by
            // identity even if the list has changed since.
            this.label = context.packageLabelList.get(labelIndex);
            this.isPrinterUsb = pusb;
            fragmentReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... strings) {
            Print pt = new Print();
            pt.setPrinterModel(pModel);
            pt.setLabelTyp(pType);
            pt.setLabelOrientation(pOrientation);
            pt.setLabelName(lName);
            pt.setPrinterStatus(pStatus);
            pt.setPrinterIP(pIp);
            pt.setPrinterMac(pMac);
            pt.setIsPrinterUsb(isPrinterUsb);
            // printLabel returns a string that PrintErrors interprets in onPostExecute.
            return pt.printLabel();
        }

        @Override
        protected void onPostExecute(final String printerError) {
            RapidPackageEntryFragment fragment = fragmentReference.get();
            // The screen may have been left while the label printed.
            if (fragment == null || !fragment.isAdded()) {
                return;
            }
            PrintErrors printErrors = new PrintErrors(printerError);
            if(fragment.packageLabelList.size()>0) {
                // Drops the label that was at the given index when the task was created; earlier
                // removals may have moved it.
                fragment.packageLabelList.remove(label); //Removes the printed label from the list
            }

            //Display messages
            if(printErrors.getErrorStatus()){
                fragment.swal = new SweetAlertDialog(fragment.getContext(), SweetAlertDialog.WARNING_TYPE);
                fragment.swal.setTitleText("Unable to print label");
                fragment.swal.setContentText(printErrors.errorMessage());
                fragment.swal.show();
            }
        }
    }

    /**
     * Runs one HTTP call off the UI thread and hands the JSON reply back to the fragment. The
     * action number picks the handler: 1 for a search, 2 for an add, 3 for notifications; any
     * other number, such as the 0 used by deletePackage, leaves the reply unhandled.
     */
    private static class CustomAsyncTask extends AsyncTask<JSONObject, Void, JSONObject>{
        private ContentValues cPairs;
        private String theApiCall;
        private WeakReference<RapidPackageEntryFragment> fragmentReference;
        private int actiontyp;

        CustomAsyncTask(ContentValues cv, String packageapi, RapidPackageEntryFragment rapidPackageEntryFragment, int action_type){
            this.cPairs = cv;
            this.theApiCall = packageapi;
            this.fragmentReference = new WeakReference<>(rapidPackageEntryFragment);
            this.actiontyp = action_type;
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            Log.d("ASYNC_TASK","Do In background");
            JSONObject returnObject;
            try {
                // Failures below are turned into a reply with error true and response_code 500, so
                // the handlers show it through their normal error branch.
                returnObject =  HttpConUtil.HttpConnect(this.cPairs, this.theApiCall);
            } catch (SocketTimeoutException e) {
                returnObject = new JSONObject();
                try {
                    returnObject.put("error", true);
                    returnObject.put("error_message", "Unable to connect to network");
                    returnObject.put("response_code", 500);
                } catch (JSONException je) {
                    Crashlytics.logException(e);
                }
            } catch (IOException e) {
                returnObject = new JSONObject();
                try {
                    returnObject.put("error", true);
                    returnObject.put("error_message", "IO Exception " + e.toString());
                    returnObject.put("response_code", 500);
                } catch (JSONException je) {
                    Crashlytics.logException(e);
                }
            } catch (JSONException e) {
                returnObject = new JSONObject();
                try {
                    returnObject.put("error", true);
                    returnObject.put("error_message", "JSON Exception : " + e.toString());
                    returnObject.put("response_code", 500);
                } catch (JSONException je) {
                    Crashlytics.logException(e);
                }
            }
            return returnObject;
        }

        @Override
        protected void onPostExecute(JSONObject returnObject) {
            RapidPackageEntryFragment myf = fragmentReference.get();
            // The screen may have been left while the request ran.
            if (myf == null || !myf.isAdded()) {
                return;
            }
            try {
                switch (actiontyp) {
                    case 1:
                        // Drops any search reply whose lastRequest is not the latest counter
                        // value; for example, if searches 4 and 5 are in flight, only the reply to
                        // 5 fills the grid.
                        if (cPairs.getAsInteger("lastRequest") == myf.lastRequestD) {
                            myf.residentResponse(returnObject);
                        }
                        break;

                    case 2: Log.d("ASYNC_TASK","On Post"); myf.addPackageRequest(returnObject); break;

                    case 3: myf.sendNotificationResponse(returnObject); break;

                    default:
                        break;
                }
            } catch (JSONException je) {
                Crashlytics.logException(je);
            }
        }
    }

    @Override
    public void setResidentSelector(String packageUid, String residentName, String packageCid) {
        this.packageCid = packageCid;
        this.packageUid = packageUid;
        ((EditText) rootview.findViewById(R.id.unit)).setText(String.format("%s - %s", packageUid, residentName));
        // Clears the result grid so the picked resident's text replaces the list.
        residentGrid.setAdapter(null);
    }

    //List Callbacks
    @Override
    public void deletePackage(int signoutType, int recId) {
        PackageHistory ph = new PackageHistory();
        String packageId = ph.getPackageById(recId, this.getContext());
        ph.removePackage(recId, this.getContext());
        packageHistoryData.clear();
        packageAdapter.setPosition( PackageHistory.getAllPackages(this.getContext()) );
        packageHistoryData.addAll(PackageHistory.getAllPackages(this.getContext()) );
        packageAdapter.notifyDataSetChanged();

        ContentValues cv = new ContentValues();
        cv.put("aid",       adminid);
        cv.put("mid",       masterid);
        cv.put("pkgid",     packageId);
        CustomAsyncTask caf = new CustomAsyncTask(cv,"package/removePackage", RapidPackageEntryFragment.this, 0);
        caf.execute();
    }

    @Override
    public void viewPkgOpts(int signoutType, int recId) {
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        View pkginfo = inflater.inflate(R.layout.package_record, null);
        final Button prtLabel = pkginfo.findViewById(R.id.dg_prtlbl);
        TextView tn  = pkginfo.findViewById(R.id.dg_trknum);
        ImageButton mclose = pkginfo.findViewById(R.id.dg_closebtn);

        PackageHistory ph = new PackageHistory();
        ph.getPackageById(recId, this.getContext());
        tn.setText(ph.gettrackingNum(recId,this.getContext()));


        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getContext());
        alertDialog.setView(pkginfo);
        alertDialog.setCancelable(false);
        final AlertDialog dg = alertDialog.create();
        dg.show();

        prtLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        mclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button is the only way out of the dialog, because it was built with
                // setCancelable(false).
                dg.dismiss();
            }
        });
    }
}
