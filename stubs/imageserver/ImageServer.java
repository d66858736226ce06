// Stand-in for the image web server behind the app's upload URLs (demoUpload_URL, uapqaUpload_URL,
// liveUpload_URL), which ImageUploader POSTs to: a small working replacement on the JDK's own
// com.sun.net.httpserver.HttpServer, bound to 127.0.0.1 only.
//
// A POST (any path) carries the raw file as its body and the file's name in the "fileName" header
// ("fileSize" is sent too and not needed). The body is stored under that name in the folder and the
// reply is the one line "UPLOAD DONE". A missing name, or one that could leave the folder ('/', '\',
// "..", a NUL), gets 400; any other method 405; a failed write 500 (the file is then not kept).
//
// Run:  java stubs/imageserver/ImageServer.java <port> <folder>     (port 0 picks a free port)
// In a test:  ImageServer s = new ImageServer(folder); int port = s.start(0); ... s.stop();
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
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class ImageServer {

    private final Path folder;
    private HttpServer server;

    /** Files are stored directly in this folder, which is made if missing. */
    public ImageServer(File folder) {
        this.folder = folder.toPath().toAbsolutePath().normalize();
    }

    /** Starts listening on 127.0.0.1 at this port (0 for any free port); returns the bound port. */
    public synchronized int start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        Files.createDirectories(folder);
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", this::handle);
        s.start();
        server = s;
        return s.getAddress().getPort();
    }

    /** Stops listening; exchanges in progress are not waited for. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                reply(exchange, 405, "only POST");
                return;
            }
            Path target = target(exchange.getRequestHeaders().getFirst("fileName"));
            if (target == null) {
                reply(exchange, 400, "bad fileName");
                return;
            }
            Path part = Files.createTempFile(folder, ".upload-", ".part");
            try {
                try (InputStream body = exchange.getRequestBody()) {
                    Files.copy(body, part, StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                Files.deleteIfExists(part);
                reply(exchange, 500, "store failed");
                return;
            }
            reply(exchange, 200, "UPLOAD DONE");
        } finally {
            exchange.close();
        }
    }

    /** The file in the folder for this name, or null when the name is missing or could leave it. */
    private Path target(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\")
                || name.contains("..") || name.indexOf('\0') >= 0) {
            return null;
        }
        try {
            Path target = folder.resolve(name).normalize();
            return folder.equals(target.getParent()) ? target : null;
        } catch (InvalidPathException e) {
            return null;
        }
    }

    private static void reply(HttpExchange exchange, int code, String line) throws IOException {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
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
        int port = imageServer.start(Integer.parseInt(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(imageServer::stop));
        System.out.println("ImageServer on http://127.0.0.1:" + port + "/ storing in " + imageServer.folder);
    }
}
