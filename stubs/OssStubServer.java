/*
 * OSS stand-in for tests and the example, not a real OSS server: a plain HTTP server on a loopback
 * port, on the JDK alone, that answers the path-style requests OssObjectOperator sends (initiate,
 * upload part, complete and abort a multipart upload, get, delete, batch delete) and keeps the objects'
 * bytes in memory. It checks no signatures. Run: java stubs/OssStubServer.java <port>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OssStubServer {

    private static final Pattern PART_NUMBER = Pattern.compile("<PartNumber>(\\d+)</PartNumber>");
    private static final Pattern KEY = Pattern.compile("<Key>(.*?)</Key>");

    /** Objects by "bucket/key". */
    private static final Map<String, byte[]> OBJECTS = new ConcurrentHashMap<>();
    /** Parts of the open multipart uploads, by upload id and part number. */
    private static final Map<String, Map<Integer, byte[]>> UPLOADS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            }
        });
        server.start();
        System.out.println("OSS stand-in listening on " + server.getAddress());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // The bucket is taken from the path and never checked. Real OSS answers NoSuchBucket for a
        // bucket that does not exist, while here any bucket is accepted.
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();
        if ("POST".equals(method) && query.containsKey("uploads")) {
            String uploadId = UUID.randomUUID().toString();
            UPLOADS.put(uploadId, new ConcurrentHashMap<>());
            respondXml(exchange, 200, "<InitiateMultipartUploadResult><Bucket>" + bucketOf(path) + "</Bucket><Key>"
                    + keyOf(path) + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
        } else if ("PUT".equals(method) && query.containsKey("uploadId")) {
            Map<Integer, byte[]> parts = UPLOADS.get(query.get("uploadId"));
            if (parts == null) {
                respondError(exchange, 404, "NoSuchUpload", query.get("uploadId"));
                return;
            }
            parts.put(Integer.parseInt(query.get("partNumber")), body);
            exchange.getResponseHeaders().add("ETag", '"' + md5(body) + '"');
            respond(exchange, 200, new byte[0]);
        } else if ("POST".equals(method) && query.containsKey("uploadId")) {
            Map<Integer, byte[]> parts = UPLOADS.remove(query.get("uploadId"));
            if (parts == null) {
                respondError(exchange, 404, "NoSuchUpload", query.get("uploadId"));
                return;
            }
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            Matcher partNumbers = PART_NUMBER.matcher(new String(body, StandardCharsets.UTF_8));
            while (partNumbers.find()) {
                // Only the part numbers in the completion list are read, and the ETags are
                // ignored. Real OSS rejects parts whose ETag does not match with InvalidPart.
                content.write(parts.get(Integer.parseInt(partNumbers.group(1))));
            }
            OBJECTS.put(path, content.toByteArray());
            respondXml(exchange, 200, "<CompleteMultipartUploadResult><Bucket>" + bucketOf(path) + "</Bucket><Key>"
                    + keyOf(path) + "</Key><ETag>\"" + md5(content.toByteArray()) + "\"</ETag>"
                    + "</CompleteMultipartUploadResult>");
        } else if ("POST".equals(method) && query.containsKey("delete")) {
            StringBuilder deleted = new StringBuilder("<DeleteResult>");
            Matcher keys = KEY.matcher(new String(body, StandardCharsets.UTF_8));
            while (keys.find()) {
                OBJECTS.remove(bucketOf(path) + "/" + keys.group(1));
                deleted.append("<Deleted><Key>").append(keys.group(1)).append("</Key></Deleted>");
            }
            respondXml(exchange, 200, deleted.append("</DeleteResult>").toString());
        } else if ("GET".equals(method)) {
            // Range headers are ignored and the whole object is always sent. Real OSS serves the
            // requested range.
            byte[] content = OBJECTS.get(path);
            if (content == null) {
                respondError(exchange, 404, "NoSuchKey", path);
                return;
            }
            exchange.getResponseHeaders().add("ETag", '"' + md5(content) + '"');
            respond(exchange, 200, content);
        } else if ("DELETE".equals(method) && query.containsKey("uploadId")) {
            // An unknown upload id still gets 204 here, whereas OSS answers 404 NoSuchUpload.
            UPLOADS.remove(query.get("uploadId"));
            respond(exchange, 204, null);
        } else if ("DELETE".equals(method)) {
            OBJECTS.remove(path);
            respond(exchange, 204, null);
        } else {
            // A plain PUT without uploadId and HEAD both land here with 405. Real OSS supports
            // simple PutObject and HeadObject.
            respondError(exchange, 405, "MethodNotAllowed", method + " " + path);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new ConcurrentHashMap<>();
        if (rawQuery != null) {
            for (String param : rawQuery.split("&")) {
                String[] pair = param.split("=", 2);
                query.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
        }
        return query;
    }

    private static String bucketOf(String path) {
        return path.split("/", 2)[0];
    }

    private static String keyOf(String path) {
        return path.substring(path.indexOf('/') + 1);
    }

    private static String md5(byte[] content) {
        try {
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void respondError(HttpExchange exchange, int status, String code, String message)
            throws IOException {
        respondXml(exchange, status, "<Error><Code>" + code + "</Code><Message>" + message + "</Message>"
                + "<RequestId>" + UUID.randomUUID() + "</RequestId><HostId>localhost</HostId></Error>");
    }

    private static void respondXml(HttpExchange exchange, int status, String xml) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        respond(exchange, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, byte[] content) throws IOException {
        exchange.getResponseHeaders().add("x-oss-request-id", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, content == null ? -1 : content.length == 0 ? -1 : content.length);
        if (content != null && content.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        }
    }

}
