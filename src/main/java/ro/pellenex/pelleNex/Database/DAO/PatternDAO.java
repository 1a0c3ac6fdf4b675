package ro.pellenex.pelleNex.Database.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import ro.pellenex.pelleNex.Database.MySQLiteHelper;
import ro.pellenex.pelleNex.Database.Types.Pattern;

/**
 * Pattern Data Access Object
 *
 * this takes care of all the Data stored in the SQLite db related to the Patterns.
 *
 */
public class PatternDAO {

    /**
     * Counts unmatched openDatabase calls. The connection closes only when every open has been
     * matched by a close.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();
    private static PatternDAO instance;
    private static SQLiteDatabase db;
    private static MySQLiteHelper dbHelper;

    /**
     * Looked up by name in cursorToPattern, so the order is free, but each column read there must
     * be listed here.
     */
    private String[] allColumns = { "_id", "pattern_type", "pattern_picture"};

    /**
     * Convert from Cursor to Pattern object
     * @param cursor
     * @return Pattern
     */
    private Pattern cursorToPattern(Cursor cursor) {
        Pattern pattern = new Pattern();
        // The picture is kept as raw bytes; getBlob returns them unchanged.
        pattern.picture = cursor.getBlob(cursor.getColumnIndex("pattern_picture"));
        pattern.type = cursor.getInt(cursor.getColumnIndex("pattern_type"));
        return pattern;
    }

    /**
     * Throws until initializeInstance has been called once.
     */
    public static synchronized PatternDAO getInstance() {
        if (instance == null) {
            throw new IllegalStateException(PatternDAO.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /**
     * Only the first call's helper is kept; later calls return the existing instance.
     */
    public static synchronized PatternDAO initializeInstance(Context context) {
        MySQLiteHelper dbHelper = new MySQLiteHelper(context);

        if (instance == null) {
            instance = new PatternDAO();
            PatternDAO.dbHelper = dbHelper;
        }
        return instance;
    }

    /**
     * Method that checks is the Database contains a pattern type at insertion time.
     * if it does, just update the exiting Pattern object, else add the new Pattern to the Database.
     *
     */
    public void addOrUpdatePattern(Pattern pattern){
        // pattern.type is the match key. The lookup and the write run in separate open/close
        // cycles, not in one transaction.
        Pattern tempPattern = getPattern(pattern.type);
        if(tempPattern != null) {
            updatePattern(pattern);
        }else {
            addPattern(pattern);
        }
    }

    /**
     * Inserting a new Pattern record to the Database.
     */
    public int addPattern(Pattern pattern) {
        getInstance().openDatabase();
        long lastInsertedID;
        ContentValues values = new ContentValues();

        values.put("pattern_type", pattern.type);
        // The byte array is stored as a BLOB column.
        values.put("pattern_picture", pattern.picture);

        lastInsertedID = db.insert("pattern", null, values);
        getInstance().closeDatabase();

        return (int) lastInsertedID;
    }

    public synchronized void closeDatabase() {
        // An extra close without a matching open would push the count below zero, after which the
        // connection would never be closed by this test.
        if (mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            db.close();

        }
    }

    public void deleteAllPattern() {
        getInstance().openDatabase();
        db.execSQL("delete from pattern");
        getInstance().closeDatabase();
    }

    /**
     * Get all the Patterns stored in the Database.
     * @return List of Pattern objects
     */
    public ArrayList<Pattern> getAllPattern() {
        getInstance().openDatabase();
        ArrayList<Pattern> patternList = new ArrayList<>();

        Cursor cursor = db.query("pattern", allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Pattern pattern = cursorToPattern(cursor);
            patternList.add(pattern);
            cursor.moveToNext();
        }

        // make sure to close the cursor
        cursor.close();
        getInstance().closeDatabase();
        return patternList;
    }

    /**
     * Get Pattern from Database by poiPattern.
     * @param patternType : the pattern type for a specific POI
     * @return Pattern object
     */
    public Pattern getPattern(int patternType){
        getInstance().openDatabase();
        Pattern pattern = null;
        // patternType is an int, so the concatenated selection contains only digits and an
        // optional sign.
        String selection = "pattern_type" + " = " + patternType;

        // All rows with this type are fetched but only the first is returned; null is returned
        // when there is none.
        Cursor cursor = db.query("pattern", allColumns, selection, null, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            pattern = cursorToPattern(cursor);
        }
        cursor.close();
        getInstance().closeDatabase();
        return  pattern;
    }

    /**
     * Open Database if OpenCount counter equals 0.
     * @return SQLiteDatabase.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (mOpenCounter.incrementAndGet() == 1) {
            db = dbHelper.getWritableDatabase();
        }
        return db;
    }

    /**
     * Update Pattern records in the Database that has the same pattern type as the Pattern object that was received.
     */
    public void updatePattern(Pattern pattern){
        getInstance().openDatabase();
        // Only the picture changes; pattern_type is the key selecting the rows and is left as it
        // is.
        String selection = "pattern_type" + " = " + pattern.type;

        ContentValues values = new ContentValues();

        values.put("pattern_picture", pattern.picture);

        db.update("pattern", values, selection, null);
        getInstance().closeDatabase();
    }
}
