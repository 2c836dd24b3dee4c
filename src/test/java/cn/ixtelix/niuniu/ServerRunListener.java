package cn.ixtelix.niuniu;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import server.ReplacementServer;

/**
 * Starts the replacement server once for the test JVM, before the first application is made, and
 * points niuniu.server at it: RestClient and the stand-ins read the setting when they load.
 */
public class ServerRunListener extends RunListener {

    /** The server started here (outside Robolectric's sandbox; tests reach it through TestSupport.server). */
    public static ReplacementServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        if (System.getProperty("niuniu.server") == null) {
            server = ReplacementServer.start(0);
            System.setProperty("niuniu.server", server.getBaseUrl());
        }
    }
}
