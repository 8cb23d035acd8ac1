// Stand-in for the app's update release feed, a server the code does not name (BuildConfig.UPDATE_FEED
// points at it): serves the files of one folder over HTTP on this machine, the release file
// (release.json: version, notes, apk) and the APK it names.
// Run: java stubs/feed/FeedServer.java <folder> <port>; the tests start it with FeedServer.start.

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class FeedServer {
    public static HttpServer start(File folder, int port) throws IOException {
        File root = folder.getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try {
                File f = new File(root, ex.getRequestURI().getPath()).getCanonicalFile();
                // Only files inside the folder are served.
                if (!f.toPath().startsWith(root.toPath()) || !f.isFile()) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                ex.getResponseHeaders().set("Content-Type",
                    f.getName().endsWith(".json") ? "application/json" : "application/vnd.android.package-archive");
                ex.sendResponseHeaders(200, f.length());
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(f.toPath(), out);
                }
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + args[1] + "/");
    }
}
