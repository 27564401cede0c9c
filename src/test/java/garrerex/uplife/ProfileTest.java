package garrerex.uplife;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import static garrerex.uplife.Fixtures.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Before
    public void setUp() throws Exception {
        Fixtures.setUp();
    }

    @After
    public void tearDown() {
        stopServer();
    }

    @Test
    public void syncStoresTheServersUserTokenAndStatus() throws Exception {
        Profile profile = basicProfile("Kim");
        assertEquals("1", profileColumn("external_id"));
        assertFalse(profileColumn("auth_token").isEmpty());
        assertEquals("2", profileColumn("status"));
        assertEquals("1", profileColumn("is_synced"));
        assertEquals(Profile.STATUS_BASIC, profile.status);
    }

    @Test
    public void syncFailsAsNoInternetWithTheServerDown() throws Exception {
        stopServer();
        Profile profile = profile();
        profile.update("Kim", null);
        try {
            profile.sync();
            fail();
        } catch (IOException e) {
            assertEquals("No internet", e.getMessage());
        }
        assertEquals("0", profileColumn("is_synced"));
    }

    @Test
    public void anActivationAnswerWithAMessageActivatesAndStoresIt() throws Exception {
        Profile profile = basicProfile("Kim");
        profile.registerProfile("kim@example.org", "geheim", false);
        profile.sync();
        assertEquals(Profile.STATUS_PENDING_REGISTRATION, profile.status);
        callServer("f=activate&user_id=1&message=Willkommen");

        profile.sync("get_activation_status");
        assertEquals(Profile.STATUS_REGISTERED, profile.status);
        assertEquals("kim@example.org", profile.email);
        assertEquals(profile.computeSHAHash("geheim" + profile.salt), profile.password);
        Cursor c = app().getContentResolver().query(MessageDataProvider.CONTENT_URI_MESSAGES,
                new String[]{"sender_id", "message"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("140314", c.getString(0));
        assertEquals("Willkommen", c.getString(1));
        c.close();
    }

    @Test
    public void remindsSafetyEveryTenthTimeAtStatusTwo() {
        setProfile("status", 2, "remind_safety", 8);
        assertFalse(profile().remindSafety());
        assertTrue(profile().remindSafety());
        setProfile("status", 4, "remind_safety", 9);
        assertFalse(profile().remindSafety());
    }
}
