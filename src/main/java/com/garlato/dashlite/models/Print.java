/*
 * Configures a label printer through the printer SDK and prints one saved label image. Callers set
 * the model, connection, orientation, label size and file name through the setters, then call
 * printLabel. printLabel turns those values into a PrinterInfo, opens communication, prints the
 * file from the Barcodes folder on external storage, deletes it and returns a status string.
 * printerModel and labelType must be set before printLabel, since it calls isEmpty on both. The
 * label file is removed whether or not printing succeeded.
 */
package com.garlato.dashlite.models;

import android.os.Environment;
import android.util.Log;

import com.brother.ptouch.sdk.LabelInfo;
import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;
import com.brother.ptouch.sdk.PrinterStatus;

import java.io.File;

public class Print {

    private String labelName;
    private String ipAddress;
    private String labelType;
    /**
     * In printLabel only 2 selects portrait; any other value, including the default 0, prints
     * landscape.
     */
    private int labelOrientation;
    private String macAddress;
    private String printerModel;
    private boolean isPrinterUsb;
    private boolean printer_status;




    public void setPrinterModel(String printerModel) {
        this.printerModel =printerModel;
    }

    public void setLabelTyp(String ltyp) {
        this.labelType = ltyp;
    }

    public void setLabelOrientation(int orientation) {
        //1-Landscape
        //2-Potrait
        this.labelOrientation = orientation;
    }

    public void setLabelName(String labelNm) {
        this.labelName = labelNm;
    }

    public void setPrinterStatus(boolean status) {
        this.printer_status = status;
    }

    public void setPrinterIP(String ipadd) {
        this.ipAddress = ipadd;
    }

    public void setPrinterMac(String macAdd) {
        this.macAddress = macAdd;
    }

    /**
     * Takes a Boolean that is unboxed into a primitive field, so passing null throws
     * NullPointerException.
     */
    public void setIsPrinterUsb(Boolean usb) {
        this.isPrinterUsb =  usb;
    }


    /**
     * Returns the SDK error code name of the print result. It returns ERROR_FILE_NOT_REMOVED
     * instead if the label file could not be deleted, replacing the print result, and
     * ERROR_NOT_MATCH_ADDRESS when communication could not start. Each call builds a fresh Printer
     * and PrinterInfo, so no settings carry over between calls.
     */
    public String printLabel(){

        Printer myPrinter = new Printer();
        PrinterInfo myPrinterInfo = new PrinterInfo();

        // An empty model name falls back to QL_720NW, and a name outside the four cases leaves
        // whatever model PrinterInfo starts with. Names must match exactly; for example, a
        // trailing space skips every case.
        if(!printerModel.isEmpty()) {
            switch (printerModel) {
                case "Brother QL-710W":
                    myPrinterInfo.printerModel = PrinterInfo.Model.QL_710W;
                    break;
                case "Brother QL-720NW":
                    myPrinterInfo.printerModel = PrinterInfo.Model.QL_720NW;
                    break;
                case "Brother QL-810W":
                    myPrinterInfo.printerModel = PrinterInfo.Model.QL_810W;
                    break;
                case "Brother QL-820NWB":
                    myPrinterInfo.printerModel = PrinterInfo.Model.QL_820NWB;
                    break;
            }
        }
        else {
            myPrinterInfo.printerModel = PrinterInfo.Model.QL_720NW;
        }

        // USB needs no address. Over the network, both the IP and the MAC set earlier are handed
        // to the SDK, and either may still be null if its setter was never called.
        if (isPrinterUsb) {
            myPrinterInfo.port =  PrinterInfo.Port.USB;
        }
        else {
            myPrinterInfo.port =  PrinterInfo.Port.NET;
            myPrinterInfo.ipAddress = ipAddress;
            myPrinterInfo.macAddress = macAddress;
        }

        myPrinterInfo.printMode = PrinterInfo.PrintMode.FIT_TO_PAGE;
        myPrinterInfo.printQuality = PrinterInfo.PrintQuality.DOUBLE_SPEED;
        if(labelOrientation==2)
        {
            myPrinterInfo.orientation = PrinterInfo.Orientation.PORTRAIT;
        }
        else
        {
            myPrinterInfo.orientation = PrinterInfo.Orientation.LANDSCAPE;
        }



        // Cases match the exact text of PrinterFragment's paper sizes, spacing included. Indexes
        // always come from the QL700 list, whatever model was chosen. An empty type falls back to
        // W62, and an unlisted one leaves the PrinterInfo default.
        if(!labelType.isEmpty()) {
            // Each index is an ordinal, the position of the constant in the QL700 enum, so the
            // value depends on that enum's declaration order rather than on the label text.
            switch (labelType) {
                case "W17H54 (17mm x 54mm)":
                    myPrinterInfo.labelNameIndex = LabelInfo.QL700.W17H54.ordinal();
                    break;
                case "W17H87 (17mm x 87mm)":
                    myPrinterInfo.labelNameIndex = LabelInfo.QL700.W17H87.ordinal();
                    break;
                case "W23H23 (23mm x 23mm)":
                    myPrinterInfo.labelNameIndex = LabelInfo.QL700.W23H23.ordinal();
                    break;
                case "W29H42 (29mm x 42mm)":
                    myPrinterInfo.labelNameIndex = LabelInfo.QL700.W29H42.ordinal();
                    break;
                case "W29H90 (29mm x 90mm)":
                    myPrinterInfo.labelNameIndex = LabelInfo.QL700.W29H90.ordinal();
                    break;
                case "W38H90 (38mm x 90mm)":
                    myPrinterInfo.labelNameIndex = LabelInfo.QL700.W38H90.ordinal();
                    break;
                case "W39H48 (39mm x 48mm)":
                    myPrinterInfo.labelNameIndex = LabelInfo.QL700.W39H48.ordinal();
                    break;
                case "W52H29 (52mm x 29mm)":
                    myPrinterInfo.labelNameIndex = LabelInfo.QL700.W52H29.ordinal();
                    break;
                case "W62H29 (62mm x 29mm)":
                    myPrinterInfo.labelNameIndex = LabelInfo.QL700.W62H29.ordinal();
                    break;
                case "W62H100 (62mm x 100mm)":
                    myPrinterInfo.labelNameIndex = LabelInfo.QL700.W62H100.ordinal();
                    break;
                case "W12 (12mm)":
                    myPrinterInfo.labelNameIndex = LabelInfo.QL700.W12.ordinal();
                    break;
                case "W29 (29mm)":
                    myPrinterInfo.labelNameIndex = LabelInfo.QL700.W29.ordinal();
                    break;
                case "W38 (38mm)":
                    myPrinterInfo.labelNameIndex = LabelInfo.QL700.W38.ordinal();
                    break;
                case "W50 (50mm)":
                    myPrinterInfo.labelNameIndex = LabelInfo.QL700.W50.ordinal();
                    break;
                case "W54 (54mm)":
                    myPrinterInfo.labelNameIndex = LabelInfo.QL700.W54.ordinal();
                    break;
                case "W62 (62mm)":
                    myPrinterInfo.labelNameIndex = LabelInfo.QL700.W62.ordinal();
                    break;
                case "W60H86 (60mm x 86mm)":
                    myPrinterInfo.labelNameIndex = LabelInfo.QL700.W60H86.ordinal();
                    break;
                case "W54H29 (54mm x 29mm)":
                    myPrinterInfo.labelNameIndex = LabelInfo.QL700.W54H29.ordinal();
                    break;
                case "W62RB (62mm)":
                    myPrinterInfo.labelNameIndex = LabelInfo.QL700.W62RB.ordinal();
                    break;


            }
        }
        else {
            myPrinterInfo.labelNameIndex = LabelInfo.QL700.W62.ordinal();

        }

        // The settings must be in place before startCommunication, which opens the link using
        // them.
        myPrinter.setPrinterInfo(myPrinterInfo);

        if (myPrinter.startCommunication()) {
            // labelName is a file name inside the Barcodes folder on primary external storage,
            // where the label was saved.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Barcodes/" + labelName;
            // The name of the print result's errorCode becomes the return value, provided the file
            // cleanup below succeeds.
            PrinterStatus printResult = myPrinter.printFile(path);
            String status = printResult.errorCode.toString();
            File file = new File(path);
            // The file is deleted even after a failed print. If deletion fails, the print status
            // is dropped, and communication is still ended before returning.
            if (!file.delete()) {
                myPrinter.endCommunication();
                return "ERROR_FILE_NOT_REMOVED";
            }
            printer_status = false;
            myPrinter.endCommunication();

            return status;
        }
        else {
            // Without communication nothing is printed and the printer status is only logged. The
            // file is still removed, so a retry needs the label file saved again.
            Log.i("PRINTERINFO", "STATUS " + myPrinter.getPrinterStatus().errorCode.toString());
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Barcodes/" + labelName;
            File file = new File(path);
            if (!file.delete()) {
                return "ERROR_FILE_NOT_REMOVED";
            }
            return "ERROR_NOT_MATCH_ADDRESS";
        }
    }
}
