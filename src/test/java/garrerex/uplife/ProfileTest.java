package garrerex.uplife;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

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
    public void syncSendsNamesAndAddressesAsTyped() throws Exception {
        stopServer();
        Map<String, String> received = new HashMap<>();
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(Constants.SERVER_API_URL).getPort()), 0);
        recorder.createContext("/", exchange -> {
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                received.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
            }
            byte[] answer = "{\"success\":false}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        recorder.start();
        try {
            profile().update("100% Kim", null);
            profile().registerProfile("kim+uplife@example.org", "geheim", false);
            profile().sync();
        } finally {
            recorder.stop(0);
        }
        assertEquals("100% Kim", received.get("display_name"));
        assertEquals("kim+uplife@example.org", received.get("email_new"));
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
