// Stand-in for the image web server behind the app's upload URLs (demoUpload_URL, uapqaUpload_URL,
// liveUpload_URL), which ImageUploader POSTs to: a small working replacement on the JDK's own
// com.sun.net.httpserver.HttpServer, bound to 127.0.0.1 only.
//
// A POST (any path) carries the raw file as its body and the file's name in the "fileName" header
// ("fileSize" is sent too and not needed). The body is stored under that name in the folder and the
// reply is the one line "UPLOAD DONE".
//
// Run:  java stubs/imageserver/ImageServer.java <port> <folder>
// In a test:  ImageServer s = new ImageServer(folder); s.start(port); ... s.stop();
package imageserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class ImageServer {

    private final Path folder;
    private HttpServer server;

    /** Files are stored directly in this folder, which is made if missing. */
    public ImageServer(File folder) {
        this.folder = folder.toPath().toAbsolutePath();
    }

    /** Starts listening on 127.0.0.1 at this port. */
    public void start(int port) throws IOException {
        Files.createDirectories(folder);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Stops listening; exchanges in progress are not waited for. */
    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            Files.copy(body, folder.resolve(exchange.getRequestHeaders().getFirst("fileName")),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        byte[] bytes = "UPLOAD DONE\n".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java ImageServer.java <port> <folder>");
            System.exit(2);
        }
        ImageServer imageServer = new ImageServer(new File(args[1]));
        imageServer.start(Integer.parseInt(args[0]));
        System.out.println("ImageServer on http://127.0.0.1:" + args[0] + "/ storing in " + imageServer.folder);
    }
}
