/*
 * Runs a package sign-out screen: it loads the pending packages for one contact into a grid, lets
 * the user change which ones are picked up, captures a signature, and posts the signature with the
 * chosen record ids to the server. Each server call is an AsyncTask whose background step returns
 * a JSONObject with error, response_code and error_message, and whose post step on the main thread
 * updates the views and, when AppMainActivity reports a connected socket, emits an "event"
 * message. The tasks share state through fields. GetPackages must finish first, because
 * loadPackages creates updateList, sets the dashboard id and fills arrayCount, which later
 * selections and the sign-out read.
 */
package com.garlato.dashlite.fragments;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.garlato.dashlite.R;
import com.garlato.dashlite.activity.AppMainActivity;
import com.garlato.dashlite.adapter.PackagePickUpAdapter;
import com.garlato.dashlite.models.Packages;
import com.garlato.dashlite.util.CustomDialog;
import com.garlato.dashlite.util.HttpConUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PackageSelectorCB so the adapter built in loadPackages can report each package tap
 * back through makePackageSelection.
 */
public class PackageSignOut extends Fragment implements PackagePickUpAdapter.PackageSelectorCB {

    private Button mSaveButton,mClearButton,mCancelButton;
    private SignaturePad mSignaturePad;
    private SweetAlertDialog swal;
    private CustomDialog customdialog;
    /**
     * mid and aid come from shared preferences and fall back to the literal "NULL". did is the
     * dashboard id passed in the arguments, while pDashId is the one the server returns in
     * loadPackages. signature_fname is set by addSignatureToGallery and read back by postSignout
     * to delete the file.
     */
    private String mid,aid,pContactid,pUnitid,did,pDashId,pRecId,pUpdateMethod,signature_fname;
    private Packages packagedata;
    /**
     * Number of packages currently chosen for sign-out. It goes up once per loaded package and
     * once per reselection, goes down on each deselection, and the Save button is hidden when it
     * reaches zero.
     */
    private int arrayCount = 0;
    /**
     * Raw list of the chosen record id strings. It is null until loadPackages runs, and SignOutPkg
     * joins it into the "rid" parameter.
     */
    private ArrayList updateList;
    private PackagePickUpAdapter packagepickup;
    private Button signout_here_btn,signout_rt_btn,cancel_pkgrequest;
    private LinearLayout signout_options_layout,signout_buttons_methods;
    /**
     * smethod is set true only by the rt button and makes postDashboardUpdate return to the
     * dashboard. pkgreadonly makes the Cancel button navigate away without calling the server.
     */
    private boolean smethod,pkgreadonly;
    /**
     * Base64 text of the signature JPEG, filled by convertImage and sent as the "file" parameter.
     */
    private String largeString;
    private String rstatus;
    View rootview;
    /**
     * Both default to 0 when the arguments lack them; they are forwarded to the adapter and to the
     * package query.
     */
    private int signoutm,signout_type;

    /**
     * Reads the arguments and preferences, wires every button, then starts loading packages. If
     * there is no network, it shows a dialog and replaces itself with the dashboard straight away.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, Bundle savedInstanceState) {

        rootview = inflater.inflate(R.layout.packagesignout, container, false);
        Bundle bundle = this.getArguments();
        // Callers must supply rstatus and dashboardid, because rstatus is compared with equals
        // below and GetPackages calls equals on did. The empty bundle from newInstance carries
        // neither.
        String cid = bundle.getString("contactid");
        String uid = bundle.getString("unitid");
        signout_type = bundle.getInt("signoutype",0);
        did = bundle.getString("dashboardid");
        signoutm = bundle.getInt("signoutm",0);
        pkgreadonly = bundle.getBoolean("pkgreadonly",false);
        rstatus = bundle.getString("rstatus");
        // Reads the stored "bid" into mid and "aid" into aid from the private "MyPrefsFile" store.
        SharedPreferences settings = getActivity().getSharedPreferences("MyPrefsFile",Context.MODE_PRIVATE);
        mid = settings.getString("bid","NULL");
        aid = settings.getString("aid","NULL");
        Log.d("PKGSIGNOUT","Sign Out Type is :"+signout_type);

        mSignaturePad = rootview.findViewById(R.id.signature_pad);

        // All three callbacks are empty, so drawing or clearing the pad does not change any
        // button; Save visibility depends only on package selection.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
            }

            @Override
            public void onClear() {
            }
        });

        // Save button is hidden and shown again as packages are deselected and selected
        mSaveButton = rootview.findViewById(R.id.msignout);

        mClearButton = rootview.findViewById(R.id.mclearout);

        mCancelButton = rootview.findViewById(R.id.mcancel);

        signout_here_btn = rootview.findViewById(R.id.signout_here_method);

        signout_rt_btn = rootview.findViewById(R.id.signout_rt_method);

        cancel_pkgrequest = rootview.findViewById(R.id.signout_cancel_method);

        signout_options_layout = rootview.findViewById(R.id.signout_options_layout);
        signout_buttons_methods = rootview.findViewById(R.id.signout_buttons_methods);

        final Button signout_close_btn = rootview.findViewById(R.id.signout_close_request);

        // The rt button is hidden here and no line in this class shows it again.
        signout_rt_btn.setVisibility(View.GONE);
        // Any rstatus other than "0" shows the options layout and hides the method buttons; both
        // signoutm branches do the same thing. Exactly "0" instead shows only the method-button
        // row, with the here and cancel buttons hidden, so only the close button is usable.
        if(!rstatus.equals("0")) {
            Log.d("SIGNOUTTYPE", "This is the sign out");
            if (signoutm == 1) {
                Log.d("SIGNOUTTYPE", "Signo ut is active");
                signout_options_layout.setVisibility(View.VISIBLE);
                signout_buttons_methods.setVisibility(View.GONE);

            } else {
                Log.d("SIGNOUTTYPE", "Signout is not active.");
                signout_options_layout.setVisibility(View.VISIBLE);
                signout_buttons_methods.setVisibility(View.GONE);

            }
        }
        else
        {
            Log.d("SIGNOUTTYPE", "This is the sign out Two");
            signout_options_layout.setVisibility(View.GONE);
            signout_buttons_methods.setVisibility(View.VISIBLE);
            signout_here_btn.setVisibility(View.GONE);
            cancel_pkgrequest.setVisibility(View.GONE);
            signout_close_btn.setVisibility(View.VISIBLE);
        }



        // Only reveals the signature options when a network is present; it starts no request
        // itself.
        signout_here_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(isNetworkAvailable()) {
                    signout_options_layout.setVisibility(View.VISIBLE);

                    Log.d("UPDATEDASH","Signing Out");

                }
                else{
                    customdialog = new CustomDialog(getActivity(),"Unable to connect to network. Check your network connection and try again");
                    customdialog.show();
                }
            }
        });

        signout_close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.mainFragment, DashboardFragment.newInstance()).commit();
            }
        });

        // Marks the sign-out method so that postDashboardUpdate navigates back when it succeeds.
        // It then emits an "rt" event carrying the captured cid and uid, and starts the dashboard
        // update whether or not the socket was connected.
        signout_rt_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isNetworkAvailable()) {
                    setSignoutMethod(true);
                    JSONObject otobject = new JSONObject();
                    try {
                        otobject.put("method", "1");
                        otobject.put("call", "rt");
                        // getDashid() stays null until loadPackages has set it, and putting a null
                        // value into org.json removes that key, so an early tap sends no "did".
                        // The second put at 192 writes the same value again.
                        otobject.put("did", getDashid());
                        otobject.put("m", mid);
                        otobject.put("a", aid);
                        otobject.put("cid",cid);
                        otobject.put("uid",uid);
                        otobject.put("did",getDashid());
                        if (((AppMainActivity) getActivity()).isSocketConnected) {
                            ((AppMainActivity) getActivity()).mySocket.emit("event", otobject);
                        } else {
                            Log.d("SOCKETCON", "Unable to connect to socket server");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    new UpdateDashbaordRecord().execute();
                }
                    else{
                        customdialog = new CustomDialog(getActivity(),"Unable to connect to network. Check your network connection and try again");
                        customdialog.show();
                    }

                }
        });

        // Disabling the button keeps a second tap from starting another cancel while one is in
        // flight. postCancel enables it again on both success and error.
        cancel_pkgrequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isNetworkAvailable()) {
                    cancel_pkgrequest.setEnabled(false);
                    new CancelPgkRequest().execute();
                }
                else{
                    customdialog = new CustomDialog(getActivity(),"Unable to connect to network. Check your network connection and try again");
                    customdialog.show();
                    cancel_pkgrequest.setEnabled(true);
                }

            }
        });

        // Set the click listener for the Clear Button
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(isNetworkAvailable()) {
                    //Clear the signature
                    mSignaturePad.clear();
                }

                else
                {
                    customdialog = new CustomDialog(getActivity(), "Unable to connect to network. Check your network connection and try again");
                    customdialog.show();
                }
            }
        });

        // Set the click listener for the Save Button
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The signature is written to storage and Base64-encoded before the upload starts.
                // Clearing the pad right after execute() does not change what is sent, because
                // largeString already holds the encoded image.
                if(isNetworkAvailable()) {
                boolean result;
                Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();
                //Convert the signature to an image
                        result = addSignatureToGallery(signatureBitmap);
                        if(result){
                            // This loader overlay stays visible until postSignout hides it on
                            // either outcome.
                            FrameLayout fl = rootview.findViewById(R.id.loader_packagesignout);
                            fl.setVisibility(View.VISIBLE);
                            new SignOutPkg().execute();
                            mSignaturePad.clear();

                        }
                        else{

                            customdialog = new CustomDialog(getActivity(), "Unable to save the signature to device.");
                            customdialog.show();
                        }

                   }
                else
                {
                    customdialog = new CustomDialog(getActivity(), "Unable to connect to network. Check your network connection and try again");
                    customdialog.show();
                }

            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mSignaturePad.clear();

                // In read-only mode, Cancel just returns to the dashboard. Otherwise it asks the
                // server to delete the pending request, and postCancel then navigates to package
                // management.
                if(pkgreadonly){
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.mainFragment, DashboardFragment.newInstance()).commit();
                }

                else if(isNetworkAvailable()) {
                    new CancelPgkRequest().execute();

                }

                else
                {
                    customdialog = new CustomDialog(getActivity(), "Unable to connect to network. Check your network connection and try again");
                    customdialog.show();
                }

            }
        });

        // Copies the ids into fields so the background tasks can read them through the getters.
        setContactid(cid);
        setUnitId(uid);

        if(isNetworkAvailable()){
            new GetPackages().execute();
        }
        else{

            customdialog = new CustomDialog(getActivity(),"Unable to connect to network. Check your network connection and try again");
            customdialog.show();
            // The dialog is created from the activity, so it can still show while this fragment is
            // being replaced.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.mainFragment, DashboardFragment.newInstance()).commit();

        }

        return rootview;

    }

    /**
     * A null active network counts as offline, so the check is true only when a network exists and
     * reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * mkdirs also returns false when the folder already exists, so the error is logged on every
     * call after the first. The File is returned in every case, whether or not the folder was
     * created.
     */
    public File getAlbumStorageDir(String albumName) {

        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        if (!file.mkdirs()) {
            Log.e("SignaturePad", "Directory not created");
        }
        return file;
    }

    /**
     * Copies the signature onto a white ARGB_8888 canvas before compressing to JPEG at quality 80.
     * JPEG has no alpha channel, so without the white fill, transparent areas around the strokes
     * would not come out white.
     */
    public void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException,OutOfMemoryError {
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        OutputStream stream = new FileOutputStream(photo);
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
    }

    /**
     * Returns true only when the file write and the Base64 conversion both finish without an
     * IOException or OutOfMemoryError; those two are caught and turn into false. The name follows
     * "Signature_<current millis>.jpg". signature_fname is assigned before the write, so it holds
     * the new name even when the write then fails.
     */
    public boolean addSignatureToGallery(Bitmap signature) {
        boolean result = false;
        try {
            String fname = String.format("Signature_%d.jpg", System.currentTimeMillis());
            File photo = new File(getAlbumStorageDir("SignaturePad"), fname);

            signature_fname = fname;
            saveBitmapToJPG(signature, photo);

            //Convert the signature to String data
            convertImage(signature);


            // Broadcasts a media-scan request for the new file so that gallery apps can see it.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(photo);
            mediaScanIntent.setData(contentUri);
            getActivity().sendBroadcast(mediaScanIntent);
            result = true;
        } catch(OutOfMemoryError outOfMemoryError){
            outOfMemoryError.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Encodes the original bitmap, not the white-backed copy, at JPEG quality 100. Base64.DEFAULT
     * inserts line breaks into the resulting text.
     */
    public void convertImage(Bitmap bm){

        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();


        bm.compress(Bitmap.CompressFormat.JPEG,100, byteArrayBitmapStream);
        byte[] b = byteArrayBitmapStream.toByteArray();
        largeString = Base64.encodeToString(b, Base64.DEFAULT);

    }

    /**
     * Hands the record id and method to UpdatePkgRecord through fields. The task reads them in
     * doInBackground, and postUpdate reads the method again when it runs.
     */
    private void updatePkgServer(String recid,String method){
        setPkgRecid(recid);
        setUpdateMethod(method);
        new UpdatePkgRecord().execute();
    }

    private void setContactid(String stcontactid){
        pContactid = stcontactid;
    }

    private void setUnitId(String stunitid){
        pUnitid = stunitid;
    }

    /**
     * Holds the dashboard id returned by the server; it stays null until loadPackages stores it.
     */
    private void setDashId(String stdisid){
        pDashId = stdisid;
    }

    private void setPkgRecid(String stpkgrecid){
        pRecId = stpkgrecid;
    }

    private void setUpdateMethod (String stmthod){
        pUpdateMethod = stmthod;
    }

    private String getContactId(){
        return pContactid;
    }

    private String getUnitid(){ return pUnitid;}

    private String getDashid(){
        return pDashId;
    }

    private String getPkgRecId(){ return pRecId;}

    private String getUpdateMethod(){return pUpdateMethod; }
    private void setSignoutMethod(boolean smeothd){
        smethod = smeothd;
    }
    private boolean getSignoutmethod(){ return smethod;}

    /**
     * Posts the signature and the chosen record ids to package/signOutPackage. Each id is followed
     * by a comma, so a list of "12" and "15" is sent as "12,15," and an empty list is sent as "".
     * updateList must already exist, which means loadPackages must have run.
     */
    private class SignOutPkg extends AsyncTask<JSONObject, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(JSONObject... arg0) {
            JSONObject otobject = new JSONObject();
            StringBuilder r = new StringBuilder();
            for(int i=0; i<updateList.size(); i++){
                r.append(updateList.get(i)).append(",");
            }
            ContentValues params = new ContentValues();
            params.put("mid", mid);
            params.put("aid", aid );
            params.put("cid",getContactId());
            params.put("rid",r.toString());
            params.put("dashid",getDashid());
            params.put("file",largeString);

            try {

              // Every catch below replaces the result with an object of the same shape, so
              // postSignout can always read error, response_code and error_message.
              otobject = HttpConUtil.HttpConnect(params, "package/signOutPackage");
            } catch (SocketTimeoutException e) {
                otobject = new JSONObject();
                try {
                    otobject.put("error", true);
                    otobject.put("error_message", "Unable to connect to Network ");
                    otobject.put("response_code", 500);
                } catch (JSONException exception) {
                    Crashlytics.logException(e);
                }

            }
            catch (IOException io){
                otobject = new JSONObject();
                try {
                    otobject.put("error", true);
                    otobject.put("error_message", "IO Exception "+io.toString());
                    otobject.put("response_code", 500);
                } catch (JSONException exception) {
                    Crashlytics.logException(io);
                }
            }
            catch (JSONException jsa){
                otobject = new JSONObject();
                try {
                    otobject.put("error", true);
                    otobject.put("error_message", "JSON Exception : "+jsa.toString());
                    otobject.put("response_code", 500);
                } catch (JSONException exception) {
                    Crashlytics.logException(jsa);
                }
            }
            return otobject;

        }

        /**
         * Runs on the main thread. A JSONException from postSignout is only printed, so the loader
         * stays visible in that case.
         */
        @Override
        protected void onPostExecute(JSONObject  re) {
            try {
                postSignout(re);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks nines/deletePkgRequest to drop the pending request for this contact and dashboard; only
     * mid, cid and dashid are sent.
     */
    private class CancelPgkRequest extends AsyncTask<JSONObject, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(JSONObject... arg0) {

            JSONObject otobject = new JSONObject();

            ContentValues params = new ContentValues();
            params.put("mid", mid);
            params.put("cid", getContactId());
            params.put("dashid", getDashid());
            try {
                otobject = HttpConUtil.HttpConnect(params, "nines/deletePkgRequest");
            } catch (SocketTimeoutException e) {
                otobject = new JSONObject();
                try {
                    otobject.put("error", true);
                    otobject.put("error_message", "Unable to connect to Network ");
                    otobject.put("response_code", 500);
                } catch (JSONException exception) {
                    Crashlytics.logException(e);
                }
            }
            catch (IOException io){
                otobject = new JSONObject();
                try {
                    otobject.put("error", true);
                    otobject.put("error_message", "IO Exception "+io.toString());
                    otobject.put("response_code", 500);
                } catch (JSONException exception) {
                    Crashlytics.logException(io);
                }
            }
            catch (JSONException jsa){
                otobject = new JSONObject();
                try {
                    otobject.put("error", true);
                    otobject.put("error_message", "JSON Exception : "+jsa.toString());
                    otobject.put("response_code", 500);
                } catch (JSONException exception) {
                    Crashlytics.logException(jsa);
                }
            }
            return otobject;

        }

        /**
         * A JSONException thrown inside postCancel is only printed, and in that case
         * cancel_pkgrequest stays disabled.
         */
        @Override
        protected void onPostExecute(JSONObject  re) {
            try {
                postCancel(re);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Attaches an empty argument bundle. Callers must add the keys that onCreateView reads before
     * the fragment's view is created.
     */
    public static PackageSignOut newInstance() {
        Bundle b = new Bundle();
        PackageSignOut ff = new PackageSignOut();
        ff.setArguments(b);
        return ff;
    }

    /**
     * Always replaces updateList. Only when error is false and the code is 200 does it store the
     * dashboard id and fill the grid, adding each package's rid to updateList and counting it, so
     * every loaded package starts out selected. For example, three packages give three rids and
     * raise arrayCount by three. A non-error response with another code leaves the grid empty, and
     * any error shows the generic network message instead of the server's text.
     */
    private void loadPackages(JSONObject response) throws JSONException {

        boolean error = response.getBoolean("error");
        int response_code = response.getInt("response_code");
        String error_msg = response.getString("error_message");
        updateList = new ArrayList();

        if (!error) {
            if (response_code == 200) {
                JSONObject resp = response.getJSONObject("response");
                String did = resp.getString("dashboardid");
                JSONArray pkgArray = resp.getJSONArray("pkgdata");
                setDashId(did);
                final ArrayList<Packages> packageList = new ArrayList<Packages>();
                // The adapter gets this fragment as its selection callback and signout_type, and
                // is attached to the grid before the packages are added.
                packagepickup = new PackagePickUpAdapter(getActivity(),packageList,PackageSignOut.this,signout_type);
                GridView gridview = rootview.findViewById(R.id.packages_pickingup);

                gridview.setAdapter(packagepickup);
                for(int i=0; i<pkgArray.length();++i){
                    JSONObject tp = pkgArray.getJSONObject(i);
                    String tr = tp.getString("trackingnum");
                    String com = tp.getString("cname");
                    String packageAddedDate = tp.getString("pkgAddedDate");
                    String rid = tp.getString("rid");
                    String pkgstatus = tp.getString("pkgstatus");
                    updateList.add(rid);
                    arrayCount++;
                    packagedata = new Packages(rid,tr,com,packageAddedDate, pkgstatus);
                    packagepickup.add(packagedata);
                }

            }
        } else {
            customdialog = new CustomDialog(getActivity(), "Unable to connect to network. Check your network connection and try again");
            customdialog.show();
        }

    }

    /**
     * On a 200 response, emits an "nd" event. It leaves for the dashboard only when smethod was
     * set by the rt button; otherwise the screen stays as it is. An error shows the server's
     * message.
     */
    private void postDashboardUpdate(JSONObject response) throws JSONException {

        boolean error = response.getBoolean("error");
        int response_code = response.getInt("response_code");
        String error_msg = response.getString("error_message");

        if (!error) {
            if (response_code == 200) {
                JSONObject otobject = new JSONObject();
                try {
                    otobject.put("method","1");
                    otobject.put("call","nd");
                    otobject.put("did",getDashid());
                    otobject.put("m",mid);
                    otobject.put("a",aid);
                    if(((AppMainActivity)getActivity()).isSocketConnected){
                        ((AppMainActivity)getActivity()).mySocket.emit("event", otobject);
                    }
                    if(getSignoutmethod()){
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.mainFragment, DashboardFragment.newInstance()).commit();
                    }

                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } else {
            customdialog = new CustomDialog(getActivity(), error_msg);
            customdialog.show();
        }

    }

    /**
     * Any response with error false counts as success, whatever its code. It emits a "c" event,
     * enables the cancel button again and moves to package management. The broad catch keeps a
     * socket or JSON failure from stopping that navigation.
     */
    private void postCancel(JSONObject response) throws JSONException {

        boolean error = response.getBoolean("error");
        int response_code = response.getInt("response_code");
        String error_msg = response.getString("error_message");

        if (!error) {
            JSONObject otobject = new JSONObject();
            try {
                otobject.put("method","1");
                otobject.put("call","c");
                otobject.put("did",getDashid());
                otobject.put("m",mid);
                otobject.put("a",aid);
                if(((AppMainActivity)getActivity()).isSocketConnected){
                    ((AppMainActivity)getActivity()).mySocket.emit("event", otobject);
                }
                else
                {
                    Log.d("SOCKETCON","Unable to connect to socket server");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            cancel_pkgrequest.setEnabled(true);
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.mainFragment, PackageMgmtFragment.newInstance()).commit();
        } else {
            customdialog = new CustomDialog(getActivity(), error_msg);
            customdialog.show();
            cancel_pkgrequest.setEnabled(true);
        }

    }

    /**
     * On success, deletes the local signature JPEG, emits an "s" event, hides the loader and opens
     * package management. Deletion failures are only logged.
     */
    private void postSignout(JSONObject response) throws JSONException {

        boolean error = response.getBoolean("error");
        int response_code = response.getInt("response_code");
        String error_msg = response.getString("error_message");

        if (!error) {
            JSONObject resp = response.getJSONObject("response");


            JSONObject otobject = new JSONObject();
            // getAlbumStorageDir resolves the same public Pictures folder used when the file was
            // saved, so this points at the file just uploaded.
            File file = new File(getAlbumStorageDir("SignaturePad"),signature_fname);
            boolean deleted = file.delete();
            if(!deleted){

                Log.d("FILE_DELETE","Unable to delete signature");
            }
            else{
                Log.d("FILE_DELETED","File has been deleted");
            }
            try {
                otobject.put("method","1");
                otobject.put("call","s");
                otobject.put("did",getDashid());
                otobject.put("m",mid);
                otobject.put("a",aid);
                if(((AppMainActivity)getActivity()).isSocketConnected){
                    ((AppMainActivity)getActivity()).mySocket.emit("event", otobject);
                }
                else
                {
                    Log.d("SOCKETCON","Unable to connect to socket server");

                }

                // The loader shown by the save button is hidden here, and on an error below.
                FrameLayout fl = rootview.findViewById(R.id.loader_packagesignout);
                fl.setVisibility(View.GONE);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            // commitAllowingStateLoss lets the replace go through even if the activity has already
            // saved its state by the time the upload finishes.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.mainFragment, PackageMgmtFragment.newInstance()).commitAllowingStateLoss();
        } else {
            customdialog = new CustomDialog(getActivity(), error_msg);
            customdialog.show();
            rootview.findViewById(R.id.loader_packagesignout).setVisibility(View.GONE);
        }

    }

    /**
     * response_code is read a second time as a string, and that string is the only text in the
     * error dialog; a 500 result therefore shows "500".
     */
    private void postUpdate(JSONObject response) throws JSONException {

        boolean error = response.getBoolean("error");
        String method = response.getString("response_code");
        int response_code = response.getInt("response_code");

        if (!error) {
            JSONObject resp = response.getJSONObject("response");

            String rid = resp.getString("recorid");
            String omethod = getUpdateMethod();
            JSONObject otobject = new JSONObject();
            try {
                // "method" is put twice: the stored update method ("1" for select, "2" for remove)
                // replaces the earlier "1", so the emitted event carries the selection change.
                otobject.put("method","1");
                otobject.put("call","u");
                otobject.put("did",getDashid());
                otobject.put("m",mid);
                otobject.put("a",aid);
                otobject.put("method",omethod);
                otobject.put("pkgid",rid);
                if(((AppMainActivity)getActivity()).isSocketConnected){
                    ((AppMainActivity)getActivity()).mySocket.emit("event", otobject);
                }
                else
                {
                    Log.d("SOCKETCON","Unable to connect to socket server");
                }

            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            customdialog = new CustomDialog(getActivity(), method);
            customdialog.show();
        }

    }

    /**
     * The progress dialog is built when the task object is created, which is inside onCreateView
     * while the activity is attached.
     */
    private class GetPackages extends AsyncTask<JSONObject, Void, JSONObject> {

        private ProgressDialog dialog = new ProgressDialog(getActivity());


        @Override
        protected void onPreExecute() {

            this.dialog.setMessage("Please wait while Packages Load");
            this.dialog.setCancelable(false);
            this.dialog.show();

        }

        @Override
        protected JSONObject doInBackground(JSONObject... arg0) {


            JSONObject otobject = new JSONObject();
            ContentValues params = new ContentValues();

            String url;
            // A non-empty dashboard id selects nines/getDashboardPackages, and an empty one
            // selects package/getPackages. Both branches send the same parameters, including did
            // itself.
            if(!did.equals(""))
            {

                url = "nines/getDashboardPackages";
                params.put("mid", mid);
                params.put("cid", getContactId());
                params.put("hist", "0");
                params.put("str", "0");
                params.put("pickup", "1");
                params.put("all", "1");
                params.put("uid", getUnitid());
                params.put("signoutype",signout_type);
                params.put("did", did);
                params.put("smethod",signoutm);

            }
            else
            {
                url = "package/getPackages";
                params.put("mid", mid);
                params.put("cid", getContactId());
                params.put("hist", "0");
                params.put("str", "0");
                params.put("pickup", "1");
                params.put("all", "1");
                params.put("uid", getUnitid());
                params.put("signoutype",signout_type);
                params.put("did", did);
                params.put("smethod",signoutm);
            }
            try {
                otobject = HttpConUtil.HttpConnect(params, url);

            }
            catch (SocketTimeoutException e) {
                otobject = new JSONObject();
                try {
                    otobject.put("error", true);
                    otobject.put("error_message", "Unable to connect to Network ");
                    otobject.put("response_code", 500);
                } catch (JSONException exception) {
                    Crashlytics.logException(e);
                }


            }
            catch (IOException io){
                otobject = new JSONObject();
                try {
                    otobject.put("error", true);
                    otobject.put("error_message", "IO Exception "+io.toString());
                    otobject.put("response_code", 500);
                } catch (JSONException exception) {
                    Crashlytics.logException(io);
                }
            }
            catch (JSONException jsa){
                otobject = new JSONObject();
                try {
                    otobject.put("error", true);
                    otobject.put("error_message", "JSON Exception : "+jsa.toString());
                    otobject.put("response_code", 500);
                } catch (JSONException exception) {
                    Crashlytics.logException(jsa);
                }
            }
            return otobject;

        }

        /**
         * The dialog is dismissed before the isAdded check, so it is closed even when loading is
         * abandoned.
         */
        @Override
        protected void onPostExecute(JSONObject  re) {
            if(dialog.isShowing()){
                dialog.dismiss();
            }
            // The request may have been closed before its packages arrived.
            if (!isAdded()) {
                return;
            }
            try {
                loadPackages(re);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends aid, mid and the dashboard id to nines/dashboardUpdate; only the rt button starts this
     * task.
     */
    private class UpdateDashbaordRecord extends AsyncTask<JSONObject, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(JSONObject... arg0) {

            Log.d("UPDATEDASH","Updating dash");
            JSONObject otobject = new JSONObject();


            ContentValues params = new ContentValues();
            params.put("aid", aid);
            params.put("mid", mid);
            params.put("dashid", getDashid());

            try {
                otobject = HttpConUtil.HttpConnect(params, "nines/dashboardUpdate");
            } catch (SocketTimeoutException e) {
                otobject = new JSONObject();
                try {
                    otobject.put("error", true);
                    otobject.put("error_message", "Unable to connect to Network ");
                    otobject.put("response_code", 500);
                } catch (JSONException exception) {
                    Crashlytics.logException(e);
                }

            }
            catch (IOException io){
                otobject = new JSONObject();
                try {
                    otobject.put("error", true);
                    otobject.put("error_message", "IO Exception "+io.toString());
                    otobject.put("response_code", 500);
                } catch (JSONException exception) {
                    Crashlytics.logException(io);
                }
            }
            catch (JSONException jsa){
                otobject = new JSONObject();
                try {
                    otobject.put("error", true);
                    otobject.put("error_message", "JSON Exception : "+jsa.toString());
                    otobject.put("response_code", 500);
                } catch (JSONException exception) {
                    Crashlytics.logException(jsa);
                }
            }
            return otobject;

        }

        @Override
        protected void onPostExecute(JSONObject  re) {
            try {
                postDashboardUpdate(re);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports a single selection change for one record to package/updatePkgRecord, using the id
     * and method set by updatePkgServer.
     */
    private class UpdatePkgRecord extends AsyncTask<JSONObject, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(JSONObject... arg0) {

            JSONObject otobject = new JSONObject();

            ContentValues params = new ContentValues();
            params.put("aid", aid);
            params.put("mid", mid);
            params.put("recid", getPkgRecId());
            params.put("dashid", getDashid());
            params.put("method", getUpdateMethod());
            try {
                otobject = HttpConUtil.HttpConnect(params, "package/updatePkgRecord");
            } catch (SocketTimeoutException e) {
                otobject = new JSONObject();
                try {
                    otobject.put("error", true);
                    otobject.put("error_message", "Unable to connect to Network ");
                    otobject.put("response_code", 500);
                } catch (JSONException exception) {
                    Crashlytics.logException(e);
                }

            }
            catch (IOException io){
                otobject = new JSONObject();
                try {
                    otobject.put("error", true);
                    otobject.put("error_message", "IO Exception "+io.toString());
                    otobject.put("response_code", 500);
                } catch (JSONException exception) {
                    Crashlytics.logException(io);
                }
            }
            catch (JSONException jsa){
                otobject = new JSONObject();
                try {
                    otobject.put("error", true);
                    otobject.put("error_message", "JSON Exception : "+jsa.toString());
                    otobject.put("response_code", 500);
                } catch (JSONException exception) {
                    Crashlytics.logException(jsa);
                }
            }
            return otobject;

        }

        @Override
        protected void onPostExecute(JSONObject  re) {
            try {
                postUpdate(re);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps updateList, arrayCount and the server in step for each tap. For example, with two
     * packages loaded, deselecting one leaves a count of 1. Deselecting the other leaves 0, which
     * hides Save and shows an alert. Reselecting one brings the count back to 1 and shows Save
     * again.
     */
    @Override
    public void makePackageSelection(String rid, Boolean isRemoved) {

        Log.i("PKGSIGNOUT","Number of packages to sign out "+arrayCount);

        // true: the package is taken out of the sign-out list
        if(isRemoved){
            // The rid is found by equals on the string and then removed by its index.
            int index = updateList.indexOf(rid);
            updateList.remove(index);
            updatePkgServer(rid,"2");
            arrayCount--;
            if(arrayCount==0){

                mSaveButton.setVisibility(View.INVISIBLE);
                swal = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE);
                swal.setTitleText("Package Sign Out");
                swal.setContentText("No packages are selected to pick up" +
                        " \n please pick at least one package.");
                swal.show();
            }
        }
        else{
            updateList.add(rid);
            updatePkgServer(rid,"1");
            arrayCount++;
            if(arrayCount>0){
                mSaveButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Writes nothing and does not call super, so the selection list and count exist only for the
     * life of this instance.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * When a hardware keyboard becomes available, opens the input-method picker and shows a long
     * toast telling the user to turn it off. The case where the keyboard becomes hidden does
     * nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Toast toast;
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showInputMethodPicker();
            toast = Toast.makeText(getActivity(),
                    "Barcode Scanner detected. Please turn OFF Hardware/Physical keyboard to enable softkeyboard to function.",
                    Toast.LENGTH_LONG);
            toast.show();

        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {

        }

    }


}
