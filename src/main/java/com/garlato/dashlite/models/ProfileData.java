/*
 * One resident's name and three phone numbers, shown as a single row of the profile list.
 */
package com.garlato.dashlite.models;

public class ProfileData {
    public String residentName;
    public String homePhone;
    public String cellPhone;
    public String workPhone;
}
