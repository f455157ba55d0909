/*
 * Holds a connectivity check result. A new instance reads as no connection, with dns and cnt at
 * Integer.MAX_VALUE until they are filled in.
 */
package com.garlato.dashlite.models;

public class Ping {

    public String net;
    public int dns;


    public int cnt;
    public String ip;
    public String host;

    public Ping() {
        net = "NO_CONNECTION";
        dns = Integer.MAX_VALUE;
        cnt = Integer.MAX_VALUE;
    }


}
