/*
 * Hosts the app's screens in one fragment container, keeps a socket.io connection to a server, and
 * checks network reachability every 15 seconds. The check loop runs on the main thread through
 * handler. It toggles an offline banner, pings a server endpoint through PingServer, and reports
 * outages. Socket connect, disconnect and error events are reported the same way: each change is
 * appended to a daily log file with Util.openFile, and some also go out as Slack messages through
 * SendSlack. Incoming "event" messages update the dashboard fragment when it is visible and
 * addressed to it. onPause stops the loop and that listener, onResume restarts both, and onDestroy
 * tears everything down; static fields carry state between the loop, the listeners and the
 * background tasks.
 */
package com.garlato.dashlite.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;
import com.garlato.dashlite.R;
import com.garlato.dashlite.adapter.DashBoardRequestAdapter;
import com.garlato.dashlite.fragments.DashboardFragment;
import com.garlato.dashlite.fragments.PackageMgmtFragment;
import com.garlato.dashlite.fragments.ProfileListFragment;
import com.garlato.dashlite.fragments.RapidPackageEntryFragment;
import com.garlato.dashlite.fragments.WebPortalFragment;
import com.garlato.dashlite.models.DashBoardRequest;
import com.garlato.dashlite.models.Ping;
import com.garlato.dashlite.util.HttpConUtil;
import com.garlato.dashlite.util.PingCon;
import com.garlato.dashlite.util.SocketIOClient;
import com.garlato.dashlite.util.Util;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AppMainActivity extends FragmentActivity {

    /**
     * Starts true, so the first successful check sends no reconnect message; a NO_CONNECTION
     * result sets it false, and the next NETWORK result flips it back and sends one message.
     */
    public static boolean isAppConn = true;
    public Socket mySocket;
    /**
     * Set in onCreate before the check thread starts; the check loop passes it to PingCon.ping.
     */
    public static AppMainActivity mContext;
    /**
     * Created while the activity is constructed on the main thread, so every posted check runs
     * there and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Null until the first check has run and stored itself here; onPause removes it and onResume
     * posts it again.
     */
    private Runnable runnable;
    /**
     * Milliseconds before the first check and between later checks.
     */
    private int delay = 15000;
    public String admin_id;
    /**
     * False until the first socket connect.
     */
    public boolean executeOnResume = false;
    /**
     * String form of the first argument of the last disconnect event, written into the log line.
     */
    public String socketDisconnectReason;
    /**
     * Log file name built once in onCreate from Util.getDate, so this activity keeps writing to
     * the same file after the date changes.
     */
    public String currentFile;
    public String socketAddress;
    public String deviceSerial;
    /**
     * Date.toString of the first failed check in an outage, quoted in the message sent when the
     * network returns.
     */
    public String offlineTime;
    /**
     * Set only on the first disconnect after a connected state, so repeated disconnect events keep
     * the outage start.
     */
    public String socketOffLineTime;
    /**
     * Starts true, so the first connect sends only the "Connected" message and not the disconnect
     * report.
     */
    public boolean isSocketConnected = true;
    /**
     * Payload of the next Slack message. Callers fill a new object and hand it to the SendSlack task
     * they start, so a later message does not replace one still waiting to be sent.
     */
    public static JSONObject slackContentData;
    /**
     * Request body for the ping call; rebuilt on the main thread before each PingServer task and
     * read by pingServer on the background thread.
     */
    public static ContentValues pingValues;
    /**
     * Runs pingServer off the main thread; the weak reference avoids holding the activity while
     * the request runs.
     */
    private static class PingServer extends AsyncTask<JSONObject, Void, JSONObject> {

        private WeakReference<AppMainActivity> activityReference;

        PingServer(AppMainActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            // The ping result is not used; onPostExecute below is empty.
            return activityReference.get().pingServer();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
        }
    }

    //this class for sending slack notifications
    private static class SendSlack extends AsyncTask<JSONObject, Void, JSONObject> {

        private WeakReference<AppMainActivity> activityReference;

        SendSlack(AppMainActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            // connectToSlack is static, so sending needs no activity; only the response handling
            // does.
            return connectToSlack(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            AppMainActivity activity = activityReference.get();
            // If the activity has been collected, the response is dropped and not logged.
            if (activity != null) {
                activity.slackResponse(result);
            }
        }
    }
    /**
     * Only posts the first check onto handler and then ends; every check after that runs on the
     * main thread and posts the next one itself.
     */
    public class ConnectivityCheck extends Thread{
        public void run(){
            handler.postDelayed(new Runnable(){
                public void run(){
                    Date datef = new Date();
                    DateFormat.format("MM-dd-yyyy hh:mm:ss", datef);

                    try {
                        Ping ping;
                        // Only the two net values tested below change the state or the banner; any
                        // other value just logs and reschedules.
                        ping = PingCon.ping(new URL("https://www.google.com:443/"), mContext);

                        if (ping.net.equals("NETWORK")) {
                            // Runs only on the change from offline to online, so one log line and
                            // one Slack message mark each recovered outage.
                            if (isAppConn != true) {
                                isAppConn = true;
                                Util.openFile(datef+" - Application connected to the network.\n", currentFile);
                                //send slack notification here
                                slackContentData = new JSONObject();
                                try {
                                    String sendMsg = "Device with serial # went offline on  " + offlineTime+".";
                                    slackContentData.put("text", sendMsg);
                                    new SendSlack(AppMainActivity.this).execute(slackContentData);
                                }catch (JSONException je){
                                    Crashlytics.logException(je);
                                }
                            }  //this is for ping server call
                            // Rebuilt on every online check, so a ping is sent to the server about
                            // every 15 seconds while the network is up.
                            pingValues = new ContentValues();
                            pingValues.put("serialnum", "");

                            new PingServer(AppMainActivity.this).execute();

                            // The banner view id is used as spelled in the layout.
                            ConstraintLayout networkDisconnected = findViewById(R.id.network_disconnet);
                            networkDisconnected.setVisibility(View.GONE);
                        } else if (ping.net.equals("NO_CONNECTION")) {
                            // Only the first failed check of an outage stores the time, so
                            // offlineTime marks when the outage began.
                            if (isAppConn) {
                                offlineTime = datef.toString();
                            }
                            isAppConn = false;
                            Util.openFile(datef+" - Application did not connect to the network.\n", currentFile);
                            ConstraintLayout networkDisconnected = findViewById(R.id.network_disconnet);
                            networkDisconnected.setVisibility(View.VISIBLE);
                        }
                        Log.d("PING", "IP : " + ping.ip + " | CNT " + ping.cnt + " | DNS " + ping.dns);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    // Storing the anonymous Runnable lets onPause and onResume stop and restart
                    // this loop; the repost runs after both outcomes and after a caught exception.
                    runnable = this;
                    handler.postDelayed(runnable, delay);
                }
            }, delay);
        }
    }

    /**
     * Posts pingValues to "nines/pingServer" through HttpConUtil.HttpConnect. Each of the four
     * caught exception types becomes an object with error true, a message and response_code 500,
     * so the task gets a result instead of an exception.
     */
    private JSONObject pingServer(){
        try {
            return HttpConUtil.HttpConnect(pingValues, "nines/pingServer");
        } catch (SocketTimeoutException e) {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("error", true);
                jObj.put("error_message", "Unable to connect to network");
                jObj.put("response_code", 500);
            } catch (JSONException eb) {
                Crashlytics.logException(eb);
            }
            return jObj;
        } catch (IOException e) {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("error", true);
                jObj.put("error_message", "IO Exception " + e.toString());
                jObj.put("response_code", 500);
            } catch (JSONException eb) {
                Crashlytics.logException(eb);
            }
            return jObj;
        } catch (JSONException e) {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("error", true);
                jObj.put("error_message", "JSON Exception : " + e.toString());
                jObj.put("response_code", 500);
            } catch (JSONException eb) {
                Crashlytics.logException(eb);
            }
            return jObj;
        } catch (NullPointerException e) {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("error", true);
                jObj.put("error_message", "JSON NULL Exception : " + e.toString());
                jObj.put("response_code", 500);
            } catch (JSONException eb) {
                Crashlytics.logException(eb);
            }
            return jObj;
        }
    }

    /**
     * Same error mapping as pingServer, but sends the given payload through
     * HttpConUtil.SlackWebHook; it is static so SendSlack can call it without the activity.
     */
    private static JSONObject connectToSlack(JSONObject content){
        try {
            return HttpConUtil.SlackWebHook(content);
        } catch (SocketTimeoutException e) {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("error", true);
                jObj.put("error_message", "Unable to connect to network");
                jObj.put("response_code", 500);
            } catch (JSONException eb) {
                Crashlytics.logException(eb);
            }
            return jObj;
        } catch (IOException e) {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("error", true);
                jObj.put("error_message", "IO Exception " + e.toString());
                jObj.put("response_code", 500);
            } catch (JSONException eb) {
                Crashlytics.logException(eb);
            }
            return jObj;
        } catch (JSONException e) {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("error", true);
                jObj.put("error_message", "JSON Exception : " + e.toString());
                jObj.put("response_code", 500);
            } catch (JSONException eb) {
                Crashlytics.logException(eb);
            }
            return jObj;
        } catch (NullPointerException e) {
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("error", true);
                jObj.put("error_message", "JSON NULL Exception : " + e.toString());
                jObj.put("response_code", 500);
            } catch (JSONException eb) {
                Crashlytics.logException(eb);
            }
            return jObj;
        }
    }

    /**
     * On the main thread, reads the "error" flag; a true flag appends the error message to the
     * log. A result without an "error" key makes getBoolean throw, and that goes to Crashlytics
     * instead.
     */
    private void slackResponse(JSONObject result){
        try {
            boolean error = result.getBoolean("error");
            if(error){
                String msg = result.getString("error_message");
                Date datef1 = new Date();
                DateFormat.format("MM-dd-yyyy hh:mm:ss", datef1);
                // Builds the file name from the date at call time, unlike currentFile, so late
                // responses go to the current day's file.
                String filename1 = "ninesdblite_" + Util.getDate() + ".txt";
                Util.openFile(datef1+" - Unable to send Slack notification : "+msg+"\n", filename1);
            }
        }catch (JSONException je){
            Crashlytics.logException(je);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set, so these calls come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.main_layout);
        SharedPreferences savedSession = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        // Missing keys come back as the string "NULL", not as null.
        admin_id = savedSession.getString("aid", "NULL");
        String buildingID = savedSession.getString("bid", "NULL");

        // Tags crash reports with the building id and the device's local IP.
        Crashlytics.setUserIdentifier("Building ID : "+buildingID+" With IP of : "+ Util.getLocalIpAddress());
        currentFile = "ninesdblite_" + Util.getDate() + ".txt";

        // A "dashlite.socket" system property replaces the default server address.
        socketAddress = System.getProperty("dashlite.socket", "https://socket-server.example:3000");
        // The connect, disconnect and error listeners are registered below, before connect() is
        // called at the end of onCreate.
        mySocket = SocketIOClient.get(getApplicationContext(),socketAddress).getSocket().open();
        // The normal start shows the dashboard under tag "DASH_HOME", the tag onNewMessage looks
        // up.
        if (!Settings.isComingfromSetting) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainFragment, DashboardFragment.newInstance(),"DASH_HOME").commit();
        }
        // When returning from Settings, the first set goingto flag picks the fragment; each flag
        // is cleared after use so it applies to one return only, and if no flag is set no fragment
        // is added.
        if(Settings.isComingfromSetting != null && Settings.isComingfromSetting ) {
            if(Settings.goingtoPackageMgmtFromSettings != null && Settings.goingtoPackageMgmtFromSettings ) {
                getSupportFragmentManager().beginTransaction().add(R.id.mainFragment, PackageMgmtFragment.newInstance(),"PKG_GRID").commit();
                Settings.goingtoPackageMgmtFromSettings = false;
            }else if(Settings.goingtoDashboardFromSettings != null && Settings.goingtoDashboardFromSettings ) {
                getSupportFragmentManager().beginTransaction().add(R.id.mainFragment, DashboardFragment.newInstance(),"DASH_HOME").commit();
                Settings.goingtoDashboardFromSettings = false;
            }else if(Settings.goingtoPackageEntryFromSettings != null && Settings.goingtoPackageEntryFromSettings ) {
                getSupportFragmentManager().beginTransaction().add(R.id.mainFragment, RapidPackageEntryFragment.newInstance(),"RPE_FRG").commit();
                Settings.goingtoPackageEntryFromSettings = false;
            }else if(Settings.goingtoWebPortalFromSettings != null && Settings.goingtoWebPortalFromSettings ) {
                getSupportFragmentManager().beginTransaction().add(R.id.mainFragment, WebPortalFragment.newInstance(),"WEB_FRG").commit();
                Settings.goingtoWebPortalFromSettings = false;
            }else if(Settings.goingtoResidentDirFromSettings != null && Settings.goingtoResidentDirFromSettings ) {
                getSupportFragmentManager().beginTransaction().add(R.id.mainFragment, ProfileListFragment.newInstance(),"PROF_FRG").commit();
                Settings.goingtoResidentDirFromSettings = false;
            }
        }

        mySocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                slackContentData = new JSONObject();
                // After a disconnect this sends a report with socketOffLineTime; the "Connected"
                // message below is sent on every connect, so a reconnect sends two messages.
                if(isSocketConnected == false){
                    try {
                        String sendMsg = "Device with serial # disconnected from socket on " + socketOffLineTime + ".";
                        slackContentData.put("text", sendMsg);
                        new SendSlack(AppMainActivity.this).execute(slackContentData);
                    }catch (JSONException je){
                        Crashlytics.logException(je);
                    }
                }
                isSocketConnected = true;
                // From now on onResume re-registers the "event" listener and the check loop after
                // each pause. The listener is taken off before it is added, so a reconnect or a
                // resume after an early connect leaves it registered once.
                executeOnResume = true;
                mySocket.off("event", onNewMessage).on("event", onNewMessage);
                // A new payload object, so the report task started just above keeps its own
                // content.
                slackContentData = new JSONObject();
                try {
                    String sendMsg = "Device with serial # "  + " Connected to socket on";
                    slackContentData.put("text", sendMsg);
                    new SendSlack(AppMainActivity.this).execute(slackContentData);
                }catch (JSONException je){
                    Crashlytics.logException(je);
                }
                Date datef2 = new Date();
                DateFormat.format("MM-dd-yyyy hh:mm:ss", datef2);
                Util.openFile(datef2+" - Application connected to the socket server.\n", currentFile);
            }
        }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Expects at least one argument; its string form is logged as the reason.
                socketDisconnectReason = args[0].toString();
                Date datef1 = new Date();
                DateFormat.format("MM-dd-yyyy hh:mm:ss", datef1);
                if(isSocketConnected == true) {
                    isSocketConnected = false;
                    socketOffLineTime = datef1.toString();
                }
                Util.openFile(datef1+" - Application disconnected from the socket server, response was "+socketDisconnectReason+".\n", currentFile);
            }
        }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // A failed attempt marks the socket down but leaves socketOffLineTime as it was,
                // so the next connect reports the earlier recorded time.
                isSocketConnected = false;
                String reason = args[0].toString();
                Date datef1 = new Date();
                DateFormat.format("MM-dd-yyyy hh:mm:ss", datef1);
                Util.openFile(datef1+" - Application failed to connect to the socket server, response was "+reason+".\n", currentFile);
            }
        });
        // Connects after all listeners are attached, then starts the check thread; the first check
        // runs after delay.
        mySocket.connect();
        ConnectivityCheck connectivityCheck = new ConnectivityCheck();
        connectivityCheck.start();

    }


    /**
     * Handles "event" messages on the main thread because it touches fragment views. A message is
     * used only when DASH_HOME is visible, "m" equals the fragment's masterid and "method" is "1".
     * For example, with masterid "12", {"m":"12","method":"1","call":"u"} reloads the dashboard,
     * while "m":"13" is ignored.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first argument must be a JSONObject; the cast fails otherwise.
                    JSONObject data = (JSONObject) args[0];
                    Log.d("SOCKETDATA",data.toString());
                    try {

                        Fragment dashFrg = getSupportFragmentManager()
                                .findFragmentByTag("DASH_HOME");
                        if(dashFrg != null && dashFrg.isVisible()){
                            String roomNumber = data.getString("m");
                            // Assumes the fragment in the container is the DashboardFragment and
                            // reads its list, adapter, title and flags directly.
                            GridView dashboardRequestList=((DashboardFragment)getSupportFragmentManager().findFragmentById(R.id.mainFragment)).dashboardRequestList;
                            DashBoardRequestAdapter dashadapter=((DashboardFragment)getSupportFragmentManager().findFragmentById(R.id.mainFragment)).dashadapter;
                            TextView norequeststitle=((DashboardFragment)getSupportFragmentManager().findFragmentById(R.id.mainFragment)).norequeststitle;
                            String isVisitor=((DashboardFragment)getSupportFragmentManager().findFragmentById(R.id.mainFragment)).isVisitor;
                            String isPackage=((DashboardFragment)getSupportFragmentManager().findFragmentById(R.id.mainFragment)).isPackage;

                            if (roomNumber.equals(((DashboardFragment) getSupportFragmentManager().findFragmentById(R.id.mainFragment)).masterid)) {
                                if (data.getString("method").equals("1")) {
                                    // Calls not listed below are ignored.
                                    switch (data.getString("call")) {
                                        case "nd":
                                            // Type "1" adds a visitor request in place; type "2"
                                            // reloads the whole dashboard instead.
                                            String didtype = data.getString("didtype");
                                            if(didtype.equals("1")) {
                                                 // Added only when the fragment shows visitors and
                                                 // the message's "a" matches the admin id stored at
                                                 // login.
                                                 if (isVisitor.equals("1") && admin_id.equals(data.getString("a"))) {
                                                    DashBoardRequest dashBoardRequestInfo = new DashBoardRequest(data.getString("did"), data.getString("cname"), data.getString("unitid"),
                                                            data.getString("contactid"), 0, data.getString("dcreated"), data.getString("rtype"),
                                                            data.getString("visitoname"), "1", data.getString("rstatus"), data.getString("haskey"),
                                                            data.getString("checkid"), data.getString("vtype"));

                                                    // With items shown, the new request goes to position
                                                    // 0 so the newest is first; with none, the grid is
                                                    // shown, the empty title hidden and the adapter
                                                    // attached before the item is added.
                                                    if (dashboardRequestList.getCount() > 0) {
                                                        dashadapter.insert(dashBoardRequestInfo, 0);
                                                        dashadapter.notifyDataSetChanged();
                                                    } else {
                                                        dashboardRequestList.setVisibility(View.VISIBLE);
                                                        norequeststitle.setVisibility(View.GONE);
                                                        dashboardRequestList.setAdapter(dashadapter);
                                                        dashadapter.add(dashBoardRequestInfo);
                                                    }
                                                }
                                            }else if(didtype.equals("2")){
                                                if(isPackage.equals("1")){
                                                    new DashboardFragment.GetDashboard().execute();
                                                }
                                            }
                                            break;
                                        case "u":
                                            new DashboardFragment.GetDashboard().execute();
                                            break;
                                        case "c":
                                            new DashboardFragment.GetDashboard().execute();
                                            break;
                                        case "s":
                                            new DashboardFragment.GetDashboard().execute();
                                            break;
                                        case "vu":
                                            new DashboardFragment.GetDashboard().execute();
                                            break;
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A missing key throws here, and the whole message is dropped after
                        // logging.
                        Crashlytics.logException(e);
                    }
                }
            });
        }
    };

    /**
     * Shows a pin dialog and compares the entry with "tableMPin" from the saved preferences. A
     * match with buttonclicked 1 opens Settings; a match with any other value closes the dialog
     * with no action, and a mismatch shows a warning.
     */
    public static void showInputDialog(int buttonclicked, final Context appContext) {

        LayoutInflater li = LayoutInflater.from(appContext);
        View userInputDialogEditTextContent = li.inflate(R.layout.input_dialog, null);

        // create alert dialog builder
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext);
        alertDialog.setView(userInputDialogEditTextContent);

        final EditText userInput = userInputDialogEditTextContent.findViewById(R.id.edittext);

        // set dialog message
        alertDialog.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String enteredPin =userInput.getText().toString();
                SharedPreferences savedSession = appContext.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                String masterPassword = savedSession.getString("tableMPin", "NULL");
                // With no pin stored, no input opens Settings.
                if(masterPassword.equals("NULL")){
                    masterPassword = null;
                }
                if(enteredPin.equals(masterPassword)){
                    if(buttonclicked ==1)
                    {
                        DateFormat.format("MM-dd-yyyy hh:mm:ss", new Date());
                        Intent i = new Intent(appContext, Settings.class);
                        appContext.startActivity(i);
                    }

                }else{
                    //alert here
                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(appContext, SweetAlertDialog.WARNING_TYPE);
                    sweetAlertDialog.setTitleText("The password you entered is not valid." );sweetAlertDialog.show();
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Hides the soft keyboard before closing, since the dialog's text field may have
                // opened it.
                InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(userInput.getWindowToken(), 0);
                }
                dialog.cancel();
            }
        });
        // create alert dialog
        AlertDialog alertDialogAndroid = alertDialog.create();
        alertDialogAndroid.show();

    }
    @Override
    public void onBackPressed() {
        // With an empty back stack another dashboard is added instead of finishing, so this method
        // never closes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainFragment, DashboardFragment.newInstance(),"DASH_HOME").commit();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    public void onResume() {
        super.onResume();

        // Restarts the loop and the listener after the first socket connect, or on a return from
        // Settings. Since onPause removed the pending check, each resume leaves one check chain
        // running.
        if(executeOnResume){
            handler.postDelayed(runnable, delay);
            mySocket.off("event", onNewMessage).on("event", onNewMessage);
            Date datef1 = new Date();
            DateFormat.format("MM-dd-yyyy hh:mm:ss", datef1);
            Util.openFile(datef1+" - Application is resuming the activity.\n", currentFile);
        }else{
            if(Settings.isComingfromSetting){
                handler.postDelayed(runnable, delay);
                mySocket.off("event", onNewMessage).on("event", onNewMessage);
                Date datef1 = new Date();
                DateFormat.format("MM-dd-yyyy hh:mm:ss", datef1);
                Util.openFile(datef1+" - Application is resuming the activity.\n", currentFile);
            }
        }
    }
    @Override
    public void onPause() {
        // The socket stays connected while paused, but "event" messages are not handled and the
        // check loop stops until onResume.
        mySocket.off("event", onNewMessage);
        handler.removeCallbacks(runnable); //stop handler when activity not visible
        Date datef1 = new Date();
        DateFormat.format("MM-dd-yyyy hh:mm:ss", datef1);
        Util.openFile(datef1+" - Application is pausing the activity.\n", currentFile);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Removes the pending check too when the first one has not run yet and runnable is null.
        handler.removeCallbacksAndMessages(null); //stop handler
        mySocket.off("event", onNewMessage);
        // Disconnects the shared socket after removing the message listener; the final log line
        // follows.
        mySocket.disconnect();
        Date datef1 = new Date();
        DateFormat.format("MM-dd-yyyy hh:mm:ss", datef1);
        Util.openFile(datef1+" - Application is being destroyed.\n", currentFile);
        super.onDestroy();
    }
}
