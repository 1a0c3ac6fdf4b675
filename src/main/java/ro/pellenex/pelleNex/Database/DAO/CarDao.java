/*
 * Stores Car records in the local "car" table, looked up by server_id, through a static instance
 * created by the first initializeInstance call. Each public operation brackets its work with
 * openDatabase and closeDatabase. These share an open counter, so nested calls such as addCar
 * calling getCar reuse one writable connection, and only the outermost close shuts it. Inserts and
 * updates also post a Message, carrying the Car in obj, to the handler registered with setHandler.
 */
package ro.pellenex.pelleNex.Database.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import ro.pellenex.pelleNex.Database.MySQLiteHelper;
import ro.pellenex.pelleNex.types.Car;

public class CarDao{

	/**
	 * Columns passed to every query; cursorToCar reads all of them except _id.
	 */
	private String[] allColumns = {"_id", "server_id", "description", "name", "value", "status"};
	private static MySQLiteHelper dbHelper;

	/**
	 * Counts opens not yet closed: only the step from 0 to 1 fetches the database and only the
	 * return to 0 closes it.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();
	/**
	 * Static connection set by openDatabase; it is usable only while the counter is above zero.
	 */
	private static SQLiteDatabase db;

	private static CarDao instance;

	private static Handler mHandler;

	private Car cursorToCar(Cursor cursor) {
		Car car = new Car();
		car.setServerId(cursor.getInt(cursor.getColumnIndex("server_id")));
		car.setName(cursor.getString(cursor.getColumnIndex("name")));
		car.setDescription(cursor.getString(cursor.getColumnIndex("description")));
		car.setNumber(cursor.getString(cursor.getColumnIndex("value")));
		car.setStatus(cursor.getInt(cursor.getColumnIndex("status")));

		return car;
	}
	
	/**
	 * Throws IllegalStateException until initializeInstance has run once.
	 */
	public static synchronized CarDao getInstance() {
		if (instance == null) {
			throw new IllegalStateException(CarDao.class.getSimpleName() +
					" is not initialized, call initializeInstance(..) method first.");
		}
		return instance;
	}
	
	/**
	 * A helper is built on every call, but only the first call stores it; later calls return the
	 * existing instance and keep the first helper.
	 */
	public static synchronized CarDao initializeInstance(Context context) {
		MySQLiteHelper helper = new MySQLiteHelper(context);
		if (instance == null) {
			instance = new CarDao();
			dbHelper = helper;
		}
		return instance;
	}
	
	/**
	 * Returns the inserted row id cast to int, or 0 when a row with this server_id exists. The
	 * outer open holds the counter at 1, so getCar's open and close move it to 2 and back to 1 and
	 * the connection stays open for the insert.
	 */
	public int addCar(Car car){
		getInstance().openDatabase();
		ContentValues values = new ContentValues();
		
		boolean exist = (getCar(car.getServerId()) != null);
		
		if(!exist){
			values.put("server_id", car.getServerId());
			values.put("name", car.getName());
			values.put("description", car.getDescription());
			values.put("value", car.getNumber());
			values.put("status", car.getStatus());
            // Written as 0 on insert only; it is not a queried column and updateCar leaves it
            // unchanged.
            values.put("vehicledevice", 0);
			
			long insertId = db.insert("car", null, values);
			
			// Closed before the handler is told, so the message goes out after the counter drops.
			getInstance().closeDatabase();

			// notify listener that a car was added
			if(mHandler != null){
				Message mess = new Message();
				mess.arg1 = 206;
				mess.arg2 = 222;
				mess.obj = car;
				mHandler.sendMessage(mess);
			}

			return (int)insertId;
        }else{
            // On the duplicate path the counter must still come back down; nothing is written and
            // no message is sent.
            getInstance().closeDatabase();
			return 0;
		}
	}
	
	public void deleteCar(Car car){
		getInstance().openDatabase();
		// Removes every row with this server_id; matching none is not an error.
		String where = "server_id = " + car.getServerId();
		
		db.delete("car", where, null);
		
		getInstance().closeDatabase();
	}
	
	public void deleteAllCar(){
		getInstance().openDatabase();
		String delete = "delete from car";
		db.execSQL(delete);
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

	public ArrayList<Car> getAllCar(){
		getInstance().openDatabase();
		
		ArrayList<Car> allCar = new ArrayList<Car>();
		
		Cursor cursor = db.query("car", allColumns, null, null, null, null, null);
		
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop never
		// runs and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Car car = cursorToCar(cursor);
			allCar.add(car);
			cursor.moveToNext();
		}
		
		cursor.close();
		getInstance().closeDatabase();
		
		return allCar;
	}

	public ArrayList<Car> getAllCarByText(String nameOrNumber){
        getInstance().openDatabase();

        ArrayList<Car> allCar = new ArrayList<Car>();

		String where = "name LIKE ? OR value LIKE ?";
		// For example "AB" becomes "%AB%", which matches any name or number containing AB; the
		// pattern is bound as a selection argument, not joined into the SQL.
		String pattern = "%" + nameOrNumber + "%";

        Cursor cursor = db.query("car", allColumns, where, new String[]{pattern, pattern}, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
			Car car = cursorToCar(cursor);
            allCar.add(car);
            cursor.moveToNext();
        }

        cursor.close();
        getInstance().closeDatabase();

        return allCar;
	}
	
	public Car getCar(int serverId){
		 getInstance().openDatabase();
		 Car car = null;
		 
		 String where = "server_id = " + serverId;
		 
		 
			Cursor cursor = db.query("car", allColumns, where, null, null, null, null);
			
			cursor.moveToFirst();
			// The break means at most the first matching row is read; car stays null when none
			// match.
			while (!cursor.isAfterLast()) {
				car = cursorToCar(cursor);
				break;
			}
			
			cursor.close();
			getInstance().closeDatabase();
			return car;
	}
	
	public void updateCar(Car car){
		getInstance().openDatabase();
		
		String where = "server_id = " + car.getServerId();
		
		ContentValues values = new ContentValues();
		
		values.put("server_id", car.getServerId());
		values.put("name", car.getName());
		values.put("description", car.getDescription());
		values.put("value", car.getNumber());
		values.put("status", car.getStatus());
		
		db.update("car", values, where, null);
		
		getInstance().closeDatabase();

		// notify listener that a car was updated
		if(mHandler != null){
			Message mess = new Message();
			mess.arg1 = 206;
			mess.arg2 = 223;
			mess.obj = car;
			mHandler.sendMessage(mess);
		}

	}

	/**
	 * The handler is static, so the last one set receives all messages.
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
}
