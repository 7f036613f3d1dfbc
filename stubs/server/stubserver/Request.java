// Local stand-in of the app's web API: one incoming request, with its parameters merged from the
// query string, an url-encoded body and multipart text parts, and its multipart file parts.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Request {

    /** A multipart part that carried a file name. */
    static final class Part {
        final String name, filename, type;
        final byte[] data;

        Part(String name, String filename, String type, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.type = type;
            this.data = data;
        }
    }

    final Map<String, String> params = new LinkedHashMap<>();
    final List<Part> files = new ArrayList<>();

    /** The parameter's value, "" when it was not sent. */
    String get(String name) {
        return params.getOrDefault(name, "");
    }

    static Request read(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.addEncoded(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            r.addMultipart(body, attr(type, "boundary"));
        } else if (body.length > 0) {
            r.addEncoded(new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    static String decode(String s) {
        try {
            // URLDecoder throws IllegalArgumentException on a malformed escape. In that case the
            // whole value is kept undecoded, so a '+' in it stays a '+' instead of becoming a
            // space.
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // a stray '%' (the client sends some values unencoded)
        }
    }

    private void addEncoded(String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            // A pair with no '=' or with an empty name is dropped. A repeated name keeps its last
            // value, so a body field replaces a query field of the same name.
            if (eq > 0) params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    private void addMultipart(byte[] body, String boundary) {
        if (boundary == null) return;
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter may open the body without the leading CRLF.
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            int start = pos + delim.length - 2;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2; // CRLF after the delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            addPart(new String(body, start, headEnd - start, StandardCharsets.UTF_8),
                    Arrays.copyOfRange(body, headEnd + 4, next));
            pos = next + 2;
        }
    }

    private void addPart(String headers, byte[] data) {
        String disposition = "", type = "";
        for (String line : headers.split("\r\n")) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-disposition:")) disposition = line;
            if (lower.startsWith("content-type:")) type = line.substring(13).trim();
        }
        String name = attr(disposition, "name");
        String filename = attr(disposition, "filename");
        if (name == null) return;
        if (filename != null) {
            files.add(new Part(name, filename, type, data));
        } else {
            String cs = attr(type, "charset");
            Charset charset = StandardCharsets.UTF_8;
            try {
                if (cs != null) charset = Charset.forName(cs);
            } catch (IllegalArgumentException ignored) {
                // unknown charset: keep UTF-8
            }
            params.put(name, new String(data, charset));
        }
    }

    /** The value of {@code key=value} or {@code key="value"} in a header such as Content-Type. */
    static String attr(String header, String key) {
        // Only a key at the start or after ';' matches, so "name" does not match inside
        // "filename=". A quoted value comes from group 2 and a bare one from group 1.
        Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + key + "=(\"([^\"]*)\"|[^;\\s]*)").matcher(header);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
