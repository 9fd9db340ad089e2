package com.lemon.faceu.common.download;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.lemon.faceu.common.config.ApiUrls;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import static org.junit.Assert.assertEquals;

/**
 * The app server for tests: one https MockWebServer on localhost for the whole test run. The
 * assist provider answers pref_key_ip_list with its host, so ApiUrls builds its URLs on it. A
 * client talks to it once trust() has added the server's certificate. Each test class runs in a JVM
 * of its own (pom.xml), so the provider is in place before anything there reads ApiUrls.
 */
public class LocalApiServer {
    static MockWebServer server;
    static HandshakeCertificates serverCerts;
    static HandshakeCertificates clientCerts;

    static synchronized MockWebServer start() throws IOException {
        if (server == null) {
            HeldCertificate localhost = new HeldCertificate.Builder()
                    .addSubjectAlternativeName("localhost").build();
            serverCerts = new HandshakeCertificates.Builder().heldCertificate(localhost).build();
            clientCerts = new HandshakeCertificates.Builder()
                    .addTrustedCertificate(localhost.certificate()).build();
            server = new MockWebServer();
            server.useHttps(serverCerts.sslSocketFactory(), false);
            // with nothing queued the server answers 404 at once
            ((QueueDispatcher) server.getDispatcher()).setFailFast(true);
            server.start(InetAddress.getByName("localhost"), 0);
        }
        return server;
    }

    /**
     * Starts the server if needed and lets the assist provider answer its host; each test has a
     * resolver of its own.
     */
    public static void registerAssistProvider() {
        try {
            start();
        } catch (IOException e) {
            throw new IllegalStateException("can't start the local api server", e);
        }
        Robolectric.setupContentProvider(AssistProvider.class, "com.lemon.faceuassist.provider");
    }

    /**
     * The server with no request left over from earlier tests, once ApiUrls is checked to be
     * built on it.
     */
    public static synchronized MockWebServer get() throws IOException, InterruptedException {
        registerAssistProvider();
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) {
        }
        assertEquals(hostAndPort() + "/api/v3/", ApiUrls.apiHost);
        return server;
    }

    static String hostAndPort() {
        return "localhost:" + server.getPort();
    }

    public static javax.net.ssl.SSLSocketFactory trustedSocketFactory() {
        return clientCerts.sslSocketFactory();
    }

    public static OkHttpClient trust(OkHttpClient client) {
        return client.newBuilder()
                .sslSocketFactory(clientCerts.sslSocketFactory(), clientCerts.trustManager())
                .build();
    }

    /** The app's request dispatcher trusts the test server from here on. */
    public static void trustApp() throws Exception {
        java.lang.reflect.Field client = SceneDispatcher.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        SceneDispatcher dispatcher = com.lemon.faceu.common.lifecycle.AppContext.getInstance().getHttpManager();
        client.set(dispatcher, trust((OkHttpClient) client.get(dispatcher)));
    }

    /** Answers every key with the test server's host, as the assist app does for pref_key_ip_list. */
    public static class AssistProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
            if (selectionArgs != null && "pref_key_ip_list".equals(selectionArgs[0])) {
                cursor.addRow(new Object[]{hostAndPort()});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
