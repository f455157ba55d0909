/*
 * Keeps the device's local record of package deliveries and label screenshots in a database
 * reached through DatabaseHelper. Most write methods create a fresh DatabaseHelper, call
 * openDataBase, run one insert, update or delete on the package or screenshot table, and then call
 * closeDatabasse. Any exception there is logged and sent to Crashlytics rather than thrown, so a
 * failed write returns normally. Most read methods create a helper and return its query result
 * directly, without opening or closing it here. Single-row changes select rows by record_id,
 * whole-session changes select them by local_sessionid, and getAllPackages groups packages per
 * resident for display.
 */
package com.garlato.dashlite.models;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.garlato.dashlite.database.DatabaseHelper;

import java.util.ArrayList;

public class PackageHistory {
    private static final long serialVersionUID = 1L;
    public static final String TAG = "PackageHistory";
    //Values
    public String packageid;
    public String commentsval;
    public int recordid;
    public String unitid;
    public String packagerid;
    public String trackingNumTmp;
    public String contactid;
    public int isheavy;
    public int isperishable;
    public int isurgent;
    public int isfragile;

    //KEYS
    public static final String key__id = "record_id";
    public static final String key_package_id = "package_id";
    public static final String key_resident_id = "resident_id";
    public static final String key_unit_id = "unit_id";
    public static final String key_is_deleted = "is_deleted";
    public static final String key_carrier = "carrier";
    public static final String key_is_urgent = "is_urgent";
    public static final String key_is_heavy = "is_heavy";
    public static final String key_is_perishable = "is_perishable";
    public static final String key_is_fragile = "is_fragile";
    public static final String key_comments = "comments";
    /**
     * updatePkgrecord and updateAllPkgs store is_sent_to_server and is_deleted as integers parsed
     * from their string argument; every other column they touch is written as text.
     */
    public static final String key_is_sent_to_server = "is_sent_to_server";
    public static final String key_timestamp = "timestamp";
    public static final String key_pkgrid = "pkgrid";
    public static final String key_contact_id = "contact_id";
    /**
     * local_sessionid groups the rows of one session: updateAllPkgs, updateNotification and
     * removeSentPackages all select rows by it, while updateSessionId sets server_sessionid on a
     * single row.
     */
    public static final String key_local_sessionid = "local_sessionid";
    public static final String key_server_sessionid = "server_sessionid";
    public static final String key_is_notification_sent = "is_notification_sent";

    //INDEX
    public static final int record_id = 0;
    /**
     * The positions follow their own order, not the key list above: timestamp is 10 and pkgrid is
     * 11, ahead of is_sent_to_server at 12, and server_sessionid is last at 17. Match each one by
     * name, not by its neighbour.
     */
    public static final int package_id = 1;
    public static final int resident_id = 2;
    public static final int unit_id = 3;
    public static final int carrier = 4;
    public static final int is_urgent = 5;
    public static final int is_heavy = 6;
    public static final int is_perishable = 7;
    public static final int is_fragile = 8;
    public static final int comments = 9;
    public static final int timestamp = 10;
    public static final int pkgrid = 11;
    public static final int is_sent_to_server = 12;
    public static final int is_deleted = 13;
    public static final int contact_id = 14;
    public static final int local_sessionid = 15;
    public static final int is_notification_sent = 16;
    public static final int server_sessionid = 17;


    /**
     * Inserts one new package row built from the arguments. The orderid argument lands in the
     * timestamp column, and pkgrid, is_sent_to_server, is_deleted and is_notification_sent are not
     * set here. The Context only serves to build the DatabaseHelper.
     */
    public void addPackage(String packageid, String residentId, String unitId, String carrier, int isUrgent, int isHeavy, int isPerishable, int isFragile, String comment,
                           String orderid, String addContact, String sessionId, String serverrecordId, Context _context) {
        ContentValues values = new ContentValues();
        values.put(key_package_id, packageid);
        values.put(key_resident_id, residentId);
        values.put(key_unit_id, unitId);
        values.put(key_carrier, carrier);
        values.put(key_is_urgent, isUrgent);
        values.put(key_is_heavy, isHeavy);
        values.put(key_is_perishable, isPerishable);
        values.put(key_is_fragile, isFragile);
        values.put(key_comments, comment);
        values.put(key_timestamp, orderid);
        values.put(key_contact_id, addContact);
        values.put(key_local_sessionid, sessionId);
        values.put(key_server_sessionid, serverrecordId);
        DatabaseHelper db_helper = new DatabaseHelper(_context);
        // If opening fails it is only logged; the insert below still runs on the same helper, and
        // its own failure is logged in turn.
        try {
            db_helper.openDataBase();

        } catch(Exception ex){
            Log.e(TAG, "Error occured while Initializing Database Object !, Error = " + ex.toString());
            Crashlytics.logException(ex);
        }
        try{
            db_helper.insertData("package", values);


        }catch(Exception ex){
            Log.e(TAG, "Error occured while Initializing Database Object !, Error = " + ex.toString());
            Crashlytics.logException(ex);
        }finally {
            db_helper.closeDatabasse();
        }

    }

    /**
     * Returns the screenshot rows from getScreenshotData. The list starts empty, so if the query
     * throws, the caller gets an empty list rather than null.
     */
    public ArrayList<ScreenShot> getScreenshotList( Context _context) {

        ArrayList<ScreenShot> dataSet = new ArrayList<ScreenShot>();
        DatabaseHelper db_helper = new DatabaseHelper(_context);
        try {
            db_helper.openDataBase();
        } catch(Exception ex){
            Log.e(TAG, "Error occured while Initializing Database Object !, Error = " + ex.toString());
            Crashlytics.logException(ex);
        }
        try{
            dataSet = db_helper.getScreenshotData();

        } catch(Exception ex){
            Log.e(TAG, "Error occured while Initializing Database Object !, Error = " + ex.toString());
            Crashlytics.logException(ex);
        }
        // This line is reached after a failed open or query too, because both try blocks catch
        // Exception.
        db_helper.closeDatabasse();

        return  dataSet;

    }
    /**
     * Sets the given isUploaded text on the screenshot row whose filename column equals filename;
     * filename itself is written back with the same value.
     */
    public ArrayList<ScreenShot> updateScreenshot(Context _context, String filename, String isUploaded) {
        ArrayList<ScreenShot> dataSet = new ArrayList<ScreenShot>();
        DatabaseHelper db_helper = new DatabaseHelper(_context);
        try {
            db_helper.openDataBase();
        } catch(Exception ex){
            Log.e(TAG, "Error occured while Initializing Database Object !, Error = " + ex.toString());
            Crashlytics.logException(ex);
        }
        try{
            ContentValues values = new ContentValues();
            values.put("filename", filename);
            values.put("isUploaded", isUploaded);
            // Only the row of this screenshot changes.
            db_helper.updateSentNotification("screenshot", values, "filename", filename);

        } catch(Exception ex){
            Log.e(TAG, "Error occured while Initializing Database Object !, Error = " + ex.toString());
            Crashlytics.logException(ex);
        }
        db_helper.closeDatabasse();
        return  dataSet;
    }
    /**
     * Inserts one screenshot row holding the file name and its upload flag as text.
     * updateScreenshot later changes isUploaded on the row it finds by the same filename.
     */
    public void addScreenShotInDb(String filename,  Context _context, String isUploaded) {
        Boolean dataSet = false;
        DatabaseHelper db_helper = new DatabaseHelper(_context);
        try {
            db_helper.openDataBase();
        } catch(Exception ex){
            Log.e(TAG, "Error occured while Initializing Database Object !, Error = " + ex.toString());
            Crashlytics.logException(ex);
        }

        try{
            ContentValues values = new ContentValues();
            values.put("filename", filename);
            values.put("isUploaded", isUploaded);
            db_helper.insertData("screenshot", values);

        } catch(Exception ex){
            Log.e(TAG, "Error occured while Initializing Database Object !, Error = " + ex.toString());
            Crashlytics.logException(ex);
        }
        db_helper.closeDatabasse();

    }

    /**
     * Sets one column of the package row whose record_id equals rowid. For example, field
     * is_deleted with value "1" stores the integer 1, while field comments with value "1" stores
     * the text "1". A non-numeric value for the two integer columns makes Integer.parseInt throw
     * NumberFormatException before the database is opened, and that exception reaches the caller.
     */
    public void updatePkgrecord(String field, String value, int rowid, Context _context){
        ContentValues values = new ContentValues();
        if (field.equals(key_is_sent_to_server) || field.equals(key_is_deleted)) {
            values.put(field, Integer.parseInt(value));
        } else {
            values.put(field, value);
        }

        DatabaseHelper db_helper = new DatabaseHelper(_context);
        try {
            db_helper.openDataBase();
        } catch(Exception ex){
            Log.e(TAG, "Error occured while Initializing Database Object !, Error = " + ex.toString());
            Crashlytics.logException(ex);
        }
        try{

            db_helper.updateData("package", values, key__id, rowid );

        } catch(Exception ex){
            Log.e(TAG, "Error occured while Initializing Database Object !, Error = " + ex.toString());
            Crashlytics.logException(ex);
        }
        db_helper.closeDatabasse();


    }

    /**
     * Applies the same integer-or-text rule as updatePkgrecord, but to every package row of one
     * local session. A bad number for is_sent_to_server or is_deleted throws to the caller here
     * too.
     */
    public  void updateAllPkgs(String field, String value, String uniqueSessionId,
                               Context _context){
        ContentValues values = new ContentValues();
        if (field.equals(key_is_sent_to_server) || field.equals(key_is_deleted) ) {
            values.put(field, Integer.parseInt(value));
        } else {
            values.put(field, value);
        }

        DatabaseHelper db_helper = new DatabaseHelper(_context);
        try {
            db_helper.openDataBase();
        } catch(Exception ex){
            Log.e(TAG, "Error occured while Initializing Database Object !, Error = " + ex.toString());
            Crashlytics.logException(ex);
        }
        try{

            // Every row of that session, matched on local_sessionid as updateNotification does.
            db_helper.updateSentNotification("package", values, key_local_sessionid, uniqueSessionId);

        } catch(Exception ex){
            Log.e(TAG, "Error occured while Initializing Database Object !, Error = " + ex.toString());
            Crashlytics.logException(ex);
        }
        db_helper.closeDatabasse();

    }



   /**
    * Writes value as text to every package row with the given local_sessionid. Unlike
    * updateAllPkgs it never parses value, so even is_sent_to_server would receive text. The close
    * is in finally.
    */
   public void updateNotification(String field, String value, String uniqueId, Context _context){
        ContentValues values = new ContentValues();
        values.put(field, value);
        DatabaseHelper db_helper = new DatabaseHelper(_context);
        try {
            db_helper.openDataBase();
        } catch(Exception ex){
            Log.e(TAG, "Error occured while Initializing Database Object !, Error = " + ex.toString());
            Crashlytics.logException(ex);
        }
        try{

            db_helper.updateSentNotification("package", values, key_local_sessionid, uniqueId);

        } catch(Exception ex){
            Log.e(TAG, "Error occured while Initializing Database Object !, Error = " + ex.toString());
            Crashlytics.logException(ex);
        }finally {
            db_helper.closeDatabasse();
        }

    }

    /**
     * Records the server-side session id on the single package row whose record_id is recId,
     * leaving local_sessionid unchanged.
     */
    public void updateSessionId(String serverSessionId, int recId,  Context _context) {

        ContentValues values = new ContentValues();
        values.put(key_server_sessionid, serverSessionId);
        DatabaseHelper db_helper = new DatabaseHelper(_context);
        try {
            db_helper.openDataBase();
        } catch(Exception ex){
            Log.e(TAG, "Error occured while Initializing Database Object !, Error = " + ex.toString());
            Crashlytics.logException(ex);
        }
        try{

            db_helper.updateData("package", values, key__id, recId);

        } catch(Exception ex){
            Log.e(TAG, "Error occured while Initializing Database Object !, Error = " + ex.toString());
            Crashlytics.logException(ex);
        }
        db_helper.closeDatabasse();


    }

    /**
     * Deletes the one package row with this record_id.
     */
    public void removePackage(int _rowID, Context _context) {
        DatabaseHelper db_helper = new DatabaseHelper(_context);
        try {
            db_helper.openDataBase();
        } catch(Exception ex){
            Log.e(TAG, "Error occured while Initializing Database Object !, Error = " + ex.toString());
            Crashlytics.logException(ex);
        }
        try{

            db_helper.deleteData( "package", key__id, _rowID);

        } catch(Exception ex){
            Log.e(TAG, "Error occured while Initializing Database Object !, Error = " + ex.toString());
            Crashlytics.logException(ex);
        }
        db_helper.closeDatabasse();

    }
    /**
     * Clears every row of the package table; the screenshot table is not touched.
     */
    public void removeAllPackage(Context _context) {
        DatabaseHelper db_helper = new DatabaseHelper(_context);
        try {
            db_helper.openDataBase();
        } catch(Exception ex){
            Log.e(TAG, "Error occured while Initializing Database Object !, Error = " + ex.toString());
            Crashlytics.logException(ex);
        }
        try{

            db_helper.deleteAllData( "package");

        } catch(Exception ex){
            Log.e(TAG, "Error occured while Initializing Database Object !, Error = " + ex.toString());
            Crashlytics.logException(ex);
        }
        db_helper.closeDatabasse();

    }



    /**
     * Builds one display group per entry returned by getPackageHistory. For each entry it fetches
     * that resident's packages through getPackages, passing residentId and cID, and copies unitId,
     * residentId and the package list into a new PackageHistoryData. cID is used only for the
     * lookup and is not set on the new entry. An empty history gives an empty list.
     */
    public static ArrayList<PackageHistoryData> getAllPackages(Context _context){
        DatabaseHelper db_helper = new DatabaseHelper(_context);

        ArrayList<PackageHistoryData> packageHistoryDataList = new ArrayList<>();
        ArrayList<PackageHistoryData> packageHistoryDataUpdatedList  ;
        packageHistoryDataUpdatedList = db_helper.getPackageHistory();
        Log.d("array size", "" + packageHistoryDataUpdatedList.size());
        if(packageHistoryDataUpdatedList.size()>0) {
            for (int i=0;i<=packageHistoryDataUpdatedList.size()-1;i++){
                PackageHistoryData packageHistoryData = packageHistoryDataUpdatedList.get(i);
                String unit = packageHistoryData.unitId;
                String resident = packageHistoryData.residentId;
                // Each call builds its own DatabaseHelper, so a history of 3 entries creates 4
                // helper objects in total.
                ArrayList<Packages> packages = getPackages(_context,resident,packageHistoryData.cID);
                Log.d("array size packages"+i, "" + packages.size());
                PackageHistoryData entry = new PackageHistoryData();
                entry.unitId=unit;
                entry.residentId = resident;
                entry.packagesList = packages;
                Log.d("packagesSizeList", ""+packages.size());
                packageHistoryDataList.add(entry);
            }
        }
        db_helper.closeDatabasse();

        return packageHistoryDataList;
    }

    /**
     * It is static so getAllPackages can call it for each entry; it returns whatever
     * getPackagesByUnits gives for this resident and contact.
     */
    public  static ArrayList<Packages> getPackages(Context _context,String residentId,String contactId){
        DatabaseHelper db_helper = new DatabaseHelper(_context);
        Log.d( "TAG"   , "Start Fetching");
        return  db_helper.getPackagesByUnits(residentId,contactId);
    }

    /**
     * Looks up the package id by record_id; like the other one-line readers below, it does not
     * open or close the helper itself.
     */
    public String getPackageById(int _rowID, Context _context){

        DatabaseHelper db_helper = new DatabaseHelper(_context);
        return db_helper.getPackageById(_rowID);

    }

    /**
     * Returns the tracking number the helper finds for this record id.
     */
    public String  gettrackingNum(int _rowID, Context _context){

        DatabaseHelper db_helper = new DatabaseHelper(_context);
        return db_helper.getTrackingNumber(_rowID);

    }
    public int getLastRecord(Context _context){

        DatabaseHelper db_helper = new DatabaseHelper(_context);
        return db_helper.getLastRecord();

    }

    /**
     * Returns the int that checkSentToServer gives for this row.
     */
    public int checkStatus(int _rowID, Context _context){

        DatabaseHelper db_helper = new DatabaseHelper(_context);
        return db_helper.checkSentToServer(_rowID);

    }

    public ArrayList<PackageHistory> getPendingPackages(Context _context){
        DatabaseHelper db_helper = new DatabaseHelper(_context);
        Log.d( "TAG"   , "Start Fetching");
        return  db_helper.getPendingPackages();
    }

    public ArrayList<PackageHistory> getRemovedPackages(Context _context){
        DatabaseHelper db_helper = new DatabaseHelper(_context);
        Log.d( "TAG"   , "Start Fetching");
        return  db_helper.getRemovedPackages();
    }

    /**
     * Passes the local session id on to getPendingPackagesWithSid, so the result covers only that
     * session's rows.
     */
    public ArrayList<PackageHistory> getPendingPackagesWithSid(String localSessionid, Context _context){
        DatabaseHelper db_helper = new DatabaseHelper(_context);
        Log.d( "TAG"   , "Start Fetching");
        return  db_helper.getPendingPackagesWithSid(localSessionid);
    }

    /**
     * Returns the local session id strings the helper reports; each one can be passed to
     * getPendingPackagesWithSid or removeSentPackages.
     */
    public ArrayList<String> getLocalSessionId(Context _context){
        DatabaseHelper db_helper = new DatabaseHelper(_context);
        Log.d( "TAG"   , "Start Fetching");
        return  db_helper.getLocalSessionId();
    }

    /**
     * Deletes the package rows whose local_sessionid equals localSessionId through deleteSentData.
     * Unlike removePackage, it neither opens nor closes the helper.
     */
    public void removeSentPackages(String localSessionId, Context _context) {
        DatabaseHelper db_helper = new DatabaseHelper(_context);
        Log.d( "TAG"   , "Start Fetching");
        db_helper.deleteSentData("package", key_local_sessionid, localSessionId);
    }

    public String getSessionid( Context _context) {
        DatabaseHelper db_helper = new DatabaseHelper(_context);
        Log.d( "TAG"   , "Start Fetching");
        return  db_helper.getSessionid();
    }


    /**
     * Holds one resident's group as built by getAllPackages: unitId and residentId come from the
     * history row and packagesList from getPackages. On rows from getPackageHistory, cID holds the
     * contact id used for that lookup.
     */
    public static class PackageHistoryData {

        public String residentId;
        public String unitId;
        public ArrayList<Packages> packagesList;
        public String cID;

    }

    /**
     * Inside PackageHistory, the simple name Packages means this nested type, not the top-level
     * models.Packages class, so getPackages returns only int record ids and package ids.
     */
    public static class Packages {
        public int recordId;
        public String packageId;
    }
}
