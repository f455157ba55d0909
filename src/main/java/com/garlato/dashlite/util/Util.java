/*
 * Static helpers with no shared state: appending text to a log file on external storage,
 * formatting today's date, finding this device's IPv4 address and hiding the soft keyboard.
 * openFile and getLocalIpAddress print their I/O errors and carry on without throwing.
 */
package com.garlato.dashlite.util;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class Util {

    /**
     * Appends text to the named log file in the Logs folder on external storage.
     */
    public static void openFile(String text, String file) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Logs");
        // The result is not checked; if the folder still does not exist, the FileWriter below
        // fails and the error is only printed.
        dir.mkdirs();
        try {
            // true opens the file in append mode, so each call adds to it instead of replacing it.
            FileWriter writer = new FileWriter(new File(dir, file), true);
            writer.write(text);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Today's date, as used in the daily log file name.
     */
    public static String getDate() {
        // Month, day, then four-digit year, joined by hyphens. Locale.US keeps the digits ASCII
        // whatever the device language.
        return new SimpleDateFormat("MM-dd-yyyy", Locale.US).format(new Date());
    }

    /**
     * The first IPv4 address of this device that is not a loopback address, or "".
     */
    public static String getLocalIpAddress() {
        try {
            // Interfaces and their addresses are scanned in the order the system lists them, so
            // with several networks the result depends on that order.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void hideKeyBoard(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when there is no keyboard service, or no view to take the window token
        // from.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
