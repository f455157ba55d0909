/*
 * Stores and updates a single admin login row in the "admin" table through DatabaseHelper. It also
 * looks up that row's record id by username. Write failures are reported to Crashlytics and are
 * not rethrown.
 */
package com.garlato.dashlite.models;

import android.content.ContentValues;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.garlato.dashlite.database.DatabaseHelper;

public class Admin {

	public static final String TAG = "Admin";
	
	private static final long serialVersionUID = 1L;
	
	public static final int record_id=0;
    public static final int admin_id = 1;
    public static final int username = 2;
    public static final int fullname = 3;
    public static final int password=4;
    
    public static final String key__id = "record_id";
    public static final String key_admin_id = "admin_id";
    public static final String key_username = "username";
    public static final String key_fullname = "fullname";
    public static final String key_password = "password";


	public Admin() {
		super();
	}

	public void addUserDetails(String aid, String mUsername, String mFullName, String mPassword, Context mContext)
	{

		ContentValues values = new ContentValues();
		values.put(Admin.key_admin_id, aid);
		values.put(Admin.key_username, mUsername);
		values.put(Admin.key_fullname, mFullName);
		values.put(Admin.key_password, mPassword);

		DatabaseHelper mDBHelper = new DatabaseHelper(mContext);
		// Open, insert and closeDatabasse share one try block, so a failure at any step skips the
		// steps after it. close() below runs in every case.
		try {
			mDBHelper.openDataBase();
			mDBHelper.insertData("admin", values);
			mDBHelper.closeDatabasse();
		} catch (Exception ex) {
			Crashlytics.logException(ex);
		}
		mDBHelper.close();
	}
	
	public void updateUserDetails(String mUsername, String mFullName, String mPassword, int mRecordId,  Context mContext) {
		
		ContentValues values = new ContentValues();
		values.put(Admin.key_username, mUsername);
		values.put(Admin.key_fullname, mFullName);
		values.put(Admin.key_password, mPassword);
		DatabaseHelper mDBHelper = new DatabaseHelper(mContext);
		try {
			mDBHelper.openDataBase();
			// The row is matched on record_id, and admin_id is left unchanged.
			mDBHelper.updateData("admin", values, Admin.key__id, mRecordId);
			mDBHelper.closeDatabasse();
		} catch (Exception ex) {

			Crashlytics.logException(ex);
		}
		mDBHelper.close();
	}
	
	/**
	 * There is no try block here, so any exception from the helper reaches the caller.
	 */
	public int getRecordId(Context mContext, String username) {
		DatabaseHelper mDBHelper = new DatabaseHelper(mContext);
		int id;
		id = mDBHelper.getRecordId(username);

		mDBHelper.closeDatabasse();
		mDBHelper.close();
		return id;
	}

}
