/*
 * Holds the text printed on one package label: unit, resident, tracking number, building, date and
 * time. Each setter assigns its field directly. Only the tracking number has a getter, though
 * every field is public.
 */
package com.garlato.dashlite.models;

public class PackageLabels{

    public String unitNumber;
    public String residentName;
    public String trackingNum;
    public String buildingName;
    public String labelTime;
    public String labelDate;

    public void setTrackingNumber(String trackingNumber) {
        this.trackingNum = trackingNumber;
    }

    public void setLabelResidentName(String labelResidentName) {
        this.residentName = labelResidentName;
    }

    public void setUnitNumber(String unitNumber) {
        this.unitNumber = unitNumber;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public void setLabelDate(String labelDate) {
        this.labelDate = labelDate;
    }

    public void setLabelTime(String labelTime) {
        this.labelTime = labelTime;
    }


    public String getTrackingNum()
    {
        return trackingNum;
    }
}
