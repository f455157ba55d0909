// Stand-in for the Brother label printer SDK (a device that can't be had here). The network
// printers are the ones named in the setting dashlite.printers ("model,ip,mac,node,serial"
// entries joined by ";"); a printer answers when its address does, and printing a file copies
// it into the folder named by dashlite.printer.out.
package com.brother.ptouch.sdk;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one shared status whose error code startCommunication and printFile overwrite and
 * getPrinterStatus returns, so that status reflects only the latest of those calls. The settings
 * passed to setPrinterInfo steer the check: a USB port always counts as answering, while a network
 * address gets three seconds.
 */
public class Printer {
    public static final String PRINTERS = "dashlite.printers";
    public static final String OUTPUT = "dashlite.printer.out";

    private PrinterInfo info = new PrinterInfo();
    private final PrinterStatus status = new PrinterStatus();

    public boolean setPrinterInfo(PrinterInfo printerInfo) {
        info = printerInfo;
        return true;
    }

    public NetPrinter[] getNetPrinters(String modelName) {
        List<NetPrinter> found = new ArrayList<>();
        for (String entry : System.getProperty(PRINTERS, "").split(";")) {
            String[] parts = entry.split(",", -1);
            if (parts.length == 5 && (modelName.isEmpty() || modelName.equals(parts[0]))) {
                NetPrinter printer = new NetPrinter();
                printer.modelName = parts[0];
                printer.ipAddress = parts[1];
                printer.macAddress = parts[2];
                printer.nodeName = parts[3];
                printer.serNo = parts[4];
                found.add(printer);
            }
        }
        return found.toArray(new NetPrinter[0]);
    }

    public boolean startCommunication() {
        boolean answers;
        try {
            answers = info.port == PrinterInfo.Port.USB || InetAddress.getByName(info.ipAddress).isReachable(3000);
        } catch (IOException e) {
            answers = false;
        }
        status.errorCode = answers ? PrinterInfo.ErrorCode.ERROR_NONE : PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
        return answers;
    }

    public PrinterStatus printFile(String path) {
        PrinterStatus result = new PrinterStatus();
        try {
            File source = new File(path);
            File folder = new File(System.getProperty(OUTPUT, System.getProperty("java.io.tmpdir") + "/printed"));
            folder.mkdirs();
            Files.copy(source.toPath(), new File(folder, source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            result.errorCode = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
        }
        status.errorCode = result.errorCode;
        return result;
    }

    public boolean endCommunication() {
        return true;
    }

    public PrinterStatus getPrinterStatus() {
        return status;
    }
}
