/*
 * Part of the app server stand-in (AppServer): share links. A share is an upload place (a file
 * name with its token, as uploadtoken hands out); the app posts the file to selfdefupload.php
 * (AppWideGroup), which keeps it in the data folder's uploads/, where FilesGroup serves it at the
 * link handed out with the place.
 */
package appserver;

import org.json.JSONObject;

public class ShareGroup implements AppServer.Group {

    /** A new place to upload to: its file name (under prefix), token and link. */
    public static JSONObject place(AppServer server, String prefix, String extension) {
        String name = prefix + "_" + ApiRequest.randomDigits(12) + extension;
        String token = ApiRequest.randomDigits(16);
        AppWideGroup.uploadTokens.put(token, name);
        try {
            return new JSONObject().put("filename", name).put("qiniutoken", token).put("url", url(server, name));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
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
    }
}
