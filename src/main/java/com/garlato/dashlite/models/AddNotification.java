/*
 * Writes, updates, reads and deletes rows in the "notification" table through DatabaseHelper, and
 * each method creates its own helper from the given Context. The insert and update methods open
 * the database in one try block and write in a second one, so a failed open is logged and reported
 * to Crashlytics before the write is still attempted. The read and delete methods call the helper
 * directly without opening it here.
 */
package com.garlato.dashlite.models;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.garlato.dashlite.database.DatabaseHelper;

import java.util.ArrayList;

public class AddNotification {
	public int recordid;
	public String lSid;
	public String sId;
	
	public static final String TAG = "AddNotification";
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * These numbers pair in order with the column names below: 0 with id, 1 with local_sessionid
	 * and 2 with session_id.
	 */
	public static final int id=0;
    public static final int local_sessionid = 1;
    public static final int session_id = 2;
    
    public static final String key_id = "id";
    public static final String key_local_sessionid = "local_sessionid";
    public static final String key_session_id = "session_id";



	public AddNotification() {
		super();
	}

	public void addNotfication(String notificationSessionId, String sessionId, Context mContext) {
		
		ContentValues values = new ContentValues();
		values.put(AddNotification.key_local_sessionid, notificationSessionId);
		values.put(AddNotification.key_session_id, sessionId);

		DatabaseHelper mDBHelper = new DatabaseHelper(mContext);
		// A failure to open is only logged, so execution always goes on to the insert.
		try {
			mDBHelper.openDataBase();
			
		} catch (Exception ex) {
			Log.e(TAG, "Error occured while Initializing Database Object !, Error = "+ ex.toString());
			Crashlytics.logException(ex);
		}
		
		try {
			// close sits in the same try block as the insert, so it runs only when the insert does
			// not throw.
			mDBHelper.insertData("notification", values);
			mDBHelper.close();
		} catch (Exception ex) {
			
			Log.e(TAG, "Error occured while Initializing Database Object !, Error = "+ ex.toString());
			Crashlytics.logException(ex);
		}
	}
	
	public void updateNotificationSessionId(String sessionId, int recordId, Context mContext) {
		
		ContentValues values = new ContentValues();
		values.put(AddNotification.key_session_id, sessionId);
		DatabaseHelper mDBHelper = new DatabaseHelper(mContext);
		try {
			
			mDBHelper.openDataBase();
			
		} catch (Exception ex) {
			Log.e(TAG, "Error occured while Initializing Database Object !, Error = "+ ex.toString());
			Crashlytics.logException(ex);
		}
		
		try {
			// Only session_id changes, on the row whose id column equals recordId; local_sessionid
			// keeps its value.
			mDBHelper.updateData("notification", values, AddNotification.key_id, recordId);
			mDBHelper.close();
		} catch (Exception ex) {
			
			Log.e(TAG, "Error occured while Initializing Database Object !, Error = "+ ex.toString());
			Crashlytics.logException(ex);
		}
		
		
	}
	
	public int getNotificationId(String sessionId, Context mContext) {
		DatabaseHelper mDBHelper = new DatabaseHelper(mContext);
		Log.d("TAG", "Start Fetching");
		
		return mDBHelper.getNotificationId(sessionId);
	}
	
	public void removeSentNotification(String sessionId, Context mContext) {
		DatabaseHelper mDBHelper = new DatabaseHelper(mContext);
		Log.d("TAG", "Start Fetching");		
		// Removes every notification row whose session_id equals the given sessionId, not only the
		// first match.
		mDBHelper.deleteSentData("notification", AddNotification.key_session_id, sessionId);
	}	

	public ArrayList<AddNotification> getAllNotifications(Context mContext) {
		DatabaseHelper mDBHelper = new DatabaseHelper(mContext);
		Log.d("TAG", "Start Fetching");
		
		return mDBHelper.getAllNotifications();
	}

}
