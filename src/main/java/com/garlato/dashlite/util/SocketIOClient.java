package com.garlato.dashlite.util;

import android.content.Context;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;

/**
 * Holds the socket.io connection to the given server; IO.socket hands out the same Socket for the
 * same address.
 */
public class SocketIOClient {

    private final Socket socket;

    private SocketIOClient(Socket socket) {
        this.socket = socket;
    }

    public static SocketIOClient get(Context context, String address) {
        try {
            return new SocketIOClient(IO.socket(address));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Bad socket address " + address, e);
        }
    }

    public Socket getSocket() {
        return socket;
    }
}
