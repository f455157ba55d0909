/*
 * Keeps the latest aid/bid pair in the "backup" table through DatabaseHelper. addData first clears
 * the table with removeAllOldData and then inserts, so when both steps succeed only the new pair
 * remains. getData returns the stored rows as AdminData objects. Each method builds its own helper
 * and logs failures instead of throwing them.
 */
package com.garlato.dashlite.models;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.garlato.dashlite.database.DatabaseHelper;

import java.util.ArrayList;

public class BackupTable {

	public static final String TAG = "BackupTable";
	
	private static final long serialVersionUID = 1L;
	
	public static final int record_id=0;
    public static final int aid = 1;
    public static final int bid = 2;
    
    public static final String key__id = "record_id";
    public static final String key_aid = "aid";
    public static final String key_bid = "bid";


	public BackupTable() {
		super();
	}

	public void addData(String caid, String cbid, Context mContext) {


        // The clear runs first, so if the insert below fails, the table is left empty rather than
        // holding the old pair.
        removeAllOldData(mContext);

        ContentValues values = new ContentValues();
		values.put(BackupTable.key_aid, caid);
		values.put(BackupTable.key_bid, cbid);

		DatabaseHelper mDBHelper = new DatabaseHelper(mContext);
		try {
			mDBHelper.openDataBase();
			
		} catch (Exception ex) {
			Log.e(TAG, "Error occured while Initializing Database Object !, Error = "+ ex.toString());
			Crashlytics.logException(ex);
		}
		
		try {
			mDBHelper.insertData("backup", values);
			mDBHelper.close();
		} catch (Exception ex) {
			
			Log.e(TAG, "Error occured while Initializing Database Object !, Error = "+ ex.toString());
			Crashlytics.logException(ex);
		}
	}
	
	/**
	 * The read goes straight through the helper without opening it in this class.
	 */
	public ArrayList<AdminData> getData(Context mContext) {
		DatabaseHelper mDBHelper = new DatabaseHelper(mContext);
		Log.d("TAG", "Start Fetching");
		
		return mDBHelper.getData();
	}
    public void removeAllOldData( Context mContext ) {
        DatabaseHelper mDBHelper = new DatabaseHelper( mContext );
        try {
            mDBHelper.openDataBase();

        } catch (Exception ex) {
            Log.e(TAG, "Error occured while Initializing Database Object !, Error = " + ex.toString());
            Crashlytics.logException(ex);
        }

        try {
            // Every row in "backup" is deleted; there is no filter.
            mDBHelper.deleteAllData( "backup" );
            mDBHelper.close();
        } catch (Exception ex) {

            Log.e(TAG, "Error occured while Initializing Database Object !, Error = " + ex.toString());
            Crashlytics.logException(ex);
        }
    }
	
	/**
	 * One aid/bid pair as returned by getData.
	 */
	public static class AdminData
	 {
		public String aid;
		public String bid;
	 }


}
