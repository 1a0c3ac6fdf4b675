/*
 * Keeps a log of notifications in the "notification_history" table and trims entries dated more
 * than seven days back each time one is added. A static instance, created by the first
 * initializeInstance call, serves all calls. Each operation brackets its work with openDatabase
 * and closeDatabase, and their shared counter lets the pruning step inside addNotificationHistory
 * reuse the caller's open connection. Lists come back newest-inserted first, ordered by _id, and
 * can be filtered by message text or by exact type.
 */
package ro.pellenex.pelleNex.Database.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import ro.pellenex.pelleNex.Database.MySQLiteHelper;
import ro.pellenex.pelleNex.Database.Types.NotificationHistory;

public class NotificationHistoryDAO{

	/**
	 * Columns for every query; all four are copied into NotificationHistory.
	 */
	private String[] allColumns = {"_id", "notification_message", "notification_type", "notification_date"};
	private static MySQLiteHelper dbHelper;

	/**
	 * Counts opens not yet closed; the connection is fetched when the count goes from 0 to 1 and
	 * closed when it returns to 0.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();
	private static SQLiteDatabase db;

	private static NotificationHistoryDAO instance;

	private NotificationHistory cursorToNotificationHistory(Cursor cursor) {
		NotificationHistory notificationHistory = new NotificationHistory();
        notificationHistory.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        notificationHistory.setMessage(cursor.getString(cursor.getColumnIndex("notification_message")));
        notificationHistory.setType(cursor.getInt(cursor.getColumnIndex("notification_type")));
        notificationHistory.setDate(cursor.getLong(cursor.getColumnIndex("notification_date")));
		return notificationHistory;
	}
	
	/**
	 * Throws IllegalStateException until initializeInstance has run once.
	 */
	public static synchronized NotificationHistoryDAO getInstance() {
		if (instance == null) {
			throw new IllegalStateException(NotificationHistoryDAO.class.getSimpleName() +
					" is not initialized, call initializeInstance(..) method first.");
		}
		return instance;
	}
	
	/**
	 * Only the first call stores its helper with the new instance; later calls return that
	 * instance unchanged.
	 */
	public static synchronized NotificationHistoryDAO initializeInstance(Context context) {
		MySQLiteHelper helper = new MySQLiteHelper(context);
		if (instance == null) {
			instance = new NotificationHistoryDAO();
			dbHelper = helper;
		}
		return instance;
	}
	
	/**
	 * Returns the new row id cast to int. The new entry is written even if its own date is already
	 * past the cutoff; in that case the next add removes it.
	 */
	public int addNotificationHistory(NotificationHistory notificationHistory){
		getInstance().openDatabase();
		// Runs inside the outer open, so its own open and close move the counter from 1 to 2 and
		// back, and the connection stays open for the insert.
		deletePastNotificationHistory();
		
		ContentValues values = new ContentValues();

		values.put("notification_message", notificationHistory.getMessage());
		values.put("notification_type", notificationHistory.getType());
		values.put("notification_date", notificationHistory.getDate());
		
		long insertId = db.insert("notification_history", null, values);
		
		getInstance().closeDatabase();

		return (int)insertId;
	}
	
	public void updateNotificationHistory(NotificationHistory notificationHistory){
		getInstance().openDatabase();
		
		// Overwrites message, type and date of the row with this _id; nothing changes if no row
		// has that id.
		String where = "_id = " + notificationHistory.getId();
		
		ContentValues values = new ContentValues();
		
		values.put("notification_message", notificationHistory.getMessage());
		values.put("notification_type", notificationHistory.getType());
		values.put("notification_date", notificationHistory.getDate());
		
		db.update("notification_history", values, where, null);
		
		getInstance().closeDatabase();
	}
	
	/**
	 * The int parameter is the row _id to delete.
	 */
	public void deleteNotificationHistory(int notificationHistory){
		getInstance().openDatabase();
		String where = "_id = " + notificationHistory;
		
		db.delete("notification_history", where, null);
		
		getInstance().closeDatabase();
	}

	public void deletePastNotificationHistory(){
		// entries older than seven days, dates are stored in seconds
		long timestamp = (System.currentTimeMillis() - 604800000L) / 1000L;
		getInstance().openDatabase();

		// Only seconds compare correctly here; a date stored in milliseconds is far larger than
		// this cutoff and would never be removed.
		String where = "notification_date < " + timestamp;

		db.delete("notification_history", where, null);

		getInstance().closeDatabase();
	}

	public synchronized SQLiteDatabase openDatabase() {
		if (mOpenCounter.incrementAndGet() == 1) {
			db = dbHelper.getWritableDatabase();
		}
		return db;
	}

	public synchronized void closeDatabase() {
		if (mOpenCounter.decrementAndGet() == 0) {
			db.close();
		}
	}

	public ArrayList<NotificationHistory> getAllNotificationHistory(){
		getInstance().openDatabase();
		
		ArrayList<NotificationHistory> allNotificationHistory = new ArrayList<NotificationHistory>();
		
		// "_id DESC" puts the most recently inserted rows first, regardless of their stored dates.
		Cursor cursor = db.query("notification_history", allColumns, null, null, null, null, "_id DESC");
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			NotificationHistory notificationHistory = cursorToNotificationHistory(cursor);
			allNotificationHistory.add(notificationHistory);
			cursor.moveToNext();
		}
		
		cursor.close();
		getInstance().closeDatabase();
		
		return allNotificationHistory;
	}
	
	public NotificationHistory getNotificationHistoryById(int id){
		getInstance().openDatabase();
		NotificationHistory notificationHistory = null;
		
		String where = "_id = " + id;
		
		Cursor cursor = db.query("notification_history", allColumns, where, null, null, null, null);
		
		cursor.moveToFirst();
		// At most one row is read; null when no row has this id.
		while (!cursor.isAfterLast()) {
			notificationHistory =  cursorToNotificationHistory(cursor);
			break;
		}
		
		cursor.close();
		getInstance().closeDatabase();
		return notificationHistory;
	}

	public ArrayList<NotificationHistory> getAllNotificationHistory_by_Text(String text){
		getInstance().openDatabase();

		ArrayList<NotificationHistory> allNotificationHistory = new ArrayList<NotificationHistory>();

		String where = "notification_message like ?" ;

		// The text is wrapped as "%text%" and bound as an argument, so "fail" matches "Upload
		// failed"; SQLite's LIKE ignores case for ASCII letters.
		Cursor cursor = db.query("notification_history", allColumns, where, new String[]{"%" + text + "%"}, null, null, "_id DESC");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			NotificationHistory notificationHistory = cursorToNotificationHistory(cursor);
			allNotificationHistory.add(notificationHistory);
			cursor.moveToNext();
		}

		cursor.close();
		getInstance().closeDatabase();

		return allNotificationHistory;
	}

	public ArrayList<NotificationHistory> getAllNotificationHistory_by_Type(int type){
		getInstance().openDatabase();

		ArrayList<NotificationHistory> allNotificationHistory = new ArrayList<NotificationHistory>();

		// Exact match on the type number, ordered newest-inserted first like the full list.
		String where = "notification_type = " + type;

		Cursor cursor = db.query("notification_history", allColumns, where, null, null, null, "_id DESC");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			NotificationHistory notificationHistory = cursorToNotificationHistory(cursor);
			allNotificationHistory.add(notificationHistory);
			cursor.moveToNext();
		}

		cursor.close();
		getInstance().closeDatabase();

		return allNotificationHistory;
	}
}
