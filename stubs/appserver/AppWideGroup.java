/*
 * Part of the app server stand-in (AppServer): the app-wide endpoints. The global config with the
 * version check: the version offered is the stand-in's setting -Dappserver.update (a version name
 * such as 2.6.0, none by default; its package the data folder's app-<name>.apk, the forced update's
 * picture app-<name>.png), forced with -Dappserver.update.force=true, chat closed on this version with
 * -Dappserver.imshield=true, and what a deployment sets in the data folder's globalconfig.json or the
 * settings -Dappserver.config.<part>.<key> (configured); the device config (the data folder's device/<model>.xml, for the model the app sends);
 * feedback, usage reports and app lists (kept); file uploads (a token, then the file, kept in the
 * data folder). Usage reports go to the stat hosts that ApiUrls names, not to the api host: the
 * stand-in reaches them as the JVM's proxy for those two names (a second local port that tunnels
 * to the same endpoints).
 */
package appserver;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

public class AppWideGroup implements AppServer.Group {
    /** The hosts of ApiUrls.statHost and statTestHost. */
    static final List<String> STAT_HOSTS = Arrays.asList("stat.service.example", "stattest.service.example");

    /** The usage reports, app lists and feedback sent, as their bodies. */
    public final List<JSONObject> statistics = new ArrayList<>();
    public final List<JSONObject> appLists = new ArrayList<>();
    public final List<JSONObject> feedback = new ArrayList<>();
    /** Upload tokens handed out (here or by another group), with the file key each lets the app upload. */
    public static final Map<String, String> uploadTokens = new HashMap<>();

    @Override
    public void register(AppServer server) throws Exception {
        server.register("statistics", r -> keep(statistics, r));
        server.register("user_app_list", r -> keep(appLists, r));
        server.register("feedback.php", r -> {
            r.account();
            server.print("feedback from " + r.uid() + ": " + r.param("content"));
            return keep(feedback, r);
        });
        // the device config XML for this model: the data folder's device/<model>.xml, else nothing differs from the defaults
        server.register("updatedeviceinfo.php", r -> {
            File rules = new File(server.dataDir(), "device/" + r.param("model") + ".xml");
            return ApiRequest.ok(new JSONObject().put("value", rules.isFile()
                    ? new String(Files.readAllBytes(rules.toPath()), StandardCharsets.UTF_8) : "<faceu></faceu>"));
        });
        server.register("globalconfig", r -> ApiRequest.ok(new JSONObject().put("config_map", new JSONObject()
                .put("checkconfig", new JSONObject().put("cd", checkConfig(server)))
                .put("appcfg", new JSONObject().put("cd", configured(server, "appcfg", new JSONObject())))
                .put("upgrade", new JSONObject().put("cd", offeredVersion() == 0 ? new JSONObject() : upgrade(server))))));
        server.register("selfdefupload.php", r -> {
            if (String.valueOf(r.recorded.getHeader("Content-Type")).startsWith("multipart/")) {
                return upload(server, r);
            }
            String key = r.param("filepre") + "_" + r.account().uid + "_" + System.currentTimeMillis();
            String token = Long.toHexString(ApiRequest.random.nextLong());
            uploadTokens.put(token, key);
            return ApiRequest.ok(new JSONObject().put("filename", key).put("qiniutoken", token).put("url", ShareGroup.url(server, key)));
        });
        proxyStatHosts(server);
    }

    /** The version offered (-Dappserver.update), as PathConfig packs a version name; 0 for none. */
    static int offeredVersion() {
        String[] name = System.getProperty("appserver.update", "").split("\\.");
        return name.length != 3 ? 0 : 0x10000000 | Integer.parseInt(name[0]) << 20 | Integer.parseInt(name[1]) << 12
                | Integer.parseInt(name[2]);
    }

    /**
     * The global config's check part: the version offered, if any, with its popup, and a forced
     * update; the story lists (cute lords, live captures) that StoriesGroup serves are on; a stranger
     * match of a chosen sex costs mengpay coins (10 unless configured).
     */
    static JSONObject checkConfig(AppServer server) throws Exception {
        JSONObject config = new JSONObject().put("server", new JSONObject().put("version", String.valueOf(offeredVersion()))
                .put("isnew", offeredVersion() == 0 ? "0" : "1").put("ispopup", "1")).put("mengzhu", 1).put("xianchang", 1).put("mengpay", 10);
        if (Boolean.getBoolean("appserver.imshield")) {
            config.put("imShieldFlag", 1);
        }
        configured(server, "checkconfig", config);
        if (offeredVersion() != 0) {
            String name = System.getProperty("appserver.update");
            String apk = FilesGroup.url(server, "app-" + name + ".apk");
            File picture = new File(server.dataDir(), "app-" + name + ".png");
            config.put("popup", new JSONObject().put("title", "Update " + name).put("content", "Version " + name).put("apkurl", apk));
            if (Boolean.getBoolean("appserver.update.force")) {
                config.put("update", new JSONObject().put("power", "1").put("downloadurl", apk)
                        .put("picurl", picture.isFile() ? FilesGroup.url(server, picture.getName()) : ""));
            }
        }
        return config;
    }

    /**
     * The upgrade part for the version offered: its package, the data folder's app-<name>.apk, with
     * the md5 of that file ("" while the folder lacks it); warntype 2 when the update is forced.
     */
    static JSONObject upgrade(AppServer server) throws Exception {
        String name = System.getProperty("appserver.update");
        File apk = new File(server.dataDir(), "app-" + name + ".apk");
        return new JSONObject().put("version", name).put("title", "Update " + name).put("content", "Version " + name)
                .put("downloadurl", FilesGroup.url(server, apk.getName())).put("md5apk", apk.isFile() ? ContentGroup.md5(apk) : "")
                .put("warntype", Boolean.getBoolean("appserver.update.force") ? 2 : 1);
    }

    /**
     * Puts into a part of the global config (checkconfig, appcfg) what a deployment sets for it: the
     * part's keys in the data folder's globalconfig.json ({"appcfg": {"hot_flag": 1, ...}, ...}), then
     * the settings -Dappserver.config.<part>.<key>=<value>. A value that names a file of the data
     * folder is given as that file's URL.
     */
    static JSONObject configured(AppServer server, String part, JSONObject config) throws Exception {
        File file = new File(server.dataDir(), "globalconfig.json");
        JSONObject set = new JSONObject(file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "{}")
                .optJSONObject(part);
        set = set == null ? new JSONObject() : set;
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("appserver.config." + part + ".")) {
                String value = System.getProperty(name);
                set.put(name.substring(("appserver.config." + part + ".").length()), value.matches("-?\\d+") ? (Object) Long.parseLong(value) : value);
            }
        }
        for (Iterator<String> keys = set.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = set.get(key);
            boolean isFile = value instanceof String && new File(server.dataDir(), (String) value).isFile();
            config.put(key, isFile ? FilesGroup.url(server, (String) value) : value);
        }
        return config;
    }

    /** The answer to a sign-in while an update is forced: 1008 with the update; null when none is. */
    static MockResponse forcedUpdate(AppServer server) throws Exception {
        JSONObject config = checkConfig(server);
        return config.has("update") ? ApiRequest.json(new JSONObject().put("ret", 1008).put("errmsg", "update")
                .put("data", new JSONObject().put("config", config))) : null;
    }

    /** A multipart upload (token, key, file): the file is kept under uploads/ in the data folder. */
    MockResponse upload(AppServer server, ApiRequest r) throws Exception {
        String type = r.recorded.getHeader("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        Map<String, String> parts = new HashMap<>();
        for (String part : r.recorded.getBody().clone().readString(StandardCharsets.ISO_8859_1).split(boundary)) {
            int end = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (end > 0 && name > 0) {
                parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(end + 4, part.length() - 2));
            }
        }
        String key = uploadTokens.get(parts.get("token"));
        if (key == null || !key.equals(parts.get("key")) || !parts.containsKey("file")) {
            return new MockResponse().setResponseCode(401);
        }
        File file = new File(server.dataDir(), "uploads/" + key);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), parts.get("file").getBytes(StandardCharsets.ISO_8859_1));
        server.print("uploaded " + key + " (" + file.length() + " bytes)");
        return new MockResponse();
    }

    static MockResponse keep(List<JSONObject> kept, ApiRequest request) throws Exception {
        kept.add(request.body);
        return ApiRequest.ok(null);
    }

    /** Takes the stat hosts' connections (CONNECT, then TLS) and answers them as the stand-in. */
    static void proxyStatHosts(final AppServer server) throws IOException {
        final MockResponse tunnel = new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        MockWebServer statServer = new MockWebServer();
        statServer.useHttps(server.socketFactory, true);
        statServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return "CONNECT".equals(request.getMethod()) ? tunnel : server.answer(request);
            }

            @Override
            public MockResponse peek() {
                return tunnel;
            }
        });
        statServer.start(0);
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", statServer.getPort()));
        final ProxySelector others = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return STAT_HOSTS.contains(uri.getHost()) ? Collections.singletonList(proxy) : others.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                others.connectFailed(uri, address, e);
            }
        });
    }
}
