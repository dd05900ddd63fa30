/*
 * Stand-in for the app's own web server (not the real service): one HTTP request as the stand-in
 * sees it (host, path, query and form parameters, multipart/form-data parts, cookies), and the
 * answer it builds.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Req {

    /** One uploaded file of a multipart/form-data body. */
    static final class FilePart {
        final String fileName;
        final String contentType;
        final byte[] data;

        FilePart(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** The answer: status, content type, body and extra headers. */
    static final class Resp {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Resp text(String s) {
            return new Resp(200, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Resp json(Object o) {
            return new Resp(200, "application/json; charset=UTF-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
        }

        static Resp html(String s) {
            return new Resp(200, "text/html; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Resp image(String contentType, byte[] data) {
            return new Resp(200, contentType, data);
        }

        static Resp notFound() {
            return new Resp(404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
        }

        Resp header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    final String method;
    final String host;
    final String path;
    final Map<String, List<String>> params = new LinkedHashMap<>();
    final Map<String, FilePart> files = new LinkedHashMap<>();
    final Map<String, String> cookies = new LinkedHashMap<>();

    private Req(String method, String host, String path) {
        this.method = method;
        this.host = host;
        this.path = path;
    }

    static Req read(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "";
        }
        host = host.toLowerCase(Locale.ROOT);
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(']') < colon) {
            host = host.substring(0, colon);
        }
        Req r = new Req(ex.getRequestMethod().toUpperCase(Locale.ROOT), host, ex.getRequestURI().getRawPath());
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            r.addUrlEncoded(rawQuery, StandardCharsets.UTF_8);
        }
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && type != null) {
            String lower = type.toLowerCase(Locale.ROOT);
            if (lower.startsWith("application/x-www-form-urlencoded")) {
                Charset cs = charsetOf(type, StandardCharsets.UTF_8);
                r.addUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), cs);
            } else if (lower.startsWith("multipart/form-data")) {
                r.parseMultipart(body, headerParam(type, "boundary"));
            }
        }
        List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String h : cookieHeaders) {
                for (String pair : h.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        r.cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
        }
        return r;
    }

    /** The first value of a parameter, or null when the request has none. */
    String param(String name) {
        List<String> l = params.get(name);
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    /** The first value of a parameter, or def when it is missing. */
    String param(String name, String def) {
        String v = param(name);
        return v == null ? def : v;
    }

    /** The trimmed value, "" when missing. */
    String trimmed(String name) {
        String v = param(name);
        return v == null ? "" : v.trim();
    }

    boolean has(String name) {
        return params.containsKey(name);
    }

    private void add(String name, String value) {
        params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    private void addUrlEncoded(String s, Charset cs) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            add(decode(k, cs), decode(v, cs));
        }
    }

    private static String decode(String s, Charset cs) {
        try {
            return URLDecoder.decode(s, cs);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The value of a parameter of a header such as Content-Type ("boundary", "charset", "name"). */
    static String headerParam(String header, String name) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static Charset charsetOf(String contentType, Charset def) {
        String cs = contentType == null ? null : headerParam(contentType, "charset");
        if (cs == null) {
            return def;
        }
        try {
            return Charset.forName(cs);
        } catch (Exception e) {
            return def;
        }
    }

    /** multipart/form-data as the app's MultipartEntityBuilder writes it (CRLF line ends). */
    private void parseMultipart(byte[] body, String boundary) {
        if (boundary == null) {
            return;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                return; // closing delimiter
            }
            // skip the CRLF after the delimiter
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int end = indexOf(body, next, start);
            if (end < 0) {
                return;
            }
            parsePart(body, start, end);
            pos = end + 2;
        }
    }

    private void parsePart(byte[] body, int start, int end) {
        byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int headerEnd = indexOf(body, sep, start);
        if (headerEnd < 0 || headerEnd > end) {
            return;
        }
        String headerText = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        String name = null;
        String fileName = null;
        String contentType = null;
        for (String line : headerText.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String hn = line.substring(0, colon).trim();
            String hv = line.substring(colon + 1).trim();
            if (hn.equalsIgnoreCase("Content-Disposition")) {
                name = headerParam(hv, "name");
                fileName = headerParam(hv, "filename");
            } else if (hn.equalsIgnoreCase("Content-Type")) {
                contentType = hv;
            }
        }
        if (name == null) {
            return;
        }
        int dataStart = headerEnd + sep.length;
        byte[] data = new byte[end - dataStart];
        System.arraycopy(body, dataStart, data, 0, data.length);
        if (fileName != null) {
            files.put(name, new FilePart(fileName, contentType, data));
        } else {
            add(name, new String(data, charsetOf(contentType, StandardCharsets.UTF_8)));
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
