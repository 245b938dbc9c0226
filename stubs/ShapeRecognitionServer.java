/*
 * Stand-in for the shape recognition server that SecureShapeRecognition talks to; the real one cannot be had.
 * It speaks the protocol that MainActivity.AsyncUploadBitmaps and BitmapUtils fix, and keeps its drawings in memory:
 * - action=save: the part bitmap_stream holds drawing_count rotations of one drawing; they are stored as one drawing.
 * - action=query: the part holds the encrypted drawing and its grain; the drawing is recovered (a 2x2 block that
 *   differs from the grain is a stroke) and the stored drawing with the closest rotation is sent back.
 * Images are 1 bit a pixel (bit set = no stroke), low bit first, each padded to a whole byte. play_animation is
 * ignored: the stand-in has no display. Run: java stubs/ShapeRecognitionServer.java [port] (8642, as sever_url).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShapeRecognitionServer {
    // As image_width and image_height in src/main/res/values/integers.xml; the encrypted image is twice as wide and high.
    static final int IMAGE_WIDTH = 64;
    static final int IMAGE_HEIGHT = 64;

    private final List<boolean[][]> drawings = new ArrayList<boolean[][]>();
    private final HttpServer server;

    public ShapeRecognitionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        new ShapeRecognitionServer(port);
        System.out.println("Shape recognition stand-in listening on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = new HashMap<String, String>();
            String query = exchange.getRequestURI().getQuery();
            for (String pair : (query == null ? "" : query).split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
            byte[] stream = attachment(exchange, "bitmap_stream");
            int count = Integer.parseInt(params.get("drawing_count"));
            if ("save".equals(params.get("action"))) {
                boolean[][] rotations = unpack(stream, count, IMAGE_WIDTH * IMAGE_HEIGHT);
                int stored;
                synchronized (drawings) {
                    drawings.add(rotations);
                    stored = drawings.size();
                }
                answer(exchange, 200, ("Stored drawing " + stored + " (" + count + " rotations).\n").getBytes(StandardCharsets.UTF_8));
            } else if ("query".equals(params.get("action")) && count == 2) {
                boolean[][] images = unpack(stream, 2, 4 * IMAGE_WIDTH * IMAGE_HEIGHT);
                boolean[] drawing = decrypt(images[0], images[1]);
                boolean[] best = null;
                double bestScore = -1;
                synchronized (drawings) {
                    for (boolean[][] rotations : drawings) {
                        for (boolean[] rotation : rotations) {
                            double score = overlap(drawing, rotation);
                            if (score > bestScore) {
                                bestScore = score;
                                best = rotations[0];
                            }
                        }
                    }
                }
                if (best == null) {
                    answer(exchange, 404, "No drawings stored.\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    answer(exchange, 200, pack(best));
                }
            } else {
                answer(exchange, 400, "Unknown action or drawing count.\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            answer(exchange, 400, ("Bad request: " + e + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /* The content of the multipart/form-data part with the given name. */
    private static byte[] attachment(HttpExchange exchange, String name) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        int header = body.indexOf("name=\"" + name + "\"");
        int start = body.indexOf("\r\n\r\n", header) + 4;
        int end = body.lastIndexOf("\r\n--" + boundary + "--");
        if (header < 0 || start < 4 || end < start) {
            throw new IllegalArgumentException("no part named " + name);
        }
        return body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    /* Splits the stream into count images of the given pixel count; true marks a stroke pixel (bit clear). */
    private static boolean[][] unpack(byte[] stream, int count, int pixels) {
        int bytesPerImage = (pixels + 7) / 8;
        if (stream.length < count * bytesPerImage) {
            throw new IllegalArgumentException("expected " + count * bytesPerImage + " bytes, got " + stream.length);
        }
        boolean[][] images = new boolean[count][pixels];
        for (int k = 0; k < count; k++) {
            for (int i = 0; i < pixels; i++) {
                images[k][i] = (stream[k * bytesPerImage + i / 8] & (1 << (i % 8))) == 0;
            }
        }
        return images;
    }

    private static byte[] pack(boolean[] image) {
        byte[] bytes = new byte[(image.length + 7) / 8];
        for (int i = 0; i < image.length; i++) {
            if (!image[i]) bytes[i / 8] |= (byte) (1 << (i % 8));
        }
        return bytes;
    }

    /* Each drawing pixel covers a 2x2 block of the encrypted image; the block differs from the grain where there is a stroke. */
    private static boolean[] decrypt(boolean[] encrypted, boolean[] grain) {
        int width = 2 * IMAGE_WIDTH;
        boolean[] drawing = new boolean[IMAGE_WIDTH * IMAGE_HEIGHT];
        for (int i = 0; i < IMAGE_HEIGHT; i++) {
            for (int j = 0; j < IMAGE_WIDTH; j++) {
                int p = 2 * i * width + 2 * j;
                drawing[i * IMAGE_WIDTH + j] = encrypted[p] != grain[p] || encrypted[p + 1] != grain[p + 1]
                        || encrypted[p + width] != grain[p + width] || encrypted[p + width + 1] != grain[p + width + 1];
            }
        }
        return drawing;
    }

    /* Stroke pixels in both over stroke pixels in either: 1 for the same shape, 0 for shapes that never meet. */
    private static double overlap(boolean[] a, boolean[] b) {
        int both = 0, either = 0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] && b[i]) both++;
            if (a[i] || b[i]) either++;
        }
        return either == 0 ? 0 : (double) both / either;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
