package ru.cyvavo.together;

import java.io.IOException;
import java.net.BindException;

import ru.cyvavo.together.server.TogetherServer;

/**
 * Starts the server stand-in on loopback once per test JVM, at the port of the server_url string
 * resource, so the app reaches it from its first request on. Call it from @BeforeClass, before
 * Robolectric creates the application.
 */
public final class StandInServer {
    /** The port in R.string.server_url (src/main/res/values/strings.xml). */
    public static final int PORT = 18080;
    private static TogetherServer server;

    private StandInServer() {
    }

    /** The running stand-in, or null when another Robolectric sandbox of this JVM started it. */
    public static synchronized TogetherServer start() {
        if (server == null) {
            try {
                server = new TogetherServer(PORT).start();
            } catch (BindException e) {
                return null;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }
}
