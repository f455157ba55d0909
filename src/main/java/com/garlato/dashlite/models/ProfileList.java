/*
 * Plain holder of seven public string fields, with no behaviour of its own.
 */
package com.garlato.dashlite.models;

public class ProfileList {
    public String rname;
    public String unitnum;
    public String rid;
    public String homenum;
    public String cellnum;
    public String worknum;
    public String residenttype;
}
