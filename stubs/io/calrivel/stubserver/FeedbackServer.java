// Stand-in for the feedback REST server (FeedbackService: POST <base URL>feedback): keeps each feedback it receives and answers {"message": ...}.
package io.calrivel.stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Listens on 127.0.0.1. A POST to /feedback whose JSON carries a reCAPTCHA token and a non-blank
 * feedback is kept and answered 200 {"message": RECEIVED}; anything else is answered 422 with the
 * reason as "message" (the text the app shows on a failed send). Point the app at it by saving
 * http://127.0.0.1:PORT/ on the base-URL screen.
 */
public class FeedbackServer {

    public static final String RECEIVED = "Thank you, your feedback was received.";

    private final List<JsonObject> received = Collections.synchronizedList(new ArrayList<JsonObject>());
    private HttpServer server;

    /** Starts listening; port 0 picks a free port. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/feedback", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public HttpServer httpServer() {
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The feedback kept so far, oldest first (the request JSON as sent). */
    public List<JsonObject> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        int code;
        String message;
        JsonObject feedback = null;
        try {
            feedback = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            // not JSON
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
            message = "Use POST.";
        } else if (feedback == null) {
            code = 400;
            message = "The request is not JSON.";
        } else if (text(feedback, "recaptchaToken").isEmpty()) {
            code = 422;
            message = "The reCAPTCHA check failed.";
        } else if (text(feedback, "feedback").trim().isEmpty()) {
            code = 422;
            message = "The feedback is empty.";
        } else {
            received.add(feedback);
            System.out.println("feedback " + received.size() + ": " + body);
            code = 200;
            message = RECEIVED;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("message", message);
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        return bytes.toByteArray();
    }

    /** Runs the server by hand: java ... io.calrivel.stubserver.FeedbackServer [port] (default 8089). */
    public static void main(String[] args) throws IOException {
        FeedbackServer server = new FeedbackServer();
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Feedback server on http://127.0.0.1:" + port + "/");
    }
}
