/*
 * Lists discovered printers and makes the tapped one the active printer. Each row shows model, MAC
 * and IP address and carries its PrinterList item as the tag of the row wrapper. On tap, the
 * handler writes the printer's details to the MyPrefsFile shared preferences, records the printer
 * in the printer table through DatabaseHelper, and shows a success dialog. It then passes model,
 * MAC, IP and serial to the PrinterCallBack so the caller can refresh its UI.
 */
package com.garlato.dashlite.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;
import com.garlato.dashlite.R;
import com.garlato.dashlite.database.DatabaseHelper;
import com.garlato.dashlite.models.PrinterList;

import java.util.ArrayList;

public class PrinterListAdapter extends ArrayAdapter<PrinterList> {

    private  PrinterCallBack mPrinterCallback;
    public  PrinterListAdapter(Context context, ArrayList<PrinterList> printers, PrinterCallBack cb) {
        super(context, 0, printers);
        mPrinterCallback = cb;

    }


    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        PrinterList printerList = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.printer_holder, parent, false);
        }

        // Lookup view for data population
        TextView printerModelName = convertView.findViewById(R.id.printerModelName);
        TextView printerMcAddress = convertView.findViewById(R.id.printerMcAddress);
        TextView printIp = convertView.findViewById(R.id.ipaddress);
        ConstraintLayout printerHolderWrapper = convertView.findViewById(R.id.printer_list_wrapper);

        // Populate the data into the template view using the data object
        printerModelName.setText(printerList.printerModel);
        printerMcAddress.setText(printerList.printerMac);
        printIp.setText(printerList.printerIp);

        // Set on each bind so that a recycled row's click handler always reads the printer
        // currently shown.
        printerHolderWrapper.setTag(printerList);
        printerHolderWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String printerModelName = ((PrinterList)v.getTag()).printerModel;
                final String printerMacAddress = ((PrinterList)v.getTag()).printerMac;
                final String printserSerial = ((PrinterList)v.getTag()).printerSerial;
                final String printerIpAddress = ((PrinterList)v.getTag()).printerIp;
                // The paper type is derived from the model name by the item's getModel and stored
                // alongside the address details.
                final String paperType = (((PrinterList)v.getTag()).getModel(printerModelName));

                // Preferences are written before the database, so they change even when the
                // database step fails. apply saves them in the background without waiting for the
                // disk write, and isUsbPrinter is cleared for a printer chosen from this list.
                SharedPreferences.Editor editor = getContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit();
                editor.putString("activeprinterip", printerIpAddress);
                editor.putString("activeprintermac", printerMacAddress);
                editor.putString("activeprintermodel", printerModelName);
                editor.putBoolean("isactiveprinter", true);
                editor.putString("printer_paper_type", paperType);
                editor.putBoolean("isUsbPrinter", false);
                editor.apply();

                // The row stores IP, MAC and model with activePrinter 1; the serial is not stored
                // here but is passed to the callback.
                ContentValues cv = new ContentValues();
                cv.put("printerip", printerIpAddress);
                cv.put("printermac", printerMacAddress);
                cv.put("printermodel", printerModelName);
                cv.put("activePrinter", 1);


                DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
                try {
                    // A failure to open is only logged, and the deactivate and insert below are
                    // still attempted.
                    databaseHelper.openDataBase();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                try {
                    // Existing rows are deactivated before the new row is inserted with
                    // activePrinter 1. If either call throws, the exception is only logged.
                    databaseHelper.deActivatePrinterInfo();
                    databaseHelper.insertData("printer", cv);

                } catch (Exception e) {
                    Crashlytics.logException(e);
                } finally {
                    // Closing in finally releases the helper whether or not the deactivate or
                    // insert threw.
                    databaseHelper.close();
                }

                // The dialog and the callback run even if the database update failed, because
                // those errors were only logged.
                SweetAlertDialog alertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.SUCCESS_TYPE);
                alertDialog.setTitleText("Printer Selected");
                alertDialog.setContentText(printerModelName+" selected");
                alertDialog.setCancelable(true);
                alertDialog.show();

                mPrinterCallback.updateUiPrinterList(printerModelName, printerMacAddress, printerIpAddress, printserSerial);
            }
        });
        // Return the completed view to render on screen
        return convertView;
    }

    public  interface  PrinterCallBack{

        void updateUiPrinterList(String printerModelName, String printerMacAddress, String printerIpAddress, String printserSerial);
    }
}
