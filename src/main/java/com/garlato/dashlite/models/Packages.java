/*
 * Holds one package row for display, with every value as a string. The constructor takes the
 * record id before the package id, unlike the field order.
 */
package com.garlato.dashlite.models;

public class Packages {
    public String packageid;
    public String recordid;
    public String pkgstatus;
    public String recipientName;
    public String deliveryDate;

    public Packages(String recordId,String packageId,String recipientName, String deliveryDate, String pkgstatus)
    {
        this.packageid = packageId;
        this.recipientName = recipientName;
        this.deliveryDate = deliveryDate;
        this.recordid=recordId;
        this.pkgstatus=pkgstatus;
    }

}
