// Stand-in for the Brother label printer SDK (a device that can't be had here): the settings a
// print job is sent with.
package com.brother.ptouch.sdk;

public class PrinterInfo {
    public enum Model { QL_710W, QL_720NW, QL_810W, QL_820NWB }

    public enum Port { USB, NET }

    public enum PrintMode { FIT_TO_PAGE }

    public enum PrintQuality { DOUBLE_SPEED }

    public enum Orientation { PORTRAIT, LANDSCAPE }

    public enum ErrorCode { ERROR_NONE, ERROR_COMMUNICATION_ERROR }

    public Model printerModel = Model.QL_720NW;
    public Port port = Port.NET;
    public String ipAddress = "";
    public String macAddress = "";
    public PrintMode printMode = PrintMode.FIT_TO_PAGE;
    public PrintQuality printQuality = PrintQuality.DOUBLE_SPEED;
    public Orientation orientation = Orientation.LANDSCAPE;
    public int labelNameIndex;
}
