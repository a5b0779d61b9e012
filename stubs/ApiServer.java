// Stand-in for the site's API (http://mobile.example/API/), which can't be had here: a small HTTP
// server on this machine with the two calls the app makes, Push and setPush, over the messages of a
// JSON file that its user gives. It points the JVM's HTTP at itself (http.proxyHost/http.proxyPort),
// so the app's URLs stay as they are and no request leaves this machine.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer {
    private final HttpServer server;
    // each message: {"id", "SEQ", "TITLE", "CONTENTS"}
    private final JSONArray messages;
    // "id seq" of each message marked sent by setPush
    private final Set<String> sent = new HashSet<>();

    public ApiServer(File messagesFile) throws Exception {
        messages = new JSONArray(new String(Files.readAllBytes(messagesFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/API/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String api = exchange.getRequestURI().getPath().substring("/API/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONArray value = new JSONArray();
        int status = 200;
        try {
            JSONObject post = new JSONObject(body);
            String id = post.getString("id");
            if (api.equals("Push")) {
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject message = messages.getJSONObject(i);
                    if (message.getString("id").equals(id) && !sent.contains(id + " " + message.getString("SEQ")))
                        value.put(message);
                }
            } else if (api.equals("setPush")) {
                sent.add(id + " " + post.getString("seq"));
            } else {
                status = 404;
            }
        } catch (Exception ex) {
            status = 400;
        }
        System.out.println("API " + api + " " + body + " -> " + status + " " + value);
        byte[] answer = ("{\"value\":" + value + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
