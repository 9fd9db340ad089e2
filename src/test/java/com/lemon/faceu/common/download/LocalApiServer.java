package com.lemon.faceu.common.download;

import com.lemon.faceu.common.config.ApiUrls;

import org.robolectric.Robolectric;

import java.util.concurrent.TimeUnit;

import appserver.AppServer;
import appserver.AssistProvider;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;

/**
 * The app server for tests: the server stand-in (stubs/appserver) that the start runs, reached
 * through the assist provider as the app reaches it. A test may queue answers of its own.
 */
public class LocalApiServer {

    /** Starts the stand-in if needed and installs the assist app's provider. */
    public static void registerAssistProvider() {
        AppServer.start();
        Robolectric.setupContentProvider(AssistProvider.class, AssistProvider.AUTHORITY);
    }

    /**
     * The server with no request left over from earlier tests, once ApiUrls is checked to be
     * built on it.
     */
    public static synchronized MockWebServer get() throws InterruptedException {
        registerAssistProvider();
        MockWebServer server = AppServer.start().server();
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) {
        }
        assertEquals(AppServer.start().hostAndPort() + "/api/v3/", ApiUrls.apiHost);
        return server;
    }
}
