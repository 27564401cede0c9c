/*
 * Checks that DbHelper upgrades the profile table from each earlier schema version. For each
 * version from 1 to 3, it deletes the database and builds the table as that version had it. It
 * then stores one row with status 2 and sets the schema version. Finally it loads the profile
 * through DbHelper and checks the upgraded values.
 */
package garrerex.uplife;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static garrerex.uplife.Fixtures.app;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    /** The columns each version added to the profile table. */
    private static final String[] COLUMNS = {
            "_id INTEGER PRIMARY KEY,external_id VARCHAR,display_name VARCHAR,email VARCHAR,gender VARCHAR,cloudmessaging_id VARCHAR,registered_version INTEGER DEFAULT 0,auth_token VARCHAR,status integer DEFAULT 0,email_verified INTEGER DEFAULT 0,is_synced INTEGER DEFAULT 1,num_sync_failed INTEGER DEFAULT 0,last_sync_failed INTEGER,message_is_synced INTEGER DEFAULT 1,message_num_sync_failed INTEGER DEFAULT 0,message_last_sync_failed INTEGER",
            ",birthyear VARCHAR,email_new VARCHAR",
            ",password VARCHAR,password_new VARCHAR,salt VARCHAR,remind_safety INTEGER DEFAULT 0"};

    @Test
    public void upgradesFromEachEarlierVersion() throws Exception {
        for (int version = 1; version <= 3; version++) {
            Fixtures.setUp();
            Fixtures.stopServer();
            app().deleteDatabase(DbHelper.DATABASE_NAME);
            SQLiteDatabase db = app().openOrCreateDatabase(DbHelper.DATABASE_NAME, 0, null);
            // This joins the first `version` groups of COLUMNS; version 2, for example, gives the
            // base columns plus birthyear and email_new.
            db.execSQL("CREATE TABLE profile (" + String.join("", java.util.Arrays.copyOf(COLUMNS, version)) + ")");
            db.execSQL("INSERT INTO profile (_id, display_name, status) VALUES (1, 'Kim', 2)");
            // The stored version decides which upgrade steps run when the database is next opened
            // through DbHelper.
            db.setVersion(version);
            db.close();

            Profile profile = Fixtures.profile();
            assertEquals("Kim", profile.displayName);
            assertEquals(Profile.STATUS_BASIC, profile.status);
            // None of the three schemas has a newsletter column, yet every loaded row must report
            // newsletter true, remind_safety 1 and remindSafety() false.
            assertTrue(profile.newsletter);
            assertFalse(profile.remindSafety());
            assertEquals(1, profile.remindSafety);
        }
    }
}
