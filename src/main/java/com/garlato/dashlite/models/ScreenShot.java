/*
 * A file name and an upload flag, the flag kept as a string; each is set through its own setter
 * with no checks.
 */
package com.garlato.dashlite.models;

public class ScreenShot {
    public String filename;
    public String isUploaded;

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setIsUploaded(String isUploaded) {
        this.isUploaded = isUploaded;
    }
}
