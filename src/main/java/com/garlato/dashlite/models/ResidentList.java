/*
 * Only a nested holder of three public strings; the outer class has no members.
 */
package com.garlato.dashlite.models;

public class ResidentList {
    public static class ResidentListData {
        public String unitId;
        public String contactName;
        public String cID;
    }
}
