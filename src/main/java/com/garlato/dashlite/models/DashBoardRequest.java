/*
 * Holds one dashboard entry: resident, unit, package count, request timing and type, visitor
 * details and status, key flag and check id.
 */
package com.garlato.dashlite.models;

public class DashBoardRequest 
{
	public String recordid;
	public String residentName;
	public String contactid;
	public String unitNumber;
	public int totalPackages;
	public String timeRequestSubmitted;
	public String requesttype;
	public String visitor;
	public String recordstatus;
	public String visitorStatus;	
	public String hasKey;
	public String check_id;
    public String visitorType;

    /**
     * Arguments do not follow field order: unitNumber comes third and contactid fourth, so callers
     * must pass them in that order or the two values end up swapped.
     */
    public DashBoardRequest(String recordid, String residentName, String unitNumber,
                            String contactid, int totalPackages, String timeRequestSubmitted,
                            String requesttype, String visitor, String recordstatus,
                            String visitorStatus, String hasKey, String check_id, String visitorType)
    {
        this.residentName = residentName;
        this.unitNumber = unitNumber;
        this.totalPackages = totalPackages;
        this.timeRequestSubmitted = timeRequestSubmitted;
        this.requesttype = requesttype;
        this.recordid = recordid;
        this.contactid = contactid;
        this.visitor = visitor;
        this.recordstatus = recordstatus;
        this.visitorStatus = visitorStatus;
        this.hasKey = hasKey;
        this.check_id = check_id;
        this.visitorType = visitorType;
    }
}
