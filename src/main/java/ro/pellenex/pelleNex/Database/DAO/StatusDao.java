/*
 * Maps Car objects to rows of the "car" table and back, using server_id to find rows for lookup
 * and update. Each public data method gets the database handle by calling openDatabase on the
 * CarDao that getInstance returns and stores it in the static db field. It then runs one insert,
 * update or query and calls closeDatabase on that same CarDao. initializeInstance must run first,
 * or getInstance throws IllegalStateException. Every row read back goes through cursorToCar to
 * become a Car.
 */
package ro.pellenex.pelleNex.Database.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import ro.pellenex.pelleNex.Database.MySQLiteHelper;
import ro.pellenex.pelleNex.types.Car;

public class StatusDao {
    /**
     * Projection for every query in this class; cursorToCar can read only columns listed here, so
     * the vehicledevice column never appears in its cursors.
     */
    private String[] allColumns = {"_id",
            "server_id",
            "description",
            "name",
            "value",
            "status"};
    private static SQLiteDatabase db;

    private static CarDao instance;

    public static synchronized CarDao getInstance() {
        if(instance == null) {
            throw new IllegalStateException(CarDao.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    /**
     * A new MySQLiteHelper is built on every call but is kept only on the first one, while
     * instance is still null; later calls return the existing CarDao unchanged.
     */
    public static synchronized CarDao initializeInstance(Context context)
    {
        MySQLiteHelper helper = new MySQLiteHelper(context);

        if (instance == null)
        {
            instance = new CarDao();
            dbHelper = helper;
        }
        return instance;
    }

    private static MySQLiteHelper dbHelper;


    private AtomicInteger mOpenCounter = new AtomicInteger();



    /**
     * Reference-counted open: only the call that moves the counter from 0 to 1 asks the helper for
     * a writable database, and later calls return the handle already in db. Each call must be
     * matched by one closeDatabase call.
     */
    public synchronized SQLiteDatabase openDatabase()
    {
        if(mOpenCounter.incrementAndGet() == 1)
        {
            // Opening new database
            db = dbHelper.getWritableDatabase();
        }
        return db;
    }

    public synchronized void closeDatabase()
    {
        // The handle is closed only when the count drops back to 0; for example, two opens
        // followed by one close leave it open.
        if(mOpenCounter.decrementAndGet() == 0)
        {
            // Closing database
            db.close();

        }
    }

    public void updateCar(Car _status){
        db = getInstance().openDatabase();
        // The id is joined straight into the WHERE text, so every row with that server_id gets the
        // same values.
        String where = "server_id = " + _status.getServerId();

        ContentValues values = new ContentValues();
        values.put("server_id", _status.getServerId());
        values.put("name", _status.getName());
        values.put("description", _status.getDescription());
        values.put("value", _status.getNumber());
        values.put("status", _status.getStatus());
        db.update("car", values, where, null);
        getInstance().closeDatabase();
    }

    /**
     * Insert a new car
     * @param _status car to insert
     * @return row id of the inserted car
     */
    public int addCar(Car _status){
        db = getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put("server_id", _status.getServerId());
        values.put("name", _status.getName());
        values.put("description", _status.getDescription());
        values.put("value", _status.getNumber());
        values.put("status", _status.getStatus());

        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, so callers can receive
        // -1; the long row id is narrowed to int.
        long insertId = db.insert("car", null, values);
        getInstance().closeDatabase();
        return (int)insertId;
    }


    /**
     * Get the car by server id
     * @param server_id Car id in the server
     * @return Car with server id **server_id**, or null if there is none
     */
    public Car getCar(int server_id){
        db = getInstance().openDatabase();
        String where = "server_id = " + server_id;
        Cursor cursor = db.query("car",
                allColumns, where, null, null, null, null);
        // On an empty result moveToFirst leaves the cursor past the last row, and the isAfterLast
        // check below turns that into a null return.
        cursor.moveToFirst();

        //Car not available
        Car comment = !cursor.isAfterLast() ? cursorToCar(cursor) : null;
        cursor.close();
        getInstance().closeDatabase();
        return comment;
    }


    /**
     * Get all the cars from table
     * @return ArrayList with all the cars
     */
    public ArrayList<Car> getAllCar(){
        db = getInstance().openDatabase();
        ArrayList<Car> comments = new ArrayList<>();
        Cursor cursor = db.query("car",
                allColumns, null, null, null, null, null);
        cursor.moveToFirst();

        //If there are some cars
        while(!cursor.isAfterLast()){
            Car comment = cursorToCar(cursor);
            comments.add(comment);
            cursor.moveToNext();
        }
        cursor.close();
        getInstance().closeDatabase();
        return comments;
    }




    /**
     * Convert a cursor into a car object
     * @param cursor Cursor from where data is extracted
     * @return Car generated from cursor
     */
    private Car cursorToCar(Cursor cursor){
        Car _status = new Car();
        _status.setServerId(cursor.getInt(cursor.getColumnIndex("server_id")));
        // getColumnIndex gives -1 for a column outside the projection, and this check keeps getInt
        // from being called with that index.
        int vehicledeviceIndex = cursor.getColumnIndex("vehicledevice");
        if (vehicledeviceIndex != -1)
            _status.setVehicledeviceID(cursor.getInt(vehicledeviceIndex));
        _status.setName(cursor.getString(cursor.getColumnIndex("name")));
        _status.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        // The value column is read back as a string, whatever type getNumber stored in it.
        _status.setNumber(cursor.getString(cursor.getColumnIndex("value")));
        _status.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        return _status;
    }

}
