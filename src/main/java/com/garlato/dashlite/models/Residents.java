/*
 * One resident entry, held as four public strings set by the constructor. The constructor's unitid
 * argument is stored in the field unitnum.
 */
package com.garlato.dashlite.models;

public class Residents {
    public String rid;
    public String contactname;
    public String contactid;
    public String unitnum;

    public Residents(String rid, String contactname, String contactid, String unitid) {
        this.rid = rid;
        this.contactname = contactname;
        this.contactid = contactid;
        this.unitnum = unitid;
    }
}
