package ro.pellenex.pelleNex.Database.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import ro.pellenex.pelleNex.Database.MySQLiteHelper;
import ro.pellenex.pelleNex.Database.Types.VehicleStatus;

/**
 * Reads and writes the vehicle_status table, one row expected per vehicle, through a single shared
 * instance and a reference-counted handle.
 */
public class VehicleStatusDAO {
    private String[] allColumns = {"_id",
            "vehicle_id",
            "licenseplate",
            "status",
            "last_measurement",
            "description"};

    private static SQLiteDatabase db;

    private static VehicleStatusDAO instance;

    public static synchronized VehicleStatusDAO getInstance() {
        if(instance == null) {
            throw new IllegalStateException(VehicleStatusDAO.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    public static synchronized VehicleStatusDAO initializeInstance(Context context)
    {
        // A helper is built on every call, but only the one from the first call is kept.
        MySQLiteHelper helper = new MySQLiteHelper(context);

        if (instance == null)
        {
            instance = new VehicleStatusDAO();
            dbHelper = helper;
        }
        return instance;
    }

    private static MySQLiteHelper dbHelper;


    private AtomicInteger mOpenCounter = new AtomicInteger();


    public synchronized SQLiteDatabase openDatabase()
    {
        // Only the first open fetches the writable database; later callers share it until all have
        // closed.
        if(mOpenCounter.incrementAndGet() == 1)
        {
            // Opening new database
            db = dbHelper.getWritableDatabase();
        }
        return db;
    }

    public synchronized void closeDatabase()
    {
        // The handle is closed only when the count returns to zero, so each openDatabase needs
        // exactly one matching closeDatabase.
        if(mOpenCounter.decrementAndGet() == 0)
        {
            // Closing database
            db.close();

        }
    }

    public void updateVehicleStatus(VehicleStatus vehicleStatus){
        VehicleStatusDAO.getInstance().openDatabase();
        // Only status and last_measurement are written; licenseplate and description keep their
        // stored values. Every row with this vehicle_id is updated, and none matching changes
        // nothing.
        String where = "vehicle_id = " + vehicleStatus.getVehicleId();

        ContentValues values = new ContentValues();
        values.put("status", vehicleStatus.getStatus());
        values.put("last_measurement", vehicleStatus.getLastMeasurement());
        db.update("vehicle_status", values, where, null);
        VehicleStatusDAO.getInstance().closeDatabase();
    }

    /**
     * create a new vehicle status object if there isn't one for the vehicle
     * @param vehicleStatus new object of vehicle status
     */

    public int addVehicleStatus(VehicleStatus vehicleStatus){
        VehicleStatusDAO.getInstance().openDatabase();
        int res = 0;
        // The lookup opens and closes the handle itself; the count goes 1 to 2 to 1, so db stays
        // open for the insert below.
        VehicleStatus vehicleStatus1 = getVehicleStatusByVehicleId(vehicleStatus.getVehicleId());
        // Inserts only when the vehicle has no status yet. Returns 0 if one exists, otherwise the
        // new row id, or -1 when SQLite rejects the insert.
        if(vehicleStatus1 == null) {
            ContentValues values = new ContentValues();
            values.put("vehicle_id", vehicleStatus.getVehicleId());
            values.put("licenseplate", vehicleStatus.getLicensePlate());
            values.put("status", vehicleStatus.getStatus());
            values.put("last_measurement", vehicleStatus.getLastMeasurement());
            values.put("description", vehicleStatus.getDescription());

            long insertId = db.insert("vehicle_status", null, values);
            res = (int)insertId;
        } else {
            res = 0;
        }
        VehicleStatusDAO.getInstance().closeDatabase();
        return res;
    }

    /**
     * Get the vehicle status by local id
     * @param id Vehicle Status local id
     * @return Vehicle Status with id **id**, or null if there is none
     */
    public VehicleStatus getVehicleStatusById(int id){
        VehicleStatusDAO.getInstance().openDatabase();
        String where = "_id = " + id;
        Cursor cursor = db.query("vehicle_status",
                allColumns, where, null, null, null, null);
        cursor.moveToFirst();

        //Status not available
        VehicleStatus comment = !cursor.isAfterLast() ? cursorToVehicleStatus(cursor) : null;
        cursor.close();
        VehicleStatusDAO.getInstance().closeDatabase();
        return comment;
    }

    /**
     * Get the vehicle status by vehicle id
     * @param vehicleid vehicle id
     * @return Vehicle Status for vehicle (by id) **vehicleid**, or null if there is none
     */
    public VehicleStatus getVehicleStatusByVehicleId(int vehicleid){
        VehicleStatusDAO.getInstance().openDatabase();
        String where = "vehicle_id = " + vehicleid;
        Cursor cursor = db.query("vehicle_status",
                allColumns, where, null, null, null, null);
        // Only the first matching row is used; no row yields null.
        cursor.moveToFirst();

        //Status not available
        VehicleStatus comment = !cursor.isAfterLast() ? cursorToVehicleStatus(cursor) : null;
        cursor.close();
        VehicleStatusDAO.getInstance().closeDatabase();
        return comment;
    }

    /**
     * Get all the vehicle statuses from table
     * @return ArrayList with all the vehicle statuses
     */
    public ArrayList<VehicleStatus> getAllVehicleStatus(){
        // An empty table yields an empty list, never null.
        VehicleStatusDAO.getInstance().openDatabase();
        ArrayList<VehicleStatus> comments = new ArrayList<>();
        Cursor cursor = db.query("vehicle_status",
                allColumns, null, null, null, null, null);
        cursor.moveToFirst();

        //If there are some statuses
        while(!cursor.isAfterLast()){
            VehicleStatus comment = cursorToVehicleStatus(cursor);
            comments.add(comment);
            cursor.moveToNext();
        }
        cursor.close();
        VehicleStatusDAO.getInstance().closeDatabase();
        return comments;
    }

    /**
     * Delete the vehicle status for vehicle **vehicleid**
     * @param vehicleid vehicle id
     */
    public void deleteVehiclestatus(int vehicleid) {
        VehicleStatusDAO.getInstance().openDatabase();
        // Removes every status row of this vehicle; none matching is not an error.
        String where = "vehicle_id = " + vehicleid;
        db.delete("vehicle_status", where, null);
        VehicleStatusDAO.getInstance().closeDatabase();
    }


    /**
     * Convert a cursor into a vehicle status object
     * @param cursor Cursor from where data is extracted
     * @return Vehicle status generated from cursor
     */
    private VehicleStatus cursorToVehicleStatus(Cursor cursor) {
        VehicleStatus vehicleStatus = new VehicleStatus();
        // Every column read here must be listed in allColumns; getColumnIndex returns -1 for a
        // column missing from the projection.
        vehicleStatus.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        vehicleStatus.setVehicleId(cursor.getInt(cursor.getColumnIndex("vehicle_id")));
        vehicleStatus.setLicensePlate(cursor.getString(cursor.getColumnIndex("licenseplate")));
        vehicleStatus.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        vehicleStatus.setLastMeasurement(cursor.getInt(cursor.getColumnIndex("last_measurement")));
        vehicleStatus.setDescription(cursor.getString(cursor.getColumnIndex("description")));

        return vehicleStatus;
    }
}
