/*
 * Runs the landscape, full-screen settings screen for a logged-in staff member. Navigation buttons
 * set the static flags below and hand off to AppMainActivity. The settings buttons swap
 * GeneralInfoFrag, PrinterFragment, AboutSoftwareFragment or PackageReportFragment into
 * fragment_container. Which buttons show depends on staff permissions read from the MyPrefsFile
 * preferences. Opening system settings and logging out both go through showInputDialog, which
 * checks the typed text against the stored master pin. A logout then runs LogOutStaff in the
 * background, and postLogOutStaff, on the UI thread, clears the staff keys and returns to
 * MainActivity.
 */
package com.garlato.dashlite.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;
import com.garlato.dashlite.R;
import com.garlato.dashlite.fragments.AboutSoftwareFragment;
import com.garlato.dashlite.fragments.GeneralInfoFrag;
import com.garlato.dashlite.fragments.PackageReportFragment;
import com.garlato.dashlite.fragments.PrinterFragment;
import com.garlato.dashlite.util.CustomDialog;
import com.garlato.dashlite.util.HttpConUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends FragmentActivity implements AboutSoftwareFragment.OnClickNav {

    /**
     * Each nav handler sets isComingfromSetting plus one goingto flag before starting
     * AppMainActivity. They are static, so they stay set after this activity finishes until
     * something resets them; a logout resets isComingfromSetting, so the next login opens the
     * dashboard.
     */
    public static Boolean isComingfromSetting = false ;
    public static Boolean goingtoDashboardFromSettings = false ;
    public static Boolean goingtoPackageMgmtFromSettings = false ;
    public static Boolean goingtoPackageEntryFromSettings = false ;
    public static Boolean goingtoWebPortalFromSettings = false ;
    public static Boolean goingtoResidentDirFromSettings = false ;
    private SweetAlertDialog swal ;
    /**
     * Opened in onCreate and reused by postLogOutStaff to write the cleared session back.
     */
    private SharedPreferences settings ;

    /**
     * Raw tableMPin value as stored, "NULL" when none exists.
     */
    private String masterPin ;
    /**
     * The value showInputDialog compares the typed pin against; it is null when unset, and
     * String.equals(null) is false.
     */
    private String master_pin ;
    /**
     * Read once in onCreate; LogOutStaff sends it as the punchid parameter of the logout request.
     */
    private String punchid ;
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before setContentView adds content, so these three
        // calls come before it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        ImageButton home_btn = findViewById(R.id.pkgmgmt_home);
        ImageButton rpe_btn = findViewById(R.id.pkgmgmt_rpe);
        ImageButton pm_btn = findViewById(R.id.pkgmgmt_grid);
        ImageButton settings_btn = findViewById(R.id.pkgmgmt_settings_main);
        final ImageButton webportal_btn_view = findViewById(R.id.webportal_btn_view);
        final ImageButton profile_directory_frontview = findViewById(R.id.profile_directory);

        // This is the same file StaffLoginActivity writes the staff session into.
        settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        // finish() drops Settings from the back stack, so Back from AppMainActivity does not
        // return here; the same holds for each nav handler below.
        pm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isComingfromSetting = true ;
                goingtoPackageMgmtFromSettings=true ;
                Intent i = new Intent(Settings.this,AppMainActivity.class) ;
                startActivity(i);
                finish();
            }
        });

        home_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isComingfromSetting = true ;
                goingtoDashboardFromSettings=true ;
                Intent i = new Intent(Settings.this,AppMainActivity.class) ;
                startActivity(i);
                finish();
            }
        });

        rpe_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isComingfromSetting = true ;
                goingtoPackageEntryFromSettings = true ;
                Intent i = new Intent(Settings.this,AppMainActivity.class) ;
                startActivity(i);
                finish();
            }
        });

        // Restarts this activity rather than doing nothing: the new instance gets a null
        // savedInstanceState, so it rereads prefs and shows GeneralInfoFrag again.
        settings_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Settings.this,Settings.class) ;
                startActivity(i);
                finish();
            }
        });

        webportal_btn_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isComingfromSetting = true ;
                goingtoWebPortalFromSettings=true ;
                Intent i = new Intent(Settings.this,AppMainActivity.class) ;
                startActivity(i);
                finish();
            }
        });

        // Defaults to "0", so without a stored permission the directory button is hidden and never
        // gets a listener.
        String profilePermission = settings.getString("profilePermission","0") ;

        if(profilePermission.equals("1")){
            profile_directory_frontview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isComingfromSetting = true ;
                    goingtoResidentDirFromSettings=true ;
                    Intent i = new Intent(Settings.this,AppMainActivity.class) ;
                    startActivity(i);
                    finish();
                }
            });
        }else{
            profile_directory_frontview.setVisibility(View.GONE);
        }

        // In this prefs file the literal "NULL" marks an unset value. Logout writes the same
        // literal back to clear the staff keys. With no pin stored, no input opens the gate.
        masterPin = settings.getString("tableMPin","NULL");
        if(masterPin.equals("NULL")){
            master_pin = null ;
        }else{
            master_pin = masterPin ;
        }

        // Permission flags stored by the staff login; any value but "1", including the "NULL"
        // written on logout, hides the matching button below.
        String pkgentry = settings.getString("pkgEntry","NULL") ;
        String signoutpkgs = settings.getString("signoutPkgs", "NULL");
        punchid = settings.getString("punchid","NULL");


        final ImageButton info_btn = findViewById(R.id.settings_geninfo);
        final ImageButton printer_btn = findViewById(R.id.settings_viewprinter);
        final ImageButton wireless_btn = findViewById(R.id.settings_viewwireless);
        final ImageButton pkgreport_btn = findViewById(R.id.settings_viwepkgreport);
        final ImageButton about_btn = findViewById(R.id.settings_aboutsoftware);
        final ImageButton logout_btn = findViewById(R.id.settings_logout);

        // The check lets a layout without fragment_container load without adding any fragment.
        if (findViewById(R.id.fragment_container) != null)
        {

            // a restored state already holds the fragment
            if (savedInstanceState == null)
            {
                GeneralInfoFrag generalinfof = new GeneralInfoFrag();

                // add rather than replace, because on a fresh start the container is still empty.
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, generalinfof).commit();
            }

        }

        if(pkgentry.equals("1")) {
            rpe_btn.setVisibility(View.VISIBLE);
        } else{
            rpe_btn.setVisibility(View.GONE);
        }

        if(signoutpkgs.equals("1")) {
            pm_btn.setVisibility(View.VISIBLE);
        } else{
            pm_btn.setVisibility(View.GONE);
        }

        info_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hides a soft keyboard opened by a field in the current fragment before that
                // fragment is replaced; with nothing focused there is no window token to pass.
                if (getCurrentFocus() != null) {
                    ((InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(), 0);
                }
                GeneralInfoFrag generalinfof = new GeneralInfoFrag();

                // replace removes whatever fragment the container holds, so only one settings page
                // shows at a time.
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,generalinfof).commit();
            }
        });
        printer_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getCurrentFocus() != null) {
                    ((InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(), 0);
                }
                PrinterFragment printerfrag = new PrinterFragment();

                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,printerfrag).commit();
            }
        });
        // Opening system settings is gated behind the master pin as method 1.
        wireless_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputDialog(1);
            }
        });
        about_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getCurrentFocus() != null) {
                    ((InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(), 0);
                }
                AboutSoftwareFragment aboutsoft = new AboutSoftwareFragment();

                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,aboutsoft).commit();
            }
        });
        pkgreport_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getCurrentFocus() != null) {
                    ((InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(), 0);
                }
                PackageReportFragment pkgReport = new PackageReportFragment();

                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,pkgReport).commit();
            }
        });
        // Both are hidden here regardless of any pref; their listeners above stay attached but
        // cannot be clicked while the views are GONE.
        webportal_btn_view.setVisibility(View.GONE);
        pkgreport_btn.setVisibility(View.GONE);

        // Logging out also requires the master pin, as method 2.
        logout_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputDialog(2);
            }
        });

    }

    // asks for the master pin; method 1 opens system settings, method 2 logs the staff out
    private void showInputDialog(final int method) {
        // get input_dialog.xml view
        LayoutInflater li = LayoutInflater.from(Settings.this);
        View promptsView = li.inflate(R.layout.input_dialog, null);
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(Settings.this);
        // set input_dialog.xml to alertdialog builder
        builder.setView(promptsView);

        final EditText etEdt = promptsView.findViewById(R.id.edittext);

        // Not cancelable, so Back or a tap outside does not close it; only OK or Cancel does.
        builder.setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String masterpin = etEdt.getText().toString();
                        // A wrong or empty pin just closes the dialog with no message, and a
                        // method other than 1 or 2 does nothing even on a match.
                        if(masterpin.equals(master_pin)){
                            if(method == 1) {
                                // Fully qualified because the simple name Settings refers to this
                                // activity class.
                                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                                startActivity(intent);
                            }
                            else if(method == 2){
                                // The request runs off the UI thread; its result comes back
                                // through onPostExecute to postLogOutStaff.
                                new LogOutStaff().execute() ;
                            }
                    }
                    }
                })
        .setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // Uses the EditText's token because the dialog's field, not the activity
                        // window, holds the keyboard.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etEdt.getWindowToken(), 0);
                        dialog.cancel();
                    }
                });
        // create alert dialog
        AlertDialog alertDialog = builder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Android calls this instead of recreating the activity only for configuration changes the
     * manifest says it handles; here it reacts to a hardware keyboard, such as a barcode scanner,
     * being attached or removed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)	{
        super.onConfigurationChanged(newConfig);
        // An attached hardware keyboard can keep the soft keyboard from showing, so the input
        // method picker opens to let the user switch.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showInputMethodPicker();
            Toast.makeText(this, "Barcode Scanner detected. Please turn OFF Hardware/Physical keyboard to enable softkeyboard to function.",
                    Toast.LENGTH_LONG).show();

        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_UNDEFINED) {
            Toast.makeText(this, "HARDWARE KEYBOARD UNKNOWN.",
                    Toast.LENGTH_LONG).show();
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            Toast.makeText(this, "HARDWARE KEYBOARD HIDDEN",
                    Toast.LENGTH_LONG).show();

        } else {
            Toast.makeText(this, "UNKNOWNO",
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Reads error, response_code and error_message first; if any is missing a JSONException is
     * thrown, which LogOutStaff.onPostExecute catches and prints, leaving the screen unchanged.
     */
    private void postLogOutStaff(JSONObject response) throws JSONException {

        boolean err = response.getBoolean("error");
        int respCode = response.getInt("response_code");
        String errorMessage = response.getString("error_message");
        if(!err){
            // A success reply with any code but 200 is ignored and the staff stays logged in.
            if(respCode == 200){

                // Only the staff session keys are reset to "NULL"; bid, stafVerified, tableMPin
                // and profilePermission stay as they are.
                SharedPreferences.Editor prefs = settings.edit() ;
                prefs.putString("aid", "NULL");
                prefs.putString("username", "NULL");
                prefs.putString("aname", "NULL");
                prefs.putString("pkgEntry", "NULL");
                prefs.putString("signoutPkgs", "NULL");
                prefs.putString("punchid", "NULL");
                prefs.apply();
                isComingfromSetting = false ;

                Intent i = new Intent(this, MainActivity.class) ;
                startActivity(i);
                finish();
            }

        }else {
            // 500 is also the code LogOutStaff builds on a timeout, I/O or JSON failure, so every
            // local failure lands on the no-network overlay; error codes other than 500 and 201
            // show nothing.
            if (respCode == 500) {
                ((FrameLayout) findViewById(R.id.noNetworkLogin)).setVisibility(View.VISIBLE);

            } else if (respCode == 201) {

                CustomDialog customdialog = new CustomDialog(this, errorMessage);
                customdialog.show();
            }
        }

    }

    /**
     * Required by AboutSoftwareFragment.OnClickNav; this activity takes no action when it is
     * called.
     */
    @Override
    public void onMethodCallback() {

    }

    /**
     * Sends the logout request; the varargs parameter is unused, since punchid comes from the
     * activity field.
     */
    private class LogOutStaff extends AsyncTask<JSONObject, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(JSONObject... strings) {

            ContentValues logout = new ContentValues();
            logout.put("punchid", punchid);
            // The method field sets this request apart from the staff login, which posts to the
            // same endpoint without one.
            logout.put("method", "2");

            try {
                return HttpConUtil.HttpConnect(logout, "nines/staffLogin");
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

                // Runs on the UI thread, which postLogOutStaff needs for its view and activity
                // changes.
                postLogOutStaff(jobj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
