/*
 * Holds one resident's package summary. The constructor takes the resident id first, before the
 * unit and contact ids, and keeps the count as text.
 */
package com.garlato.dashlite.models;

public class PackageMgmt {
    public String unitid;
    public String contactid;
    public String residentid;
    public String residentName;
    public String packageCount;

    public PackageMgmt(String resid,String unitId,String contactId,String residentName,String packageCount)
    {
        this.unitid = unitId;
        this.contactid = contactId;
        this.residentName = residentName;
        this.packageCount = packageCount;
        this.residentid=resid;
    }


}
