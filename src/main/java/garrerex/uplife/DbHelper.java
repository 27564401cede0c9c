/*
 * Creates and upgrades the SQLite database behind the app: a single-row profile table and a
 * messages table. getInstance lazily builds one shared helper on the application context. onCreate
 * builds the full version-4 schema in one step, and onUpgrade adds, version by version, the
 * profile columns an older database lacks.
 */
package garrerex.uplife;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper class.
 */
public class DbHelper extends SQLiteOpenHelper {
    /**
     * The static access to this database. (created on first request)
     */
    private static DbHelper sInstance = null;

    /**
     * Built on the application context so the shared helper does not hold on to the Activity or
     * Service that first asked for it.
     */
    public static DbHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DbHelper(context.getApplicationContext());
        }

        return sInstance;
    }

    public static final int DATABASE_VERSION = 4;
    public static final String DATABASE_NAME = "uplife.db";

    /**
     * Public, so callers can also build helpers apart from the shared one.
     */
    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Already holds every column that onUpgrade adds, so a new install never needs onUpgrade.
        db.execSQL("CREATE TABLE profile (_id INTEGER PRIMARY KEY,external_id VARCHAR DEFAULT NULL,display_name VARCHAR,birthyear VARCHAR DEFAULT NULL,email VARCHAR DEFAULT NULL,password VARCHAR DEFAULT NULL,password_new VARCHAR DEFAULT NULL,salt VARCHAR DEFAULT NULL,email_new VARCHAR DEFAULT NULL,gender VARCHAR DEFAULT NULL,cloudmessaging_id VARCHAR DEFAULT NULL,registered_version INTEGER DEFAULT 0,auth_token VARCHAR DEFAULT NULL,status integer DEFAULT 0,email_verified INTEGER DEFAULT 0,is_synced INTEGER DEFAULT 1,num_sync_failed INTEGER DEFAULT 0,last_sync_failed INTEGER DEFAULT NULL,message_is_synced INTEGER DEFAULT 1,message_num_sync_failed INTEGER DEFAULT 0,message_last_sync_failed INTEGER DEFAULT NULL,remind_safety INTEGER DEFAULT 0,is_authenticated INTEGER DEFAULT 0,newsletter INTEGER DEFAULT 1)");

        // The single profile row exists from creation, with every column at its default.
        db.execSQL("INSERT INTO profile (_id) VALUES (1)");

        // AUTOINCREMENT keeps a deleted _id from being reused, so an internal_id sent to the
        // server cannot later point at a different message.
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT,external_id VARCHAR DEFAULT NULL,sender_id VARCHAR,receiver_id VARCHAR,message TEXT,created INTEGER,is_synced INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // The blocks add up: a version-1 database runs all three, and a version-3 database runs
        // only the last. Each ALTER adds its column with a default, so existing rows get the same
        // values a new install would have.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE profile ADD birthyear VARCHAR DEFAULT NULL");
            db.execSQL("ALTER TABLE profile ADD email_new VARCHAR DEFAULT NULL");
        }

        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE profile ADD password VARCHAR DEFAULT NULL");
            db.execSQL("ALTER TABLE profile ADD password_new VARCHAR DEFAULT NULL");
            db.execSQL("ALTER TABLE profile ADD salt VARCHAR DEFAULT NULL");
            db.execSQL("ALTER TABLE profile ADD remind_safety INTEGER DEFAULT 0");
        }

        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE profile ADD is_authenticated INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE profile ADD newsletter INTEGER DEFAULT 1");
        }
    }
}
