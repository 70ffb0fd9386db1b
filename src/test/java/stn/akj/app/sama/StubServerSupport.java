package stn.akj.app.sama;

import java.io.IOException;
import java.net.URI;

import stubserver.StubServer;

/**
 * Starts the stub server (stubs/server) in the test JVM, once, on the port of the setting
 * sama.server (18080 when it is not set). Tests call ensureStarted() from @Before or @BeforeClass
 * and read what the server holds through StubServer.store().
 */
public final class StubServerSupport {

    private StubServerSupport() {
    }

    public static void ensureStarted() throws IOException {
        int port = URI.create(System.getProperty("sama.server", "http://127.0.0.1:18080/")).getPort();
        if (!StubServer.start(port)) {
            throw new IOException("Port " + port + " is taken by another process");
        }
    }
}
