/*
 * Stand-in for the update server and the location-by-IP service, on 127.0.0.1, for runs and tests
 * on this machine. It serves from a data folder given at its start:
 *   POST /update/check   {"code":200,"rows":[...]} with the rows of update.json (AsFile)
 *   POST /app/delete     {"code":200,"rows":[...]} with the rows of delete.json (AsDelApp)
 *   POST /device/report  keeps the report, one line each, in reports.jsonl of the data folder
 *   GET  /location       the line of location.properties named by the caller's IP address
 *   GET  /files/NAME     the file files/NAME
 * Alone: java stubs/StubServer.java DATA_FOLDER [PORT]   (the app's default port is 8099)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {
    /** Each request, as "METHOD /path body". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Path data;
    private final HttpServer server;

    public StubServer(Path data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private byte[] rows(String name) throws IOException {
        Path file = data.resolve(name);
        String rows = Files.exists(file) ? Files.readString(file) : "[]";
        return ("{\"code\":200,\"rows\":" + rows.trim() + "}").getBytes(StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body));
        byte[] answer = null;
        if (path.equals("/update/check")) {
            answer = rows("update.json");
        } else if (path.equals("/app/delete")) {
            answer = rows("delete.json");
        } else if (path.equals("/device/report")) {
            Files.writeString(data.resolve("reports.jsonl"), body + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer = "{\"code\":200}".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/location")) {
            Properties locations = new Properties();
            Path file = data.resolve("location.properties");
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    locations.load(reader);
                }
            }
            String location = locations.getProperty(exchange.getRemoteAddress().getAddress().getHostAddress());
            answer = location == null ? null : location.getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/files/")) {
            Path file = data.resolve(path.substring(1)).normalize();
            answer = file.startsWith(data.resolve("files")) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        }
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
        if (answer != null) {
            exchange.getResponseBody().write(answer);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8099;
        new StubServer(Path.of(args[0]), port);
        System.out.println("stand-in server on http://127.0.0.1:" + port + "/ from " + args[0]);
    }
}
