// Stand-in for the Brother label printer SDK (a device that can't be had here): the outcome of a
// call, as an error code.
package com.brother.ptouch.sdk;

public class PrinterStatus {
    public PrinterInfo.ErrorCode errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
}
