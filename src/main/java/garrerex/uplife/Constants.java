package garrerex.uplife;

public interface Constants {

    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Uplife's id: the receiver of every outgoing message and the sender of the server's messages.
     */
    static final String UPLIFE_SENDER_ID = "140314";

    /**
     * The API server's address; the system property uplife.server points runs and tests elsewhere.
     */
    static final String SERVER_API_URL = System.getProperty("uplife.server", "https://uplife.example/api/");
}
