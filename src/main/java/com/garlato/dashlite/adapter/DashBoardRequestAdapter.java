/*
 * Builds the dashboard list rows and handles their buttons and visitor badge printing. A row whose
 * requesttype is "2" is bound as a package row, and a row whose type is "1" is bound as a visitor
 * row. Remove, accept, deny and N/A clicks go back to the host through AdapterCallback, and
 * package details open a sign-out fragment. Printing runs from the print button, through an
 * optional reachability check in NetTask, to createLabel, saveImage and PrintThread. These steps
 * pass the printer address, visitor name and the shared progress dialog through fields. They
 * therefore need getView to have set settings, building and the printer fields first.
 */
package com.garlato.dashlite.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;
import com.garlato.dashlite.R;
import com.garlato.dashlite.activity.AppMainActivity;
import com.garlato.dashlite.database.DatabaseHelper;
import com.garlato.dashlite.fragments.PackageSignOut;
import com.garlato.dashlite.models.DashBoardRequest;
import com.garlato.dashlite.models.Print;
import com.garlato.dashlite.models.PrintErrors;
import com.garlato.dashlite.util.CallDetails;
import com.garlato.dashlite.util.ProfileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class DashBoardRequestAdapter extends ArrayAdapter<DashBoardRequest> {

    /**
     * Holds the same activity as myctx. It is used for preferences, database access, dialogs and
     * the cast in signOutPkg.
     */
    private Context context;
    private Activity myctx;
    /**
     * Passed unchanged to CallDetails and ProfileInfo from the visitor row buttons.
     */
    private String envio_id = "";
    private String building;
    /**
     * Filled from DatabaseHelper each time a visitor row is bound while a printer is available, so
     * each holds the value from the latest bind. NetTask checks printerip, createLabel checks
     * printerip and printermac, and PrintThread sends printerModval.
     */
    private String printerip, printermac, printerModval;
    private SharedPreferences settings;
    /**
     * One dialog slot shared by the whole print flow: each step dismisses the current dialog
     * before showing the next.
     */
    private SweetAlertDialog swal;
    private String paperType;
    private boolean printerStatus;
    /**
     * Copied from saveImage's arguments just before PrintThread starts, which reads them on its
     * background thread. These are separate from printerip and printermac.
     */
    private String printerMac = "";
    private String printerIp = "";
    /**
     * Name of the JPEG most recently written by saveImage, handed to Print as the label name.
     */
    private String fileNameLabel = "";
    /**
     * Visitor name and unit from the clicked row, kept in fields because NetTask only reaches
     * createLabel later, in onPostExecute.
     */
    private String gblPrtName = "";
    private String gblPrtUnitNum = "";


    private int item_pos;
    /**
     * Lets the anonymous click listeners call notifyDataSetChanged on this adapter.
     */
    private DashBoardRequestAdapter adapter = this;
    /**
     * The same list given to the superclass, so removing an item here drops its row once
     * notifyDataSetChanged runs.
     */
    private ArrayList<DashBoardRequest> mylist;

    // Constructor for adapter class.
    public DashBoardRequestAdapter(Activity ktx, ArrayList<DashBoardRequest> requests, AdapterCallback mAdapterCallback, String envioId) {
        // Resource id 0 is passed because getView inflates its own layouts and never uses the
        // superclass layout.
        super(ktx, 0, requests);
        this.context = ktx;
        this.mAdapterCallback = mAdapterCallback;
        this.myctx = ktx;
        this.envio_id = envioId;
        this.mylist = requests;
    }

    //Callback methods for the interface.
    public interface AdapterCallback {
        /**
         * Receives the recordid of a row the user removed, after it is already gone from the list.
         */
        void onMethodCallback(String id);
        /**
         * Called with status "1" from the accept button, "2" from deny and "3" from N/A.
         */
        void updateVisitorStatus(String visreqid, String status);
    }

    //Callback instance object.
    private AdapterCallback mAdapterCallback;

    /**
     * Ignores convertView and inflates a fresh row on every call. The layout and bindings
     * therefore always match the current item's requesttype.
     */
    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        // Get the data item for this position
        DashBoardRequest dashboardx = getItem(position);
        item_pos = position;
        View convtView;
        // Type "1" gets the visitor layout and any other type gets the package layout. A type that
        // is neither "1" nor "2" is left unbound below.
        if (dashboardx.requesttype.equals("1")) {
            convtView = LayoutInflater.from(getContext()).inflate(R.layout.dashboard_visitor_request, parent, false);
        } else {
            convtView = LayoutInflater.from(getContext()).inflate(R.layout.dashboard_package_request, parent, false);
        }

        // Preferences are read again on every bind. createLabel and PrintThread read settings,
        // building and paperType from these fields, so a row must be bound before printing. A
        // missing building name is stored as the literal text "NULL", and that text is drawn on
        // the badge.
        settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        building = settings.getString("bname", "NULL");
        paperType = settings.getString("printer_paper_type", "");

        // Reset on each bind. createLabel sets it to true before the value is handed to Print.
        printerStatus = false;

        if (dashboardx.requesttype.equals("2")) {
            TextView unitnum = convtView.findViewById(R.id.request_unitnum);
            TextView residentname = convtView.findViewById(R.id.request_residentname);
            TextView miscdata = convtView.findViewById(R.id.request_miscdata);
            TextView miscLabl = convtView.findViewById(R.id.request_miscdata_title);
            ImageButton btn = convtView.findViewById(R.id.remove_request_btn);
            Button pkgdeatisBtn = convtView.findViewById(R.id.package_details_btn);

            unitnum.setText(dashboardx.unitNumber);
            residentname.setText(dashboardx.residentName);
            LinearLayout ll = convtView.findViewById(R.id.package_row);
            ImageButton checkSelection = convtView.findViewById(R.id.icon_selection);
            miscdata.setGravity(Gravity.CENTER);
            // Converted to a String because setText with an int would be read as a string resource
            // id. For example, 3 packages shows as "3".
            miscdata.setText(Integer.toString(dashboardx.totalPackages));
            miscLabl.setGravity(Gravity.CENTER);

            // Each listener reads its row's data from the view tag, not from position, so it acts
            // on the item the button was bound with.
            pkgdeatisBtn.setTag(dashboardx);
            btn.setTag(dashboardx);

            String rstatus = dashboardx.recordstatus;
            // Status "0" shows the check icon and "2" shows the circle icon. Any other status
            // hides the icon. Every branch uses the same title.
            switch (rstatus) {
                case "0":
                    checkSelection.setVisibility(View.VISIBLE);
                    checkSelection.setBackgroundResource(R.drawable.dash_check);
                    miscLabl.setText(R.string.package_pickup_title);
                    break;

                case "2":
                    checkSelection.setVisibility(View.VISIBLE);
                    checkSelection.setBackgroundResource(R.drawable.circle);
                    miscLabl.setText(R.string.package_pickup_title);
                    break;

                default:
                    checkSelection.setVisibility(View.GONE);
                    miscLabl.setText(R.string.package_pickup_title);
                    break;
            }

            pkgdeatisBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String recordid = ((DashBoardRequest) v.getTag()).recordid;
                    String contactid = ((DashBoardRequest) v.getTag()).contactid;
                    String unitId = ((DashBoardRequest) v.getTag()).unitNumber;
                    String rstatus = ((DashBoardRequest) v.getTag()).recordstatus;
                    // Passes the tagged row's ids and status into the sign-out screen.
                    signOutPkg(recordid, contactid, unitId, rstatus);
                }
            });

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tag is a DashBoardRequest, so remove(Object) is chosen and the first
                    // equal element is removed. The size guard skips the call on an empty list.
                    // The callback still runs either way.
                    if (mylist.size() > 0) {
                        mylist.remove(v.getTag());
                    }
                    adapter.notifyDataSetChanged();
                    String recordid = ((DashBoardRequest) v.getTag()).recordid;
                    mAdapterCallback.onMethodCallback(recordid);
                }
            });
        } else if (dashboardx.requesttype.equals("1")) {
            TextView unitnum = convtView.findViewById(R.id.visitor_request_unitnum);
            TextView residentname = convtView.findViewById(R.id.visitor_request_residentname);
            TextView visitornamecnt = convtView.findViewById(R.id.visitor_request_miscdata);
            TextView visitordesclabl = convtView.findViewById(R.id.visitor_request_miscdata_title);

            TextView hasKey = convtView.findViewById(R.id.has_key_tag);
            TextView checkId = convtView.findViewById(R.id.check_id_tag);

            ImageButton btn = convtView.findViewById(R.id.visitor_remove_request_btn);
            Button pteInfoBtn = convtView.findViewById(R.id.pte_info);
            Button buttonAccept = convtView.findViewById(R.id.visitor_accepted_btn);
            Button buttonDenied = convtView.findViewById(R.id.visitor_denied_btn);
            Button buttonNA = convtView.findViewById(R.id.visitor_nabutton);

            Button printBtn = convtView.findViewById(R.id.print_badge_ico);

            Button viewProfile = convtView.findViewById(R.id.profile_info);

            unitnum.setText(dashboardx.unitNumber);
            residentname.setText(dashboardx.residentName);
            // Only "1" counts as having a key or needing an ID check, and every other value takes
            // the opposite wording.
            if (dashboardx.hasKey.equals("1")) {
                hasKey.setText("Visitor has key.");
            } else {
                hasKey.setText("Visitor needs key.");
            }

            if (dashboardx.check_id.equals("1")) {
                checkId.setText("ID check required.");
            } else {
                checkId.setText("No ID check required.");
            }
            visitornamecnt.setText(dashboardx.visitor);

            // Only type "3" shows the info button and the key and ID tags. Types "1", "2" and "4"
            // hide them. Any other value leaves the label text and these views as the layout
            // inflated them.
            switch (dashboardx.visitorType) {
                case "1":
                    visitordesclabl.setText(R.string.dashboard_item_title_visitor_guest);
                    pteInfoBtn.setVisibility(View.GONE);
                    hasKey.setVisibility(View.GONE);
                    checkId.setVisibility(View.GONE);
                    break;

                case "2":
                    visitordesclabl.setText(R.string.dashboard_item_title_visitor_food);
                    pteInfoBtn.setVisibility(View.GONE);
                    hasKey.setVisibility(View.GONE);
                    checkId.setVisibility(View.GONE);
                    break;

                case "3":
                    visitordesclabl.setText(R.string.dashboard_item_title_visitor_pte);
                    pteInfoBtn.setVisibility(View.VISIBLE);
                    hasKey.setVisibility(View.VISIBLE);
                    checkId.setVisibility(View.VISIBLE);
                    break;

                case "4":
                    visitordesclabl.setText(R.string.dashboard_item_title_visitor_vendor);
                    pteInfoBtn.setVisibility(View.GONE);
                    hasKey.setVisibility(View.GONE);
                    checkId.setVisibility(View.GONE);
                    break;
            }

            visitornamecnt.setGravity(Gravity.START);
            visitordesclabl.setGravity(Gravity.START);
            printBtn.setVisibility(View.VISIBLE);

            btn.setTag(dashboardx);
            printBtn.setTag(dashboardx);
            buttonAccept.setTag(dashboardx);
            buttonDenied.setTag(dashboardx);
            buttonNA.setTag(dashboardx);
            pteInfoBtn.setTag(dashboardx);
            viewProfile.setTag(dashboardx);

            // Each of the three status buttons is drawn active, with white text, only when
            // visitorStatus equals its code ("1", "2" or "3"). Otherwise it is drawn inactive with
            // dark text, so at most one is highlighted.
            if (dashboardx.visitorStatus.equals("1")) {
                buttonAccept.setBackgroundResource(R.drawable.visitor_accepted_btn);
                buttonAccept.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                buttonAccept.setBackgroundResource(R.drawable.visitor_accepted_inactive_btn);
                buttonAccept.setTextColor(Color.parseColor("#2c3e50"));
            }

            if (dashboardx.visitorStatus.equals("2")) {
                buttonDenied.setBackgroundResource(R.drawable.visitor_denied_btn);
                buttonDenied.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                buttonDenied.setBackgroundResource(R.drawable.visitor_denied_inactive_btn);
                buttonDenied.setTextColor(Color.parseColor("#2c3e50"));
            }

            if (dashboardx.visitorStatus.equals("3")) {
                buttonNA.setBackgroundResource(R.drawable.visitor_na_button);
                buttonNA.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                buttonNA.setBackgroundResource(R.drawable.visitor_na_inactive_btn);
                buttonNA.setTextColor(Color.parseColor("#2c3e50"));
            }

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mylist.size() > 0) {
                        mylist.remove(v.getTag());
                    }
                    adapter.notifyDataSetChanged();
                    String recordid = ((DashBoardRequest) v.getTag()).recordid;
                    mAdapterCallback.onMethodCallback(recordid);
                }
            });

            pteInfoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uid = ((DashBoardRequest) v.getTag()).unitNumber;
                    // Opens the call dialog for the unit with an empty record id.
                    callVisitor(uid, envio_id, "");
                }
            });

            viewProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String recordid = ((DashBoardRequest) v.getTag()).recordid;
                    // The record id is passed as ProfileInfo's uid argument.
                    viewProfile(recordid, envio_id);
                }
            });

            // Captured so each status click can restyle all three buttons of this row at once. The
            // DashBoardRequest is not changed here, so a later bind shows its stored visitorStatus
            // unless the host updates it.
            final View finalConvertView = convtView;
            buttonAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String visreqid = ((DashBoardRequest) v.getTag()).recordid;
                    String hasKey = ((DashBoardRequest) v.getTag()).hasKey;
                    Button mButtonAccept = finalConvertView.findViewById(R.id.visitor_accepted_btn);
                    mButtonAccept.setTextColor(Color.parseColor("#FFFFFF"));
                    mButtonAccept.setBackgroundResource(R.drawable.visitor_accepted_btn);

                    Button mButtonDeny = finalConvertView.findViewById(R.id.visitor_denied_btn);
                    mButtonDeny.setTextColor(Color.parseColor("#2c3e50"));
                    mButtonDeny.setBackgroundResource(R.drawable.visitor_denied_inactive_btn);

                    Button mButtonNA = finalConvertView.findViewById(R.id.visitor_nabutton);
                    mButtonNA.setTextColor(Color.parseColor("#2c3e50"));
                    mButtonNA.setBackgroundResource(R.drawable.visitor_na_inactive_btn);

                    // The styling above gives instant feedback, and the host is told of the new
                    // status only afterwards.
                    mAdapterCallback.updateVisitorStatus(visreqid, "1");
                }
            });

            buttonDenied.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String visreqid = ((DashBoardRequest) v.getTag()).recordid;

                    Button mButtonAccept = finalConvertView.findViewById(R.id.visitor_accepted_btn);
                    mButtonAccept.setTextColor(Color.parseColor("#2c3e50"));
                    mButtonAccept.setBackgroundResource(R.drawable.visitor_accepted_inactive_btn);

                    Button mButtonDeny = finalConvertView.findViewById(R.id.visitor_denied_btn);
                    mButtonDeny.setTextColor(Color.parseColor("#FFFFFF"));
                    mButtonDeny.setBackgroundResource(R.drawable.visitor_denied_btn);

                    Button mButtonNA = finalConvertView.findViewById(R.id.visitor_nabutton);
                    mButtonNA.setTextColor(Color.parseColor("#2c3e50"));
                    mButtonNA.setBackgroundResource(R.drawable.visitor_na_inactive_btn);

                    mAdapterCallback.updateVisitorStatus(visreqid, "2");
                }
            });

            buttonNA.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String visreqid = ((DashBoardRequest) v.getTag()).recordid;

                    Button mButtonAccept = finalConvertView.findViewById(R.id.visitor_accepted_btn);
                    mButtonAccept.setTextColor(Color.parseColor("#2c3e50"));
                    mButtonAccept.setBackgroundResource(R.drawable.visitor_accepted_inactive_btn);

                    Button mButtonDeny = finalConvertView.findViewById(R.id.visitor_denied_btn);
                    mButtonDeny.setTextColor(Color.parseColor("#2c3e50"));
                    mButtonDeny.setBackgroundResource(R.drawable.visitor_denied_inactive_btn);

                    Button mButtonNA = finalConvertView.findViewById(R.id.visitor_nabutton);
                    mButtonNA.setTextColor(Color.parseColor("#FFFFFF"));
                    mButtonNA.setBackgroundResource(R.drawable.visitor_na_button);

                    mAdapterCallback.updateVisitorStatus(visreqid, "3");
                }
            });



            // getPrinterInfo must run before printerAvaialble and the getters are read. With no
            // printer on record the print button stays visible but gets no listener.
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            dbHelper.getPrinterInfo();

            if (dbHelper.printerAvaialble) {
                // These values are written into shared fields and overwrite those from any earlier
                // visitor row bind.
                printerip = dbHelper.getPrinterIp();
                printermac = dbHelper.getPrinterMac();
                printerModval = dbHelper.getPrinterModel();
                final SharedPreferences sharedPrefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

                printBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DatabaseHelper dbHelper = new DatabaseHelper(v.getContext());
                        dbHelper.getPrinterInfo();
                        // The name and unit come from the clicked row's tag, not from the row last
                        // bound.
                        gblPrtName = ((DashBoardRequest) v.getTag()).visitor;
                        gblPrtUnitNum = ((DashBoardRequest) v.getTag()).unitNumber;

                        // The progress dialog opens before either path. Every later step, success
                        // or failure, dismisses it through swal.
                        swal = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
                        swal.setTitleText("Printing Badge...");
                        swal.show();
                        // A USB printer skips the network check and draws the label at once on the
                        // UI thread. A network printer is first checked on a background thread.
                        if (sharedPrefs.getBoolean("isUsbPrinter", false)) {
                            createLabel(gblPrtName, gblPrtUnitNum);
                        } else {
                            new NetTask().execute();
                        }
                    }
                });
            }
            // Closed after the printer values have been copied into fields, so the listeners do
            // not need this helper.
            dbHelper.close();

        }

        return convtView;
    }

    private void signOutPkg(String rid, String contactId, String unitId, String rstatus) {

        // The cast needs the adapter to have been built with an AppMainActivity, otherwise it
        // throws ClassCastException.
        AppMainActivity mainh = (AppMainActivity) this.context;
        FragmentTransaction ftransaction = mainh.getSupportFragmentManager().beginTransaction();

        Bundle bundle = new Bundle();
        PackageSignOut pkgSignOutFrag = new PackageSignOut();
        bundle.putString("contactid", contactId);
        bundle.putString("unitid", unitId);
        // Sign-out type 1 together with pkgreadonly true are passed in the arguments bundle for
        // the fragment.
        bundle.putInt("signoutype", 1);
        bundle.putString("dashboardid", rid);
        bundle.putBoolean("pkgreadonly", true);
        bundle.putString("rstatus", rstatus);
        pkgSignOutFrag.setArguments(bundle);

        // Replaces the main fragment without adding to the back stack.
        ftransaction.replace(R.id.mainFragment, pkgSignOutFrag);
        ftransaction.commit();
    }


    // Checks that the network printer answers before printing.
    private class NetTask extends AsyncTask<Boolean, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... params) {

            try {
                // Uses a 5000 ms limit and runs off the UI thread, because name lookup and the
                // probe can block.
                return InetAddress.getByName(printerip).isReachable(5000);

            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return false;
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Closes the "Printing Badge..." dialog opened by the click before showing the
            // outcome.
            swal.dismiss();
            if (!result) {
                swal = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE);
                swal.setTitleText("Unable to detect printer, check that it is connected and and working.");
                swal.show();
            } else {
                swal = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
                swal.setTitleText("Badge is Printing...");
                swal.show();
                // Runs on the UI thread after the check, using the name and unit stored at click
                // time.
                createLabel(gblPrtName, gblPrtUnitNum);

            }

        }

    }

    /**
     * Draws the badge onto a bitmap, then decides whether to pass it to saveImage.
     */
    private void createLabel(String vname, String uNumber) {

        printerStatus = true;
        long now = System.currentTimeMillis();
        Date dat = new Date(now);
        // The pattern gives a short month name, a two-digit day, a four-digit year and 12-hour
        // time with AM or PM.
        SimpleDateFormat sdfNow = new SimpleDateFormat("MMM dd yyyy h:mm a");
        String strDate = sdfNow.format(dat);


        // Fixed 700 by 400 pixel canvas. Text that runs past the right edge is clipped.
        Bitmap mybBitmap = Bitmap.createBitmap(700, 400, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(mybBitmap);
        canvas.drawColor(Color.WHITE);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        paint.setTextSize(20);
        // drawText's y is the text baseline. For example, "VISITOR" at size 100 has its baseline
        // 130 pixels from the top, below the 20-pixel building line at 30.
        canvas.drawText(building, 260, 30, paint);

        paint.setTextSize(100);
        canvas.drawText("VISITOR", 170, 130, paint);

        paint.setTextSize(60);
        // Concatenating with an empty string makes a null name draw as "null" instead of throwing.
        canvas.drawText(vname + "", 15, 215, paint);

        paint.setTextSize(30);
        canvas.drawText("Visiting Unit " + uNumber, 15, 265, paint);

        paint.setTextSize(30);
        canvas.drawText("" + strDate + "", 205, 380, paint);

        // For USB the image is saved whatever the ip and mac hold. For a network printer both must
        // differ from the literal "NULL", otherwise nothing is saved or printed and the progress
        // dialog closes.
        if (settings.getBoolean("isUsbPrinter", false)) {
            saveImage(mybBitmap, context, printerip, printermac);
        } else {
            if (!printerip.equals("NULL") && !printermac.equals("NULL")) {
                saveImage(mybBitmap, context, printerip, printermac);
            } else {
                swal.dismiss();
            }
        }
    }

    /**
     * Sends the saved label to the printer on a background thread and reports the result.
     */
    private class PrintThread extends AsyncTask<String, Void, String> {

        PrintThread() {
        }

        @Override
        protected String doInBackground(String... strings) {
            // Every setting comes from adapter fields written on the UI thread before execute:
            // model, paper type, file name, status, address and USB flag.
            Print printInfo = new Print();
            printInfo.setPrinterModel(printerModval);
            printInfo.setLabelTyp(paperType);
            // Orientation value 1 is passed to Print.
            printInfo.setLabelOrientation(1);
            printInfo.setLabelName(fileNameLabel);
            printInfo.setPrinterStatus(printerStatus);
            printInfo.setPrinterIP(printerIp);
            printInfo.setPrinterMac(printerMac);
            printInfo.setIsPrinterUsb(settings.getBoolean("isUsbPrinter", false));
            // The returned string is interpreted by PrintErrors in onPostExecute.
            return printInfo.printLabel();
        }

        @Override
        protected void onPostExecute(String result) {
            // Closes whichever progress dialog the earlier step left open.
            swal.dismiss();
            PrintErrors printErrObj = new PrintErrors(result);

            String msgBox = printErrObj.errorMessage();
            // PrintErrors decodes the printer result. Only an error status shows the failure
            // dialog, and every other status counts as success.
            if (printErrObj.getErrorStatus()) {
                swal = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE);
                swal.setTitleText("Unable To Print Badge");
                swal.setContentText(msgBox);
                swal.show();
            } else {
                swal = new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE);
                swal.setTitleText("Badge Has Printed.");
                swal.show();
            }
        }
    }

    /**
     * Writes the badge to external storage, registers it with the media store, then starts
     * printing. The ip and mac arguments are copied into printerIp and printerMac.
     */
    private void saveImage(Bitmap finalBitmap, Context context, String printerip, String printermac) {

        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String myDir = root + "/Barcodes/";

        Random generator = new Random();
        // File names range from Image-0.jpeg to Image-9999.jpeg, so names can repeat.
        // createNewFile then returns false and the stream overwrites the existing file.
        int n = generator.nextInt(10000);
        String fname = "Image-" + n + ".jpeg";

        try {
            File dir = new File(myDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File file = new File(myDir, fname);
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            // Adds a copy of the file to the device image collection, using the file name as both
            // title and description.
            MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    file.getAbsolutePath(), file.getName(), file.getName());

            // These fields must be set before PrintThread starts, because its background thread
            // reads them.
            this.printerMac = printermac;
            this.printerIp = printerip;
            this.fileNameLabel = fname;

            new PrintThread().execute();
        } catch (Exception e) {
            Crashlytics.logException(e);
            swal.dismiss();
            swal = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE);
            swal.setTitleText("Unable To Print Badge");
            swal.setContentText(e.toString());
            swal.show();
        }
    }

    /**
     * Shows a CallDetails dialog on the activity for the given unit.
     */
    private void callVisitor(String unitnumber, String envioid, String recordid) {
        CallDetails cdt = new CallDetails(this.myctx, unitnumber, envioid, recordid);
        cdt.show();
    }

    /**
     * Shows a ProfileInfo dialog on the activity for the given id.
     */
    private void viewProfile(String uid, String envioid) {
        ProfileInfo pinfo = new ProfileInfo(this.myctx, uid, envioid);
        pinfo.show();
    }

}
