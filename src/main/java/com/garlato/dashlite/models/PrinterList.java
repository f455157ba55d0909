package com.garlato.dashlite.models;

public class PrinterList {
    public String printerIp;
    public String printerMac;
    public String printerModel;
    public String printerSerial;

    public PrinterList(String ip, String mac, String modelName, String nodeName, String serNo) {
        this.printerIp = ip;
        this.printerMac = mac;
        this.printerModel = modelName;
        this.printerSerial = serNo;
    }

    /**
     * The paper size a printer starts with: the red and black roll for the QL-800 models, the
     * plain 62 mm roll for the others.
     */
    public String getModel(String modelName) {
        switch (modelName) {
            case "Brother QL-810W":
            case "Brother QL-820NWB":
                return "W62RB (62mm)";
            default:
                return "W62 (62mm)";
        }
    }
}
