package com.garlato.dashlite.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garlato.dashlite.models.Ping;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Connectivity check: "NETWORK" when the device has a connected network, "NO_CONNECTION"
 * otherwise. With a network it also times the name lookup (dns) and the connect (cnt) to url, in
 * ms; a failed lookup or connect leaves those at their defaults.
 */
public class PingCon {

    public static Ping ping(URL url, Context context) {
        Ping ping = new Ping();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return ping;
        }
        ping.net = "NETWORK";
        ping.host = url.getHost();
        try {
            long start = System.currentTimeMillis();
            InetAddress address = InetAddress.getByName(url.getHost());
            long resolved = System.currentTimeMillis();
            ping.ip = address.getHostAddress();
            ping.dns = (int) (resolved - start);
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(address, url.getPort() == -1 ? url.getDefaultPort() : url.getPort()), 3000);
            socket.close();
            ping.cnt = (int) (System.currentTimeMillis() - resolved);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ping;
    }
}
