package garrerex.uplife;

public interface Constants {

    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Receiver id stamped on every outgoing message.
     */
    static final String UPLIFE_SENDER_ID = "140314";

    static final String SERVER_API_URL = "https://uplife.example/api/";
}
