package com.garlato.dashlite.util;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Whether the backend answers: isReachable is set once, when this is built, by connecting to the
 * backend's host and port.
 */
public class PingUrl {

    public boolean isReachable;

    public PingUrl(Context context) {
        try {
            URL url = new URL(HttpConUtil.baseAddress());
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort()), 3000);
            socket.close();
            isReachable = true;
        } catch (IOException e) {
            isReachable = false;
        }
    }
}
