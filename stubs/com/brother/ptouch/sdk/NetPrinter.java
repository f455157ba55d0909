// Stand-in for the Brother label printer SDK (a device that can't be had here): a printer found
// on the network.
package com.brother.ptouch.sdk;

public class NetPrinter {
    public String ipAddress;
    public String macAddress;
    public String modelName;
    public String nodeName;
    public String serNo;
}
