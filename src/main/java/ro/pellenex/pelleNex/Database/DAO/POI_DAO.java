/*
 * Stores and reads POI rows in the SQLite table poi_table through one shared database handle.
 * initializeInstance creates a static singleton, and getInstance then returns it. Each public data
 * method brackets its work with openDatabase and closeDatabase, which keep a counter so the handle
 * opens on the first open and closes only when the count falls back to zero. cursorToPOI turns
 * rows into POI objects, and each write builds ContentValues from POI fields. server_id is the key
 * used to find a row, to update it and to choose between insert and update.
 */
package ro.pellenex.pelleNex.Database.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import ro.pellenex.pelleNex.Database.MySQLiteHelper;
import ro.pellenex.pelleNex.Database.Types.POI;
import ro.pellenex.pelleNex.Tools.EcoLog;
import ro.pellenex.pelleNex.Tools.Preferences;
import ro.pellenex.pelleNex.types.Coordinate;

/**
 * POI Data Access Object
 *
 * this takes care of all the Data stored in the SQLite db related to the POIs.
 *
 */
public class POI_DAO {

    private static final String TAG = "POI_DAO";

    /**
     * Number of openDatabase calls not yet matched by closeDatabase; the shared handle stays open
     * while this is above zero.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();
    private static POI_DAO instance;
    /**
     * Shared handle, reassigned only when openDatabase moves the counter from 0 to 1.
     */
    private static SQLiteDatabase db;
    private static MySQLiteHelper dbHelper;
    /**
     * Context from the latest initializeInstance call; batchInsert uses it to build a Preferences
     * object, so initialization must come first.
     */
    private static Context mCntext;

    /**
     * Projection for every row query; cursorToPOI looks columns up by name, so any column it reads
     * must be listed here.
     */
    private String[] allColumns = { "_id", "server_id",
            "name", "latitude",
            "longitude", "archived",
            "radius", "latitude_1",
            "longitude_1", "latitude_2",
            "longitude_2", "description",
            "area", "poi_status_name",
            "poi_status_color", "poi_pattern",
            "poi_progress", "poi_type"};

    /**
     * Convert from Cursor to POI object
     * @param cursor
     * @return POI
     */
    private POI cursorToPOI(Cursor cursor) {
        // Columns are found by name, so the order of allColumns does not matter; _id is queried
        // but not copied into the POI.
        POI poi = new POI();
        poi.serverId = cursor.getInt(cursor.getColumnIndex("server_id"));
        poi.name = cursor.getString(cursor.getColumnIndex("name"));
        poi.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        poi.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        poi.archived = cursor.getInt(cursor.getColumnIndex("archived"));
        poi.radius = cursor.getInt(cursor.getColumnIndex("radius"));
        poi.latitude_1 = cursor.getDouble(cursor.getColumnIndex("latitude_1"));
        poi.longitude_1 = cursor.getDouble(cursor.getColumnIndex("longitude_1"));
        poi.latitude_2 = cursor.getDouble(cursor.getColumnIndex("latitude_2"));
        poi.longitude_2 = cursor.getDouble(cursor.getColumnIndex("longitude_2"));
        poi.description = cursor.getString(cursor.getColumnIndex("description"));
        poi.area = cursor.getDouble(cursor.getColumnIndex("area"));
        poi.poiStatusName = cursor.getString(cursor.getColumnIndex("poi_status_name"));
        poi.poiStatusColor = cursor.getString(cursor.getColumnIndex("poi_status_color"));
        poi.type = cursor.getInt(cursor.getColumnIndex("poi_type"));
        poi.pattern = cursor.getInt(cursor.getColumnIndex("poi_pattern"));
        poi.progress = cursor.getInt(cursor.getColumnIndex("poi_progress"));

        return poi;
    }

    public static synchronized POI_DAO getInstance() {
        if (instance == null) {
            // Throws instead of creating an instance lazily, because the MySQLiteHelper needs a
            // Context that only initializeInstance supplies.
            throw new IllegalStateException(POI_DAO.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    public static synchronized POI_DAO initializeInstance(Context context) {
        // A helper is built on every call but kept only on the first call; later calls just
        // replace mCntext.
        MySQLiteHelper dbHelper = new MySQLiteHelper(context);

        if (instance == null) {
            instance = new POI_DAO();
            POI_DAO.dbHelper = dbHelper;
        }
        mCntext = context;
        return instance;
    }

    /**
     * Method that checks is the Database contains a serverId at insertion time.
     * if it does, just update the exiting POI object, else add the new POI to the Database.
     *
     */
    public void addOrUpdatePOI(POI poi){
        // getPOI opens and closes on its own, so the lookup and the write that follows are two
        // separate database steps.
        POI tempPoi = getPOI(poi.serverId);
        if(tempPoi != null) {
            updatePOI(poi);
        }else {
            addPOI(poi);
        }

    }

    /**
     * Inserting a new POI record to the Database.
     */
    public int addPOI(POI poi) {
        // Opening through the singleton raises the shared counter; db is the static handle set by
        // the first open.
        getInstance().openDatabase();
        long lastID;
        ContentValues values = new ContentValues();

        values.put("server_id", poi.serverId);
        values.put("name", poi.name);
        values.put("latitude", poi.latitude);
        values.put("longitude", poi.longitude);
        values.put("archived", poi.archived);
        values.put("radius", poi.radius);
        values.put("latitude_1", poi.latitude_1);
        values.put("longitude_1", poi.longitude_1);
        values.put("latitude_2", poi.latitude_2);
        values.put("longitude_2", poi.longitude_2);
        values.put("poi_type", poi.type);
        values.put("description", poi.description);
        values.put("area", poi.area);
        values.put("poi_status_name", poi.poiStatusName);
        values.put("poi_status_color", poi.poiStatusColor);
        values.put("poi_pattern", poi.pattern);
        // progress is stored as a Double, while cursorToPOI reads it back with getInt.
        values.put("poi_progress", Double.valueOf(poi.progress));

        // insert returns the new row id, or -1 if the insert fails; the cast keeps -1 as -1.
        lastID = db.insert("poi_table", null, values);
        getInstance().closeDatabase();
        return (int) lastID;
    }

    /**
     * Inserting an ArrayList of POI records to the Database.
     * In this case we use a ContentValues and a transaction to improve data insertion speed,
     * this will result in bulk insertion.
     */
    public void batchInsert(ArrayList<POI> poiList) {
        // Preferences is read once, but getPoiLastUpdate is called again for each item in the
        // loop.
        Preferences preferences = new Preferences(mCntext);

        getInstance().openDatabase();
        // A single transaction lets all rows commit together. Nested getPOI and updatePOI calls
        // inside the loop also open and close, but the counter stays above zero, so they reuse the
        // same handle.
        db.beginTransaction();

        for (POI poi : poiList) {
            // If the last update time is positive, each item is looked up by serverId and updated
            // when it exists, otherwise inserted. If it is zero or less, every item is inserted
            // with no lookup, so no existing row with the same serverId is checked.
            if(preferences.getPoiLastUpdate() > 0){
                POI tempPoi = getPOI(poi.serverId);
                if(tempPoi == null) {
                    ContentValues values = new ContentValues();

                    values.put("server_id", poi.serverId);
                    values.put("name", poi.name);
                    values.put("latitude", poi.latitude);
                    values.put("longitude", poi.longitude);
                    values.put("archived", poi.archived);
                    values.put("radius", poi.radius);
                    values.put("latitude_1", poi.latitude_1);
                    values.put("longitude_1", poi.longitude_1);
                    values.put("latitude_2", poi.latitude_2);
                    values.put("longitude_2", poi.longitude_2);
                    values.put("poi_type", poi.type);
                    values.put("description", poi.description);
                    values.put("area", poi.area);
                    values.put("poi_status_name", poi.poiStatusName);
                    values.put("poi_status_color", poi.poiStatusColor);
                    values.put("poi_pattern", poi.pattern);
                    values.put("poi_progress", Double.valueOf(poi.progress));

                    db.insert("poi_table", null, values);
                }else{
                    updatePOI(poi);
                }
            }else{
                ContentValues values = new ContentValues();

                values.put("server_id", poi.serverId);
                values.put("name", poi.name);
                values.put("latitude", poi.latitude);
                values.put("longitude", poi.longitude);
                values.put("archived", poi.archived);
                values.put("radius", poi.radius);
                values.put("latitude_1", poi.latitude_1);
                values.put("longitude_1", poi.longitude_1);
                values.put("latitude_2", poi.latitude_2);
                values.put("longitude_2", poi.longitude_2);
                values.put("poi_type", poi.type);
                values.put("description", poi.description);
                values.put("area", poi.area);
                values.put("poi_status_name", poi.poiStatusName);
                values.put("poi_status_color", poi.poiStatusColor);
                values.put("poi_pattern", poi.pattern);
                values.put("poi_progress", Double.valueOf(poi.progress));

                db.insert("poi_table", null, values);
            }
        }

        // endTransaction commits only because setTransactionSuccessful was called before it;
        // otherwise the inserts would be rolled back.
        db.setTransactionSuccessful();
        db.endTransaction();
        getInstance().closeDatabase();
        // Logs the wall-clock time at which the batch finished, as hours:minutes:seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        EcoLog.d(TAG, "poiInserted: " + sdf.format(System.currentTimeMillis()));
    }

    public synchronized void closeDatabase() {
        // Closing only at zero lets nested calls share one handle. For example, batchInsert opens
        // (count 1), getPOI opens (2) and closes (1), and db stays open until batchInsert's own
        // close brings the count to 0.
        if (mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            db.close();

        }
    }

    /**
     * Delte all POI Records from Database.
     */
    public void deleteAllPOI() {
        getInstance().openDatabase();
        // Removes every row in one statement; the table itself stays.
        db.execSQL("delete from poi_table");
        getInstance().closeDatabase();
    }

    /**
     * Get all the POI records stored in the Database.
     * @return Array of POI objects
     */
    public ArrayList<POI> getAllPOI() {
        getInstance().openDatabase();
        ArrayList<POI> poiList = new ArrayList<POI>();

        Cursor cursor = db.query("poi_table", allColumns, null, null, null, null, null);

        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop adds
        // nothing and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            POI poi = cursorToPOI(cursor);
            poiList.add(poi);
            cursor.moveToNext();
        }

        // make sure to close the cursor
        cursor.close();
        getInstance().closeDatabase();
        return poiList;
    }

    /**
     * Get all the POI records stored in the Database that lie inside the given bounding box.
     * @param topLeft
     * @param bottomRight
     * @return Array of POI objects
     */
    public ArrayList<POI> getAllPOI_by_BoundingBox(Coordinate topLeft, Coordinate bottomRight){
        getInstance().openDatabase();
        ArrayList<POI> poiList = new ArrayList<POI>();

        // A POI matches when either corner latitude lies strictly between bottomRight.latitude and
        // topLeft.latitude, and either corner longitude lies strictly between topLeft.longitude
        // and bottomRight.longitude. For example, with topLeft (46.0, 23.0) and bottomRight (45.0,
        // 24.0), a row with latitude_1 45.5 and longitude_2 23.5 matches. If topLeft.latitude is
        // not greater than bottomRight.latitude, no row can match.
        String selection = "( ( " +
                "latitude_1" + " < " + topLeft.latitude +
                " AND " + "latitude_1" + " > " + bottomRight.latitude + " ) OR ( " +
                        "latitude_2" + " < " + topLeft.latitude +
                " AND " + "latitude_2" + " > " + bottomRight.latitude + " ) )" +
                " AND ( ( " +
                        "longitude_1" + " > " + topLeft.longitude +
                " AND " + "longitude_1" + " < " + bottomRight.longitude + " ) OR ( " +
                        "longitude_2" + " > " + topLeft.longitude +
                " AND " + "longitude_2" + " < " + bottomRight.longitude + " ) )";

        Cursor cursor = db.query("poi_table", allColumns, selection, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            POI poi = cursorToPOI(cursor);
            poiList.add(poi);
            cursor.moveToNext();
        }

        // make sure to close the cursor
        cursor.close();
        getInstance().closeDatabase();
        return poiList;
    }

    /**
     * Get all the POI with POI name or POI description containing the received text.
     * @param text : part of the POI name or text of a POI desciption
     * @return Array of POI objects
     */
    public ArrayList<POI> getAllPOI_by_Text(String text) {
        getInstance().openDatabase();
        ArrayList<POI> poiList = new ArrayList<POI>();

        // The text is passed as bound arguments wrapped in %, so it matches anywhere in name or
        // description; for example, "park" matches "Central Park". SQLite LIKE ignores ASCII case
        // by default.
        String selection = "name" + " like ? " +
                "OR " + "description" + " like ?";
        String[] selectionArgs = { "%" + text + "%", "%" + text + "%" };

        Cursor cursor = db.query("poi_table", allColumns, selection, selectionArgs, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            POI poi = cursorToPOI(cursor);
            poiList.add(poi);
            cursor.moveToNext();
        }

        // make sure to close the cursor
        cursor.close();
        getInstance().closeDatabase();
        return poiList;
    }

    /**
     * Get array of integers for all the patterns in the Database.
     * @return List of distinct pattern types
     */
    public ArrayList<Integer> getAllPatternType() {
        getInstance().openDatabase();
        ArrayList<Integer> poiList = new ArrayList<>();

        // The first argument, true, makes the query DISTINCT, so each poi_pattern value appears
        // once; no orderBy is given, so the order is whatever SQLite returns.
        Cursor cursor = db.query(true, "poi_table", new String[] { "poi_pattern" }, null, null,null,null,null,null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            poiList.add(cursor.getInt(0));
            cursor.moveToNext();
        }

        // make sure to close the cursor
        cursor.close();
        getInstance().closeDatabase();
        return poiList;
    }

    /**
     * Get POI by server ID.
     * @param id : server ID for POI
     * @return POI object
     */
    public POI getPOI(int id){
        getInstance().openDatabase();
        POI poi = null;
        // The limit "1" returns at most one row; the method returns null when no row has this
        // server_id.
        String selection = "server_id" + " = " + id;

        Cursor cursor = db.query("poi_table", allColumns, selection, null, null, null, null, "1");

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            poi = cursorToPOI(cursor);
        }
        cursor.close();
        getInstance().closeDatabase();
        return  poi;
    }

    /**
     * Open Database if OpenCount counter equals 0.
     * @return SQLiteDatabase.
     */
    public synchronized SQLiteDatabase openDatabase() {
        // Only the first open fetches a handle from the helper; nested opens return the db already
        // held.
        if (mOpenCounter.incrementAndGet() == 1) {
            db = dbHelper.getWritableDatabase();
        }
        return db;
    }

    /**
     * Update POI records in the Database that has the same server ID as the POI object that was received.
     */
    public void updatePOI(POI poi){
        getInstance().openDatabase();
        // Every row with this server_id is updated. If none exists, nothing changes and no row is
        // added. server_id is not in values, so it keeps its value.
        String selection = "server_id" + " = " + poi.serverId;

        ContentValues values = new ContentValues();

        values.put("name", poi.name);
        values.put("latitude", poi.latitude);
        values.put("longitude", poi.longitude);
        values.put("archived", poi.archived);
        values.put("radius", poi.radius);
        values.put("latitude_1", poi.latitude_1);
        values.put("longitude_1", poi.longitude_1);
        values.put("latitude_2", poi.latitude_2);
        values.put("longitude_2", poi.longitude_2);
        values.put("poi_type", poi.type);
        values.put("description", poi.description);
        values.put("area", poi.area);
        values.put("poi_status_name", poi.poiStatusName);
        values.put("poi_status_color", poi.poiStatusColor);
        values.put("poi_pattern", poi.pattern);
        values.put("poi_progress", Double.valueOf(poi.progress));

        db.update("poi_table", values, selection, null);
        getInstance().closeDatabase();
    }
}
