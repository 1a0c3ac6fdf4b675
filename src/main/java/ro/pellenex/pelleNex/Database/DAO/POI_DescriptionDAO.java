package ro.pellenex.pelleNex.Database.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import ro.pellenex.pelleNex.Database.MySQLiteHelper;
import ro.pellenex.pelleNex.Database.Types.POI_Description;
import ro.pellenex.pelleNex.Tools.EcoLog;

/**
 * POI_Description Data Access Object
 *
 * this takes care of all the Data stored in the SQLite db related to the POI_Description.
 *
 */
public class POI_DescriptionDAO {

    private static final String TAG = "POI_DescriptionDAO";

    /**
     * Counts unmatched openDatabase calls. The connection is fetched on the first open and closed
     * when the count returns to zero.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();
    private static POI_DescriptionDAO instance;
    private static SQLiteDatabase db;
    private static MySQLiteHelper dbHelper;

    /**
     * Column names are resolved by name in cursorToPOI_Description; _id is selected but never
     * copied.
     */
    private String[] allColumns = { "_id", "poi_id",
            "latitude", "longitude"};

    /**
     * Convert from Cursor to POI_Description object
     * @param cursor
     * @return POI_Description
     */
    private POI_Description cursorToPOI_Description(Cursor cursor) {
        POI_Description poiDescription = new POI_Description();
        poiDescription.poiId = cursor.getInt(cursor.getColumnIndex("poi_id"));
        poiDescription.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        poiDescription.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));

        return poiDescription;
    }

    public static synchronized POI_DescriptionDAO getInstance() {
        if (instance == null) {
            throw new IllegalStateException(POI_DescriptionDAO.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /**
     * Unlike POI_DAO, no context is stored here. The helper built on later calls is discarded.
     */
    public static synchronized POI_DescriptionDAO initializeInstance(Context context) {
        MySQLiteHelper dbHelper = new MySQLiteHelper(context);

        if (instance == null) {
            instance = new POI_DescriptionDAO();
            POI_DescriptionDAO.dbHelper = dbHelper;
        }
        return instance;
    }

    /**
     * Inserting a new POI_Description record to the Database.
     */
    public int addPOI_Description(POI_Description poiDescription) {
        getInstance().openDatabase();
        long lastID;
        ContentValues values = new ContentValues();

        values.put("poi_id", poiDescription.poiId);
        values.put("latitude", poiDescription.latitude);
        values.put("longitude", poiDescription.longitude);

        // Every method in this class uses the table name poi_decription spelled exactly this way.
        lastID = db.insert("poi_decription", null, values);
        getInstance().closeDatabase();
        return (int) lastID;
    }

    /**
     * Inserting an ArrayList of POI_Description records to the Database.
     * In this case we use a ContentValues and a transaction to improve data insertion speed,
     * this will result in bulk insertion.
     */
    public void bachInsertPOI_Description(ArrayList<POI_Description> poiDescriptionArray){
        // No duplicate check is made. Each element becomes a new row, so inserting the same list
        // twice stores every point twice.
        getInstance().openDatabase();
        db.beginTransaction();

        for(POI_Description poiDescription : poiDescriptionArray){
            ContentValues values = new ContentValues();

            values.put("poi_id", poiDescription.poiId);
            values.put("latitude", poiDescription.latitude);
            values.put("longitude", poiDescription.longitude);

            db.insert("poi_decription", null, values);
        }

        // Without the success mark, endTransaction would roll back all inserts made in the loop.
        db.setTransactionSuccessful();
        db.endTransaction();
        getInstance().closeDatabase();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        EcoLog.d(TAG, "poiDescriptionsInserted: " + sdf.format(System.currentTimeMillis()));
    }

    /**
     * Decrement the OpenCount counter and close the Database when it reaches 0.
     */
    public synchronized void closeDatabase() {
        if (mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            db.close();

        }
    }

    /**
     * Delete all the POI_Description records of a POI stored in the Database.
     * @param poiId : Server ID for POI the descriptions belong to.
     */
    public void deletePoiDescriptionByPoiId(int poiId){
        getInstance().openDatabase();
        // Removes every point belonging to the POI; zero matching rows is not an error.
        String selection = "poi_id" + " = " + poiId;

        db.delete("poi_decription", selection, null);
        getInstance().closeDatabase();
    }

    /**
     * Delete all the POI_Description records stored in the Database.
     */
    public void delete_all_POI_Description() {
        getInstance().openDatabase();
        db.execSQL("delete from poi_decription");
        getInstance().closeDatabase();
    }

    /**
     * Get all the POI_Description records stored in the Database.
     * @return Array of POI_Description objects
     */
    public ArrayList<POI_Description> getAllPOI_Description() {
        getInstance().openDatabase();
        ArrayList<POI_Description> poiDescriptionList = new ArrayList<POI_Description>();

        Cursor cursor = db.query("poi_decription", allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            POI_Description poiDescription = cursorToPOI_Description(cursor);
            poiDescriptionList.add(poiDescription);
            cursor.moveToNext();
        }

        // make sure to close the cursor
        cursor.close();
        getInstance().closeDatabase();
        return poiDescriptionList;
    }

    /**
     * Get POI_Description by server ID.
     * @param id : server ID for POI
     * @return POI_Description object
     */
    public POI_Description getPOI_Description(int id){
        getInstance().openDatabase();
        POI_Description poiDescription = null;
        String selection = "poi_id" + " = " + id;

        // Without a limit every matching row is fetched, but only the first is returned. null is
        // returned when no row matches.
        Cursor cursor = db.query("poi_decription", allColumns, selection, null, null, null, null);

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            poiDescription = cursorToPOI_Description(cursor);
        }
        cursor.close();
        getInstance().closeDatabase();
        return  poiDescription;
    }

    /**
     * Get all the POI_Description records per POI stored in the Database.
     * @param poiId : Server ID for POI the descriptions belong to.
     * @return List of POI_Description objects
     */
    public ArrayList<POI_Description> getPOI_DescriptionByPOI(int poiId) {
        getInstance().openDatabase();
        ArrayList<POI_Description> poiDescriptionList = new ArrayList<>();
        String selection = "poi_id" + " = " + poiId;

        // Sorted by ascending _id, so points come back in a fixed order rather than an unspecified
        // one.
        Cursor cursor = db.query("poi_decription", allColumns, selection, null, null, null, "_id");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            POI_Description poiDescription = cursorToPOI_Description(cursor);
            poiDescriptionList.add(poiDescription);
            cursor.moveToNext();
        }

        // make sure to close the cursor
        cursor.close();
        // Called on this instead of getInstance(). It is the same object whenever this DAO was
        // obtained through getInstance.
        closeDatabase();
        return poiDescriptionList;
    }

    /**
     * Open Database if OpenCount counter equals 0.
     * @return SQLiteDatabase.
     */
    public synchronized SQLiteDatabase openDatabase() {
        // Only the first opener fetches the writable database; nested calls share it.
        if (mOpenCounter.incrementAndGet() == 1) {
            db = dbHelper.getWritableDatabase();
        }
        return db;
    }
}
