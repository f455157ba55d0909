/*
 * Runs a two-step, landscape, full-screen login. Until the device is verified, username and
 * password go to nines/adminLogin through Login, and postLogin stores the returned bid and
 * settings in MyPrefsFile and sets stafVerified, which switches the screen to the staff PIN block.
 * The PIN, sent with that bid as mid, then goes to nines/staffLogin through StaffLogin, and
 * postStaffLogin stores the staff session and opens AppMainActivity. Each background task turns
 * network and parse failures into a response_code 500 object, so both post methods handle server
 * errors and local failures in one place.
 */
package com.garlato.dashlite.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.garlato.dashlite.R;
import com.garlato.dashlite.database.DatabaseHelper;
import com.garlato.dashlite.util.CustomDialog;
import com.garlato.dashlite.util.HttpConUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class StaffLoginActivity extends Activity{

    private EditText username ;
    private EditText password ;
    private EditText staffPinInpt ;
    /**
     * These three are copied from the inputs on the UI thread before a task starts, so
     * doInBackground reads plain strings rather than views.
     */
    private String usernameText ;
    private String passwordText ;
    private String staffPin ;
    /**
     * The verified bid, "NULL" until admin verification has stored one; postLogin updates it so a
     * staff login in the same session uses the new value.
     */
    private String envioid ;
    private LinearLayout admin_verification_block;
    private LinearLayout staff_login_block;
    private CustomDialog customdialog;
    private TextView miscAdminTitle ;

    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.staff_login_activity);
        // The local database is copied from its asset here too, for a device that only ever
        // sees the staff login.
        new DatabaseHelper(this).createDataBase();

        SharedPreferences sharedPreferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        // Persists across launches, so once it is set only the staff PIN block shows; the logout
        // in Settings leaves this key and bid untouched.
        boolean isStaffVerified = sharedPreferences.getBoolean("stafVerified",false);
        envioid = sharedPreferences.getString("bid","NULL");

        admin_verification_block = findViewById(R.id.admin_veri_layout_block);
        staff_login_block = findViewById(R.id.staff_layout_block);

        Button admin_verification_btn = findViewById(R.id.login_admin_verification_btn);
        Button staff_btn_login = findViewById(R.id.staff_btn_login);

        username = findViewById(R.id.username);
        password = findViewById(R.id.password) ;

        miscAdminTitle = findViewById(R.id.staff_login_misct_title);

        TextView mainlogin_view = findViewById(R.id.admin_staff_login_btn) ;

        if(isStaffVerified == true){
            admin_verification_block.setVisibility(View.GONE);
            staff_login_block.setVisibility(View.VISIBLE);
            miscAdminTitle.setVisibility(View.GONE);
        }else{
            admin_verification_block.setVisibility(View.VISIBLE);
            staff_login_block.setVisibility(View.GONE);
            miscAdminTitle.setVisibility(View.VISIBLE);
        }

        admin_verification_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // EditText.length() is the text length; the fields are checked in order, so only
                // the first empty one is reported.
                if(username == null || username.length() == 0){
                    customdialog = new CustomDialog(StaffLoginActivity.this,"Username Cannot be left empty") ;
                    customdialog.show();
                }else if(password == null || password.length() == 0){
                    customdialog = new CustomDialog(StaffLoginActivity.this,"Password cannot be left empty") ;
                    customdialog.show();
                }else {
                    usernameText = username.getText().toString();
                    passwordText = password.getText().toString();
                    ((FrameLayout) findViewById(R.id.loginLoader)).setVisibility(View.VISIBLE);
                    new Login().execute();
                }
            }
        });

        staff_btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PIN field is looked up on each click; an empty PIN returns silently, with no
                // dialog.
                staffPinInpt = findViewById(R.id.staff_id);
                if(staffPinInpt == null || staffPinInpt.length() == 0){
                    return ;
                }else {
                    staffPin = staffPinInpt.getText().toString();
                    ((FrameLayout) findViewById(R.id.loginLoader)).setVisibility(View.VISIBLE);
                    new StaffLogin().execute();
                }
            }
        });

        mainlogin_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves for MainActivity and drops this screen from the back stack.
                Intent i = new Intent(StaffLoginActivity.this, MainActivity.class) ;
                startActivity(i);
                finish();
            }
        });
    }

    private void postLogin(JSONObject response) throws JSONException {
        boolean err = response.getBoolean("error");
        int respCode = response.getInt("response_code");
        String errorMessage = response.getString("error_message");

        ((FrameLayout) findViewById(R.id.loginLoader)).setVisibility(View.GONE);

        if(!err){
            if(respCode == 200){
                // Reached only on error false with code 200; a success reply with another code
                // leaves the admin block showing.
                JSONObject resp = response.getJSONObject("response");
                SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

                SharedPreferences.Editor prefs = settings.edit() ;
                prefs.putString("bid", resp.getString("bid")) ;
                prefs.putString("bname",resp.getString("bname")) ;
                // Printer state starts inactive and isfirst resets to 0 on every verification.
                prefs.putBoolean("isactiveprinter", false);
                prefs.putString("printreport",resp.getString("printreport"));
                prefs.putString("notificationType",resp.getString("notificationType")) ;
                prefs.putInt("isfirst",0) ;
                prefs.putBoolean("stafVerified",true);
                // Updated here as well, so a staff login right after verification sends the new
                // bid without rereading prefs.
                envioid = resp.getString("bid");
                prefs.apply();

                // Switching blocks in place keeps this activity open for the PIN step.
                admin_verification_block.setVisibility(View.GONE);
                staff_login_block.setVisibility(View.VISIBLE);
                miscAdminTitle.setVisibility(View.GONE);


            }

        }else {
            // 500 shows the no-network overlay and 201 shows the server's message; other error
            // codes show nothing.
            if(respCode == 500){
                ((FrameLayout) findViewById(R.id.noNetworkLogin)).setVisibility(View.VISIBLE);
            }else if(respCode == 201){

                customdialog = new CustomDialog(this,errorMessage) ;
                customdialog.show();
            }
        }

    }

    private void postStaffLogin(JSONObject response) throws JSONException {
        boolean err = response.getBoolean("error");
        int respCode = response.getInt("response_code");
        String errorMessage = response.getString("error_message");
        ((FrameLayout) findViewById(R.id.loginLoader)).setVisibility(View.GONE);

        if(!err){
            if(respCode == 200){

                JSONObject resp = response.getJSONObject("response");
                SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

                SharedPreferences.Editor prefs = settings.edit() ;
                // Values are stored as the server's strings; Settings shows buttons when pkgEntry
                // or signoutPkgs is "1" and sends punchid on logout.
                prefs.putString("aid", resp.getString("aid"));
                prefs.putString("username", resp.getString("username"));
                prefs.putString("aname", resp.getString("aname"));
                prefs.putString("pkgEntry", resp.getString("pkgEntry"));
                prefs.putString("signoutPkgs", resp.getString("signoutPkgs"));
                prefs.putString("punchid", resp.getString("punchid"));
                prefs.apply();

                // finish() removes the login screen, so Back from AppMainActivity does not return
                // to it.
                Intent i = new Intent(StaffLoginActivity.this, AppMainActivity.class) ;
                startActivity(i);
                finish();

            }

        }else {
            if(respCode == 500){
                ((FrameLayout) findViewById(R.id.noNetworkLogin)).setVisibility(View.VISIBLE);
            }
            else if(respCode == 201){

                customdialog = new CustomDialog(this,errorMessage) ;
                customdialog.show();
            }
        }

    }


    /**
     * Started only from the staff block, which shows only after a verification has stored bid, so
     * mid carries that stored bid.
     */
    private class StaffLogin extends AsyncTask<JSONObject, Void, JSONObject>{
        @Override
        protected JSONObject doInBackground(JSONObject... strings) {
            ContentValues staffLogin = new ContentValues();
            staffLogin.put("mid", envioid);
            staffLogin.put("staffpin", staffPin);

            try {
                return HttpConUtil.HttpConnect(staffLogin, "nines/staffLogin");
            } catch (SocketTimeoutException e) {
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("error", true);
                    jObj.put("error_message", "Uable to connect to network");
                    jObj.put("response_code", 500);
                } catch (JSONException e1) {
                    Crashlytics.logException(e);
                }
                return jObj;
            } catch (IOException e) {
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("error", true);
                    jObj.put("error_message", "IO Exception " + e.toString());
                    jObj.put("response_code", 500);
                } catch (JSONException e1) {
                    Crashlytics.logException(e);
                }
                return jObj;
            } catch (JSONException e) {
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("error", true);
                    jObj.put("error_message", "JSON Exception : " + e.toString());
                    jObj.put("response_code", 500);
                } catch (JSONException e1) {
                    Crashlytics.logException(e);
                }
                return jObj;
            }
        }
        @Override
        protected void onPostExecute(JSONObject jobj) {
            try {
                // postStaffLogin changes views and starts an activity, so it runs here on the UI
                // thread.
                postStaffLogin(jobj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Admin verification; the credentials come from usernameText and passwordText, captured at
     * click time.
     */
    private class Login extends AsyncTask<JSONObject, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(JSONObject... strings) {

            ContentValues login = new ContentValues();
            login.put("adminuser",usernameText);
            login.put("adminpwd",passwordText);

            try {
                return HttpConUtil.HttpConnect(login, "nines/adminLogin");
            } catch (SocketTimeoutException e) {
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("error", true);
                    jObj.put("error_message", "Uable to connect to network");
                    jObj.put("response_code", 500);
                } catch (JSONException e1) {
                    Crashlytics.logException(e);
                }
                return jObj;
            } catch (IOException e) {
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("error", true);
                    jObj.put("error_message", "IO Exception " + e.toString());
                    jObj.put("response_code", 500);
                } catch (JSONException e1) {
                    Crashlytics.logException(e);
                }
                return jObj;
            } catch (JSONException e) {
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("error", true);
                    jObj.put("error_message", "JSON Exception : " + e.toString());
                    jObj.put("response_code", 500);
                } catch (JSONException e1) {
                    Crashlytics.logException(e);
                }
                return jObj;
            }
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            try {
                // A reply missing error, response_code or error_message throws inside postLogin
                // and is only printed here.
                postLogin(jobj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
