package com.lemon.faceu.common.download;

import com.lemon.faceu.common.config.ApiUrls;

import org.robolectric.Robolectric;

import java.util.concurrent.TimeUnit;

import appserver.AppServer;
import appserver.AssistProvider;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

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

    /** Queues an answer for the next request to this path (the part after /api/v3/). */
    public static void answer(String path, MockResponse answer) {
        AppServer.start().enqueue(path, answer);
    }

    /** The next request to this path, past those that the app sends to others meanwhile. */
    public static RecordedRequest request(String path) throws InterruptedException {
        RecordedRequest request;
        // The empty loop discards requests to other paths. A 30-second timeout ends it with null,
        // which is returned.
        while ((request = AppServer.start().server().takeRequest(30, TimeUnit.SECONDS)) != null && !request.getPath().endsWith(path)) {
        }
        return request;
    }

    /**
     * The server with no request or queued answer left over from earlier tests, once ApiUrls is checked to be
     * built on it.
     */
    public static synchronized MockWebServer get() throws InterruptedException {
        // Synchronized, so draining and dropping on the shared server never run in two threads at
        // once.
        registerAssistProvider();
        MockWebServer server = AppServer.start().server();
        // A zero timeout takes only requests already recorded, without waiting.
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) {
        }
        // Drops leftover answers so a test's own answer is the next one served.
        AppServer.start().dropQueued();
        // The app must be built against this server; otherwise its requests would never reach the
        // queued answers.
        assertEquals(AppServer.start().hostAndPort() + "/api/v3/", ApiUrls.apiHost);
        return server;
    }
}
