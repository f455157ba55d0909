/*
 * Keeps the app's local SQLite database, which is copied once from a prebuilt asset into the app's
 * databases directory, and offers insert, update, delete and query helpers over its package,
 * admin, printer, notification, resident_list, backup and screenshot tables. createDataBase should
 * run before the queries, because onCreate builds no tables and a missing file would otherwise
 * open as an empty database. Most data methods open their own connection through
 * getWritableDatabase and close it before returning, so no connection stays open between calls.
 * Most of them catch errors, log them to Crashlytics and return an empty list, "" or 0 instead.
 * getPrinterInfo fills the printer fields and the printerAvaialble flag, and the printer getters
 * return null until it has found an active row.
 */
package com.garlato.dashlite.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.crashlytics.android.Crashlytics;
import com.garlato.dashlite.models.AddNotification;
import com.garlato.dashlite.models.Admin;
import com.garlato.dashlite.models.BackupTable;
import com.garlato.dashlite.models.PackageHistory;
import com.garlato.dashlite.models.ResidentList;
import com.garlato.dashlite.models.ScreenShot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Static and empty until the first constructor call sets it, so checkDataBase, copyDataBase
	 * and openDataBase depend on an instance having been built.
	 */
	private static String DB_PATH = "";
	private static final String DB_NAME = "nines_package_management.sqlite";
	/**
	 * Set only by openDataBase and closed only by closeDatabasse; the other methods do not use it
	 * and open their own connections instead.
	 */
	private SQLiteDatabase mDataBase;
	private final Context mContext;
	/**
	 * gblPip, gblPmac and gblPMod are written only through the private setters called from
	 * getPrinterInfo.
	 */
	private String gblPip;
	private String gblPmac;
	private String gblPMod;
	private static final int DATABASE_VERSION = 1;
	/**
	 * Only getPrinterInfo changes this, and it only ever sets it to true.
	 */
	public boolean printerAvaialble = false;
	/**
	 * Passing DB_NAME and version 1 makes SQLiteOpenHelper open the same file that copyDataBase
	 * writes, at dataDir/databases/nines_package_management.sqlite.
	 */
	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
		DatabaseHelper.DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
		this.mContext = context;
	}

	// The schema ships as a prebuilt asset, see copyDataBase()
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * With DATABASE_VERSION fixed at 1 there is no upgrade path, so a changed asset schema only
	 * reaches devices through clearData.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Only checks whether the file exists, not what it contains, so an empty database left by an
	 * earlier getReadableDatabase call also counts as present.
	 */
	private boolean checkDataBase() {
		File dbFile = new File(DB_PATH + DB_NAME);
		return dbFile.exists();
	}

	/**
	 * getDatabasePath resolves to the app's databases directory, the same place DB_PATH points to,
	 * so deleting here forces createDataBase to copy the asset again. The result of delete is
	 * ignored.
	 */
	public void clearData() {
		File file = mContext.getDatabasePath("nines_package_management.sqlite");
		if (file.exists()) {
			file.delete();
		}
		this.createDataBase();
	}

	/**
	 * Does nothing if the file already exists, so repeated calls are cheap and keep all local
	 * data.
	 */
	public void createDataBase() {
		boolean dbExist = checkDataBase();
		if (!dbExist) {
			// Opening the database through the helper creates the databases directory and an empty
			// file, so that FileOutputStream can open the path. close() then releases that
			// connection before the asset overwrites the file.
			this.getReadableDatabase();
			close();
			try {
				copyDataBase();
			} catch (IOException e) {
				// The partial file goes, so the next call copies the asset again.
				new File(DB_PATH + DB_NAME).delete();
				// The error is not rethrown, so callers cannot tell the copy failed except by the
				// missing tables.
				Crashlytics.logException(e);
			}
		}
	}

	/**
	 * Copies the asset byte for byte in 1024-byte chunks until read returns zero or less. For
	 * example, a 2500-byte asset is written as 1024, 1024 and 452 bytes.
	 */
	private void copyDataBase() throws IOException {
		InputStream mInput = mContext.getAssets().open(DB_NAME);
		String outFileName = DB_PATH + DB_NAME;
		OutputStream mOutput = new FileOutputStream(outFileName);
		byte[] buffer = new byte[1024];
		int length;
		while ((length = mInput.read(buffer)) > 0) {
			mOutput.write(buffer, 0, length);
		}
		mOutput.flush();
		mOutput.close();
		mInput.close();
	}

	/**
	 * CREATE_IF_NECESSARY turns a missing file into a new empty database rather than an error, so
	 * the asset tables exist only if createDataBase ran first.
	 */
	public void openDataBase() throws SQLException {
		String myPath = DB_PATH + DB_NAME;
		mDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
	}

	/**
	 * Closes only the connection held in mDataBase. The field keeps pointing at the closed object
	 * afterwards.
	 */
	public void closeDatabasse() throws SQLException {
		if (mDataBase != null) {
			mDataBase.close();
		}
	}

	/**
	 * SQLiteDatabase.insert returns -1 on failure instead of throwing, and that value is dropped
	 * here, so a failed insert is silent.
	 */
	public void insertData(String tableName, ContentValues values) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(tableName, null, values);
		db.close(); // Closing database connection
	}

	/**
	 * The where clause is built by concatenation, so field must be a column name. For example,
	 * field "record_id" and id 5 give "record_id=5".
	 */
	public void deleteData(String tableName, String field, int recordId) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			db.delete(tableName, field+"=" + recordId, null);
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * sessionId is bound as an argument rather than concatenated. A null sessionId becomes the
	 * text "null" through String.valueOf.
	 */
	public void deleteSentData(String tableName, String field, String sessionId) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			db.delete(tableName, field+"=?", new String[]{String.valueOf(sessionId)});
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * A null where clause deletes every row in the table.
	 */
	public void deleteAllData(String tableName) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			db.delete(tableName, null, null);
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Builds the same "field=recordId" clause as deleteData, so field must be a column name.
	 */
	public void updateData(String tableName, ContentValues values, String field, int recordId) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			db.update(tableName, values, field+"=" + recordId, null);
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * where is passed straight to SQLite as raw SQL with no bound arguments. A null where updates
	 * every row.
	 */
	public void updateAllData(String tableName, ContentValues values, String where) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			db.update(tableName, values, where, null);
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Same as updateData, but the id is a string bound as an argument.
	 */
	public void updateSentNotification(String tableName, ContentValues values, String field, String recordId) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			db.update(tableName, values, field+"= ?", new String[]{String.valueOf(recordId)});
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Returns only the undeleted, not yet notified packages of one resident and contact pair. It
	 * reads columns by the positions held in PackageHistory constants, so those constants must
	 * match the asset's column order.
	 */
	public ArrayList<PackageHistory.Packages> getPackagesByUnits(String residentId, String contactId) {
		ArrayList<PackageHistory.Packages> packagesHistory = new ArrayList<PackageHistory.Packages>();
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT * FROM  package where is_deleted = 0 AND is_notification_sent = 0 AND resident_id = ? AND contact_id = ?";
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(residentId), String.valueOf(contactId)});
		try {
			// The result of this first moveToFirst is ignored; the second call decides whether the
			// loop runs, and an empty cursor yields an empty list.
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {
					PackageHistory.Packages data = new PackageHistory.Packages();
					data.packageId = cursor.getString(PackageHistory.package_id);
					data.recordId = cursor.getInt(PackageHistory.record_id);
					packagesHistory.add(data);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		return packagesHistory;

	}

	/**
	 * Builds at most one entry per contact from the undeleted, not yet notified packages, newest
	 * record first.
	 */
	public ArrayList<PackageHistory.PackageHistoryData> getPackageHistory() {
		ArrayList<PackageHistory.PackageHistoryData> packagesHistory = new ArrayList<PackageHistory.PackageHistoryData>();
		ArrayList<String> cIds = new ArrayList<String>();
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT * FROM package where is_deleted = 0 AND is_notification_sent = 0 ORDER  BY record_id DESC";
		Cursor cursor = db.rawQuery(selectQuery, null);
		try {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {
					PackageHistory.PackageHistoryData data = new PackageHistory.PackageHistoryData();
					data.unitId = cursor.getString(PackageHistory.unit_id);
					data.residentId = cursor.getString(PackageHistory.resident_id);
					data.cID = cursor.getString(PackageHistory.contact_id);
					// Rows arrive newest first by record_id, so only the newest pending row for
					// each contact_id is kept. For example, rows 9, 7 and 4 all with
					// contact id "c1" give one entry, taken from row 9. The contains check is
					// linear, so the cost grows with the square of the row count.
					if (!cIds.contains(cursor.getString(PackageHistory.contact_id))) {
						cIds.add(cursor.getString(PackageHistory.contact_id));
						packagesHistory.add(data);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		return packagesHistory;

	}

	/**
	 * Returns the package_id of the last row matching the record id, or "" when none matches.
	 */
	public String getTrackingNumber(int id) {
		String trackingNumber = "";
		SQLiteDatabase db = this.getWritableDatabase();
		// id is an int, so concatenating it cannot break the SQL. The loop overwrites the result
		// for each match, so the last row returned wins.
		String selectQuery = "SELECT * FROM package WHERE record_id = " + id;
		Cursor cursor = db.rawQuery(selectQuery, null);
		try {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {
					trackingNumber = cursor.getString(PackageHistory.package_id);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		return trackingNumber;
	}

	/**
	 * Returns the pkgrid of the last matching row, or "" when none matches.
	 */
	public String getPackageById(int recordID) {
		String packageId = "";
		SQLiteDatabase db = this.getWritableDatabase();
		// Same record_id lookup as getTrackingNumber, but reads the pkgrid column instead of
		// package_id.
		String selectQuery = "SELECT * FROM  package where record_id = " + recordID;
		Cursor cursor = db.rawQuery(selectQuery, null);
		try {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {

					packageId = cursor.getString(PackageHistory.pkgrid);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		return packageId;

	}

	/**
	 * Returns the highest record_id in package, whatever its flags are. For example, rows 3, 8 and
	 * 5 give 8, and an empty table gives 0.
	 */
	public int getLastRecord() {
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT * FROM package ORDER  BY record_id DESC LIMIT 1";
		Cursor cursor = db.rawQuery(selectQuery, null);
		int id = 0;
		try {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {
					id = cursor.getInt(PackageHistory.record_id);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		return id;
	}

	/**
	 * Returns is_sent_to_server of the matching row, or 0 when the id is not found.
	 */
	public int checkSentToServer(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// is_sent_to_server is read as an int, so callers compare it against 0 and 1.
		String selectQuery = "SELECT * FROM  package where record_id = " + id;
		Cursor cursor = db.rawQuery(selectQuery, null);
		int isSent = 0;
		try {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {

					isSent = cursor.getInt(PackageHistory.is_sent_to_server);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		return isSent;
	}

	/**
	 * Counts admin rows by fetching them all. Any exception returns 0 without logging, so an error
	 * looks the same as an empty table.
	 */
	public int getAdminRecords() {
		int totalRecord = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String selectQuery = "SELECT * FROM admin";
			Cursor cursor = db.rawQuery(selectQuery, null);
			totalRecord = cursor.getCount();
			cursor.close(); // Dont forget to close your cursor
			db.close(); // AND your Database!
		} catch (Exception e) {
			return 0;

		}
		return totalRecord;
	}

	/**
	 * Returns the record_id of the last admin row with that admin_id, or 0 when there is none.
	 */
	public int getRecordId(String adminId) {
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT * FROM admin where admin_id = ?";
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(adminId)});
		int id = 0;
		try {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {
					id = cursor.getInt(Admin.record_id);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		return id;
	}

	/**
	 * The three setters are private and fed only by getPrinterInfo, so the printer fields cannot
	 * be set from outside.
	 */
	private void setPrinterIp(String printerIp) {
		this.gblPip = printerIp;
	}

	private void setPrinterMac(String printerMac) {
		this.gblPmac = printerMac;
	}

	private void setPrinterModel(String printerModel) {
		this.gblPMod = printerModel;
	}

	public String getPrinterIp() {
		return gblPip;
	}

	public String getPrinterMac() {
		return gblPmac;
	}

	public String getPrinterModel() {
		return gblPMod;
	}

	/**
	 * Clears activePrinter on every printer row. The cached printer fields and printerAvaialble
	 * are left as they were.
	 */
	public void deActivatePrinterInfo() {
		SQLiteDatabase db = null;
		try {
			ContentValues values = new ContentValues();
			values.put("activePrinter", 0);
			db = this.getWritableDatabase();
			db.update("printer", values, null, null);
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			db.close();
		}
	}

	/**
	 * Reads the rows with activePrinter = 1 and takes the IP, MAC and model from column positions
	 * 1, 2 and 3. If several rows are active, the last one returned wins. If none is active, the
	 * fields and flag keep their earlier values.
	 */
	public void getPrinterInfo() {
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT * FROM printer WHERE activePrinter=1";
		Cursor cursor = db.rawQuery(selectQuery, null);
		try {
			if (cursor.getCount() > 0) {
				printerAvaialble = true;
				cursor.moveToFirst();
				if (cursor.moveToFirst()) {
					do {

						setPrinterIp(cursor.getString(1));
						setPrinterMac(cursor.getString(2));
						setPrinterModel(cursor.getString(3));

					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
	}

	/**
	 * Returns every package not yet sent to the server, including soft-deleted ones, with contact,
	 * package, unit, the four flag ints and the comments.
	 */
	public ArrayList<PackageHistory> getPendingPackages() {
		ArrayList<PackageHistory> packagesHistory = new ArrayList<PackageHistory>();
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT * FROM package where is_sent_to_server = 0";
		Cursor cursor = db.rawQuery(selectQuery, null);
		try {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {
					PackageHistory data = new PackageHistory();
					data.recordid = cursor.getInt(PackageHistory.record_id);
					data.contactid = cursor.getString(PackageHistory.contact_id);
					data.packageid = cursor.getString(PackageHistory.package_id);
					data.unitid = cursor.getString(PackageHistory.unit_id);
					data.isurgent = cursor.getInt(PackageHistory.is_urgent);
					data.isperishable = cursor.getInt(PackageHistory.is_perishable);
					data.isheavy = cursor.getInt(PackageHistory.is_heavy);
					data.isfragile = cursor.getInt(PackageHistory.is_fragile);
					data.commentsval = cursor.getString(PackageHistory.comments);
					packagesHistory.add(data);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		return packagesHistory;
	}

	/**
	 * Soft-deleted rows are those with is_deleted = 1. Only their record id and pkgrid are
	 * read.
	 */
	public ArrayList<PackageHistory> getRemovedPackages() {
		ArrayList<PackageHistory> packagesHistory = new ArrayList<PackageHistory>();
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT * FROM package where is_deleted = 1";
		Cursor cursor = db.rawQuery(selectQuery, null);
		try {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {
					PackageHistory data = new PackageHistory();
					// pkgrid goes into packagerid, a different field from packageid, which holds
					// package_id elsewhere.
					data.recordid = cursor.getInt(PackageHistory.record_id);
					data.packagerid = cursor.getString(PackageHistory.pkgrid);
					packagesHistory.add(data);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		return packagesHistory;
	}

	/**
	 * Lists the distinct local_sessionid values among packages not yet sent. For example, rows
	 * with sessions A, B, A give [A, B].
	 */
	public ArrayList<String> getLocalSessionId() {
		ArrayList<String> localSessionId = new ArrayList<String>();
		ArrayList<String> seenIds = new ArrayList<String>();
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT * FROM package where is_sent_to_server = 0";
		Cursor cursor = db.rawQuery(selectQuery, null);
		try {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {
					String sessionId = cursor.getString(PackageHistory.local_sessionid);
					// Only the first row seen for each local_sessionid is kept. The
					// query has no ORDER BY, so which row comes first is whatever order SQLite
					// returns.
					if (!seenIds.contains(cursor.getString(PackageHistory.local_sessionid))) {
						seenIds.add(cursor.getString(PackageHistory.local_sessionid));
						localSessionId.add(sessionId);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		return localSessionId;
	}

	/**
	 * Returns every package row of one local session. Unlike getPendingPackages it does not filter
	 * on is_sent_to_server, so for a session id from getLocalSessionId it also returns rows of
	 * that session that were already sent.
	 */
	public ArrayList<PackageHistory> getPendingPackagesWithSid(String localSession) {
		ArrayList<PackageHistory> packagesHistory = new ArrayList<PackageHistory>();
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT * FROM package where local_sessionid = ?";
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(localSession)});
		try {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {
					PackageHistory data = new PackageHistory();
					data.recordid = cursor.getInt(PackageHistory.record_id);
					data.contactid = cursor.getString(PackageHistory.contact_id);
					data.packageid = cursor.getString(PackageHistory.package_id);
					data.unitid = cursor.getString(PackageHistory.unit_id);
					data.isurgent = cursor.getInt(PackageHistory.is_urgent);
					data.isperishable = cursor.getInt(PackageHistory.is_perishable);
					data.isheavy = cursor.getInt(PackageHistory.is_heavy);
					data.isfragile = cursor.getInt(PackageHistory.is_fragile);
					data.commentsval = cursor.getString(PackageHistory.comments);
					packagesHistory.add(data);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		return packagesHistory;
	}

	/**
	 * Returns the id of the last notification row for that local session, or 0 when there is none.
	 */
	public int getNotificationId(String sessionId) {
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT * FROM notification where local_sessionid = ?";
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(sessionId)});
		int id = 0;
		try {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {
					id = cursor.getInt(AddNotification.id);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		return id;
	}

	/**
	 * Copies id, local_sessionid and session_id for every notification row, in the order SQLite
	 * returns them.
	 */
	public ArrayList<AddNotification> getAllNotifications() {
		ArrayList<AddNotification> notifications = new ArrayList<AddNotification>();
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT * FROM notification";
		Cursor cursor = db.rawQuery(selectQuery, null);
		try {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {
					AddNotification data = new AddNotification();
					data.recordid = cursor.getInt(AddNotification.id);
					data.lSid = cursor.getString(AddNotification.local_sessionid);
					data.sId = cursor.getString(AddNotification.session_id);
					notifications.add(data);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		return notifications;

	}

	/**
	 * Reads the server_sessionid of the newest pending, undeleted package, or "" when there is none.
	 */
	public String getSessionid() {
		SQLiteDatabase db = this.getWritableDatabase();
		String id = "";
		// Uses the same filter and ordering as getPackageHistory, so the value comes from the row
		// behind that list's first entry.
		String selectQuery = "SELECT * FROM package where is_deleted = 0 AND is_notification_sent = 0 ORDER  BY record_id DESC LIMIT 1";
		Cursor cursor = db.rawQuery(selectQuery, null);
		try {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {

					id = cursor.getString(PackageHistory.server_sessionid);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		return id;
	}

	/**
	 * Reads resident_list by column position: 1 is the unit id, 2 the contact id and 3 the contact
	 * name. Any change to the table's column order changes these fields.
	 */
	public ArrayList<ResidentList.ResidentListData> getResidentList() {
		ArrayList<ResidentList.ResidentListData> residents = new ArrayList<ResidentList.ResidentListData>();
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT * FROM resident_list";
		Cursor cursor = db.rawQuery(selectQuery, null);
		try {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {
					ResidentList.ResidentListData data = new ResidentList.ResidentListData();
					data.unitId = cursor.getString(1);
					data.contactName = cursor.getString(3);
					data.cID = cursor.getString(2);
					residents.add(data);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		return residents;

	}

	/**
	 * Copies the aid and bid pair of every backup row, by the positions held in BackupTable.
	 */
	public ArrayList<BackupTable.AdminData> getData() {
		ArrayList<BackupTable.AdminData> backups = new ArrayList<BackupTable.AdminData>();
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT * FROM backup";
		Cursor cursor = db.rawQuery(selectQuery, null);
		try {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {
					BackupTable.AdminData data = new BackupTable.AdminData();
					data.aid = cursor.getString(BackupTable.aid);
					data.bid = cursor.getString(BackupTable.bid);
					backups.add(data);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		return backups;

	}

	/**
	 * Unlike the other readers, this one looks columns up by name with getColumnIndex, so it does
	 * not depend on the column order of the screenshot table. Only rows with isUploaded = 0 are
	 * returned.
	 */
	public ArrayList<ScreenShot> getScreenshotData() {
		ArrayList<ScreenShot> screenshots = new ArrayList<>();
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT * FROM screenshot where isUploaded = 0 ";
		Cursor cursor = db.rawQuery(selectQuery, null);
		try {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {
					ScreenShot data = new ScreenShot();
					data.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
					// isUploaded is read as a string, so the 0 selected by the query arrives as
					// the text "0".
					data.setIsUploaded(cursor.getString(cursor.getColumnIndex("isUploaded")));
					screenshots.add(data);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
		return screenshots;
	}

}
