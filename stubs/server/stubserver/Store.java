// Local stand-in of the app's web API: the state it keeps in memory (accounts, lists, members, mails
// and chat posts, albums, photos, comments, settings, served files, recorded calls), seeded from
// stubs/server/data.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {

    static final ZoneId JST = ZoneId.of("Asia/Tokyo");
    /**
     * The offset is written as fixed text. This fits JST, which has no daylight saving, and every
     * stored time comes from that zone (see now).
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'+09:00'");
    private static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    static final class User {
        String id, email, password, name, phrase, key;
        Map<String, String> icon;
    }

    static final class Attachment {
        String title, url, type;
    }

    static final class Topic {
        int seq, resCount;
        String topicId, subject, body, authorId;
        LocalDateTime date;
        final List<Attachment> attachments = new ArrayList<>();
        final Map<String, String> action = new LinkedHashMap<>();
    }

    static final class Comment {
        String userId, body;
        LocalDateTime time;
    }

    static final class Photo {
        String id, title, description, userId, url;
        int width, height, size;
        LocalDateTime time;
        final List<Comment> comments = new ArrayList<>();
    }

    static final class Album {
        String id, title;
        LocalDateTime updated;
        final List<Photo> photos = new ArrayList<>(); // oldest first
    }

    static final class Ml {
        String localPart, name, shareRule;
        Map<String, String> icon;
        LocalDateTime updated;
        final Map<String, String> members = new LinkedHashMap<>(); // user id -> admin|assistant|member|guest
        final Map<String, String> delivery = new HashMap<>();       // user id -> delivery address code
        final List<Topic> topics = new ArrayList<>();               // sequence n at index n-1
        final List<Album> albums = new ArrayList<>();               // the default album first
    }

    static final class FileEntry {
        final byte[] bytes;
        final String type;

        FileEntry(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    final String origin;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> keys = new HashMap<>(); // ak -> user id
    final Map<String, Ml> mls = new LinkedHashMap<>();
    final Map<String, FileEntry> files = new HashMap<>();
    final Map<String, List<Map<String, String>>> recorded = new HashMap<>(); // push, aaid, invite
    private int lastTopicId, lastUserId, lastAlbumId, lastPhotoId, colours;
    private final SecureRandom random = new SecureRandom();

    Store(String origin, Path data) throws IOException {
        this.origin = origin;
        JsonObject root;
        try (Reader in = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (JsonElement e : root.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            // addUser parses each id with Integer.parseInt, so a non-numeric user_id in the data
            // file makes the constructor throw NumberFormatException.
            User user = addUser(u.get("email").getAsString(), s(u, "name"), s(u, "phrase_part"), u.get("user_id").getAsString());
            user.password = s(u, "password");
            if (u.has("key")) {
                user.key = u.get("key").getAsString();
                keys.put(user.key, user.id);
            }
        }
        for (JsonElement e : root.getAsJsonArray("lists")) {
            JsonObject l = e.getAsJsonObject();
            Ml ml = new Ml();
            ml.localPart = l.get("local_part").getAsString();
            ml.name = l.get("name").getAsString();
            ml.shareRule = l.has("share_rule_code") ? l.get("share_rule_code").getAsString() : "0";
            ml.updated = LocalDateTime.parse(l.get("created").getAsString());
            ml.icon = icons("ml_" + ml.localPart, false);
            l.getAsJsonObject("members").entrySet().forEach(m -> ml.members.put(m.getKey(), m.getValue().getAsString()));
            if (l.has("delivery")) {
                l.getAsJsonObject("delivery").entrySet().forEach(m -> ml.delivery.put(m.getKey(), m.getValue().getAsString()));
            }
            mls.put(ml.localPart, ml);
            for (JsonElement me : l.getAsJsonArray("mails")) {
                JsonObject m = me.getAsJsonObject();
                // Mails are added in file order, so in_reply_to can only name an earlier sequence.
                // An unknown user_id gives a null author, and addTopic then throws
                // NullPointerException.
                Topic t = addTopic(ml, users.get(m.get("user_id").getAsString()), m.get("subject").getAsString(),
                        m.get("body").getAsString(), s(m, "in_reply_to"), LocalDateTime.parse(m.get("date").getAsString()));
                if (m.has("action")) {
                    m.getAsJsonObject("action").entrySet().forEach(a -> t.action.put(a.getKey(), a.getValue().getAsString()));
                }
                if (m.has("attachments")) {
                    for (JsonElement ae : m.getAsJsonArray("attachments")) {
                        JsonObject a = ae.getAsJsonObject();
                        String title = a.get("title").getAsString();
                        byte[] bytes = a.has("text") ? a.get("text").getAsString().getBytes(StandardCharsets.UTF_8)
                                : png(320, 240, 't', nextColour());
                        addAttachment(t, title, bytes);
                    }
                }
            }
            JsonArray albums = l.has("albums") ? l.getAsJsonArray("albums") : new JsonArray();
            for (JsonElement ae : albums) {
                JsonObject a = ae.getAsJsonObject();
                Album album = addAlbum(ml, a.get("title").getAsString(), ml.updated);
                for (JsonElement pe : a.getAsJsonArray("photos")) {
                    JsonObject p = pe.getAsJsonObject();
                    Photo photo = addPhoto(album, users.get(p.get("user_id").getAsString()), p.get("title").getAsString(),
                            s(p, "description"), png(320, 240, 't', nextColour()), ".png", LocalDateTime.parse(p.get("date").getAsString()));
                    for (JsonElement ce : p.getAsJsonArray("comments")) {
                        JsonObject c = ce.getAsJsonObject();
                        addComment(photo, c.get("user_id").getAsString(), c.get("body").getAsString(),
                                LocalDateTime.parse(c.get("date").getAsString()));
                    }
                }
            }
            // Every list keeps at least one album, and the server's album and photo calls read it
            // as albums.get(0).
            if (ml.albums.isEmpty()) addAlbum(ml, "Default album", ml.updated);
        }
    }

    private static String s(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    static LocalDateTime now() {
        return LocalDateTime.now(JST).withNano(0);
    }

    static String iso(LocalDateTime t) {
        return t.format(ISO);
    }

    static String shortTime(LocalDateTime t) {
        return t.format(SHORT);
    }

    String fileUrl(String name) {
        return origin + "/files/" + name;
    }

    // ---- accounts

    User addUser(String email, String name, String phrase, String id) {
        User u = new User();
        u.id = id != null ? id : String.valueOf(lastUserId + 1);
        lastUserId = Math.max(lastUserId, Integer.parseInt(u.id));
        u.email = email;
        u.name = name;
        u.phrase = phrase;
        u.password = "";
        u.icon = icons("u" + u.id, true);
        users.put(u.id, u);
        return u;
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    User userByKey(String ak) {
        String id = keys.get(ak);
        return id == null ? null : users.get(id);
    }

    /** The user's key, issued on first login and kept from then on. */
    String keyFor(User u) {
        if (u.key == null) {
            // 128 random bits printed as 32 zero-padded hex digits.
            u.key = String.format("%032x", new java.math.BigInteger(128, random));
            keys.put(u.key, u.id);
        }
        return u.key;
    }

    // ---- mails and chat posts

    Topic addTopic(Ml ml, User author, String subject, String body, String inReplyTo, LocalDateTime date) {
        Topic t = new Topic();
        // seq is the 1-based position in ml.topics, and topic() indexes by seq-1, so topics are
        // only ever appended.
        t.seq = ml.topics.size() + 1;
        // The ten-digit zero padding makes string comparison of topic ids follow numeric order,
        // which the chat call's topic_id paging depends on.
        t.topicId = String.format("%010d", ++lastTopicId);
        t.subject = subject;
        t.body = body;
        t.authorId = author.id;
        t.date = date;
        t.action.put("type", "");
        t.action.put("status", "");
        t.action.put("is_html", "0");
        Topic parent = topic(ml, inReplyTo);
        if (parent != null) parent.resCount++;
        ml.topics.add(t);
        if (date.isAfter(ml.updated)) ml.updated = date;
        return t;
    }

    Topic topic(Ml ml, String seq) {
        try {
            int n = Integer.parseInt(seq.trim());
            return n >= 1 && n <= ml.topics.size() ? ml.topics.get(n - 1) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    void addAttachment(Topic t, String title, byte[] bytes) {
        Attachment a = new Attachment();
        a.title = title;
        a.type = typeOf(title, "application/octet-stream");
        String name = "a" + t.topicId + "_" + (t.attachments.size() + 1) + extension(title);
        files.put(name, new FileEntry(bytes, a.type));
        a.url = fileUrl(name);
        t.attachments.add(a);
    }

    static String typeOf(String fileName, String fallback) {
        String type = URLConnection.guessContentTypeFromName(fileName);
        return type != null ? type : fallback;
    }

    /** ".png" for "x.png"; "" when the name has no plain extension. */
    static String extension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String ext = dot < 0 ? "" : fileName.substring(dot).toLowerCase();
        // For example, "Photo.JPG" gives ".jpg", while "x." or a six-character extension such as
        // ".gzip2" gives "".
        return ext.matches("\\.[a-z0-9]{1,5}") ? ext : "";
    }

    // ---- albums and photos

    Album addAlbum(Ml ml, String title, LocalDateTime time) {
        Album a = new Album();
        a.id = String.valueOf(++lastAlbumId);
        a.title = title;
        a.updated = time;
        ml.albums.add(a);
        return a;
    }

    Photo addPhoto(Album album, User user, String title, String description, byte[] bytes, String ext, LocalDateTime time) {
        Photo p = new Photo();
        p.id = String.valueOf(++lastPhotoId);
        p.title = title;
        p.description = description;
        p.userId = user.id;
        p.time = time;
        p.size = bytes.length;
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            if (img != null) {
                p.width = img.getWidth();
                p.height = img.getHeight();
            }
        } catch (IOException ignored) {
            // not an image ImageIO knows: sizes stay 0
        }
        String name = "p" + p.id + ext;
        files.put(name, new FileEntry(bytes, typeOf(name, "image/jpeg")));
        p.url = fileUrl(name);
        album.photos.add(p);
        album.updated = time;
        return p;
    }

    void addComment(Photo p, String userId, String body, LocalDateTime time) {
        Comment c = new Comment();
        c.userId = userId;
        c.body = body;
        c.time = time;
        p.comments.add(c);
    }

    // ---- recorded calls

    void record(String kind, Map<String, String> values) {
        recorded.computeIfAbsent(kind, k -> new ArrayList<>()).add(new LinkedHashMap<>(values));
    }

    // ---- generated images: one solid shape on white, a distinct colour per user, list or photo

    private Color nextColour() {
        // Steps the hue by the golden-ratio fraction so that neighbouring colours differ: hues 0,
        // 0.618, 0.236, 0.854 for the first four.
        return Color.getHSBColor((colours++ * 0.618034f) % 1f, 0.75f, 0.85f);
    }

    private Map<String, String> icons(String prefix, boolean round) {
        Color c = nextColour();
        Map<String, String> icon = new LinkedHashMap<>();
        int[] sizes = {96, 48, 24};
        String[] keys = {"l", "s", "ss"};
        for (int i = 0; i < 3; i++) {
            String name = prefix + "_" + keys[i] + ".png";
            files.put(name, new FileEntry(png(sizes[i], sizes[i], round ? 'c' : 's', c), "image/png"));
            icon.put(keys[i], fileUrl(name));
        }
        return icon;
    }

    private static byte[] png(int w, int h, char shape, Color colour) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(colour);
        if (shape == 'c') g.fillOval(w / 8, h / 8, w * 3 / 4, h * 3 / 4);
        else if (shape == 's') g.fillRect(w / 8, h / 8, w * 3 / 4, h * 3 / 4);
        else g.fillPolygon(new int[]{w / 2, w / 8, w * 7 / 8}, new int[]{h / 8, h * 7 / 8, h * 7 / 8}, 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
