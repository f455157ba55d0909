/*
 * Shows the dashboard screen. It reads session ids and feature flags from the "MyPrefsFile"
 * preferences, wires navigation buttons that swap fragments into R.id.mainFragment, and loads the
 * dashboard list in the background. onCreateView registers a callback through intOnTaskComplete
 * before it starts GetDashboard; GetDashboard's onPostExecute hands the JSON to that callback,
 * which passes it to viewDashRecords to refill the adapter. The ids are copied into static fields
 * because the static GetDashboard task reads those rather than instance state. Adapter callbacks
 * start ApiConnect or UpdateVisitorStatus, which post updates and discard the reply.
 */
package com.garlato.dashlite.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;
import com.garlato.dashlite.R;
import com.garlato.dashlite.activity.AppMainActivity;
import com.garlato.dashlite.adapter.DashBoardRequestAdapter;
import com.garlato.dashlite.models.DashBoardRequest;
import com.garlato.dashlite.util.HttpConUtil;
import com.garlato.dashlite.util.OnTaskCompleted;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives adapter callbacks through onMethodCallback and updateVisitorStatus. onTaskCompleted
 * here parses a result the same way the anonymous listener registered in onCreateView does.
 */
public class DashboardFragment extends Fragment implements DashBoardRequestAdapter.AdapterCallback,OnTaskCompleted {

    public String adminid;
    public String masterid;
    public String isVisitor;
    public String isPackage;
    /**
     * Static copies of the ids, shared by every instance, so the instance that ran onCreateView
     * last decides what GetDashboard sends.
     */
    private static String admin_id;
    private static String master_id;
    public DashBoardRequestAdapter dashadapter;
    public SweetAlertDialog swal;
    public GridView dashboardRequestList;
    public Context myctx;
    public TextView norequeststitle;
    public String versionName;

    /**
     * This is static, so every DashboardFragment shares one listener. GetDashboard reports to
     * whichever instance registered last, and to none once that instance's view is destroyed.
     */
    private static OnTaskCompleted listener;
    /**
     * The listener this instance registered, so onDestroyView drops only its own.
     */
    private OnTaskCompleted ownListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        myctx = activity;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v= inflater.inflate(R.layout.dashboard_activity, container, false);
        // Missing ids default to the text "NULL" and missing flags default to "0". Each flag below
        // counts as on only when it is exactly "1".
        SharedPreferences prefs=this.getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        adminid=prefs.getString("aid", "NULL");
        masterid=prefs.getString("bid","NULL");
        isVisitor=prefs.getString("isVisitor","0");
        isPackage=prefs.getString("isPackage","0");
        String isPkgEntry = prefs.getString("pkgEntry","NULL");
        String signoutPkgList = prefs.getString("signoutPkgs", "NULL");
        // Must be assigned before GetDashboard runs, because its doInBackground reads these
        // statics as "mid" and "aid".
        master_id = masterid;
        admin_id=adminid;

        ArrayList<DashBoardRequest> dash_items = new ArrayList<DashBoardRequest>();

        // The adapter starts empty and gets this fragment as its callback. viewDashRecords fills
        // it only after a successful fetch.
        dashadapter = new DashBoardRequestAdapter(getActivity(), dash_items, this,masterid);

        ImageButton home= v.findViewById(R.id.pkgmgmt_home);
        ImageButton preEntry= v.findViewById(R.id.pkgmgmt_rpe);
        ImageButton packageList= v.findViewById(R.id.pkgmgmt_grid);
        ImageButton settings = v.findViewById(R.id.pkgmgmt_settings_main);
        ImageButton webportal = v.findViewById(R.id.webportal_btn_view);
        ImageButton profile = v.findViewById(R.id.profile_directory);
        norequeststitle = v.findViewById(R.id.no_requets_dash);

        dashboardRequestList = v.findViewById(R.id.grid_view);

        // Any value other than "1", including the "NULL" default, hides the rapid-entry button.
        if(isPkgEntry.equals("1")){
            preEntry.setVisibility(View.VISIBLE);
        }else {
            preEntry.setVisibility(View.GONE);
        }

        if(signoutPkgList.equals("1")){
            packageList.setVisibility(View.VISIBLE);
        }else {
            packageList.setVisibility(View.GONE);
        }

        // Hidden whatever the preferences say. The listener set further down only fires if some
        // other code makes the button visible again.
        webportal.setVisibility(View.GONE);

        packageList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.mainFragment, PackageMgmtFragment.newInstance(), "PKG_GRID")
                        .commit();
            }
        });

        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Replaces this screen with a fresh DashboardFragment, so onCreateView runs again
                // and the dashboard is fetched anew.
                fragmentManager.beginTransaction()
                        .replace(R.id.mainFragment, DashboardFragment.newInstance(), "DASH_HOME")
                        .commit();
            }
        });

        preEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.mainFragment, RapidPackageEntryFragment.newInstance(), "RPE_FRG")
                        .commit();
            }
        });

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Passes the fixed value 1 and the host activity to AppMainActivity; this fragment
                // does no navigation of its own here.
                AppMainActivity.showInputDialog(1,getActivity());
            }
        });

        webportal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.mainFragment, WebPortalFragment.newInstance(), "WEB_FRG")
                        .commit();
            }
        });

        // Without "profilePermission" equal to "1", the profile button is hidden and never gets a
        // listener.
        if(prefs.getString("profilePermission","0").equals("1")) {
            profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.mainFragment, ProfileListFragment.newInstance(), "PROF_FRG")
                            .commit();
                }
            });
        }else {
            profile.setVisibility(View.GONE);
        }

        // The listener has to be registered before the task starts, because
        // GetDashboard.onPostExecute reports only to a registered listener.
        intOnTaskComplete(new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(JSONObject retObj) {
                try{
                    viewDashRecords(retObj);
                }catch (JSONException e){
                    Crashlytics.logException(e);
                }
            }
        });
        // The fetch starts only when the device reports a connected network and
        // AppMainActivity.isAppConn is true. Otherwise swal holds an error dialog, no task runs,
        // and the grid stays empty. On the fetch path swal holds the progress dialog that
        // viewDashRecords dismisses.
        if(isNetworkAvailable()&&AppMainActivity.isAppConn){
            swal = new SweetAlertDialog(getActivity(),SweetAlertDialog.PROGRESS_TYPE);
            swal.setTitleText("Loading Results...");
            swal.show();
            new GetDashboard().execute();
        }else{
            swal = new SweetAlertDialog(getActivity(),SweetAlertDialog.ERROR_TYPE);
            swal.setTitleText("No Network Connection");
            swal.setContentText("Please check that your device and wireless network are active.");
            swal.show();
        }

        // Request code 1 is the case that onRequestPermissionsResult handles.
        if (ContextCompat.checkSelfPermission(getActivity(),
               Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }

        // versionName stays null if the package lookup throws.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        hideKeyboard(getContext());

        return v;

    }

    /**
     * Stores the listener both in the shared static, which GetDashboard reads, and in this
     * instance, so onDestroyView can tell whether the static still points to this fragment's
     * listener.
     */
    public void intOnTaskComplete(OnTaskCompleted taskListener) {
        listener = taskListener;
        ownListener = taskListener;
    }

    @Override
    public void onDestroyView() {
        // A fetch still running then reports to no one, unless a newer dashboard registered.
        if (listener == ownListener) {
            listener = null;
        }
        super.onDestroyView();
    }

    /**
     * Arguments are an empty Bundle, so the fragment gets nothing from its caller. Everything
     * comes from preferences in onCreateView.
     */
    public static DashboardFragment newInstance() {

        Bundle args = new Bundle();

        DashboardFragment fragment = new DashboardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The progress dialog is dismissed before parsing. "error", "response_code" and
     * "error_message" are all required, and getBoolean, getInt or getString throw JSONException if
     * one is missing. The error objects built by the tasks carry all three. Example: a socket
     * timeout yields error=true and 500, so the no-network dialog appears. error=false with a code
     * other than 200 changes nothing except closing the progress dialog.
     */
    public void viewDashRecords(JSONObject retObj)throws JSONException {
        swal.dismiss();
        boolean error = retObj.getBoolean("error");
        int resCode = retObj.getInt("response_code");
        String error_message = retObj.getString("error_message");
        if(!error){

            if(resCode==200){

                // Clearing only on the 200 path keeps the old rows when the server reports an
                // error.
                dashadapter.clear();

                JSONObject resObj=retObj.getJSONObject("response");
                JSONArray dashArray = resObj.getJSONArray("dashboard");
                int numrecords = resObj.getInt("numrecords");
                // numrecords only chooses which view is visible; the loop walks
                // dashArray.length(). With numrecords 0 the grid is hidden and the adapter is left
                // empty by the clear above.
                if(numrecords>0){
                    norequeststitle.setVisibility(View.GONE);
                    dashboardRequestList.setVisibility(View.VISIBLE);
                    dashboardRequestList.setAdapter(dashadapter);
                    for(int i = 0; i < dashArray.length(); i++) {

                        JSONObject jsonObject = dashArray.getJSONObject(i);

                        // Every key is required. A missing key throws out of the loop part way
                        // through, leaving the rows already added in the adapter; the exception
                        // reaches Crashlytics through the caller.
                        String recordid = jsonObject.getString("recordid");
                        String unitid = jsonObject.getString("unitid");
                        String cid = jsonObject.getString("cid");
                        String cname = jsonObject.getString("cname");
                        String rtype=jsonObject.getString("rtype");
                        String dcreated = jsonObject.getString("dcreated");
                        String visitorname = jsonObject.getString("visitorname");
                        String rstatus = jsonObject.getString("rstatus");
                        String vtype = jsonObject.getString("vtype");
                        String verifyId = jsonObject.getString("verifyId");
                        String haskey = jsonObject.getString("haskey");
                        int totalpkgs = jsonObject.getInt("totalpkgs");

                        String vstatus = jsonObject.getString("vstatus");
                        // The constructor order differs from the order the fields are read: record
                        // id, cname, unit id, cid, package count, created date, rtype, visitor
                        // name, rstatus, vstatus, haskey, verifyId, vtype.
                        DashBoardRequest dashboardrequest = new DashBoardRequest(recordid,cname,unitid,cid, totalpkgs,dcreated,rtype,visitorname,rstatus,vstatus,haskey,verifyId,vtype);
                        dashadapter.add(dashboardrequest);
                    }
                    hideKeyboard(getContext());
                }else{
                    norequeststitle.setVisibility(View.VISIBLE);
                    dashboardRequestList.setVisibility(View.GONE);
                }

            }
        }else{
            // Only a 500 error shows a dialog. Any other error code returns silently, with the
            // progress dialog already closed.
            if(resCode==500){
                swal = new SweetAlertDialog(getActivity(),SweetAlertDialog.ERROR_TYPE);
                swal.setTitleText("No Network connection");
                swal.show();
            }
        }
    }

    public String getIpAddress(){
        WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return String.format("%d.%d.%d.%d",
                (wm.getConnectionInfo().getIpAddress() & 0xff),
                (wm.getConnectionInfo().getIpAddress() >> 8 & 0xff),
                (wm.getConnectionInfo().getIpAddress() >> 16 & 0xff),
                (wm.getConnectionInfo().getIpAddress() >> 24 & 0xff));
    }

    /**
     * Returns false when there is no active network at all, not only when one is disconnected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Forces the window's soft input state to hidden, then dismisses an open keyboard if a focused
     * view with a window token exists. The context is cast to Activity. Any exception, such as a
     * ClassCastException or a null context, is caught and printed so that callers never fail here.
     */
    public void hideKeyboard(Context context) {
        try {
            ((Activity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if(((Activity)context).getCurrentFocus()!=null&&((Activity)context).getCurrentFocus().getWindowToken()!=null){
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(((Activity)context).getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Fires when a hardware keyboard becomes available, as a barcode scanner can appear. It
        // opens the input method picker and asks the user to switch the hardware keyboard off.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showInputMethodPicker();
            Toast.makeText(getActivity(), "Barcode Scanner detected. Please turn OFF Hardware/Physical keyboard to enable softkeyboard to function.",Toast.LENGTH_LONG).show();

        }
    }

    @Override
    public void onMethodCallback(String id) {
        // Sends the record id as "did" (method 1) to the updateDashboardRequest call. The reply is
        // discarded and the list is not refreshed.
        new ApiConnect(id, 1, masterid, adminid, "nines/updateDashboardRequest").execute();
    }
    @Override
    public void updateVisitorStatus(String id,String status) {
        // Posts the new visitor status for the record. As with onMethodCallback, the reply is
        // ignored and the list is not reloaded.
        new UpdateVisitorStatus(masterid, adminid, id,status).execute();
    }

    @Override
    public void onTaskCompleted(JSONObject retObj) {
         try{
         viewDashRecords(retObj);
         }catch (JSONException e){
             Crashlytics.logException(e);
         }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {

                }
            }
        }
    }

    /**
     * Static, so it holds no reference to a fragment. It reads the static ids and reports through
     * the static listener, and it ignores its execute arguments.
     */
    public static class GetDashboard extends AsyncTask<JSONObject, Void, JSONObject>{
        @Override
        protected JSONObject doInBackground(JSONObject... pdata){
            ContentValues values=new ContentValues();
            values.put("mid",master_id);
            values.put("aid",admin_id);
            try{
                return HttpConUtil.HttpConnect(values,"nines/getDashboard");
            }catch(java.net.SocketTimeoutException e){
                JSONObject retObj=new JSONObject();
                try{
                    retObj.put("error",true);
                    retObj.put("error_message","Unable to connect to Network ");
                    retObj.put("response_code",500);
                }catch(JSONException err){
                    Crashlytics.logException(e);
                }
                return retObj;
            }catch(IOException e){
                JSONObject retObj=new JSONObject();
                try{
                    retObj.put("error",true);
                    retObj.put("error_message","IO Exception " + e.toString());
                    retObj.put("response_code",500);
                }catch(JSONException err){
                    Crashlytics.logException(e);
                }
                return retObj;
            }catch(JSONException e){
                JSONObject retObj=new JSONObject();
                try{
                    retObj.put("error",true);
                    retObj.put("error_message","JSON Exception : " + e.toString());
                    retObj.put("response_code",500);
                }catch(JSONException err){
                    Crashlytics.logException(e);
                }
                return retObj;
            }

        }
        @Override
        protected void onPostExecute(JSONObject result){
            // Runs on the main thread. If onDestroyView cleared the listener, the result is
            // dropped.
            if (listener != null) {
                listener.onTaskCompleted(result);
            }
        }
    }

    /**
     * method 1 adds the record id as "did"; any other value sends only "mid" and "aid". apiCall
     * names the endpoint passed to HttpConUtil.HttpConnect.
     */
    private static class ApiConnect extends AsyncTask<JSONObject, Void, JSONObject>{
        private String dashboardid;
        private int method;
        private String masterid;
        private String adminid;
        private String apiCall;
        ApiConnect(String dashboardid, int method, String masterid, String adminid, String apiCall){
            this.dashboardid = dashboardid;
            this.masterid = masterid;
            this.adminid = adminid;
            this.method = method;
            this.apiCall = apiCall;
        }
        @Override
        protected JSONObject doInBackground(JSONObject... pdata){
            ContentValues values=new ContentValues();
            if(this.method==1){
                values.put("did",dashboardid);
            }
            values.put("mid",masterid);
            values.put("aid",adminid);
            try{
                return HttpConUtil.HttpConnect(values,apiCall);
            }catch(java.net.SocketTimeoutException e){
                JSONObject retObj=new JSONObject();
                try{
                    retObj.put("error",true);
                    retObj.put("error_message","Unable to connect to Network ");
                    retObj.put("response_code",500);
                }catch(JSONException err){
                    Crashlytics.logException(e);
                }
                return retObj;
            }catch(IOException e){
                JSONObject retObj=new JSONObject();
                try{
                    retObj.put("error",true);
                    retObj.put("error_message","IO Exception " + e.toString());
                    retObj.put("response_code",500);
                }catch(JSONException err){
                    Crashlytics.logException(e);
                }
                return retObj;
            }catch(JSONException e){
                JSONObject retObj=new JSONObject();
                try{
                    retObj.put("error",true);
                    retObj.put("error_message","JSON Exception : " + e.toString());
                    retObj.put("response_code",500);
                }catch(JSONException err){
                    Crashlytics.logException(e);
                }
                return retObj;
            }
        }
        /**
         * The response, including any error object built above, is discarded.
         */
        @Override
        protected void onPostExecute(JSONObject result){
        }
    }

    /**
     * Always sends the record id and new status together with the two ids to the visitorUpdate
     * call, and maps failures the same way GetDashboard does.
     */
    private static class UpdateVisitorStatus extends AsyncTask<JSONObject, Void, JSONObject>{
        private String dashboardid;
        private String visitorStatus;
        private String masterid;
        private String adminid;
        UpdateVisitorStatus(String masterid, String adminid, String dashboardid, String visitorStatus){
            this.masterid = masterid;
            this.adminid = adminid;
            this.dashboardid = dashboardid;
            this.visitorStatus = visitorStatus;
        }
        @Override
        protected JSONObject doInBackground(JSONObject... pdata){
            ContentValues values=new ContentValues();
            values.put("mid",masterid);
            values.put("aid",adminid);
            values.put("did",dashboardid);
            values.put("vstatus",visitorStatus);
            try{
                return HttpConUtil.HttpConnect(values,"nines/visitorUpdate");
            }catch(java.net.SocketTimeoutException e){
                JSONObject retObj=new JSONObject();
                try{
                    retObj.put("error",true);
                    retObj.put("error_message","Unable to connect to Network ");
                    retObj.put("response_code",500);
                }catch(JSONException err){
                    Crashlytics.logException(e);
                }
                return retObj;
            }catch(IOException e){
                JSONObject retObj=new JSONObject();
                try{
                    retObj.put("error",true);
                    retObj.put("error_message","IO Exception " + e.toString());
                    retObj.put("response_code",500);
                }catch(JSONException err){
                    Crashlytics.logException(e);
                }
                return retObj;
            }catch(JSONException e){
                JSONObject retObj=new JSONObject();
                try{
                    retObj.put("error",true);
                    retObj.put("error_message","JSON Exception : " + e.toString());
                    retObj.put("response_code",500);
                }catch(JSONException err){
                    Crashlytics.logException(e);
                }
                return retObj;
            }
        }
        @Override
        protected void onPostExecute(JSONObject result){
        }
    }
}
