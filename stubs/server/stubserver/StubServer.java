// Local stand-in of the app's web API (the calls listed in shared/api.md), served on this machine
// only, from the in-memory state in Store, in the shapes the app's parsers read.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {

    private static final int PAGE = 20;
    private static final String JSON = "application/json; charset=UTF-8";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static StubServer instance;

    private final String apiPath;
    private final Store store;

    private StubServer(String apiPath, Store store) {
        this.apiPath = apiPath;
        this.store = store;
    }

    private static URI base() {
        return URI.create(System.getProperty("freeml.api", "http://127.0.0.1:18080/api/"));
    }

    private static int port(URI base) {
        return base.getPort() > 0 ? base.getPort() : 80;
    }

    /**
     * Starts the server on 127.0.0.1 at the port of the {@code freeml.api} setting, once. Returns null
     * when the port is already taken, i.e. another class loader (Robolectric sandbox) or process
     * already serves it.
     */
    public static synchronized StubServer ensureStarted() {
        if (instance != null) return instance;
        URI base = base();
        int port = port(base);
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            // Set before Store draws its generated images with java.awt, so drawing works without
            // a display.
            System.setProperty("java.awt.headless", "true");
            Store store = new Store(base.getScheme() + "://" + base.getHost() + ":" + port,
                    Paths.get(System.getProperty("freeml.stubdata", "stubs/server/data.json")));
            StubServer server = new StubServer(base.getPath(), store);
            http.createContext("/", server::handle);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-api");
                t.setDaemon(true);
                return t;
            }));
            // Started from a daemon thread so that the dispatcher thread it creates is a daemon
            // too, and a run that used the server can end without stopping it.
            Thread starter = new Thread(http::start);
            starter.setDaemon(true);
            starter.start();
            // Waiting for the starter thread means instance is only set once the server is
            // running.
            starter.join();
            instance = server;
            return server;
        } catch (BindException e) {
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        if (ensureStarted() == null) {
            System.err.println("Port already in use: " + base());
            System.exit(1);
        }
        System.out.println("Local stand-in of the web API at " + base());
        Thread.currentThread().join();
    }

    /**
     * What the server recorded, oldest first: kind "push" (pushregist.njson calls), "aaid"
     * (advertising-id record calls) or "invite" (invitations). Read over HTTP, so it works from any
     * class loader.
     */
    public static List<Map<String, String>> recorded(String kind) throws IOException {
        URL url = new URL("http", "127.0.0.1", port(base()), "/stub/recorded/" + kind);
        try (InputStream in = url.openStream()) {
            return GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<List<Map<String, String>>>() { }.getType());
        }
    }

    // ---- HTTP plumbing

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply text(int status, String type, String body) {
        return new Reply(status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(Object value) {
        return new Reply(200, JSON, GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    /** The usual envelope: a one-element array holding the payload. */
    private static Reply envelope(Object payload) {
        return json(List.of(payload));
    }

    private static Reply notFound() {
        return text(404, "text/plain", "Not found");
    }

    private static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    private static <T> List<T> page(List<T> items, String page, int size) {
        int n;
        try {
            n = Integer.parseInt(page.trim());
        } catch (NumberFormatException e) {
            n = 1;
        }
        // For example, page "2" with size 20 gives items 20 to 39. An unreadable page counts as 1,
        // and 0 or a negative page also starts at item 0.
        int from = Math.max(0, (n - 1) * size);
        return from >= items.size() ? List.of() : items.subList(from, Math.min(items.size(), from + size));
    }

    private static <T> List<T> newestFirst(List<T> items) {
        List<T> copy = new ArrayList<>(items);
        Collections.reverse(copy);
        return copy;
    }

    private void handle(HttpExchange ex) {
        try {
            Request req = Request.read(ex);
            Reply reply;
            // Handler threads come from a cached pool, so this lock lets only one request at a
            // time read or change Store's unsynchronized maps and lists.
            synchronized (store) {
                reply = route(ex.getRequestURI().getRawPath(), req);
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            // With HttpServer, -1 means the reply has no body, while 0 would mean a chunked body.
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            ex.getResponseBody().write(reply.body);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(String path, Request req) {
        if (path.startsWith("/files/")) {
            Store.FileEntry f = store.files.get(Request.decode(path.substring(7)));
            return f == null ? notFound() : new Reply(200, f.type, f.bytes);
        }
        if (path.equals("/aaid/record.html")) {
            store.record("aaid", req.params);
            return text(200, "text/html", "OK");
        }
        if (path.startsWith("/stub/recorded/")) {
            return json(store.recorded.getOrDefault(path.substring(15), List.of()));
        }
        if (!path.startsWith(apiPath)) return notFound();
        String name = path.substring(apiPath.length());
        if (name.equals("keygen.njson")) return keygen(req);
        // Every call except keygen needs the ak of a user who has logged in or whose key is in the
        // data file. A missing or unknown ak gives 403.
        Store.User me = store.userByKey(req.get("ak"));
        if (me == null) return text(403, "text/plain", "Forbidden");
        switch (name) {
            case "pushregist.njson":
                Map<String, String> push = new LinkedHashMap<>(req.params);
                push.put("user_id", me.id);
                store.record("push", push);
                return envelope(obj("title", "OK", "error", ""));
            case "joined.njson":
                return mlList(me, null);
            case "specifiedmllist.njson":
                return mlList(me, since(req.get("date")));
            default:
                // Posts name their list in "to" and every other call names it in "local_part". An
                // unknown list gives 404 before the call name is checked.
                String lp = req.get(name.startsWith("post") || name.startsWith("stamppost") ? "to" : "local_part");
                Store.Ml ml = store.mls.get(lp);
                return ml == null ? notFound() : inList(name, ml, me, req);
        }
    }

    private Reply inList(String name, Store.Ml ml, Store.User me, Request req) {
        switch (name) {
            case "deliveryaddresscode.json":
                // A member with no stored code gets "1".
                return envelope(obj("deliveryaddresscode", ml.delivery.getOrDefault(me.id, "1")));
            case "updatedeliveryaddresscode.json":
                ml.delivery.put(me.id, req.get("code"));
                // Not JSON on purpose: the client's parser only calls back on a body Gson rejects.
                return text(200, "text/plain", "Finished posting.");
            case "topics.njson":
                return mailList(ml, ml.topics, req);
            case "searchtopics.njson":
                String word = req.get("searchValue").toLowerCase();
                List<Store.Topic> found = new ArrayList<>();
                for (Store.Topic t : ml.topics) {
                    if (t.subject.toLowerCase().contains(word) || t.body.toLowerCase().contains(word)) found.add(t);
                }
                return mailList(ml, found, req);
            case "topic.njson":
                return topic(ml, req);
            case "post.njson":
            case "post.json":
            case "stamppost.jsonp":
                return post(name, ml, me, req);
            case "chatmltopics.jsonp":
                return chat(ml, me, req);
            case "members.njson":
                List<Object> members = new ArrayList<>();
                // All members come back on page 1. Any later page gets an empty list.
                if (req.get("page").isEmpty() || req.get("page").equals("1")) { // all on page 1
                    ml.members.forEach((id, status) -> {
                        Store.User u = store.users.get(id);
                        members.add(obj("nickname", u.name, "email", u.email, "link", store.origin + "/profile/" + u.id,
                                "member_icon", u.icon, "user_status", status));
                    });
                }
                return envelope(obj("member", members));
            case "mlcalbums.njson":
                List<Object> albums = new ArrayList<>();
                for (Store.Album a : page(ml.albums, req.get("page"), PAGE)) albums.add(album(ml, a));
                Store.Album first = ml.albums.get(0);
                return envelope(obj("album", albums,
                        "default_album", obj("mlc_album_id", first.id, "title", first.title),
                        "share_setting", obj("share_rule_code", ml.shareRule)));
            case "mlcalbums_simple.njson":
                List<Object> simple = new ArrayList<>();
                for (Store.Album a : ml.albums) simple.add(obj("mlc_album_id", a.id, "title", a.title));
                return envelope(obj("album", simple));
            case "mlcphotos.njson":
                return photos(ml, req);
            case "mlcphotodetail.njson":
                return photoDetail(ml, req);
            case "mlcphotocomment.njson":
                Store.Photo photo = findPhoto(ml, req.get("photo_id"));
                if (photo == null) return notFound();
                store.addComment(photo, me.id, req.get("comment"), Store.now());
                return envelope(obj("title", "Commented.", "link", store.origin + "/photo/" + photo.id));
            case "mlcphotoupload.xml":
                return upload(ml, me, req);
            default:
                return notFound();
        }
    }

    // ---- accounts and lists

    private Reply keygen(Request req) {
        Store.User u = store.userByEmail(req.get("email"));
        if (u == null || u.password.isEmpty() || !u.password.equals(req.get("password"))) {
            return text(403, "text/plain", "Forbidden");
        }
        return envelope(obj("key", store.keyFor(u), "user_id", u.id, "name", u.name, "icon", u.icon));
    }

    /** The date of specifiedmllist.njson, which may arrive encoded twice; null when unreadable. */
    private static LocalDateTime since(String date) {
        while (date.matches(".*%[0-9A-Fa-f]{2}.*")) date = Request.decode(date);
        // For example, "%253A" decodes to "%3A" and then to ":". Only the first 19 characters are
        // parsed, so a trailing offset is dropped.
        try {
            return LocalDateTime.parse(date.substring(0, Math.min(19, date.length())));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Reply mlList(Store.User me, LocalDateTime since) {
        List<Object> list = new ArrayList<>();
        for (Store.Ml ml : store.mls.values()) {
            // With since set, only lists updated strictly after it are kept. A null since
            // (joined.njson, or an unreadable date) returns every list the user belongs to.
            if (!ml.members.containsKey(me.id) || (since != null && !ml.updated.isAfter(since))) continue;
            list.add(obj("name", ml.name, "local_part", ml.localPart, "link", mlLink(ml), "icon", ml.icon,
                    "update", Store.iso(ml.updated), "sequence", String.valueOf(ml.topics.size()),
                    "user_status", ml.members.get(me.id)));
        }
        return envelope(obj("ml", list));
    }

    private String mlLink(Store.Ml ml) {
        return store.origin + "/ml/" + ml.localPart;
    }

    private Map<String, Object> author(Store.Ml ml, String userId) {
        Store.User u = store.users.get(userId);
        return obj("name", u.name, "phrase_part", u.phrase, "email", u.email,
                "status", ml.members.getOrDefault(u.id, "member"), "icon", u.icon);
    }

    // ---- mails

    private Reply mailList(Store.Ml ml, List<Store.Topic> topics, Request req) {
        List<Object> list = new ArrayList<>();
        for (Store.Topic t : page(newestFirst(topics), req.get("page"), PAGE)) {
            list.add(obj("sequence", String.valueOf(t.seq), "subject", t.subject, "date", Store.iso(t.date),
                    "attachments_count", String.valueOf(t.attachments.size()), "author", author(ml, t.authorId)));
        }
        return envelope(obj("topics", list));
    }

    private Reply topic(Store.Ml ml, Request req) {
        Store.Topic t = store.topic(ml, req.get("seq"));
        if (t == null) return notFound();
        String link = mlLink(ml) + "/" + t.seq;
        List<Object> attachments = new ArrayList<>();
        for (Store.Attachment a : t.attachments) attachments.add(obj("attachment", obj("title", a.title, "path", a.url)));
        return envelope(obj("title", t.subject, "link", link, "updated", Store.iso(ml.updated), "ml_name", ml.name,
                "local_part", ml.localPart, "icon", ml.icon,
                "topic", obj("subject", t.subject, "sequence", t.seq, "res_count", t.resCount, "link", link,
                        "date", Store.iso(t.date), "body", t.body, "author", author(ml, t.authorId),
                        "attachments", attachments, "action", t.action)));
    }

    /** post.njson (mail, reply or invitation), post.json (chat text/photos), stamppost.jsonp. */
    private Reply post(String name, Store.Ml ml, Store.User me, Request req) {
        String subject = req.get("subject");
        String body = req.get("body");
        // An invitation adds members and creates no topic.
        if (name.equals("post.njson") && subject.startsWith("@") && body.contains("\n##\n")) {
            return invite(ml, me, body);
        }
        if (name.equals("stamppost.jsonp") || (name.equals("post.json") && subject.isBlank())) {
            subject = "Message for " + ml.localPart;
        }
        Store.Topic t = store.addTopic(ml, me, subject, body, req.get("in_reply_to"), Store.now());
        List<Request.Part> parts = new ArrayList<>();
        for (Request.Part p : req.files) {
            if (p.name.matches("attachment\\d+")) parts.add(p);
        }
        // substring(10) strips "attachment", and the sort is numeric, so attachment10 comes after
        // attachment2.
        parts.sort((a, b) -> Integer.compare(Integer.parseInt(a.name.substring(10)), Integer.parseInt(b.name.substring(10))));
        for (Request.Part p : parts) {
            store.addAttachment(t, p.filename.isEmpty() ? p.name : p.filename, p.data);
        }
        return envelope(obj("title", "Posted.", "link", mlLink(ml) + "/" + t.seq));
    }

    /** Body: one address per line, then "\n##\n", then the message. The addresses become members. */
    private Reply invite(Store.Ml ml, Store.User me, String body) {
        int mark = body.indexOf("\n##\n");
        List<String> emails = new ArrayList<>();
        for (String line : body.substring(0, mark).split("\n")) {
            String email = line.trim();
            if (email.isEmpty()) continue;
            Store.User u = store.userByEmail(email);
            // A new address becomes a user with an empty password, and keygen refuses such a user.
            if (u == null) u = store.addUser(email, "", "", null);
            // putIfAbsent keeps the current status of someone who is already a member.
            ml.members.putIfAbsent(u.id, "member");
            emails.add(email);
        }
        Map<String, String> invite = new LinkedHashMap<>();
        invite.put("local_part", ml.localPart);
        invite.put("user_id", me.id);
        invite.put("emails", String.join("\n", emails));
        invite.put("message", body.substring(mark + 4));
        store.record("invite", invite);
        return envelope(obj("title", "Invited.", "link", mlLink(ml)));
    }

    // ---- chat

    private Reply chat(Store.Ml ml, Store.User me, Request req) {
        String before = req.get("topic_id");
        List<Store.Topic> older = new ArrayList<>();
        for (Store.Topic t : newestFirst(ml.topics)) {
            // Because topic ids are zero-padded, this string comparison keeps only posts older
            // than topic_id. Only the newest 20 of those are ever returned.
            if (before.isEmpty() || t.topicId.compareTo(before) < 0) older.add(t);
        }
        List<Object> list = new ArrayList<>();
        for (Store.Topic t : page(older, "1", PAGE)) {
            Map<String, Object> author = author(ml, t.authorId);
            author.put("name", html((String) author.get("name")));
            Map<String, Object> item = obj("topic_id", t.topicId, "subject", html(t.subject), "date", Store.iso(t.date),
                    "body", html(t.body), "post_type_code", "1", "sequence", String.valueOf(t.seq),
                    "own_topic", t.authorId.equals(me.id) ? "1" : "0",
                    "attachments_count", String.valueOf(t.attachments.size()), "author", author);
            for (Store.Attachment a : t.attachments) {
                // Only the first image attachment's URL becomes photo_detail.
                if (a.type.startsWith("image/")) {
                    item.put("photo_detail", a.url);
                    break;
                }
            }
            list.add(item);
        }
        return text(200, "text/javascript", "var freeml = " + GSON.toJson(obj("topics", list)));
    }

    /** The chat client unescapes HTML entities, so the chat texts go out escaped. */
    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- albums and photos

    private Map<String, Object> album(Store.Ml ml, Store.Album a) {
        Map<String, Object> image;
        if (a.photos.isEmpty()) {
            image = obj("file_name", ml.icon.get("l"), "height", "96", "width", "96");
        } else {
            // Photos are stored oldest first, so the cover is the newest photo.
            Store.Photo cover = a.photos.get(a.photos.size() - 1);
            image = obj("file_name", cover.url, "height", String.valueOf(cover.height), "width", String.valueOf(cover.width));
        }
        return obj("mlc_album_id", a.id, "title", a.title, "photo_count", String.valueOf(a.photos.size()),
                "update_time", Store.shortTime(a.updated), "image", image);
    }

    private static Store.Album findAlbum(Store.Ml ml, String id) {
        for (Store.Album a : ml.albums) {
            if (a.id.equals(id)) return a;
        }
        return null;
    }

    private static Store.Photo findPhoto(Store.Ml ml, String id) {
        for (Store.Album a : ml.albums) {
            for (Store.Photo p : a.photos) {
                if (p.id.equals(id)) return p;
            }
        }
        return null;
    }

    private Reply photos(Store.Ml ml, Request req) {
        // With no album_id the default album is used. An unknown id gives an empty photo list, not
        // 404.
        Store.Album album = req.get("album_id").isEmpty() ? ml.albums.get(0) : findAlbum(ml, req.get("album_id"));
        List<Object> list = new ArrayList<>();
        if (album != null) {
            for (Store.Photo p : page(newestFirst(album.photos), req.get("page"), PAGE)) {
                list.add(obj("mlc_photo_id", p.id, "title", p.title, "comment_count", String.valueOf(p.comments.size()),
                        "insert_time", Store.shortTime(p.time), "nickname", store.users.get(p.userId).name,
                        "image", obj("file_name", p.url, "height", String.valueOf(p.height), "width", String.valueOf(p.width))));
            }
        }
        return envelope(obj("photo", list));
    }

    /** Serves both the detail and its comments (size=s); prev/next follow the order of mlcphotos. */
    private Reply photoDetail(Store.Ml ml, Request req) {
        Store.Photo p = findPhoto(ml, req.get("photo_id"));
        if (p == null) return notFound();
        Store.Album album = null;
        for (Store.Album a : ml.albums) {
            // findPhoto has already found p in one of these albums, so album is not null below.
            if (a.photos.contains(p)) album = a;
        }
        List<Store.Photo> order = newestFirst(album.photos);
        int i = order.indexOf(p);
        // Because order is newest first, prev is the newer neighbour and next is the older one.
        // Each is "" at its end of the list.
        String prev = i > 0 ? order.get(i - 1).id : "";
        String next = i < order.size() - 1 ? order.get(i + 1).id : "";
        Store.User owner = store.users.get(p.userId);
        List<Object> comments = new ArrayList<>();
        for (Store.Comment c : p.comments) {
            Store.User u = store.users.get(c.userId);
            comments.add(obj("comment_nickname", u.name, "insert_time", Store.shortTime(c.time), "comment_body", c.body,
                    "comment_image", obj("prof_file_name", u.icon.get("s"))));
        }
        String w = String.valueOf(p.width), h = String.valueOf(p.height), size = String.valueOf(p.size);
        return envelope(obj("contents", obj("mlc_album_id", album.id, "mlc_photo_id", p.id, "mlc_icon_s", ml.icon.get("s"),
                        "mlc_photo_name", p.title, "description", p.description,
                        "comment_count", String.valueOf(p.comments.size()), "tags", "", "insert_time", Store.shortTime(p.time),
                        "user", obj("user_id", owner.id, "nickname", owner.name, "icon", owner.icon.get("s")),
                        "prev_image", obj("mlc_photo_id", prev), "next_image", obj("mlc_photo_id", next),
                        "page", obj("prev_page", "1", "next_page", "1"),
                        "image", obj("l", obj("file_name", p.url, "height", h, "width", w, "size", size),
                                "original_image", obj("original_file_name", p.url, "original_height", h,
                                        "original_width", w, "original_size", size))),
                "user_comments", obj("comments", comments)));
    }

    private Reply upload(Store.Ml ml, Store.User me, Request req) {
        String status = ml.members.getOrDefault(me.id, "");
        // Under share rule "1" only admins and assistants may upload. Under any other rule, any
        // caller with a valid key may upload, even one who is not a member.
        if (ml.shareRule.equals("1") && !status.equals("admin") && !status.equals("assistant")) {
            return text(403, "text/plain", "Only admins may upload to this list");
        }
        Request.Part file = null;
        for (Request.Part p : req.files) {
            // If several parts are named "file", the last one wins.
            if (p.name.equals("file")) file = p;
        }
        if (file == null) return text(400, "text/plain", "No file");
        LocalDateTime now = Store.now();
        Store.Album album;
        if (req.get("album_type").equals("2")) {
            album = store.addAlbum(ml, req.get("album_title"), now);
        } else {
            album = findAlbum(ml, req.get("album_select_id"));
            if (album == null) album = ml.albums.get(0);
        }
        String ext = Store.extension(file.filename);
        // For example, a file named "blob" sent as image/png is stored as ".png", and any other
        // type without an extension is stored as ".jpg".
        if (ext.isEmpty()) ext = file.type.contains("png") ? ".png" : ".jpg";
        Store.Photo p = store.addPhoto(album, me, req.get("title"), req.get("description"), file.data, ext, now);
        return text(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><mlc_photo_id>" + p.id
                + "</mlc_photo_id><mlc_album_id>" + album.id + "</mlc_album_id></result>");
    }
}
