/*
 * Stores links between events and vehicles in the "event_vehicle" table, together with each
 * vehicle's plate and name, through a static instance created by the first initializeInstance
 * call. Every operation opens and closes a shared connection through a per-instance counter.
 * Because of this, the existence check inside addEventVehicle runs on the connection its caller
 * already opened. Rows can be read by _id, by event, or tested by event and vehicle pair, and all
 * links of one event can be removed at once.
 */
package ro.pellenex.pelleNex.Database.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import ro.pellenex.pelleNex.Database.MySQLiteHelper;
import ro.pellenex.pelleNex.Database.Types.EventVehicle;

public class EventVehicleDAO{

	/**
	 * Columns for every query; all five are copied into EventVehicle.
	 */
	private String[] allColumns = {"_id", "event_id", "vehicle_id", "vehicle_license_plate", "vehicle_name"};
	private static MySQLiteHelper dbHelper;

	/**
	 * Only the first open, from 0 to 1, fetches the writable database, and only the last close,
	 * back to 0, closes it.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();
	private static SQLiteDatabase db;

	private static EventVehicleDAO instance;

	private EventVehicle cursorToEventVehicle(Cursor cursor) {
		EventVehicle eventVehicle = new EventVehicle();
		eventVehicle.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		eventVehicle.setEventId(cursor.getInt(cursor.getColumnIndex("event_id")));
		eventVehicle.setVehicleId(cursor.getInt(cursor.getColumnIndex("vehicle_id")));
        eventVehicle.setVehicleLicensePlate(cursor.getString(cursor.getColumnIndex("vehicle_license_plate")));
        eventVehicle.setVehicleName(cursor.getString(cursor.getColumnIndex("vehicle_name")));
		return eventVehicle;
	}
	
	/**
	 * Throws IllegalStateException until initializeInstance has run once.
	 */
	public static synchronized EventVehicleDAO getInstance() {
		if (instance == null) {
			throw new IllegalStateException(EventVehicleDAO.class.getSimpleName() +
					" is not initialized, call initializeInstance(..) method first.");
		}
		return instance;
	}
	
	/**
	 * Later calls return the first instance; the helper they build is not stored.
	 */
	public static synchronized EventVehicleDAO initializeInstance(Context context) {
		MySQLiteHelper helper = new MySQLiteHelper(context);
		if (instance == null) {
			instance = new EventVehicleDAO();
			dbHelper = helper;
		}
		return instance;
	}
	
	/**
	 * Returns the new row id cast to int, or 0 when existEventVehicle finds a match for this
	 * event. A match also occurs when the event already has a row with vehicle_id -1000, whatever
	 * vehicle is passed.
	 */
	public int addEventVehicle(EventVehicle eventVehicle){
		getInstance().openDatabase();
		ContentValues values = new ContentValues();
		
		boolean exist = existEventVehicle(eventVehicle.getEventId(), eventVehicle.getVehicleId());
		
		if( !exist ){
			values.put("event_id", eventVehicle.getEventId());
			values.put("vehicle_id", eventVehicle.getVehicleId());
            values.put("vehicle_license_plate", eventVehicle.getVehicleLicensePlate());
            values.put("vehicle_name", eventVehicle.getVehicleName());

			long insertId = db.insert("event_vehicle", null, values);
			
			getInstance().closeDatabase();

			return (int)insertId;
		}
		
		// Reached only on the duplicate path; the counter is still decremented so the connection
		// can close later.
		getInstance().closeDatabase();
		return 0;
	}
	
	public void deleteEventVehicle(EventVehicle eventVehicle){
		getInstance().openDatabase();
		// Deletes every row for this vehicle and event pair; the object's own _id is not used.
		String where = "vehicle_id = " + eventVehicle.getVehicleId() + " AND " +
				"event_id = " + eventVehicle.getEventId();
		
		db.delete("event_vehicle", where, null);
		
		getInstance().closeDatabase();
	}
	
	public void deleteAllEventVehicle(){
		getInstance().openDatabase();
		String delete = "delete from event_vehicle";
		db.execSQL(delete);
		getInstance().closeDatabase();
	}
	
	public boolean existEventVehicle(int eventId, int vehicleId){
		getInstance().openDatabase();
		
		// For example, eventId 5 and vehicleId 12 give "(vehicle_id = 12 OR vehicle_id = -1000)
		// AND event_id = 5"; the parentheses keep the OR inside the event filter.
		String where = "(vehicle_id = " + vehicleId  + " OR vehicle_id = " + -1000 + ")"  + " AND " 
					  + "event_id = " + eventId;
		 
		Cursor cursor = db.query("event_vehicle", allColumns, where, null, null, null, null);
		
		cursor.moveToFirst();
		// Any count above zero, including several duplicate rows, yields true.
		int size = cursor.getCount();
		cursor.close();
		getInstance().closeDatabase();

		return size > 0;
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

	public ArrayList<EventVehicle> getAllEventVehicle(){
		getInstance().openDatabase();
		
		ArrayList<EventVehicle> allEventVehicle = new ArrayList<EventVehicle>();
		
		Cursor cursor = db.query("event_vehicle", allColumns, null, null, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			EventVehicle eventVehicle = cursorToEventVehicle(cursor);
			allEventVehicle.add(eventVehicle);
			cursor.moveToNext();
		}
		
		cursor.close();
		getInstance().closeDatabase();
		
		return allEventVehicle;
	}
	
	public EventVehicle getEventVehicle(int id){
		getInstance().openDatabase();
		EventVehicle eventVehicle = null;
		String where = "_id = " + id;
		 
		Cursor cursor = db.query("event_vehicle", allColumns, where, null, null, null, null);
		
		cursor.moveToFirst();
		// At most one row is read; null when no row has this _id.
		while (!cursor.isAfterLast()) {
			eventVehicle = cursorToEventVehicle(cursor);
			break;
		}
		
		cursor.close();
		getInstance().closeDatabase();
		return eventVehicle;
	}
	
	public ArrayList<EventVehicle> getAllEventVehicleByEventId(int eventId){
		getInstance().openDatabase();
		ArrayList<EventVehicle> eventVehicles = new ArrayList<EventVehicle>();
		// Yields an empty list when the event has no linked vehicles.
		String where = "event_id = " + eventId;
		 
		Cursor cursor = db.query("event_vehicle", allColumns, where, null, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			EventVehicle eventVehicle = cursorToEventVehicle(cursor);
			eventVehicles.add(eventVehicle);
			cursor.moveToNext();
		}
		
		cursor.close();
		getInstance().closeDatabase();
		return eventVehicles;
	}

	public void deleteAllEventVehicleByEventId(int eventId){
		getInstance().openDatabase();
		
		// Removes all links of one event in a single delete.
		String where = "event_id = " + eventId;
		
		db.delete("event_vehicle", where, null);
		
		getInstance().closeDatabase();
	}
}
