/*
 * Part of the app server stand-in (AppServer): stories. An account that applies as a cute lord
 * (applymz.php) is listed by mengzhu.php, a live capture applied for (applyxc.php) is a channel
 * listed by xc.php. A group's stories are the files stories/<group id>/<story id>.mp4 of the data
 * folder, each with its cover <story id>.jpg, answered in id order with the clip's length in whole
 * seconds (rounded up, as ffprobe of Debian's ffmpeg reads it); a channel's icon is
 * stories/<channel id>/icon.png.
 */
package appserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class StoriesGroup implements AppServer.Group {
    /** Cute lords by uid, with what they applied with. */
    public final Map<String, JSONObject> lords = new LinkedHashMap<>();
    /** Live capture channels by id, with what they were applied for with. */
    public final Map<String, JSONObject> channels = new LinkedHashMap<>();

    /** The stories of a group newer than the id the app has, as the app reads them. */
    static JSONArray stories(AppServer server, String group, long after) throws Exception {
        TreeMap<Long, JSONObject> stories = new TreeMap<>();  // by story id
        File[] files = new File(server.dataDir(), "stories/" + group).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            long id = name.matches("\\d+\\.mp4") ? Long.parseLong(name.replace(".mp4", "")) : -1;
            if (id > after) {
                String path = "stories/" + group + "/" + name.replace(".mp4", "");
                stories.put(id, new JSONObject().put("i", id).put("v", path + ".mp4").put("p", path + ".jpg")
                        .put("t", path + ".jpg").put("b", seconds(files[i])));
            }
        }
        return new JSONArray(stories.values());
    }

    /** A clip's length in whole seconds, rounded up. */
    static long seconds(File clip) throws Exception {
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                clip.getPath()).start();
        return (long) Math.ceil(Double.parseDouble(new String(ffprobe.getInputStream().readAllBytes()).trim()));
    }

    /** The id of each group the app has, to the newest story it has of it. */
    static Map<String, Long> known(ApiRequest request, String list, String id) {
        Map<String, Long> known = new LinkedHashMap<>();
        JSONArray groups = request.body.optJSONArray(list);
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            known.put(group.optString(id), group.optLong("contentid", 0));
        }
        return known;
    }

    @Override
    public void register(final AppServer server) {
        server.register("applymz.php", request -> {
            Account me = request.account();
            lords.put(me.uid, request.body);
            server.print("cute lord applied: " + me.uid);
            return ApiRequest.ok(new JSONObject());
        });
        server.register("applyxc.php", request -> {
            request.account();
            String id = "xc" + (channels.size() + 1);
            channels.put(id, request.body);
            server.print("live capture applied: " + id + " " + request.param("theme"));
            return ApiRequest.ok(new JSONObject());
        });
        server.register("mengzhu.php", request -> {
            request.account();
            Map<String, Long> known = known(request, "mlist", "mid");
            JSONArray first = new JSONArray(), second = new JSONArray();
            for (String uid : lords.keySet()) {
                Account lord = server.accounts.get(uid);
                first.put(new JSONObject().put("mid", uid).put("mn", lord == null || lord.nickName == null ? "" : lord.nickName));
                second.put(stories(server, uid, known.getOrDefault(uid, 0L)));
            }
            return ApiRequest.ok(new JSONObject().put("urlpre", FilesGroup.url(server, "")).put("first", first).put("second", second));
        });
        server.register("xc.php", request -> {
            request.account();
            Map<String, Long> known = known(request, "xclist", "xcid");
            JSONArray first = new JSONArray(), second = new JSONArray();
            for (Map.Entry<String, JSONObject> channel : channels.entrySet()) {
                String icon = "stories/" + channel.getKey() + "/icon.png";
                first.put(new JSONObject().put("xcid", channel.getKey()).put("xcn", channel.getValue().optString("theme"))
                        .put("icon", icon).put("icon_c", icon));
                second.put(stories(server, channel.getKey(), known.getOrDefault(channel.getKey(), 0L)));
            }
            return ApiRequest.ok(new JSONObject().put("urlpre", FilesGroup.url(server, "")).put("first", first).put("second", second));
        });
    }
}
