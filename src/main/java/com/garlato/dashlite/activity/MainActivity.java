/*
 * Runs the landscape, full-screen login screen and its session check. On start it reads the
 * private preferences file: if no successful login has been recorded there, it wipes the local
 * database and all preferences; if a username is stored, it opens AppMainActivity at once. The
 * login button checks the network and both fields, then starts a Login task that posts the
 * credentials and device details to "admin/login" off the main thread. postLogin gets the result
 * on the UI thread: on success it saves the session values and a local admin record and moves on;
 * otherwise it shows the no-network layout or a warning dialog.
 */
package com.garlato.dashlite.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;
import com.garlato.dashlite.R;
import com.garlato.dashlite.database.DatabaseHelper;
import com.garlato.dashlite.models.Admin;
import com.garlato.dashlite.util.CustomDialog;
import com.garlato.dashlite.util.HttpConUtil;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Local store for admin records, written by saveUserDetails after each successful login.
     */
    private Admin admin = new Admin();
    /**
     * Private preferences file holding the session: onCreate reads it to decide the start path,
     * postLogin writes it and Login reads the push token from it.
     */
    private static final String PREFS_NAME = "MyPrefsFile";
    /**
     * Filled from the text fields on each button press, before the task starts, because the
     * background task and saveUserDetails read these fields and not the views.
     */
    private String usernameText;
    private String passwordText;
    private String aidVal;
    private String bidVal;
    private String fullname;
    private EditText username;
    private EditText password;
    /**
     * Set in onCreate from ANDROID_ID and sent as "uid"; it is static, so any class can read the
     * last value set.
     */
    public static String DEVICEUID;
    /**
     * Build values captured in onCreate and sent with the login post.
     */
    private String deviceSerial;
    private String deviceModel;
    private String deviceMnf;
    private String deviceSDK;
    private String deviceCode;
    private SweetAlertDialog swal;
    private CustomDialog customdialog;
    /**
     * Read from preferences only when a successful login was recorded earlier; otherwise it keeps
     * its default of 0.
     */
    private int isfirst;
    /**
     * Registered in onResume and unregistered in onPause, so it only gets "registrationComplete"
     * broadcasts while the screen is in front.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private JSONObject connectiondata;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this and the fullscreen
        // flag come before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_activity);

        // Crash reporting is started before the database and preference work below, so failures
        // there can be reported.
        Fabric.with(this, new Crashlytics());

        DEVICEUID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        deviceSerial = android.os.Build.SERIAL;
        deviceModel = android.os.Build.MODEL;
        deviceMnf = android.os.Build.MANUFACTURER;
        // VERSION.SDK is the API level as a string, e.g. "19".
        deviceSDK = android.os.Build.VERSION.SDK;
        deviceCode = android.os.Build.VERSION.RELEASE;

        final DatabaseHelper myDB = new DatabaseHelper(this);


        //Once the application is installed and is opened first time
        // clear all data and logout the user
        final SharedPreferences tempPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // "NULL" is the default used when a key is absent; a username is only stored by postLogin
        // after a successful login.
        String repeatFlag = tempPrefs.getString("username", "NULL");
        String uptodateversion = tempPrefs.getString("uptodateversion", "NULL");

        // "uptodateversion" is set to "1" only by a successful postLogin, so its absence (e.g. on
        // a fresh install) means no recorded login: the local database and every preference are
        // wiped and the database rebuilt.
        if (uptodateversion.equals("NULL")) {
            myDB.clearData();
            tempPrefs.edit().clear().apply();
            myDB.createDataBase();
            myDB.close();
        } else {
            myDB.createDataBase();
            myDB.close();
            isfirst = tempPrefs.getInt("isfirst", 0);
            // A stored username means a session already exists, so the login form is skipped;
            // finish() drops this screen from the back stack, but the rest of onCreate still runs.
            if (!repeatFlag.equals("NULL")) {
                connectiondata= new JSONObject();
                try {
                    connectiondata.put("m", "0");
                    connectiondata.put("method","0");
                    connectiondata.put("device",DEVICEUID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(this, AppMainActivity.class);
                startActivity(intent);
                finish();
            } else {
                connectiondata= new JSONObject();
                try {
                    connectiondata.put("m", "0");
                    connectiondata.put("method","0");
                    connectiondata.put("device",DEVICEUID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        final Button button = findViewById(R.id.loginBtn);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);

        // Lets the main thread do disk and network work without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                @SuppressWarnings("unused")
                boolean sentToken = sharedPreferences
                        .getBoolean("sentTokenToServer", false);

            }
        };
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Checks run in this order: network, then username, then password. The first one
                // that fails shows its message, and nothing is sent.
                if (isNetworkAvailable()) {
                    if (username != null && username.length() != 0) {
                        if (password != null && password.length() != 0) {
                            usernameText = username.getText().toString();
                            passwordText = password.getText().toString();
                            final FrameLayout progloader = findViewById(R.id.loginLoader);
                            // The loader stays visible until postLogin hides it.
                            progloader.setVisibility(View.VISIBLE);
                            // An AsyncTask can execute only once, so each press creates a new one;
                            // execute() passes no params, and doInBackground does not read them.
                            Login doLogin = new Login();
                            doLogin.execute();
                        } else {
                            customdialog = new CustomDialog(MainActivity.this, "Password cannot be left empty");
                            customdialog.show();
                        }
                    } else {
                        customdialog = new CustomDialog(MainActivity.this, "Username Cannot be left empty");
                        customdialog.show();
                    }
                } else {
                    final FrameLayout noNetworkLayout = findViewById(R.id.noNetworkLogin);
                    noNetworkLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Handles the login result on the UI thread. getBoolean, getInt and getString throw
     * JSONException when a key is missing, and that exception goes up to onPostExecute.
     */
    private void postLogin(JSONObject result) throws JSONException {
        boolean error = result.getBoolean("error");
        int response_code = result.getInt("response_code");
        String error_message = result.getString("error_message");
        final FrameLayout progloader = findViewById(R.id.loginLoader);
        progloader.setVisibility(View.GONE);
        if (!error) {
            // Only HTTP 200 saves a session; if error is false with any other code, the loader is
            // hidden and nothing else happens.
            if (response_code == HttpsURLConnection.HTTP_OK) {
                JSONObject loginResponse = result.getJSONObject("response");
                aidVal = loginResponse.getString("aid");
                fullname = loginResponse.getString("aname");
                SharedPreferences tempPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                // Editor changes are only written when apply() runs, so if a getString below
                // throws on a missing key, none of these values are stored.
                final SharedPreferences.Editor editor = tempPrefs.edit();
                editor.putString("aid", loginResponse.getString("aid"));
                editor.putString("bid", loginResponse.getString("bid"));
                editor.putString("username", usernameText);
                editor.putString("aname", loginResponse.getString("aname"));
                editor.putString("bname", loginResponse.getString("bname"));
                editor.putString("isPackage", loginResponse.getString("ispackage"));
                editor.putString("isVisitor", loginResponse.getString("isvisitor"));
                editor.putString("dliteversion", loginResponse.getString("dliteversion"));
                editor.putString("profilePermission", loginResponse.getString("profilePermission"));
                editor.putString("buildingLocation", loginResponse.getString("buildingLocation"));
                editor.putString("specBuilding",loginResponse.getString("specBuilding"));

                // The printer flag is reset to false at every login.
                editor.putBoolean("isactiveprinter",false);
                editor.putString("printreport", loginResponse.getString("printreport"));
                editor.putString("notificationType", loginResponse.getString("notificationType"));

                editor.putString("pkgEntry", loginResponse.getString("pkgEntry"));
                editor.putString("signoutPkgs", loginResponse.getString("signoutPkgs"));
                editor.putString("tableMPin", loginResponse.getString("masterpin"));

                // Marks a successful login, so the next onCreate keeps the data and skips the
                // wipe.
                editor.putString("uptodateversion", "1");
                if (isfirst == 0) {
                    editor.putInt("isfirst", 0);
                }
                editor.apply();
                // Runs after the preferences are applied; then AppMainActivity opens and finish()
                // removes the login screen.
                saveUserDetails();
                Intent intent = new Intent(this, AppMainActivity.class);
                startActivity(intent);
                finish();
            }
        } else {
            // 500 is the code Login gives its own timeout, IO and JSON failures, and a server
            // reply with 500 is treated the same way, so all of these show the no-network layout;
            // other codes show the server's error_message.
            if (response_code == 500) {
                // Show No Network Layout
                final FrameLayout noNetworkLayout = findViewById(R.id.noNetworkLogin);
                noNetworkLayout.setVisibility(View.VISIBLE);
            } else {
                swal = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
                swal.setTitleText("Unable to Login");
                swal.setContentText(error_message);
                swal.show();
            }
        }
    }

    /**
     * A record id of 0 from getRecordId means no local record for aidVal, so one is added;
     * otherwise the record with that id gets the new username, name and password. Always returns
     * true.
     */
    public Boolean saveUserDetails() {
        int adminAID = admin.getRecordId(this, aidVal);
        if (adminAID == 0) {
            admin.addUserDetails(aidVal, usernameText, fullname, passwordText, this);
        } else {
            admin.updateUserDetails(usernameText, fullname, passwordText, adminAID, this);
        }
        return true;
    }

    /**
     * Runs the login request off the main thread. It collects the stored push token, the app
     * version, the Wi-Fi IP and SSID, and posts them with the credentials and device details.
     * Failures become an error JSON with response_code 500, so postLogin handles every outcome the
     * same way.
     */
    private class Login extends AsyncTask<JSONObject, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            JSONObject json = null;
            ContentValues postData = new ContentValues();
            SharedPreferences tempPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // "NULL" is sent as tokenid when no push token has been stored.
            String gcmTokenID = tempPrefs.getString("gcmTokenID", "NULL");
            String appVersion = "";
            String appVersionCode = "";
            try {
                // If the package lookup fails, appVersion and appVersionCode stay empty strings.
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = packageInfo.versionName;
                appVersionCode = Integer.toString(packageInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            WifiInfo wifiInfo = null;
            if (wifiMan != null) {
                wifiInfo = wifiMan.getConnectionInfo();
            }
            String ip = String.format(Locale.getDefault(), "%d.%d.%d.%d",
                    (wifiInfo.getIpAddress() & 0xff),
                    (wifiInfo.getIpAddress() >> 8 & 0xff),
                    (wifiInfo.getIpAddress() >> 16 & 0xff),
                    (wifiInfo.getIpAddress() >> 24 & 0xff));

            postData.put("adminuser", usernameText);
            postData.put("adminpwd", passwordText);
            postData.put("uid", DEVICEUID);
            postData.put("tokenid", gcmTokenID);
            postData.put("deviceSerial", deviceSerial);
            postData.put("deviceModel", deviceModel);
            postData.put("deviceMnf", deviceMnf);
            postData.put("deviceSdk", deviceSDK);
            postData.put("deviceCode", deviceCode);
            postData.put("appName", "Dashboard Lite");
            postData.put("appVer", appVersion);
            postData.put("appVerCode", appVersionCode);
            postData.put("deviceIP", ip);
            postData.put("deviceSSID", wifiInfo.getSSID());
            // The MAC address field is always sent empty.
            postData.put("deviceMacAddr", "");
            try {
                // Sends postData to the "admin/login" path and returns the parsed reply.
                json = HttpConUtil.HttpConnect(postData, "admin/login");
            } catch (SocketTimeoutException e) {
                try {
                    json = new JSONObject();
                    json.put("error", true);
                    json.put("error_message", "Unable to connect to network");
                    json.put("response_code", 500);
                } catch (JSONException e1) {
                    // If building the fallback object throws, the original exception is logged to
                    // crash reporting.
                    Crashlytics.logException(e);
                }
            } catch (IOException e) {
                try {
                    json = new JSONObject();
                    json.put("error", true);
                    json.put("error_message", "IO Exception " + e.toString());
                    json.put("response_code", 500);
                } catch (JSONException e1) {
                    Crashlytics.logException(e);
                }
            } catch (JSONException e) {
                try {
                    json = new JSONObject();
                    json.put("error", true);
                    json.put("error_message", "JSON Exception : " + e.toString());
                    json.put("response_code", 500);
                } catch (JSONException e1) {
                    Crashlytics.logException(e);
                }
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                postLogin(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * True only when there is an active network and it reports connected; this says nothing about
     * whether the server can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Touches that no child view consumes end up here; the soft keyboard is hidden from the
     * focused view's window and the event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A hardware keyboard (barcode scanner) is exposed: show available input methods
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showInputMethodPicker();

            Toast.makeText(this, "Barcode Scanner detected. Please turn OFF Hardware/Physical keyboard to enable softkeyboard to function.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Matched by the unregister in onPause, so the receiver is never left registered while the
        // screen is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
}
