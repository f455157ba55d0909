/*
 * Runs InetAddress.isReachable off the main thread and passes true or false to the listener on the
 * main thread. The check waits up to 5000 ms. A host that cannot be resolved, or any other
 * IOException, counts as false.
 */
package com.garlato.dashlite.util;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Reports to the listener whether the device at ip answers.
 */
public class PingDevice extends AsyncTask<Void, Void, Boolean> {

    private final AsyncTaskCompleteListener<Boolean> listener;
    private final String ip;

    public PingDevice(AsyncTaskCompleteListener<Boolean> listener, String ip) {
        this.listener = listener;
        this.ip = ip;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            return InetAddress.getByName(ip).isReachable(5000);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onTaskComplete(result);
    }
}
