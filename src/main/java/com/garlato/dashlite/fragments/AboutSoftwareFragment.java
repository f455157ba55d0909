/*
 * Shows the installed app version and lets the user ask a server whether a different version is
 * current. A button press, when a network is connected, starts CheckForUpdate, which posts the
 * stored ids in the background. Its JSON result reaches postCheckUpdate on the UI thread, which
 * shows a dialog linking to the store listing when the server's version string differs from the
 * installed one. Request failures become a JSON object of the same shape, so postCheckUpdate reads
 * one format. DownloadFile writes an APK into the public Downloads folder, keeps it only if its
 * signing certificates match the installed app's, and then opens it with the package installer.
 */
package com.garlato.dashlite.fragments;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;
import com.garlato.dashlite.R;
import com.garlato.dashlite.util.HttpConUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutSoftwareFragment  extends Fragment {
    /**
     * Inflated layout kept so that postCheckUpdate can build its dialog from the view's context.
     */
    private View rootview;
    private OnClickNav onclickNav;
    /**
     * versionName is filled only by postCheckUpdate; adminid comes from preferences in
     * onCreateView and is sent as "aid" by CheckForUpdate.
     */
    private String versionName,adminid;
    private String masterid;
    /**
     * Dialog built by postCheckUpdate and dismissed by DownloadFile once the file is written.
     */
    private SweetAlertDialog swal;
    private SharedPreferences sharedSettings;
    /**
     * The hosting activity must implement this, because onCreateView casts the view's context to
     * it.
     */
    public interface OnClickNav{
        public void onMethodCallback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootview= inflater.inflate(R.layout.about_fragment,container,false);
        // Throws ClassCastException if the view's context does not implement OnClickNav.
        onclickNav =(OnClickNav) rootview.getContext();
        sharedSettings = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // When a key is absent the literal string "NULL" is stored and later sent to the server as
        // is.
        adminid=sharedSettings.getString("aid","NULL");
        masterid = sharedSettings.getString("bid","NULL");
        TextView textView= rootview.findViewById(R.id.about_version_name);
        ImageButton updatecheck= rootview.findViewById(R.id.check_for_updates);
        textView.setText(softwareVersion());
        updatecheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When offline the click does nothing and shows no message.
                if(isNetworkAvailable()){
                    new CheckForUpdate().execute();
                }
            }
        });
        // The host is called back each time the view is created, not once per fragment.
        onclickNav.onMethodCallback();
        return rootview;
    }

    /**
     * Returns an empty string if the package lookup fails, so the label is blank rather than the
     * fragment crashing.
     */
    private String softwareVersion(){
        String version="";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
    private class CheckForUpdate extends AsyncTask<JSONObject,Void,JSONObject>{
        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            ContentValues contentValues=new ContentValues();
            contentValues.put("mid",masterid);
            contentValues.put("aid",adminid);

            JSONObject jsonObject;

            try {
                jsonObject = HttpConUtil.HttpConnect(contentValues, "nines/checkForUpdate");

            } catch (SocketTimeoutException e) {
                // Each failure branch returns an object with error true and response_code 500, the
                // keys postCheckUpdate requires.
                jsonObject=new JSONObject();
                try {
                    jsonObject.put("error",true);
                    jsonObject.put("error_message","Unable to connect to Network ");
                    jsonObject.put("response_code",500);
                } catch (JSONException e1) {
                    Crashlytics.logException(e);
                }
                return jsonObject;
            }catch (IOException e) {
                jsonObject=new JSONObject();
                try {
                    jsonObject.put("error",true);
                    jsonObject.put("error_message","IO Exception "+e.toString());
                    jsonObject.put("response_code",500);
                } catch (JSONException e1) {
                    Crashlytics.logException(e);
                }
                return jsonObject;

            } catch (JSONException e) {
                jsonObject=new JSONObject();
                try {
                    jsonObject.put("error",true);
                    jsonObject.put("error_message","JSON Exception : "+e.toString());
                    jsonObject.put("response_code",500);
                } catch (JSONException e1) {
                    Crashlytics.logException(e);
                }
                return jsonObject;
            }
            return jsonObject;

        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // The screen may have been left while the check ran.
            if (!isAdded()) {
                return;
            }
            try {
                // A missing or mistyped key in the result makes postCheckUpdate throw
                // JSONException, which is logged here and leaves the screen unchanged.
                postCheckUpdate(jsonObject);
                // Runs only if postCheckUpdate did not throw, so failed results are never written
                // to the debug log.
                Log.d("UPDATEPOST",jsonObject.toString());
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        }
    }

    private void postCheckUpdate(JSONObject jsonObject) throws JSONException {
        // All three keys are read even on success, so a server reply without error_message fails
        // here before the version is checked.
        boolean error=jsonObject.getBoolean("error");
        int responsecode=jsonObject.getInt("response_code");
        String error_message = jsonObject.getString("error_message");
        String version="";
        if(!error){
            // Only a successful reply carries the nested "response" object with the server's
            // version string.
            JSONObject jresponse=jsonObject.getJSONObject("response");
            version = jresponse.getString("dliteVersion");
            try {
                versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            // The strings are compared for equality, not order, so any difference, higher or
            // lower, shows the dialog; for example "1.4" against installed "1.3".
            if(!versionName.equals(version)){
                swal=new SweetAlertDialog(rootview.getContext(), SweetAlertDialog.WARNING_TYPE);
                swal.setTitleText("An update is available for download");
                swal.setContentText("New Version "+version);
                swal.setConfirmText("Yes update now");
                swal.setCancelText("No, update later");
                swal.showCancelButton(true);
                // Back presses and outside touches cannot close it; only the two buttons act.
                swal.setCancelable(false);
                swal.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                    }
                });
                swal.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        try {
                            // Opens the app's store page by its package id; if no app handles that
                            // URI the exception is caught and nothing happens.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.garlato.dashlite"));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (android.content.ActivityNotFoundException anfe) {
                        }
                    }
                });
                swal.show();
            }
        }
    }
    public class DownloadFile extends Thread{

        @Override
        public void run(){
            // Removes any earlier download so that a stale file is not mixed with the new one.
            deleteFile();
            try {
                URL url = new URL("https://downloads.example/public/dlitecurrent.apk");
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(true);
                urlConnection.connect();
                final String PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/";
                String fileName = "dlite.apk";
                String fullFilePath = PATH+fileName;
                // The installer intent is later given this file URI built from the same path the
                // bytes are written to.
                final Uri fileUri= Uri.parse("file://"+fullFilePath);
                File outputFile = new File(fullFilePath);
                FileOutputStream fos = new FileOutputStream(outputFile);
                InputStream is = urlConnection.getInputStream();

                // Returns -1 when the server sends no length; the value is used only in the
                // progress log.
                int totalSize= urlConnection.getContentLength();
                byte[] buffer = new byte[1024];
                int len1 = 0;
                long current = 0;
                // read returns -1 at end of stream, which ends the loop; it cannot return 0 here
                // because the buffer is never empty.
                while ((len1 = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len1);
                    // Running total of bytes; for example reads of 1024, 1024 and 500 give 2548.
                    long progress=(current+=len1);
                    Log.d("PROGRESS","Downloaded "+progress+"Out of "+totalSize);
                }
                // The stream is closed before the signature check so the archive is complete when
                // the package manager parses it.
                fos.close();
                swal.dismiss();
                // A file that fails the check is deleted and no installer is started.
                if (!matchesInstalledSignature(fullFilePath)) {
                    deleteFile();
                    return;
                }
                // The installer is started on the UI thread, and the activity is finished so the
                // user lands in the installer.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setDataAndType(fileUri,
                                "application/vnd.android.package-archive");
                        startActivity(intent);
                        getActivity().finish();
                    }
                });



            } catch (MalformedURLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            } catch (FileNotFoundException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            } catch (ProtocolException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            } catch (IOException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    }
    private boolean matchesInstalledSignature(String apkPath) {
        PackageManager pm = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();
        // Parses the downloaded APK; null means the file could not be read as a package.
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        // An unreadable archive, one without signatures, or one for another package name is
        // rejected outright.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !packageName.equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Compared as sets, so order and repeats do not matter: {A,B} equals {B,A}, but {A}
            // does not equal {A,B}.
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
            return false;
        }
    }
    /**
     * Uses the same Downloads path and name as DownloadFile; the result of delete is ignored, so a
     * missing file is not an error.
     */
    private void deleteFile(){
        String PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/";
        String fileName = "dlite.apk";
        String fullFilePath = PATH+fileName;
        File outputFile = new File(fullFilePath);
        outputFile.delete();

    }
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network, or when it exists but is not yet connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
