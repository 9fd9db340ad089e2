/*
 * Part of the app server stand-in (AppServer): serves the files of its data folder under
 * /files/, for the URLs that its content lists hand out.
 */
package appserver;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

public class FilesGroup implements AppServer.Group {

    /** The URL that serves this file of the data folder. */
    public static String url(AppServer server, String relativePath) {
        return "https://" + server.hostAndPort() + "/files/" + relativePath;
    }

    @Override
    public void register(final AppServer server) {
        server.register("files/*", request -> {
            File file = new File(server.dataDir(), request.path.substring("files/".length()));
            if (!file.isFile() || !file.getCanonicalPath().startsWith(server.dataDir().getCanonicalPath())) {
                return new MockResponse().setResponseCode(404);
            }
            return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
        });
    }
}
