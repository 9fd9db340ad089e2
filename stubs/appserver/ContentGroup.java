/*
 * Part of the app server stand-in (AppServer): the lists of things to download, each built from
 * the files of the data folder (empty when there are none), the URLs they hand out served by
 * FilesGroup. Every file and folder is named <id>-<name>, with a picture <id>-<name>.png beside it
 * as its icon:
 *   effect/<group>/<effect>.zip (effect2/ for the second effect list): an effect's folder; its
 *     params.txt "type" (default 1, a lookup filter) is the effect's type;
 *   filter/<group>/<filter>.zip; sticker/<flavor>/<group>/<sticker>.png (background.png in sticker/);
 *   music/<category>/<song>.mp3; watermark/<watermark>.png.
 * A list's version changes whenever its files do.
 */
package appserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ContentGroup implements AppServer.Group {
    /** The messages sent to customer service, as the app sent them. */
    public final List<JSONObject> serviceMessages = new ArrayList<>();

    /** The entries of a folder named <id>-<name>, folders or files with the extension, by id. */
    static List<File> entries(File dir, String extension) {
        List<File> found = new ArrayList<>();
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            if (name.matches("\\d+-.*") && (extension == null ? files[i].isDirectory() : name.endsWith(extension))) {
                found.add(files[i]);
            }
        }
        found.sort((a, b) -> Integer.compare(id(a), id(b)));
        return found;
    }

    static int id(File entry) {
        return Integer.parseInt(entry.getName().substring(0, entry.getName().indexOf('-')));
    }

    static String name(File entry) {
        String name = entry.getName().substring(entry.getName().indexOf('-') + 1);
        return entry.isDirectory() || name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.'));
    }

    /** The path of a data folder file as its lists name it, and of the icon beside it. */
    static String path(AppServer server, File file) {
        return server.dataDir().toURI().relativize(file.toURI()).getPath();
    }

    static String icon(AppServer server, File entry) {
        return path(server, new File(entry.getParentFile(), entry.getName().replaceAll("\\.[^.]*$", "") + ".png"));
    }

    /** A number that changes with the names, sizes and times of the files under a folder; 0 for none. */
    static int version(File dir) {
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return 0;
        }
        Arrays.sort(files);
        int version = 17;
        for (File file : files) {
            version = 31 * version + file.getName().hashCode()
                    + (file.isDirectory() ? version(file) : Long.hashCode(file.length() * 31 + file.lastModified()));
        }
        return version & 0x7fffffff;
    }

    /** Of these groups, those the app asks for again by id, in its order (null where none is). */
    static List<File> asked(ApiRequest request, String key, List<File> groups) {
        JSONArray ids = request.body.optJSONArray(key);
        List<File> found = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            File group = null;
            for (File entry : groups) {
                group = String.valueOf(id(entry)).equals(ids.optString(i)) ? entry : group;
            }
            found.add(group);
        }
        return found;
    }

    /** The version of one file. */
    static int stamp(File file) {
        return Long.hashCode(file.length() * 31 + file.lastModified()) & 0x7fffffff;
    }

    /** The "type" of the params.txt in an effect's zip (its one folder), default 1. */
    static int effectType(File zip) {
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : java.util.Collections.list(file.entries())) {
                if (entry.getName().endsWith("params.txt")) {
                    return new JSONObject(new String(file.getInputStream(entry).readAllBytes(), "UTF-8")).optInt("type", 1);
                }
            }
        } catch (Exception e) {
            // not a zip: the default
        }
        return 1;
    }

    static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    void effects(final AppServer server, String index, String details, final String folder) {
        server.register(index, request -> {
            request.account();
            File dir = new File(server.dataDir(), folder);
            JSONArray first = new JSONArray();
            for (File group : entries(dir, null)) {
                first.put(new JSONObject().put("i", id(group)).put("n", name(group)).put("p", icon(server, group))
                        .put("cp", icon(server, group)).put("c", 0).put("r", 0).put("v", version(group)));
            }
            return ApiRequest.ok(new JSONObject().put("effect2", new JSONObject().put("effectvr2", version(dir))
                    .put("urlpre", FilesGroup.url(server, "")).put("check", 0).put("first", first)));
        });
        server.register(details, request -> {
            request.account();
            JSONArray effects = new JSONArray();
            for (File group : asked(request, "first", entries(new File(server.dataDir(), folder), null))) {
                JSONArray items = new JSONArray();
                for (File zip : group == null ? new ArrayList<File>() : entries(group, ".zip")) {
                    items.put(new JSONObject().put("i", id(zip)).put("n", name(zip)).put("z", path(server, zip))
                            .put("v", stamp(zip)).put("p", icon(server, zip))
                            .put("t", effectType(zip)).put("cp", icon(server, zip)).put("a", 1).put("cn", name(zip)));
                }
                effects.put(items);
            }
            return ApiRequest.ok(new JSONObject().put("effect", effects));
        });
    }

    @Override
    public void register(final AppServer server) {
        effects(server, "onlineindex.php", "getchangeeffect.php", "effect");
        effects(server, "onlineindex_2.php", "getchangeeffect_2.php", "effect2");
        server.register("getchangebeaufilter.php", request -> {
            request.account();
            File dir = new File(server.dataDir(), "filter");
            JSONArray first = new JSONArray();
            for (File group : entries(dir, null)) {
                first.put(new JSONObject().put("i", id(group)).put("n", name(group)).put("p", icon(server, group))
                        .put("cp", icon(server, group)).put("c", id(group)).put("r", 0).put("v", version(group))
                        .put("l", String.valueOf(first.length())));
            }
            return ApiRequest.ok(new JSONObject().put("beaufilter", new JSONObject().put("beaufiltervr", version(dir))
                    .put("urlpre", FilesGroup.url(server, "")).put("first", first)));
        });
        server.register("getbeaufilteritems.php", request -> {
            request.account();
            JSONArray filters = new JSONArray();
            for (File group : asked(request, "first", entries(new File(server.dataDir(), "filter"), null))) {
                JSONArray items = new JSONArray();
                for (File zip : group == null ? new ArrayList<File>() : entries(group, ".zip")) {
                    items.put(new JSONObject().put("i", id(zip)).put("n", name(zip)).put("z", path(server, zip))
                            .put("v", stamp(zip))
                            .put("p", icon(server, zip)).put("cp", icon(server, zip)).put("a", 1).put("m", md5(zip)));
                }
                filters.put(items);
            }
            return ApiRequest.ok(new JSONObject().put("beaufilter", filters));
        });
        server.register("stickerindex.php", request -> {
            request.account();
            File dir = new File(server.dataDir(), "sticker");
            JSONArray first = new JSONArray(), second = new JSONArray();
            for (File flavor : entries(dir, null)) {
                first.put(new JSONObject().put("i", String.valueOf(id(flavor))).put("n", name(flavor)).put("p", icon(server, flavor)));
                JSONArray groups = new JSONArray();
                for (File group : entries(flavor, null)) {
                    groups.put(new JSONObject().put("i", String.valueOf(id(group))).put("v", String.valueOf(version(group)))
                            .put("n", name(group)).put("p", icon(server, group)));
                }
                second.put(groups);
            }
            return ApiRequest.ok(new JSONObject().put("stickervr", String.valueOf(version(dir))).put("urlpre", FilesGroup.url(server, ""))
                    .put("background", new JSONArray().put("sticker/background.png")).put("first", first).put("second", second));
        });
        server.register("getchangesticker.php", request -> {
            request.account();
            List<File> groups = new ArrayList<>();
            for (File flavor : entries(new File(server.dataDir(), "sticker"), null)) {
                groups.addAll(entries(flavor, null));
            }
            JSONArray stickers = new JSONArray();
            for (File group : asked(request, "second", groups)) {
                JSONArray items = new JSONArray();
                for (File png : group == null ? new ArrayList<File>() : entries(group, ".png")) {
                    items.put(new JSONObject().put("i", String.valueOf(id(png))).put("b", path(server, png))
                            .put("s", path(server, png)).put("n", name(png)));
                }
                stickers.put(items);
            }
            return ApiRequest.ok(new JSONObject().put("stickers", stickers));
        });
        server.register("music.php", request -> {
            request.account();
            JSONArray first = new JSONArray();
            List<File> categories = entries(new File(server.dataDir(), "music"), null);
            for (File category : categories) {
                first.put(new JSONObject().put("i", String.valueOf(id(category))).put("n", name(category)).put("r", String.valueOf(first.length())));
            }
            return ApiRequest.ok(new JSONObject().put("music", new JSONObject().put("urlpre", FilesGroup.url(server, ""))
                    .put("check", categories.isEmpty() ? "0" : String.valueOf(id(categories.get(0)))).put("first", first)));
        });
        server.register("musicv2.php", request -> {
            request.account();
            JSONArray music = new JSONArray();
            int page = request.body.optInt("page", 0);
            for (File category : entries(new File(server.dataDir(), "music"), null)) {
                List<File> songs = entries(category, ".mp3");
                for (int i = page * 20; id(category) == request.body.optInt("type") && i < Math.min(songs.size(), page * 20 + 20); i++) {
                    music.put(new JSONObject().put("i", String.valueOf(id(songs.get(i)))).put("n", name(songs.get(i)))
                            .put("f", path(server, songs.get(i))));
                }
            }
            return ApiRequest.ok(new JSONObject().put("music", music));
        });
        server.register("watermark.php", request -> {
            request.account();
            JSONArray marks = new JSONArray();
            for (File png : entries(new File(server.dataDir(), "watermark"), ".png")) {
                marks.put(new JSONObject().put("id", id(png)).put("url", FilesGroup.url(server, path(server, png))));
            }
            return ApiRequest.ok(new JSONObject().put("watermarks", marks));
        });
        server.register("customer/service", request -> {
            request.account();
            serviceMessages.add(request.body);
            return ApiRequest.json(new JSONObject().put("ret", 0).put("errmsg", "")
                    .put("data", String.valueOf(serviceMessages.size())).put("systime", String.valueOf(System.currentTimeMillis())));
        });
    }
}
