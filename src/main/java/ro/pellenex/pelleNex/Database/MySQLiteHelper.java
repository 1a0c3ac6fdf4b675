/*
 * Defines the schema of the app's local SQLite file pelleNex.db and keeps it current through
 * Android's SQLiteOpenHelper. The public constants hold every table and column name and the CREATE
 * TABLE statement built from them, so any query built from these names matches the schema. The
 * framework calls onCreate when the file does not exist yet and onUpgrade when the stored version
 * is below DATABASE_VERSION. Each table is therefore defined once but reached by two paths:
 * onCreate for fresh installs and a version-guarded branch in onUpgrade for existing ones.
 */
package ro.pellenex.pelleNex.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import ro.pellenex.pelleNex.Tools.EcoLog;
import ro.pellenex.pelleNex.Tools.Preferences;

/**
 * Class that creates the database to store the application internal data.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_CAR = "car";
	/**
	 * _id is the row-key name that Android cursor adapters expect, and most tables here use it as
	 * their autoincrement primary key.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SERVER_ID = "server_id";
	public static final String COLUMN_VEHICLEDEVICE_ID = "vehicledevice";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_EVENT_ID = "event_id";
	public static final String COLUMN_VEHICLE_LICENSE_PLATE = "vehicle_license_plate";
	public static final String COLUMN_VEHICLE_NAME = "vehicle_name";
	public static final String COLUMN_VEHICLE_ID = "vehicle_id";
    public static final String COLUMN_DESCRIPTION = "description";
	/**
	 * The Java name differs from the stored column name "value"; the upgrade from versions below
	 * 26 probes the car table for this exact column.
	 */
	public static final String COLUMN_NUMBER = "value";
	/**
	 * The string is the same as TABLE_STATUS, but one names a column and the other a table, so the
	 * two never clash in SQL.
	 */
	public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_LAST_MEASUREMENT = "last_measurement";
	public static final String COLUMN_RECENT_TIME = "recent_time";
	public static final String COLUMN_OLD_TIME = "old_time";
	public static final String COLUMN_VEHICLE_COUNT = "vehicle_count";
	public static final String COLUMN_UTC_TIME = "utc_time";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_NOTIFICATION_TYPE = "notification_type";
	public static final String COLUMN_NOTIFICATION_MESSAGE = "notification_message";
	public static final String COLUMN_NOTIFICATION_DATE = "notification_date";
	public static final String COLUMN_POI_ID = "poi_id";
	public static final String COLUMN_ARCHIVED = "archived";
	public static final String COLUMN_RADIUS = "radius";
	public static final String COLUMN_POI_TYPE = "poi_type";
	public static final String COLUMN_LATITUDE_1 = "latitude_1";
	public static final String COLUMN_LONGITUDE_1 = "longitude_1";
	public static final String COLUMN_LATITUDE_2 = "latitude_2";
	public static final String COLUMN_LONGITUDE_2 = "longitude_2";
	public static final String COLUMN_LATITUDE = "latitude";
	public static final String COLUMN_LONGITUDE = "longitude";
	public static final String COLUMN_AREA = "area";
	public static final String COLUMN_POI_STATUS_NAME = "poi_status_name";
	public static final String COLUMN_POI_STATUS_COLOR = "poi_status_color";
	public static final String COLUMN_POI_PATTERN = "poi_pattern";
	public static final String COLUMN_LAST_NOTIFIED = "last_notified";
	public static final String COLUMN_POI_PROGRESS = "poi_progress";
	public static final String COLUMN_PATTERN_TYPE = "pattern_type";
	public static final String COLUMN_PATTERN_PICTURE = "pattern_picture";
	public static final String COLUMN_REMARKS = "remarks";
	public static final String COLUMN_START_DATE = "start_date";
	public static final String COLUMN_DUE_DATE = "due_date";
	public static final String COLUMN_NOTICE_DAYS = "notice_days";
	public static final String COLUMN_WARN_AFTER_KM = "warn_after_km";
	public static final String COLUMN_DISTANCE_SINCE_START = "distance_since_start";
	public static final String COLUMN_CREATED_ON = "created_on";
	public static final String COLUMN_LAST_MODIFIED = "last_modified";
	public static final String COLUMN_STATE = "state";
	public static final String COLUMN_NOTIFICATION_STATUS = "notification_status";
	public static final String COLUMN_LICENSEPLATE = "licenseplate";

	/**
	 * server_id and vehicledevice are NOT NULL, so an insert that omits either fails; status falls
	 * back to 0.
	 */
	public static final String TABLE_CREATE_CAR = "CREATE TABLE " + TABLE_CAR + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_SERVER_ID + " INTEGER NOT NULL, "
			+ COLUMN_VEHICLEDEVICE_ID + " INTEGER NOT NULL, "
			+ COLUMN_NAME + " NVARCHAR(100), "
            + COLUMN_DESCRIPTION + " NVARCHAR(100), "
			+ COLUMN_NUMBER + " NVARCHAR(20), " + COLUMN_STATUS
			+ " INTEGER DEFAULT (0));";

	public static final String TABLE_STATUS = "status";

	/**
	 * The key column is written as the literal "_id" rather than COLUMN_ID; both give the same
	 * text.
	 */
	public static final String TABLE_CREATE_STATUS = "CREATE TABLE "
			+ TABLE_STATUS + "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_SERVER_ID + " INTEGER NOT NULL, "
			+ COLUMN_RECENT_TIME + " INTEGER, " + COLUMN_OLD_TIME
			+ " INTEGER, " + COLUMN_VEHICLE_COUNT + " INTEGER, "
			+ COLUMN_UTC_TIME + " INTEGER, " + COLUMN_TYPE + " INTEGER); ";

	public static final String TABLE_VEHICLE_STATUS = "vehicle_status";

	/**
	 * status and last_measurement default to 0, so a row inserted with only a vehicle_id still
	 * reads as 0 for both.
	 */
	public static final String TABLE_CREATE_VEHICLE_STATUS = 
            "CREATE TABLE " + TABLE_VEHICLE_STATUS 
            + "(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_VEHICLE_ID + " INTEGER NOT NULL, " 
            + COLUMN_LICENSEPLATE + " NVARCHAR(30), " 
            + COLUMN_STATUS + " INTEGER DEFAULT (0), "
            + COLUMN_LAST_MEASUREMENT + " INTEGER DEFAULT(0), "
            + COLUMN_DESCRIPTION + " NVARCHAR(100)"
            + ");";
	
	public static final String TABLE_NOTIFICATION_HISTORY = "notification_history";

	/**
	 * SQLite does not enforce NVARCHAR lengths, so a message longer than 30 characters is still
	 * stored whole.
	 */
	public static final String TABLE_CREATE_NOTIFICATION_HISTORY = "CREATE TABLE "
			+ TABLE_NOTIFICATION_HISTORY
			+ "("
			+ COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_NOTIFICATION_TYPE
			+ " INTEGER NOT NULL, "
			+ COLUMN_NOTIFICATION_MESSAGE
			+ " NVARCHAR(30), "
			+ COLUMN_NOTIFICATION_DATE
			+ " INTEGER DEFAULT(0));";
	
	public static final String TABLE_POI = "poi_table";
	
	/**
	 * Coordinates are required, while the second corner pair defaults to NULL. Every upgrade from
	 * a version below 22 rebuilds poi_table from this statement, so a column change here also
	 * reshapes tables on upgraded devices.
	 */
	public static final String TABLE_CREATE_POI = "CREATE TABLE "
			+ TABLE_POI
			+ "("
			+ COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_SERVER_ID
			+ " INTEGER NOT NULL, "
			+ COLUMN_NAME
			+ " NVARCHAR(100), "
			+ COLUMN_LATITUDE
			+ " DOUBLE NOT NULL, "
			+ COLUMN_LONGITUDE
			+ " DOUBLE NOT NULL, "
			+ COLUMN_ARCHIVED
			+ " INTEGER DEFAULT (0), "
			+ COLUMN_RADIUS
			+ " INTEGER DEFAULT (0), "
			+ COLUMN_POI_TYPE
			+ " INTEGER DEFAULT (0), "
			+ COLUMN_LATITUDE_1
			+ " DOUBLE DEFAULT NULL, "
			+ COLUMN_LONGITUDE_1
			+ " DOUBLE DEFAULT NULL, "
			+ COLUMN_LATITUDE_2
			+ " DOUBLE DEFAULT NULL, "
			+ COLUMN_LONGITUDE_2
			+ " DOUBLE DEFAULT NULL, "
			+ COLUMN_AREA
			+ " DOUBLE, "
			+ COLUMN_POI_STATUS_NAME
			+ " NVARCHAR(100), "
			+ COLUMN_POI_STATUS_COLOR
			+ " NVARCHAR(10), "
			+ COLUMN_POI_PATTERN
			+ " INTEGER DEFAULT(0), "
			+ COLUMN_POI_PROGRESS
			+ " DOUBLE DEFAULT(0), " 
			+ COLUMN_DESCRIPTION
			+ " NVARCHAR(100)"
			+ ");";
	
	/**
	 * The stored table name is exactly this string; changing it would leave existing databases
	 * with a table this helper no longer addresses.
	 */
	public static final String TABLE_POI_DESCRIPTION = "poi_decription";

	/**
	 * poi_id is a plain integer with no foreign-key constraint, so rows are linked to a POI only
	 * by whatever value is written.
	 */
	public static final String TABLE_CREATE_POI_DESCRIPTION = "CREATE TABLE "
			+ TABLE_POI_DESCRIPTION
			+ "("
			+ COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_LATITUDE
			+ " DOUBLE NOT NULL, "
			+ COLUMN_LONGITUDE
			+ " DOUBLE NOT NULL, "
			+ COLUMN_POI_ID
			+ " INTEGER DEFAULT (0)"
			+ ");";
	
	public static final String TABLE_PATTERN = "pattern";

	/**
	 * The picture is kept as raw bytes in a BLOB, keyed by pattern_type.
	 */
	public static final String TABLE_CREATE_PATTERN = "CREATE TABLE "
			+ TABLE_PATTERN
			+ "("
			+ COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_PATTERN_TYPE
			+ " INTEGER DEFAULT (0), "
			+ COLUMN_PATTERN_PICTURE
			+ " BLOB"
			+ ");";
	
	public static final String TABLE_VEHICLE_NOTIFICATION = "vehicle_notification";

	/**
	 * No column other than _id has a constraint, so any field may be NULL.
	 */
	public static final String TABLE_CREATE_VEHICLE_NOTIFICATION = "CREATE TABLE "
			+ TABLE_VEHICLE_NOTIFICATION
			+ "("
			+ COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_SERVER_ID
			+ " INTEGER, "
			+ COLUMN_VEHICLE_ID
			+ " INTEGER, "
			+ COLUMN_LICENSEPLATE
			+ " NVARCHAR, "
			+ COLUMN_NAME
			+ " NVARCHAR, "
			+ COLUMN_REMARKS
			+ " NVARCHAR,"
			+ COLUMN_START_DATE
			+ " INTEGER, "
			+ COLUMN_DUE_DATE
			+ " INTEGER, "
			+ COLUMN_TYPE
			+ " INTEGER, "
			+ COLUMN_NOTICE_DAYS
			+ " INTEGER, "
			+ COLUMN_WARN_AFTER_KM
			+ " INTEGER, "
			+ COLUMN_DISTANCE_SINCE_START
			+ " INTEGER, "
			+ COLUMN_STATE
			+ " INTEGER, "
			+ COLUMN_NOTIFICATION_STATUS
			+ " INTEGER, "
			+ COLUMN_CREATED_ON
			+ " INTEGER, "
			+ COLUMN_LAST_MODIFIED
			+ " INTEGER, "
			+ COLUMN_LAST_NOTIFIED
			+ " INTEGER"
			+ ");";

	public static final String TABLE_EVENT_VEHICLE = "event_vehicle";

	public static final String TABLE_CREATE_EVENT_VEHICLE = "CREATE TABLE "
			+ TABLE_EVENT_VEHICLE
			+ "("
			+ COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_EVENT_ID
			+ " INTEGER, "
			+ COLUMN_VEHICLE_LICENSE_PLATE
			+ " NVARCHAR, "
			+ COLUMN_VEHICLE_NAME
			+ " NVARCHAR, "
			+ COLUMN_VEHICLE_ID
			+ " INTEGER"
			+ ");";

	/**
	 * Kept so onUpgrade can build a Preferences object, which needs a Context.
	 */
	private Context con;
	private static final String DATABASE_NAME = "pelleNex.db";
	/**
	 * Raising this number makes the framework call onUpgrade on devices holding a lower version;
	 * each new table needs both an onCreate line and a matching onUpgrade branch.
	 */
	private static final int DATABASE_VERSION = 27;

	/**
	 * Constructor. Create the SQLite database.
	 * 
	 * @param context
	 *            the context.
	 */
	public MySQLiteHelper(Context context) {
		// The null factory selects the default cursor factory. The file is opened lazily by the
		// first getReadableDatabase or getWritableDatabase call, not here.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		con = context;
	}

	/**
	 * Creates the tables defined in this class on the device database.
	 * 
	 * @param database
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		// SQLiteOpenHelper runs this inside a transaction, so if any statement throws, none of
		// these tables are kept.
		database.execSQL(TABLE_CREATE_CAR);
		database.execSQL(TABLE_CREATE_STATUS);
		database.execSQL(TABLE_CREATE_VEHICLE_STATUS);
		database.execSQL(TABLE_CREATE_NOTIFICATION_HISTORY);
		database.execSQL(TABLE_CREATE_POI);
		database.execSQL(TABLE_CREATE_POI_DESCRIPTION);
		database.execSQL(TABLE_CREATE_PATTERN);
		database.execSQL(TABLE_CREATE_VEHICLE_NOTIFICATION);
		database.execSQL(TABLE_CREATE_EVENT_VEHICLE);
	}

	/**
	 * Migrates the tables of a database created by an older version of this class.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		EcoLog.w(MySQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion);
		// Runs only when upgrading from exactly version 15.
		if (oldVersion == 15) {
			database.execSQL("ALTER TABLE " + TABLE_VEHICLE_STATUS
					+ " ADD COLUMN " + COLUMN_STATUS + " INTEGER DEFAULT(0)");
		}
		// The branches are separate ifs rather than else-ifs, so an old file passes through every
		// step that applies, in order. From version 16, for example, the branches for below 17,
		// below 18, below 22, below 23, below 24, below 26 and below 27 all run.
		if (oldVersion < 17) {
			database.execSQL(TABLE_CREATE_NOTIFICATION_HISTORY);
		}
		if (oldVersion < 18) {
			database.execSQL(TABLE_CREATE_POI);
			database.execSQL(TABLE_CREATE_POI_DESCRIPTION);
		}
		// A poi table created just above already has these columns
		if (oldVersion >= 18 && oldVersion < 19){
			// Only version 18 gets this column here.
			database.execSQL("ALTER TABLE " + TABLE_POI
					+ " ADD COLUMN " + COLUMN_POI_PATTERN + " INTEGER DEFAULT(0)");
		}
		if (oldVersion >= 18 && oldVersion < 21){
			// Versions 18 to 20 also reach the next branch, which drops and rebuilds poi_table.
			database.execSQL("ALTER TABLE " + TABLE_POI
					+ " ADD COLUMN " + COLUMN_POI_PROGRESS + " DOUBLE DEFAULT(0)");
		}
		if (oldVersion < 22){
			// Every version below 22 loses its poi_table rows and gets the current schema. DROP IF
			// EXISTS keeps this from failing when no table exists.
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_POI);
			database.execSQL(TABLE_CREATE_POI);
		}
		if (oldVersion < 23){
			// Version 23 and above already have the pattern table, so this branch runs only below
			// 23.
			database.execSQL(TABLE_CREATE_PATTERN);
		}
		if (oldVersion < 24){
			database.execSQL(TABLE_CREATE_VEHICLE_NOTIFICATION);
		}
		if (oldVersion == 24){ // Recreate the vehicle_notification table
			// A version-24 file already has this table, so it must be dropped before recreating;
			// versions below 24 got a fresh table in the branch above and skip this one.
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_VEHICLE_NOTIFICATION);
			database.execSQL(TABLE_CREATE_VEHICLE_NOTIFICATION); // Re-Create the table
			new Preferences(con).setVehicleNotificationLastUpdate(0L); // Reset the last update time of the vehicle notifications
		}
		if (oldVersion < 26) { // Recreate the car table if it has no value column
			try {
				// Selecting the value column throws SQLiteException while the statement compiles
				// if that column, or the whole car table, is missing. On success the cursor is
				// closed at once and the existing rows stay.
				database.query(TABLE_CAR, new String[]{COLUMN_NUMBER}, null, null, null, null, null).close();
			} catch (SQLiteException e) {
				// Rebuilding discards every stored car row. IF EXISTS covers the case where the
				// table itself was missing.
				database.execSQL("DROP TABLE IF EXISTS " + TABLE_CAR);
				database.execSQL(TABLE_CREATE_CAR);
			}
		}
		if (oldVersion < 27) { // Create the event_vehicle table
			// Plain CREATE TABLE without IF NOT EXISTS, so this relies on version 26 and below
			// never having had an event_vehicle table.
			database.execSQL(TABLE_CREATE_EVENT_VEHICLE);
		}
	}

}
