package cn.ixtelix.niuniu;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import server.ReplacementServer;

/**
 * Starts the replacement server once for the test JVM, before the first application is made, and
 * points niuniu.server at it: RestClient and the stand-ins read the setting when they load.
 */
public class ServerRunListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        if (System.getProperty("niuniu.server") == null) {
            System.setProperty("niuniu.server", ReplacementServer.start(0).getBaseUrl());
        }
    }
}
