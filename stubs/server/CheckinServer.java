/*
 * Stand-in for the check-in server, which can't be had here. It answers the app's sync,
 * POST /proxy/<id>/token/<token> with the form field "json" = {"bookings":[...]}: a wrong proxy id or
 * token gets success false and a message; otherwise the reply holds the event and the resources of
 * the data file, and "transfered" lists the ids of the bookings received, which it also prints.
 *
 * Run: java -cp <gson jar> stubs/server/CheckinServer.java stubs/server/event.json [port]
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckinServer {

    /**
     * Each group takes exactly one path segment, and matches() needs the whole path to fit, with
     * an optional trailing slash: "/proxy/7/token/abc/" matches, but "/proxy/7/token/abc/x" does
     * not.
     */
    private static final Pattern PATH = Pattern.compile("/proxy/([^/]+)/token/([^/]+)/?");

    public static void main(String[] args) throws IOException {
        // The data file must hold a JSON object, since getAsJsonObject throws on anything else; it
        // is read once and shared by every request.
        JsonObject event = JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject();
        // With port 0 the system picks a free port, which is why the startup line asks the server
        // for its actual port.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        // Binds to the loopback address only, so only clients on the same host can reach it; a
        // backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One context on "/" takes every path, so answer does all routing itself.
        server.createContext("/", exchange -> answer(exchange, event));
        server.start();
        System.out.println("Check-in server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void answer(HttpExchange exchange, JsonObject event) throws IOException {
        Matcher matcher = PATH.matcher(exchange.getRequestURI().getPath());
        if (!exchange.getRequestMethod().equals("POST") || !matcher.matches()) {
            send(exchange, 404, "{\"success\":false,\"message\":\"Not found\"}");
            return;
        }
        JsonObject reply = new JsonObject();
        // Both sides are compared as strings, so a numeric proxy_id 42 in the data file matches
        // the path segment "42".
        if (!matcher.group(1).equals(event.get("proxy_id").getAsString())
                || !matcher.group(2).equals(event.get("token").getAsString())) {
            reply.addProperty("success", false);
            reply.addProperty("message", "Wrong proxy id or token");
            System.out.println("Refused " + exchange.getRequestURI().getPath().replaceAll("/token/.*", "/token/***"));
            // A refusal is still HTTP 200, with success false, and the request body is never read.
            send(exchange, 200, reply.toString());
            return;
        }
        JsonArray transfered = new JsonArray();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // The body is read as form-urlencoded: only fields starting with "json=" count, and the 5
        // characters of that prefix are cut before decoding. Several such fields all add their ids
        // to one list.
        for (String field : body.split("&")) {
            if (field.startsWith("json=")) {
                String json = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
                for (JsonElement booking : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("bookings")) {
                    System.out.println("Booking " + booking);
                    transfered.add(booking.getAsJsonObject().get("id"));
                }
            }
        }
        reply.addProperty("success", true);
        reply.add("event_id", event.get("event_id"));
        reply.add("event_title", event.get("event_title"));
        reply.add("ressources", event.get("ressources"));
        reply.add("transfered", transfered);
        System.out.println("Sent " + event.getAsJsonArray("ressources").size() + " resources, received "
                + transfered.size() + " bookings: " + transfered);
        send(exchange, 200, reply.toString());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The length is known in advance, so a fixed-length reply is sent, and closing the stream
        // in the try block ends the exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
