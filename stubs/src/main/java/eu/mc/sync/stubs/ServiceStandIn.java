// Stand-in (stubs/) for the MC-Sync service, which bridges servers to Discord and can't be had here.
// It listens on loopback, prints each event and reply, and sends typed lines down every open stream.
package eu.mc.sync.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class ServiceStandIn {

    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final List<OutputStream> streams = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final HttpServer http;

    public ServiceStandIn(int port, String token) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/v1/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
            } else if (path.equals("/v1/stream")) {
                exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
                exchange.sendResponseHeaders(200, 0);
                streams.add(exchange.getResponseBody());
                return;
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println(path.substring(4) + ": " + body);
                received.add(body);
                exchange.sendResponseHeaders(204, -1);
            }
            exchange.close();
        });
        http.start();
    }

    /** Arguments: the token, optionally the port. Typed lines follow. */
    public static void main(String[] args) throws IOException {
        ServiceStandIn service = new ServiceStandIn(args.length > 1 ? Integer.parseInt(args[1]) : 8080, args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                System.out.println("sent to " + service.send(line) + " stream(s)");
            } catch (RuntimeException e) {
                System.out.println("chat <author> <text> | command <line> | status | stats | icon | update <version> <url>");
            }
        }
    }

    public int send(String line) {
        String[] words = line.trim().split(" ", 3);
        JsonObject message = new JsonObject();
        message.addProperty("type", words[0]);
        switch (words[0]) {
            case "chat" -> {
                message.addProperty("author", words[1]);
                message.addProperty("message", words[2]);
            }
            case "command" -> {
                message.addProperty("id", ids.incrementAndGet());
                message.addProperty("command", line.trim().substring(8));
            }
            case "status", "stats", "icon" -> message.addProperty("id", ids.incrementAndGet());
            case "update" -> {
                message.addProperty("version", words[1]);
                message.addProperty("url", words[2]);
            }
            default -> throw new IllegalArgumentException();
        }
        byte[] data = ("data: " + message + "\n\n").getBytes(StandardCharsets.UTF_8);
        for (OutputStream stream : streams) {
            try {
                stream.write(data);
                stream.flush();
            } catch (IOException e) {
                streams.remove(stream);
            }
        }
        return streams.size();
    }

    public void stop() {
        for (OutputStream stream : streams) {
            try {
                stream.close();
            } catch (IOException e) {
                // already gone
            }
        }
        streams.clear();
        http.stop(0);
    }
}
