// Stand-in for the background-removal server: GET <base>/removebg answers the quota "remaining/total"; POST with the multipart part "photo" answers the photo as PNG with its plain background (the border colour) made transparent, using one of the quota.
package io.calrivel.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

public class BackgroundRemovalServer {

    public static final String PATH = "/removebg";

    private final int total;
    private int remaining;
    private HttpServer server;
    /** Every call as "METHOD" and, for uploads, the photo bytes received. */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final List<byte[]> uploads = Collections.synchronizedList(new ArrayList<byte[]>());

    public BackgroundRemovalServer(int remaining, int total) {
        this.remaining = remaining;
        this.total = total;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int quota = args.length > 1 ? Integer.parseInt(args[1]) : 10;
        BackgroundRemovalServer s = new BackgroundRemovalServer(quota, quota);
        s.start(port);
        System.out.println("Background removal stand-in: " + s.baseUrl() + " (service " + s.baseUrl() + "removebg)");
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public synchronized BackgroundRemovalServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
        server.start();
        return this;
    }

    /** Serves its path on a server already running, so that one base URL reaches every service. */
    public synchronized BackgroundRemovalServer attach(HttpServer running) {
        running.createContext(PATH, this::handle);
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The base URL to store in the app's setting; the app adds "removebg". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized int remaining() {
        return remaining;
    }

    public List<String> calls() {
        return new ArrayList<>(calls);
    }

    public List<byte[]> uploads() {
        return new ArrayList<>(uploads);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex);
            String method = ex.getRequestMethod();
            calls.add(method);
            if ("GET".equals(method)) {
                String quota;
                synchronized (this) {
                    quota = remaining + "/" + total;
                }
                send(ex, 200, "text/plain", quota.getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(method)) {
                byte[] photo = photoPart(ex.getRequestHeaders().getFirst("Content-Type"), body);
                if (photo == null) {
                    send(ex, 400, "text/plain", "no photo part".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                uploads.add(photo);
                synchronized (this) {
                    if (remaining <= 0) {
                        send(ex, 403, "text/plain", "no quota left".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                }
                BufferedImage img = decode(photo);
                if (img == null) {
                    send(ex, 400, "text/plain", "unreadable image".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(removeBackground(img), "png", out);
                synchronized (this) {
                    remaining--;
                }
                send(ex, 200, "image/png", out.toByteArray());
            } else {
                send(ex, 405, "text/plain", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    /**
     * PNG and JPEG through ImageIO; other formats (the app sends WebP) through Android's decoder
     * when the server runs in the app's own process, as in the tests.
     */
    static BufferedImage decode(byte[] data) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img != null) return img;
        try {
            Class<?> factory = Class.forName("android.graphics.BitmapFactory");
            Object bmp = factory.getMethod("decodeByteArray", byte[].class, int.class, int.class)
                    .invoke(null, data, 0, data.length);
            if (bmp == null) return null;
            int w = (Integer) bmp.getClass().getMethod("getWidth").invoke(bmp);
            int h = (Integer) bmp.getClass().getMethod("getHeight").invoke(bmp);
            int[] pixels = new int[w * h];
            bmp.getClass().getMethod("getPixels", int[].class, int.class, int.class, int.class,
                    int.class, int.class, int.class).invoke(bmp, pixels, 0, w, 0, 0, w, h);
            img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            img.setRGB(0, 0, w, h, pixels, 0, w);
            return img;
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /**
     * The background is the colour of the top-left pixel; every pixel of about that colour that
     * is joined to the border becomes transparent, the rest keeps its colour, fully opaque.
     */
    static BufferedImage removeBackground(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                out.setRGB(x, y, img.getRGB(x, y) | 0xFF000000);
        int bg = img.getRGB(0, 0);
        boolean[] seen = new boolean[w * h];
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        for (int x = 0; x < w; x++) {
            queue.add(new int[]{x, 0});
            queue.add(new int[]{x, h - 1});
        }
        for (int y = 0; y < h; y++) {
            queue.add(new int[]{0, y});
            queue.add(new int[]{w - 1, y});
        }
        while (!queue.isEmpty()) {
            int[] p = queue.poll();
            int x = p[0], y = p[1];
            if (x < 0 || y < 0 || x >= w || y >= h || seen[y * w + x]) continue;
            seen[y * w + x] = true;
            if (!close(img.getRGB(x, y), bg)) continue;
            out.setRGB(x, y, 0);
            queue.add(new int[]{x + 1, y});
            queue.add(new int[]{x - 1, y});
            queue.add(new int[]{x, y + 1});
            queue.add(new int[]{x, y - 1});
        }
        return out;
    }

    private static boolean close(int a, int b) {
        for (int shift = 0; shift <= 16; shift += 8)
            if (Math.abs(((a >> shift) & 0xFF) - ((b >> shift) & 0xFF)) > 24) return false;
        return true;
    }

    /** The content of the multipart part named "photo", or null. */
    static byte[] photoPart(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0) return null;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
            if (next < 0) return null;
            if (headers.contains("name=\"photo\"")) {
                byte[] part = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, part, 0, part.length);
                return part;
            }
            start = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++)
                if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = ex.getRequestBody().read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
        }
    }
}
