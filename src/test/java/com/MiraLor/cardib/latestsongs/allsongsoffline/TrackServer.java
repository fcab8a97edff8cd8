/*
 * Serves in-memory byte arrays, keyed by request path, from a local HTTP server, and builds
 * 1000-byte test tracks with an optional trailing tag. Tests build the server, get addresses from
 * url, and call stop to free the port.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/** Track files, and an HTTP server for them on 127.0.0.1 (ephemeral port); unknown paths get 404. */
final class TrackServer {
    private final HttpServer server;

    /** With ranges, "Range: bytes=-n" gets the last n bytes (206); without, the whole file (200). */
    TrackServer(boolean ranges, Map<String, byte[]> files) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // An absent path yields an empty array, which also triggers 404, so a path mapped to
            // zero bytes gets 404 too.
            byte[] body = files.getOrDefault(exchange.getRequestURI().getPath(), new byte[0]);
            String range = exchange.getRequestHeaders().getFirst("Range");
            int status = body.length == 0 ? 404 : 200;
            if (status == 200 && ranges && range != null && range.startsWith("bytes=-")) {
                // substring(7) skips "bytes=-". For a 1000-byte file, "bytes=-128" copies indices
                // 872 to 999, and an n above the length is clamped to the whole file.
                body = Arrays.copyOfRange(body, Math.max(0, body.length - Integer.parseInt(range.substring(7))), body.length);
                status = 206;
            }
            // A length of -1 tells the server that no body follows.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        // Port 0 let the OS pick a port, so the real one is read back from the bound address.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    /** 1000 bytes; if tagged, the last 128 are an ID3v1 tag: Title, Artist, Album, 1999, Comment, Rock. */
    static byte[] track(boolean tagged) {
        byte[] file = new byte[1000];
        if (tagged) {
            String[] fields = {"TAG", "Title", "Artist", "Album", "1999", "Comment"};
            // Offsets count from 872, the start of the last 128 bytes, so Title lands at 875 and
            // Artist at 905.
            int[] offsets = {0, 3, 33, 63, 93, 97};
            for (int i = 0; i < fields.length; i++)
                put(file, 872 + offsets[i], fields[i]);
            file[999] = 17;
        }
        return file;
    }

    static void put(byte[] file, int offset, String text) {
        // ISO-8859-1 gives one byte per character, and the text is copied whole, so text longer
        // than its slot runs into the next field.
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, file, offset, bytes.length);
    }
}
