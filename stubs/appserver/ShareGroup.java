/*
 * Part of the app server stand-in (AppServer): uploads and share links. An upload place is a file
 * name with a token; the app posts the file to selfdefupload.php (a multipart form of token, key
 * and file), and the stand-in keeps it in the data folder under uploads/, where FilesGroup serves
 * it at the link handed out with the place.
 */
package appserver;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import okio.ByteString;

public class ShareGroup implements AppServer.Group {
    /** The key each upload token was issued for. */
    static final Map<String, String> tokens = new HashMap<>();

    /** A new place to upload to: its file name (under prefix), token and link. */
    public static JSONObject place(AppServer server, String prefix, String extension) throws Exception {
        String name = prefix + "_" + ApiRequest.randomDigits(12) + extension;
        String token = ApiRequest.randomDigits(16);
        tokens.put(token, name);
        return new JSONObject().put("filename", name).put("qiniutoken", token).put("url", url(server, name));
    }

    /** The link that serves an upload once it is kept. */
    public static String url(AppServer server, String name) {
        return FilesGroup.url(server, "uploads/" + name);
    }

    @Override
    public void register(final AppServer server) {
        server.register("picshare.php", request -> {
            request.account();
            return ApiRequest.ok(place(server, "share", ".jpg"));
        });
        server.register("videoshare.php", request -> {
            request.account();
            return ApiRequest.ok(place(server, "share", ".mp4").put("shareurlpre", url(server, "")));
        });
        server.register("selfdefupload.php", request -> {
            String type = String.valueOf(request.recorded.getHeader("Content-Type"));
            if (!type.startsWith("multipart/")) {
                request.account();
                return ApiRequest.ok(place(server, request.param("filepre").isEmpty() ? "file" : request.param("filepre"), ""));
            }
            Map<String, byte[]> form = form(request.recorded.getBody().clone(), type.substring(type.indexOf("boundary=") + 9));
            String name = tokens.get(new String(form.getOrDefault("token", new byte[0]), "UTF-8"));
            if (name == null || !name.equals(new String(form.getOrDefault("key", new byte[0]), "UTF-8")) || !form.containsKey("file")) {
                return new MockResponse().setResponseCode(401);
            }
            File file = new File(server.dataDir(), "uploads/" + name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), form.get("file"));
            server.print("kept upload " + name + " (" + file.length() + " bytes)");
            return new MockResponse().setBody("{}");
        });
    }

    /** The parts of a multipart form by their names. */
    static Map<String, byte[]> form(Buffer body, String boundary) throws Exception {
        Map<String, byte[]> parts = new HashMap<>();
        ByteString delimiter = ByteString.encodeUtf8("\r\n--" + boundary);
        body.skip(body.indexOf(ByteString.encodeUtf8("--" + boundary)) + delimiter.size() - 2);
        while (body.size() > 0 && !body.readUtf8Line().startsWith("--")) {
            String name = null;
            for (String line = ""; line != null && !(line = body.readUtf8LineStrict()).isEmpty(); ) {
                int at = line.indexOf("name=\"");
                name = at < 0 ? name : line.substring(at + 6, line.indexOf('"', at + 6));
            }
            parts.put(name, body.readByteArray(body.indexOf(delimiter)));
            body.skip(delimiter.size());
        }
        return parts;
    }
}
