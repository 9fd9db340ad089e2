/*
 * Stand-in for the app's own server, which can't be had: one local HTTPS server in the app's JVM
 * (okhttp's MockWebServer on localhost), its state in memory. Each group of endpoints registers
 * its paths (the part after /api/v3/); a request's JSON body is answered from what the app sends
 * and what the groups keep. A test may still queue answers of its own: for one path (enqueue),
 * given to that path's next requests, or for any request (server().enqueue), given first, in order.
 *
 * Its key and certificate are made by the build (pom.xml, keytool) into the key store that
 * -Dappserver.keystore names; the JVM is given the matching trust store
 * (-Djavax.net.ssl.trustStore), so the app's clients trust it as they are.
 */
package appserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

public class AppServer extends QueueDispatcher {

    /** One group of endpoints: puts its paths into the server. */
    public interface Group {
        void register(AppServer server) throws Exception;
    }

    /** Answers one path. */
    public interface Endpoint {
        MockResponse answer(ApiRequest request) throws Exception;
    }

    static AppServer instance;

    final MockWebServer server = new MockWebServer();
    final Map<String, Endpoint> endpoints = new HashMap<>();
    /** Serves TLS with the stand-in's key. */
    SSLSocketFactory socketFactory;
    /** Every account made on the stand-in, by uid. */
    public final Map<String, Account> accounts = new HashMap<>();
    /** What the stand-in prints: codes sent by SMS or mail, and each request it answers. */
    public final List<String> printed = new ArrayList<>();

    /** The groups of endpoints that the stand-in serves. */
    static Group[] groups() {
        return new Group[]{new FilesGroup(), new AccountsGroup(), new AppWideGroup(), new FriendsGroup(), new MessagesGroup(),
                new StrangersGroup(), new StoriesGroup(), new CoinsGroup(), new ContentGroup(), new ShareGroup()};
    }

    /** Starts the stand-in on this machine once, and answers it from then on. */
    public static synchronized AppServer start() {
        if (instance == null) {
            AppServer appServer = new AppServer();
            try {
                appServer.listen();
            } catch (Exception e) {
                throw new IllegalStateException("can't start the app server stand-in", e);
            }
            instance = appServer;
        }
        return instance;
    }

    void listen() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("appserver.keystore.password", "appserver").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("appserver.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        socketFactory = tls.getSocketFactory();
        for (Group group : groups()) {
            group.register(this);
        }
        server.useHttps(socketFactory, false);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("localhost"), 0);
        print("app server stand-in on https://" + hostAndPort() + "/api/v3/");
    }

    public MockWebServer server() {
        return server;
    }

    public String hostAndPort() {
        return "localhost:" + server.getPort();
    }

    public void register(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** Prints a line to the start's output and keeps it. */
    public synchronized void print(String line) {
        printed.add(line);
        System.out.println("[appserver] " + line);
    }

    /** The folder whose files the content lists are built from (-Dappserver.data). */
    public File dataDir() {
        return new File(System.getProperty("appserver.data", "appserver-data"));
    }

    /** Answers that a test queued for one path, each given once, in order. */
    final Map<String, Queue<MockResponse>> queued = new ConcurrentHashMap<>();

    /** Queues an answer for the next request to this path (the part after /api/v3/), in place of the stand-in's own. */
    public void enqueue(String path, MockResponse answer) {
        queued.computeIfAbsent(path, p -> new ConcurrentLinkedQueue<>()).add(answer);
    }

    /** Drops the answers that a test queued and no request took. */
    public void dropQueued() {
        queued.clear();
        responseQueue.clear();
    }

    /** An answer that a test sets for every request, in place of the stand-in's own. */
    MockResponse failFast;

    @Override
    public void setFailFast(MockResponse failFastResponse) {
        failFast = failFastResponse;
        super.setFailFast(failFastResponse);
    }

    @Override
    public MockResponse dispatch(RecordedRequest recorded) throws InterruptedException {
        // Unlike QueueDispatcher, which waits on an empty queue, this sends a request to the
        // endpoints when no answer is queued and none is set for fail-fast. A request without a
        // URL is still left to QueueDispatcher.
        if (responseQueue.peek() != null || failFast != null || recorded.getRequestUrl() == null) {
            return super.dispatch(recorded);
        }
        return answer(recorded);
    }

    /** The endpoint's own answer to a request, past any answers that a test queued. */
    MockResponse answer(RecordedRequest recorded) {
        String path = recorded.getRequestUrl().encodedPath();
        String name = path.startsWith("/api/v3/") ? path.substring("/api/v3/".length()) : path.substring(1);
        MockResponse queuedAnswer = queued.containsKey(name) ? queued.get(name).poll() : null;
        if (queuedAnswer != null) {
            return queuedAnswer;
        }
        Endpoint endpoint = endpoints.get(name);
        if (endpoint == null) {
            int slash = name.indexOf('/');
            endpoint = slash > 0 ? endpoints.get(name.substring(0, slash) + "/*") : null;
        }
        if (endpoint == null) {
            return new MockResponse().setResponseCode(404);
        }
        synchronized (this) {
            try {
                return endpoint.answer(new ApiRequest(this, recorded, name));
            } catch (ApiRequest.Refused refused) {
                return ApiRequest.error(refused.ret, refused.getMessage());
            } catch (Exception e) {
                print(name + " failed: " + e);
                return new MockResponse().setResponseCode(500);
            }
        }
    }
}
