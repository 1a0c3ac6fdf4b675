/*
 * Stores VehicleNotification objects in the "vehicle_notification" table and reads them back. It
 * offers single-row and batch inserts and updates, deletes, and two filtered searches. A lazily
 * created singleton shares one static SQLiteDatabase handle. Each public method calls
 * openDatabase, which sets the static db field as a side effect, uses db directly, then calls
 * closeDatabase. Because open and close are counted, a method can call another public method in
 * between without the handle being closed under it; batch work runs in one transaction, and every
 * row read goes through cursorToVehicleNotification.
 */
package ro.pellenex.pelleNex.Database.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import ro.pellenex.pelleNex.Database.MySQLiteHelper;
import ro.pellenex.pelleNex.Database.Types.VehicleNotification;

public class VehicleNotificationDAO {
    /**
     * Projection used by every query here; cursorToVehicleNotification looks up each column by
     * name, so a column dropped from this list would make getColumnIndex return -1 for it.
     */
    private String[] allColumns = {"_id",
            "server_id",
            "vehicle_id",
            "licenseplate",
            "name",
            "remarks",
            "start_date",
            "due_date",
            "type",
            "notice_days",
            "warn_after_km",
            "distance_since_start",
            "state",
            "notification_status",
            "created_on",
            "last_modified",
            "last_notified"};

    /**
     * Shared by all methods; it holds a usable handle only between an openDatabase call and its
     * matching closeDatabase.
     */
    private static SQLiteDatabase db;

    private static VehicleNotificationDAO instance;

    /**
     * Throws IllegalStateException until initializeInstance has created the singleton.
     */
    public static synchronized VehicleNotificationDAO getInstance() {
        if(instance == null) {
            throw new IllegalStateException(VehicleNotificationDAO.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    /**
     * Builds a helper on every call but keeps it only on the first, while instance is null; later
     * calls return the same object, which still uses the first helper.
     */
    public static synchronized VehicleNotificationDAO initializeInstance(Context context)
    {
        MySQLiteHelper helper = new MySQLiteHelper(context);

        if (instance == null)
        {
            instance = new VehicleNotificationDAO();
            dbHelper = helper;
        }
        return instance;
    }

    private static MySQLiteHelper dbHelper;


    /**
     * Number of openDatabase calls not yet matched by closeDatabase; it is changed only inside the
     * synchronized open and close methods.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();



    /**
     * Only the call that takes the count from 0 to 1 gets a writable database from the helper;
     * nested calls return the handle already stored.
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
        // Closes the handle only when the count falls to 0. For example, in addVehicleNotification
        // the open sets the count to 1 and its lookup raises it to 2. The lookup's close lowers it
        // back to 1, so db stays open for the insert, and the final close brings it to 0.
        if(mOpenCounter.decrementAndGet() == 0)
        {
            // Closing database
            db.close();

        }
    }

    public void updateVehicleNotification(VehicleNotification vehicleNotification){
        // The return value is ignored; the code below relies on openDatabase having stored the
        // handle in the static db field.
        VehicleNotificationDAO.getInstance().openDatabase();
        // Rows are matched on server_id, and server_id is not among the updated columns, so the
        // key stays unchanged; notification_status receives the last check result.
        String where = "server_id = " + vehicleNotification.getServerId();

        ContentValues values = new ContentValues();
        values.put("vehicle_id", vehicleNotification.getVehicleId());
        values.put("licenseplate", vehicleNotification.getLicensePlate());
        values.put("name", vehicleNotification.getName());
        values.put("remarks", vehicleNotification.getRemarks());
        values.put("start_date", vehicleNotification.getStartDate());
        values.put("due_date", vehicleNotification.getDueDate());
        values.put("notice_days", vehicleNotification.getNotice_Days());
        values.put("distance_since_start", vehicleNotification.getDistanceSinceStart());
        values.put("warn_after_km", vehicleNotification.getWarnAfter_KM());
        values.put("type", vehicleNotification.getType());
        values.put("state", vehicleNotification.getState());
        values.put("notification_status", vehicleNotification.getLastCheckResult());
        values.put("created_on", vehicleNotification.getCreatedOn());
        values.put("last_modified", vehicleNotification.getLastModified());
        values.put("last_notified", vehicleNotification.getLastNotified());
        db.update("vehicle_notification", values, where, null);
        VehicleNotificationDAO.getInstance().closeDatabase();
    }

    public void updateMultipleVehicleNotification(ArrayList<VehicleNotification> vehicleNotifications){
        VehicleNotificationDAO.getInstance().openDatabase();
        // All row updates share one transaction, committed when endTransaction runs after
        // setTransactionSuccessful; an empty list commits nothing.
        db.beginTransaction();

        for(VehicleNotification v: vehicleNotifications) {
            // The batch variant neither opens nor closes the database, so it depends on the handle
            // and transaction opened above.
            updateVehicleNotificationBatch(v);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        VehicleNotificationDAO.getInstance().closeDatabase();
    }

    public void insertMultipleVehicleNotification(ArrayList<VehicleNotification> vehicleNotifications){
        VehicleNotificationDAO.getInstance().openDatabase();
        db.beginTransaction();
        // Clearing the table inside the same transaction replaces the whole table with the given
        // list in one commit. deleteAllVehicleNotification opens and closes once more, moving the
        // count from 1 to 2 and back to 1, so the handle stays open for the inserts.
        deleteAllVehicleNotification();

        for(VehicleNotification v: vehicleNotifications) {
            addVehicleNotificationBatch(v);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        this.closeDatabase();
    }

    /**
     * Same column mapping as updateVehicleNotification but without open or close, so it may only
     * run while a caller holds the handle open.
     */
    private void updateVehicleNotificationBatch(VehicleNotification vehicleNotification){
        String where = "server_id = " + vehicleNotification.getServerId();

        ContentValues values = new ContentValues();
        values.put("vehicle_id", vehicleNotification.getVehicleId());
        values.put("licenseplate", vehicleNotification.getLicensePlate());
        values.put("name", vehicleNotification.getName());
        values.put("remarks", vehicleNotification.getRemarks());
        values.put("start_date", vehicleNotification.getStartDate());
        values.put("due_date", vehicleNotification.getDueDate());
        values.put("notice_days", vehicleNotification.getNotice_Days());
        values.put("distance_since_start", vehicleNotification.getDistanceSinceStart());
        values.put("warn_after_km", vehicleNotification.getWarnAfter_KM());
        values.put("type", vehicleNotification.getType());
        values.put("state", vehicleNotification.getState());
        values.put("notification_status", vehicleNotification.getLastCheckResult());
        values.put("created_on", vehicleNotification.getCreatedOn());
        values.put("last_modified", vehicleNotification.getLastModified());
        values.put("last_notified", vehicleNotification.getLastNotified());
        db.update("vehicle_notification", values, where, null);
    }

    /**
     * create a new vehicle notification object if there isn't one for the vehicle
     * @param vehicleNotification new object of vehicle notification
     */

    public int addVehicleNotification(VehicleNotification vehicleNotification){
        // The duplicate check below opens the database again, which nests the count rather than
        // reopening the handle.
        VehicleNotificationDAO.getInstance().openDatabase();
        int res = 0;
        VehicleNotification vehicleNotification1 = getVehicleNotificationByVehicleId(vehicleNotification.getVehicleId());
        // At most one notification per vehicle_id is added here: if one already exists the method
        // returns 0 without writing. Otherwise it returns the new row id, or -1 if
        // SQLiteDatabase.insert fails.
        if(vehicleNotification1 == null) {
            ContentValues values = new ContentValues();
            // Unlike the update methods, the insert also writes server_id, which later updates and
            // deletes use as their key.
            values.put("server_id", vehicleNotification.getServerId());
            values.put("vehicle_id", vehicleNotification.getVehicleId());
            values.put("licenseplate", vehicleNotification.getLicensePlate());
            values.put("name", vehicleNotification.getName());
            values.put("remarks", vehicleNotification.getRemarks());
            values.put("start_date", vehicleNotification.getStartDate());
            values.put("due_date", vehicleNotification.getDueDate());
            values.put("notice_days", vehicleNotification.getNotice_Days());
            values.put("distance_since_start", vehicleNotification.getDistanceSinceStart());
            values.put("warn_after_km", vehicleNotification.getWarnAfter_KM());
            values.put("type", vehicleNotification.getType());
            values.put("state", vehicleNotification.getState());
            values.put("notification_status", vehicleNotification.getLastCheckResult());
            values.put("created_on", vehicleNotification.getCreatedOn());
            values.put("last_modified", vehicleNotification.getLastModified());
            values.put("last_notified", vehicleNotification.getLastNotified());

            long insertId = db.insert("vehicle_notification", null, values);
            res = (int)insertId;
        } else {
            res = 0;
        }

        VehicleNotificationDAO.getInstance().closeDatabase();
        return res;
    }

    /**
     * Inserts with no per-vehicle duplicate check and no open or close; the id returned by insert
     * is discarded.
     */
    private void addVehicleNotificationBatch(VehicleNotification vehicleNotification){

        ContentValues values = new ContentValues();
        values.put("server_id", vehicleNotification.getServerId());
        values.put("vehicle_id", vehicleNotification.getVehicleId());
        values.put("licenseplate", vehicleNotification.getLicensePlate());
        values.put("name", vehicleNotification.getName());
        values.put("remarks", vehicleNotification.getRemarks());
        values.put("start_date", vehicleNotification.getStartDate());
        values.put("due_date", vehicleNotification.getDueDate());
        values.put("notice_days", vehicleNotification.getNotice_Days());
        values.put("distance_since_start", vehicleNotification.getDistanceSinceStart());
        values.put("warn_after_km", vehicleNotification.getWarnAfter_KM());
        values.put("type", vehicleNotification.getType());
        values.put("state", vehicleNotification.getState());
        values.put("notification_status", vehicleNotification.getLastCheckResult());
        values.put("created_on", vehicleNotification.getCreatedOn());
        values.put("last_modified", vehicleNotification.getLastModified());
        values.put("last_notified", vehicleNotification.getLastNotified());

        db.insert("vehicle_notification", null, values);

    }

    /**
     * Get the vehicle notification by local id
     * @param id Vehicle Notification local id
     * @return Vehicle Notification with id **id**, or null if there is none
     */
    public VehicleNotification getVehicleNotificationById(int id){
        VehicleNotificationDAO.getInstance().openDatabase();
        // The local _id, not server_id, selects the row; an empty cursor yields null.
        String where = "_id = " + id;
        Cursor cursor = db.query("vehicle_notification",
                allColumns, where, null, null, null, null);
        cursor.moveToFirst();

        //Notification not available
        VehicleNotification comment = !cursor.isAfterLast() ? cursorToVehicleNotification(cursor) : null;
        cursor.close();
        VehicleNotificationDAO.getInstance().closeDatabase();
        return comment;
    }

    /**
     * Get the vehicle notifications by vehicle id
     * @param vehicleid vehicle id
     * @return Vehicle Notification for vehicle **vehicleid**, or null if there is none
     */
    public VehicleNotification getVehicleNotificationByVehicleId(int vehicleid) {
        VehicleNotificationDAO.getInstance().openDatabase();
        String where = "vehicle_id = " + vehicleid;
        Cursor cursor = db.query("vehicle_notification",
                allColumns, where, null, null, null, null);
        // If several rows share the vehicle_id, only the first one the cursor returns is
        // converted.
        cursor.moveToFirst();

        //Notification not available
        VehicleNotification comment = !cursor.isAfterLast() ? cursorToVehicleNotification(cursor) : null;
        cursor.close();
        VehicleNotificationDAO.getInstance().closeDatabase();
        return comment;
    }

    /**
     * Get all the vehicle notifications by filter from table
     * @param vehicleid vehicle id, -1000 for any
     * @param refreshtype refresh type, not used by the query
     * @param text text for search. supported: remarks, name, licenseplate
     * @param state filter vehicle notifications based on state, -1 for any
     * @return ArrayList with all the vehicle notifications that satisfy the filter
     */
    public ArrayList<VehicleNotification> getVehicleNotificationsByFilter(int vehicleid, int refreshtype, String text, int state){
        // Each condition given is joined with OR, so a row matches if any one of them holds.
        // Example: vehicleid 5, text "ab" and state 2 give "vehicle_id = 5 OR  remarks LIKE ? OR
        // name LIKE ? OR licenseplate LIKE ? OR state = 2", with three "%ab%" arguments.
        getInstance().openDatabase();

        String selection = "";
        ArrayList<String> args = new ArrayList<>();

        // Only -1000 means no vehicle filter; any other value, including other negative ids, adds
        // a condition.
        if(vehicleid != -1000) {
            if (!selection.equals(""))
                selection = selection + " OR ";
            selection = selection + "vehicle_id = " + vehicleid;
        }

        // text must not be null, since equals is called on it; an empty string skips the text
        // search.
        if(!text.equals("")){
            if (!selection.equals(""))
                selection = selection + " OR ";
            // The search text goes in through ? placeholders, one argument per LIKE, so the number
            // and order of the added patterns must match these placeholders.
            selection = selection + " remarks LIKE ?"
                    + " OR name LIKE ?"
                    + " OR licenseplate LIKE ?";
            String pattern = "%" + text + "%";
            args.add(pattern);
            args.add(pattern);
            args.add(pattern);
        }

        if(state != -1) {
            if (!selection.equals(""))
                selection = selection + " OR ";
            selection = selection + "state = " + state;
        }

        //Query
        ArrayList<VehicleNotification> vehicleNotifications = new ArrayList<>();
        // With every filter at its "any" value the selection stays empty, and the query returns
        // all rows.
        Cursor cursor = db.query("vehicle_notification",
                allColumns, selection, args.toArray(new String[0]), null, null, null);
        cursor.moveToFirst();

        //If there are some notifications
        while(!cursor.isAfterLast()){
            VehicleNotification comment = cursorToVehicleNotification(cursor);
            vehicleNotifications.add(comment);
            cursor.moveToNext();
        }
        cursor.close();
        VehicleNotificationDAO.getInstance().closeDatabase();
        return vehicleNotifications;
    }

    /**
     * Get all the vehicle notifications by filter from table
     * @param vehicleid vehicle id, -1000 for any
     * @param refreshtype refresh type, not used by the query
     * @param text text for search. supported: remarks, name, licenseplate
     * @param states filter vehicle notifications based on result state
     * @return ArrayList with all the vehicle notifications that satisfy the filter
     */
    public ArrayList<VehicleNotification> getVehicleNotificationsByFilter(int vehicleid, int refreshtype, String text, ArrayList<Integer> states){
        // Unlike the other overload, each filter group is wrapped in parentheses and the groups
        // are joined with AND, while the status values inside their group are joined with OR.
        getInstance().openDatabase();

        String c1 = "";
        String c2 = "";
        String c3 = "";
        ArrayList<String> args = new ArrayList<>();

        if(vehicleid != -1000) {
            c1 = "vehicle_id = " + vehicleid;
        }

        if(!text.equals("")){
            c2 = c2 + " remarks LIKE ?"
                    + " OR name LIKE ?"
                    + " OR licenseplate LIKE ?";
            String pattern = "%" + text + "%";
            args.add(pattern);
            args.add(pattern);
            args.add(pattern);
        }

        // Each entry other than -1 adds an equality on notification_status; an empty list, or one
        // holding only -1, adds no status filter.
        for(int state: states) {
            if(state != -1) {
                if (!c3.equals(""))
                    c3 = c3 + " OR ";
                c3 = c3 + "notification_status = " + state;
            }
        }

        String selection = "";

        if(!c1.equals(""))
            selection += " ( " + c1 + " ) ";

        if(!c2.equals("")) {
            // The bare "AND" works because every group is padded with spaces. Example: vehicleid
            // 5, empty text and states [1, -1, 3] give " ( vehicle_id = 5 ) AND (
            // notification_status = 1 OR notification_status = 3 ) ".
            if(!selection.equals(""))
                selection += "AND";
            selection = selection + " ( " + c2 + " ) ";
        }

        if(!c3.equals("")) {
            if(!selection.equals(""))
                selection += "AND";
            selection = selection + " ( " + c3 + " ) ";
        }

        //Query
        ArrayList<VehicleNotification> vehicleNotifications = new ArrayList<>();
        Cursor cursor = db.query("vehicle_notification",
                allColumns, selection, args.toArray(new String[0]), null, null, null);
        cursor.moveToFirst();

        //If there are some notifications
        while(!cursor.isAfterLast()){
            VehicleNotification comment = cursorToVehicleNotification(cursor);
            vehicleNotifications.add(comment);
            cursor.moveToNext();
        }
        cursor.close();
        VehicleNotificationDAO.getInstance().closeDatabase();
        return vehicleNotifications;
    }

    /**
     * Get all the vehicle notifications from table
     * @return ArrayList with all the vehicle notifications
     */
    public ArrayList<VehicleNotification> getAllVehicleNotification(){
        // Returns an empty list when the table has no rows.
        VehicleNotificationDAO.getInstance().openDatabase();
        ArrayList<VehicleNotification> vehicleNotifications = new ArrayList<>();
        Cursor cursor = db.query("vehicle_notification",
                allColumns, null, null, null, null, null);
        cursor.moveToFirst();

        //If there are some notifications
        while(!cursor.isAfterLast()){
            VehicleNotification comment = cursorToVehicleNotification(cursor);
            vehicleNotifications.add(comment);
            cursor.moveToNext();
        }
        cursor.close();
        VehicleNotificationDAO.getInstance().closeDatabase();
        return vehicleNotifications;
    }

    /**
     * Delete the vehicle notification identified by **server_id**
     * @param server_id vehicle notification id in the server
     */
    public void deleteVehicleNotification(int server_id) {
        VehicleNotificationDAO.getInstance().openDatabase();
        // Removes every row with that server_id; if none match, nothing changes and no error is
        // raised.
        String where = "server_id = " + server_id;
        db.delete("vehicle_notification", where, null);
        VehicleNotificationDAO.getInstance().closeDatabase();

    }

    /**
     * Delete all the vehicle notifications
     */
    public void deleteAllVehicleNotification(){
        VehicleNotificationDAO.getInstance().openDatabase();
        // execSQL removes every row and returns no count; when called from
        // insertMultipleVehicleNotification it runs inside that method's open transaction.
        db.execSQL("delete from vehicle_notification");
        VehicleNotificationDAO.getInstance().closeDatabase();
    }


    /**
     * Convert a cursor into a vehicle notification object
     * @param cursor Cursor from where data is extracted
     * @return Vehicle notification generated from cursor
     */
    private VehicleNotification cursorToVehicleNotification(Cursor cursor) {
        VehicleNotification vehicleNotification = new VehicleNotification();
        // start_date, due_date, created_on, last_modified and last_notified are read with getLong;
        // the other numeric columns are read with getInt.
        vehicleNotification.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        vehicleNotification.setServerId(cursor.getInt(cursor.getColumnIndex("server_id")));
        vehicleNotification.setVehicleId(cursor.getInt(cursor.getColumnIndex("vehicle_id")));
        vehicleNotification.setLicensePlate(cursor.getString(cursor.getColumnIndex("licenseplate")));
        vehicleNotification.setName(cursor.getString(cursor.getColumnIndex("name")));
        vehicleNotification.setRemarks(cursor.getString(cursor.getColumnIndex("remarks")));
        vehicleNotification.setStartDate(cursor.getLong(cursor.getColumnIndex("start_date")));
        vehicleNotification.setDueDate(cursor.getLong(cursor.getColumnIndex("due_date")));
        vehicleNotification.setType(cursor.getInt(cursor.getColumnIndex("type")));
        vehicleNotification.setNotice_Days(cursor.getInt(cursor.getColumnIndex("notice_days")));
        vehicleNotification.setWarnAfter_KM(cursor.getInt(cursor.getColumnIndex("warn_after_km")));
        vehicleNotification.setDistanceSinceStart(cursor.getInt(cursor.getColumnIndex("distance_since_start")));
        vehicleNotification.setState(cursor.getInt(cursor.getColumnIndex("state")));
        // notification_status fills the last-check-result field, and it is the same column the
        // list-based filter overload matches states against.
        vehicleNotification.setLastCheckResult(cursor.getInt(cursor.getColumnIndex("notification_status")));
        vehicleNotification.setCreatedOn(cursor.getLong(cursor.getColumnIndex("created_on")));
        vehicleNotification.setLastModified(cursor.getLong(cursor.getColumnIndex("last_modified")));
        vehicleNotification.setLastNotified(cursor.getLong(cursor.getColumnIndex("last_notified")));

        return vehicleNotification;
    }
}
