// Stand-in for the app's backend, for runs and tests on this machine (see SchedulerServer).
// This file plays Cloudinary, the app's image host: it takes the multipart upload that the
// cloudinary-http5 uploader posts to /v1_1/<cloud>/image/upload, keeps the bytes in memory, answers
// with Cloudinary's result fields, and serves the image back under .../upload/... paths.
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds uploaded files in a map keyed by public_id and answers Cloudinary-style upload and
 * delivery requests from that map. handle sends a POST to an upload endpoint to upload; it sends
 * other paths containing /upload/ to download, which looks up the stored bytes. Any cloud name in
 * the path is accepted, and it is not checked when the image is served back.
 */
final class Images {

    private static final Pattern UPLOAD = Pattern.compile("/v1_1/([^/]+)/(image|auto|raw|video)/upload/?");

    private static final class Asset {
        final byte[] bytes;
        final String format;

        Asset(byte[] bytes, String format) {
            this.bytes = bytes;
            this.format = format;
        }
    }

    private static final class Part {
        String filename;
        byte[] data = new byte[0];

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private final Map<String, Asset> assets = new ConcurrentHashMap<>();   // by public_id
    private final String base;

    Images(String base) {
        this.base = base;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher m = UPLOAD.matcher(path);
        if (ex.getRequestMethod().equals("POST") && m.matches()) {
            upload(ex, m.group(1));
        } else if (path.contains("/upload/")) {
            download(ex, path.substring(path.indexOf("/upload/") + "/upload/".length()));
        } else {
            SchedulerServer.send(ex, 404, "application/json", "{\"error\":{\"message\":\"Not found\"}}\n");
        }
    }

    private static void fail(HttpExchange ex, String message) throws IOException {
        SchedulerServer.send(ex, 400, "application/json", "{\"error\":{\"message\":" + JSONObject.quote(message) + "}}\n");
    }

    private void upload(HttpExchange ex, String cloud) throws IOException {
        Map<String, Part> form = multipart(SchedulerServer.read(ex), ex.getRequestHeaders().getFirst("Content-Type"));
        Part file = form.get("file");
        // The stub only checks that api_key and timestamp are present. Cloudinary also checks the
        // request signature against the account's secret and rejects signed uploads that carry a
        // wrong or missing signature.
        if (form.get("api_key") == null || form.get("timestamp") == null) {
            fail(ex, "Must supply api_key and timestamp");
            return;
        }
        if (file == null || file.filename == null || file.data.length == 0) {
            fail(ex, "Missing required parameter - file (a file part)");
            return;
        }
        byte[] bytes = file.data;
        String name = file.filename.replaceAll(".*[/\\\\]", "");
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        String format = ext;
        int width = 0;
        int height = 0;
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers != null && readers.hasNext()) {
                ImageReader r = readers.next();
                r.setInput(in);
                format = r.getFormatName().toLowerCase().replace("jpeg", "jpg");
                width = r.getWidth(0);
                height = r.getHeight(0);
                r.dispose();
            }
        } catch (IOException e) {
            width = 0;
        }
        // Bytes that no ImageIO reader recognises are still stored, under their file extension or
        // "bin". Cloudinary rejects such a file sent to an image upload endpoint as an invalid
        // image.
        if (format.isEmpty()) {
            format = "bin";
        }
        Part idPart = form.get("public_id");
        String publicId = idPart != null && !idPart.text().isEmpty() ? idPart.text() : Store.sha1(System.nanoTime() + name).substring(0, 20);
        long version = Store.now();
        // Assets live only in this map, so they are lost when the process exits, whereas
        // Cloudinary keeps uploads until they are deleted.
        assets.put(publicId, new Asset(bytes, format));
        String url = base + "/" + cloud + "/image/upload/v" + version + "/" + publicId + "." + format;
        try {
            JSONObject r = new JSONObject().put("asset_id", Store.sha1(publicId + version)).put("public_id", publicId)
                .put("version", version).put("version_id", Store.sha1("v" + version + publicId))
                .put("signature", Store.hex(digest("SHA-1", bytes))).put("width", width).put("height", height)
                .put("format", format).put("resource_type", "image").put("created_at", Instant.ofEpochSecond(version).toString())
                .put("tags", new JSONArray()).put("pages", 1).put("bytes", bytes.length).put("type", "upload")
                .put("etag", Store.hex(digest("MD5", bytes))).put("placeholder", false).put("url", url).put("secure_url", url)
                .put("original_filename", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            if (form.get("api_key") != null) {
                r.put("api_key", form.get("api_key").text());
            }
            SchedulerServer.send(ex, 200, "application/json; charset=utf-8", r.toString() + "\n");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static byte[] digest(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Size and crop segments (w_310/, h_400/, c_fill,w_90/) and the version are skipped, not applied. */
    private void download(HttpExchange ex, String rest) throws IOException {
        String[] segs = rest.split("/");
        String last = segs[segs.length - 1];
        String ext = last.contains(".") ? last.substring(last.lastIndexOf('.') + 1).toLowerCase() : "";
        segs[segs.length - 1] = last.contains(".") ? last.substring(0, last.lastIndexOf('.')) : last;
        Asset a = null;
        for (int k = 0; k < segs.length && a == null; k++) {
            a = assets.get(String.join("/", java.util.Arrays.copyOfRange(segs, k, segs.length)));
        }
        if (a == null) {
            SchedulerServer.send(ex, 404, "application/json", "{\"error\":{\"message\":\"Resource not found\"}}\n");
            return;
        }
        if (type(a.format).startsWith("image/") || !type(ext).startsWith("image/")) {
            SchedulerServer.send(ex, 200, type(a.format), a.bytes);
            return;
        }
        // A preview of a document: a plain card naming its format, since nothing here renders it.
        BufferedImage img = new BufferedImage(310, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(0, 0, 310, 400);
        g.setColor(Color.DARK_GRAY);
        g.drawString(a.format.toUpperCase(), 140, 200);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, ext.equals("png") ? "png" : "jpg", out);
        SchedulerServer.send(ex, 200, type(ext), out.toByteArray());
    }

    private static String type(String format) {
        switch (format) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "bmp": return "image/bmp";
            default: return "application/octet-stream";
        }
    }

    /** multipart/form-data fields by name. */
    private static Map<String, Part> multipart(byte[] body, String contentType) {
        Map<String, Part> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            return parts;
        }
        byte[] delim = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];   // a leading CRLF lets the first boundary match delim
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break;   // closing boundary
            }
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(data, delim, start);
            if (headersEnd < 0 || next < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                Part p = new Part();
                p.filename = file.find() ? file.group(1) : null;
                p.data = java.util.Arrays.copyOfRange(data, headersEnd + 4, next);
                parts.put(name.group(1), p);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
