// Stand-in for the chat app's HTTP servers, for local runs and tests (it is not the real service):
//   - the chat backend  https://chatportal.example/  (port 443): public/api.php?method=1|2 and api/...
//   - the ERP login     https://erp.chatportal.example:8423/sap/bc/bsp/sap/zmessageapp1/*.htm
// It serves only the requests the app makes and does the real work on its own data: state lives in
// memory, seeded at start from stubs/server/seed.json; uploaded files are kept in stubs/run/files/.
// Started by stubs/start, from the repository root:
//   java -cp gson-2.15.0.jar stubs/server/Backend.java [seed.json] [run dir] [--accounts]
// (--accounts only prints each seeded user's "xmpp_id xmpp_pass", for registering them in Prosody.)
// The HTTPS key is <run dir>/backend.p12 (PKCS12, password changeit), made by stubs/start.
import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Both HTTPS listeners bind to loopback, share one TLS context and send every request through
 * serve. serve parses the query and the form (URL-encoded or multipart), then runs the ERP or chat
 * handler while holding the class lock, so only one request at a time reads or changes the shared
 * maps; a handler that throws becomes a 500 JSON reply with status "0". accept stores messages
 * under rising server ids and keys each by sender plus the app's local id, so a row that is sent
 * again returns the message already stored. getMessages pages by those ids and marks what it
 * returns as delivered, updateSeen marks messages as seen, and status turns those marks into P, D
 * or S. With --accounts, main prints the seeded users and exits before it loads seed messages or
 * starts either server.
 */
public class Backend {
    static final String SITE = "https://chatportal.example/";
    static final String ERP = "/sap/bc/bsp/sap/zmessageapp1/";
    static final String APP_VERSION = "1.0";   // the app's versionName
    static final int PAGE = 50;                 // most messages in one getChatMessage answer (the app asks again past 40)
    static final Pattern FILE_URL = Pattern.compile("^/api/(?:chat/getFile|user/getimage)/([^/]+)(?:/large)?$");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final SecureRandom RANDOM = new SecureRandom();

    // ---------------------------------------------------------------- state

    static class User {
        int id;                                  // pk_user_id, numbered in seed order
        String sap_id, password, mobile, name, title = "", xmpp_id, xmpp_pass, pic = "";
        boolean active = true;
        List<String> contacts;                   // the ERP contact list; null: everyone else
        Map<String, String> device = new TreeMap<>(), location = new TreeMap<>();
    }

    static class Group {
        int id;
        String name, type = "G", owner;          // type G: group, T: broadcast (the owner posts)
        List<String> members = new ArrayList<>();
    }

    static class Msg {
        int id, replyId;
        String from, to, type, file, fileName, msg, timestamp, delivery, groupId, extra, topicId, topic;
        boolean gone;                            // deleted by its sender
        Set<String> delivered = new HashSet<>(), seen = new HashSet<>(), hidden = new HashSet<>();
    }

    static class Seed {
        List<User> users = List.of();
        List<Group> groups = List.of();
        List<Map<String, String>> topics = List.of();
        List<JsonObject> messages = List.of();
    }

    static final Map<String, User> users = new LinkedHashMap<>();      // by sap_id
    static final TreeMap<Integer, Group> groups = new TreeMap<>();
    static final List<Map<String, String>> topics = new ArrayList<>();
    static final TreeMap<Integer, Msg> messages = new TreeMap<>();
    static final Map<String, Integer> synced = new HashMap<>();         // "sender|local id" -> id
    static int nextMsgId = 1;
    static Path files;

    public static void main(String[] args) throws Exception {
        Path seedFile = Path.of(args.length > 0 ? args[0] : "stubs/server/seed.json");
        Path run = Path.of(args.length > 1 ? args[1] : "stubs/run").toAbsolutePath().normalize();
        files = Files.createDirectories(run.resolve("files"));
        Seed seed = GSON.fromJson(Files.readString(seedFile), Seed.class);
        for (User u : seed.users) {
            u.id = users.size() + 1;
            users.put(u.sap_id, u);
        }
        for (Group g : seed.groups) groups.put(g.id, g);
        topics.addAll(seed.topics);
        if (args.length > 2 && args[2].equals("--accounts")) {      // for stubs/start: the XMPP accounts to register
            users.values().forEach(u -> System.out.println(u.xmpp_id + " " + u.xmpp_pass));
            return;
        }
        for (JsonObject row : seed.messages) {
            if (accept(users.get(str(row, "from")), row) == null) log("seed message refused: %s", row);
        }

        HttpsConfigurator tls = new HttpsConfigurator(sslContext(run.resolve("backend.p12")));
        HttpsServer chat = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        chat.setHttpsConfigurator(tls);
        chat.createContext("/", ex -> serve(ex, false));
        HttpsServer erp = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8423), 0);
        erp.setHttpsConfigurator(tls);
        erp.createContext("/", ex -> serve(ex, true));
        for (HttpServer s : List.of(chat, erp)) {
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        log("backend on https://127.0.0.1:443, ERP on https://127.0.0.1:8423; %d users, %d groups, %d messages",
                users.size(), groups.size(), messages.size());
    }

    static SSLContext sslContext(Path p12) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance(p12.toFile(), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    record Upload(String filename, byte[] data) {}

    record Req(String method, String path, Map<String, String> query, Map<String, String> form,
               Map<String, Upload> files) {
        String get(String key) { return form.getOrDefault(key, ""); }
    }

    record Reply(int code, String type, byte[] body) {}

    static void serve(HttpExchange ex, boolean erp) {
        try {
            Req r = parse(ex);
            Reply out;
            try {
                synchronized (Backend.class) {
                    out = erp ? erp(r) : backend(r);
                }
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                out = new Reply(500, "application/json; charset=utf-8",
                        GSON.toJson(Map.of("status", "0", "data", String.valueOf(e))).getBytes(UTF_8));
            }
            log("%s %s %s -> %d %s", r.method, ex.getRequestURI(), forLog(r), out.code,
                    out.type.startsWith("application/json") ? cut(new String(out.body, UTF_8), 300) : out.body.length + " bytes");
            ex.getResponseHeaders().set("Content-Type", out.type);
            ex.sendResponseHeaders(out.code, out.body.length == 0 ? -1 : out.body.length);
            ex.getResponseBody().write(out.body);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    static Req parse(HttpExchange ex) throws IOException {
        Map<String, String> query = new LinkedHashMap<>(), form = new LinkedHashMap<>();
        Map<String, Upload> uploads = new LinkedHashMap<>();
        urlDecode(ex.getRequestURI().getRawQuery(), query);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
        if (type.toLowerCase().startsWith("multipart/form-data")) {
            multipart(body, headerParam(type, "boundary"), form, uploads);
        } else {
            urlDecode(new String(body, UTF_8), form);
        }
        return new Req(ex.getRequestMethod(), ex.getRequestURI().getPath(), query, form, uploads);
    }

    static void urlDecode(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
    }

    /** Splits a multipart/form-data body into text fields and file parts. */
    static void multipart(byte[] body, String boundary, Map<String, String> form, Map<String, Upload> uploads) {
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(ISO_8859_1), blank = "\r\n\r\n".getBytes(ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int next = indexOf(body, delim, start), headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = headerParam(head, "name"), filename = headerParam(head, "filename");
            if (name != null && filename != null) uploads.put(name, new Upload(filename, data));
            else if (name != null) form.put(name, new String(data, UTF_8));
            at = next;
        }
    }

    static String headerParam(String header, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=(?:\"([^\"]*)\"|([^;\\s]+))").matcher(header);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(o).getBytes(UTF_8));
    }

    static Reply ok(Object data) { return json(map("status", "1", "data", data)); }

    static Reply fail(String reason) { return json(map("status", "0", "data", reason)); }

    static Reply notFound() {
        return new Reply(404, "application/json; charset=utf-8", "{\"status\":\"0\",\"data\":\"no such request\"}".getBytes(UTF_8));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    static JsonElement parseJson(String s) {
        try {
            return JsonParser.parseString(s);
        } catch (JsonParseException e) {
            return JsonNull.INSTANCE;
        }
    }

    static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String cut(String s, int max) { return s.length() <= max ? s : s.substring(0, max) + "...(" + s.length() + " chars)"; }

    static String forLog(Req r) {
        StringJoiner j = new StringJoiner(" ", "{", "}");
        r.form.forEach((k, v) -> j.add(k + "=" + (k.equalsIgnoreCase("pass") || k.equals("password") ? "***" : cut(v, 60))));
        r.files.forEach((k, f) -> j.add(k + "=<" + f.filename + ", " + f.data.length + " bytes>"));
        return j.toString();
    }

    static void log(String format, Object... args) {
        System.out.printf("%tT %s%n", new Date(), String.format(format, args));
    }

    // ---------------------------------------------------------------- ERP (HTTPS, port 8423)

    static Reply erp(Req r) {
        if (!r.method.equals("POST")) return notFound();
        switch (r.path) {
            case ERP + "login.htm": {
                User u = users.get(r.get("CATEGORY").toUpperCase() + r.get("PERNR").trim());
                if (u == null || !u.password.equals(r.get("PASS"))) return json(List.of(map("status", "invalid")));
                if (!u.active) return json(List.of(map("status", "inactive")));
                return json(List.of(map("status", "success", "ename", u.name)));
            }
            case ERP + "contacts_sync_copy.htm": {
                User u = users.get(r.get("category").toUpperCase() + r.get("pernr").trim());
                List<Object> rows = new ArrayList<>();
                if (u != null) {
                    for (User c : contactsOf(u)) {
                        rows.add(map("pernr", c.sap_id, "ename", c.name, "telnr", c.mobile, "btrtlTxt", c.title));
                    }
                }
                return json(rows);
            }
            case ERP + "Reset_Password.htm": {
                String pernr = r.get("PERNR").trim(), tel = lastDigits(r.get("telnr"));
                User u = users.values().stream()
                        .filter(x -> x.sap_id.substring(1).equals(pernr) && !tel.isEmpty() && lastDigits(x.mobile).equals(tel))
                        .findFirst().orElse(null);
                if (u == null) return json(List.of(map("status", "invalid")));
                u.password = String.format("%06d", RANDOM.nextInt(1_000_000));
                log("SMS to %s: the new password of %s is %s", u.mobile, u.sap_id, u.password);
                return json(List.of(map("status", "success")));
            }
            default:
                return notFound();
        }
    }

    static String lastDigits(String phone) {
        String d = phone.replaceAll("\\D", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    static List<User> contactsOf(User u) {
        if (u.contacts != null) return u.contacts.stream().map(users::get).filter(Objects::nonNull).toList();
        return users.values().stream().filter(x -> x != u).toList();
    }

    // ---------------------------------------------------------------- chat backend (HTTPS, port 443)

    static Reply backend(Req r) throws IOException {
        if (r.path.equals("/public/api.php")) {
            String method = r.query.getOrDefault("method", "").replaceAll("\\D", ""); // the app sends "method=1?"
            if (method.equals("1") && r.method.equals("GET")) return json(map("version_android", APP_VERSION));
            if (method.equals("2") && r.method.equals("POST")) return location(r);
            return notFound();
        }
        if (r.method.equals("GET")) {
            Matcher m = FILE_URL.matcher(r.path);
            return m.matches() ? file(m.group(1)) : notFound();
        }
        if (!r.method.equals("POST") || !r.path.startsWith("/api/")) return notFound();
        User me = users.get(r.get("sap_id"));
        if (me != null) {
            for (String k : List.of("device_id", "device_type", "device_name")) {
                if (r.form.containsKey(k)) me.device.put(k, r.get(k));
            }
        }
        switch (r.path) {
            case "/api/user/getUser":
                return getUser(r);
            case "/api/user/logout":
                if (me == null) return fail("Unknown user '" + r.get("sap_id") + "'");
                me.device.clear();
                return json(map("status", "1"));
            case "/api/user/updatecontacts", "/api/chat/syncMessageMulti", "/api/chat/getChatMessage",
                 "/api/chat/updateSeen", "/api/chat/uploadFile", "/api/user/updatepic", "/api/chat/deletechat",
                 "/api/user/createTopic", "/api/user/addmember", "/api/user/updatetopiccontcats":
                if (me == null) return fail("Unknown user '" + r.get("sap_id") + "'");
                break;
            default:
                return notFound();
        }
        return switch (r.path) {
            case "/api/user/updatecontacts" -> updateContacts(me, r);
            case "/api/chat/syncMessageMulti" -> syncMessages(me, r);
            case "/api/chat/getChatMessage" -> getMessages(me, r);
            case "/api/chat/updateSeen" -> updateSeen(me, r);
            case "/api/chat/uploadFile" -> uploadFile(me, r);
            case "/api/user/updatepic" -> updatePic(me, r);
            case "/api/chat/deletechat" -> deleteChat(me, r);
            case "/api/user/createTopic" -> createTopic(me, r);
            case "/api/user/addmember" -> addMember(me, r);
            default -> groupContacts(me, r);   // updatetopiccontcats
        };
    }

    static Reply location(Req r) {
        User u = users.get(r.get("sap_id"));
        if (u == null) return fail("Unknown user '" + r.get("sap_id") + "'");
        u.location.clear();
        r.form.forEach((k, v) -> {
            if (!List.of("sap_id", "device_id", "device_type", "device_name").contains(k)) u.location.put(k, v);
        });
        u.location.put("received", String.valueOf(System.currentTimeMillis() / 1000));
        return json(map("status", "1"));
    }

    static Reply getUser(Req r) {
        User u = users.get(r.get("sap_id"));
        if (u == null) return fail("No chat account for " + r.get("sap_id"));
        if (!u.active) return fail("Login is disabled. Please contact administrator.");
        if (!u.password.equals(r.get("password"))) return fail("Invalid Username and Password");
        if (!r.get("name").isBlank()) u.name = r.get("name").trim();
        return ok(map("id", String.valueOf(u.id), "name", u.name, "xmpp_id", u.xmpp_id, "xmpp_pass", u.xmpp_pass,
                "profile_pic", u.pic));
    }

    // ----- contacts, groups and broadcasts

    static Map<String, Object> contactRow(User u) {
        return map("pk_user_id", String.valueOf(u.id), "pernr", u.sap_id, "name", u.name, "telnr", u.mobile,
                "btrtlTxt", u.title, "xmpp_id", u.xmpp_id, "pic", u.pic);
    }

    static List<Object> memberRows(Group g) {
        List<Object> rows = new ArrayList<>();
        for (String sap : g.members) {
            Map<String, Object> row = contactRow(users.get(sap));
            row.put("groupNo", groupNo(g));
            row.put("group_id", String.valueOf(g.id));
            rows.add(row);
        }
        return rows;
    }

    static Map<String, Object> groupRow(Group g) {
        return map("groupNo", groupNo(g), "groupName", g.name, "group_id", String.valueOf(g.id), "group_type", g.type);
    }

    static String groupNo(Group g) { return String.format("%s%04d", g.type, g.id); }

    static Group group(String id) {
        try {
            return groups.get(Integer.valueOf(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Reply updateContacts(User me, Req r) {
        JsonElement erp = parseJson(r.get("contacts"));
        if (!erp.isJsonArray()) return fail("contacts is not the ERP contact list");
        Set<String> listed = new HashSet<>();
        List<Object> contacts = new ArrayList<>();
        for (JsonElement e : erp.getAsJsonArray()) {
            User u = e.isJsonObject() ? users.get(str(e.getAsJsonObject(), "pernr")) : null;
            if (u != null && u != me && listed.add(u.sap_id)) contacts.add(contactRow(u));
        }
        List<Group> mine = groups.values().stream().filter(g -> g.members.contains(me.sap_id)).toList();
        List<Object> details = new ArrayList<>();
        mine.forEach(g -> details.addAll(memberRows(g)));
        return ok(map("messagecontact", contacts, "groupdetail", details,
                "groupcontact", mine.stream().map(Backend::groupRow).toList(), "topics", topics));
    }

    static Reply createTopic(User me, Req r) {
        String name = r.get("topic").trim();
        if (name.isEmpty()) return json(map("status", "0", "msg", "The broadcast needs a name"));
        boolean taken = groups.values().stream()
                .anyMatch(g -> g.type.equals("T") && g.owner.equals(me.sap_id) && g.name.equalsIgnoreCase(name));
        if (taken) return json(map("status", "0", "msg", "You already have a broadcast named " + name));
        Group g = new Group();
        g.id = groups.isEmpty() ? 1 : groups.lastKey() + 1;
        g.name = name;
        g.type = "T";
        g.owner = me.sap_id;
        g.members.add(me.sap_id);
        groups.put(g.id, g);
        return ok(List.of(groupRow(g)));
    }

    static Reply addMember(User me, Req r) {
        Group g = group(r.get("group_id"));
        if (g == null || !g.members.contains(me.sap_id)) return fail("You are not in this group");
        if (g.type.equals("T") && !g.owner.equals(me.sap_id)) return fail("Only the owner adds people to a broadcast");
        for (String id : r.get("members").split(",")) {
            users.values().stream().filter(u -> String.valueOf(u.id).equals(id.trim())).findFirst()
                    .filter(u -> !g.members.contains(u.sap_id)).ifPresent(u -> g.members.add(u.sap_id));
        }
        return ok(memberRows(g));
    }

    static Reply groupContacts(User me, Req r) {
        Group g = group(r.get("group_id"));
        boolean member = g != null && g.members.contains(me.sap_id);
        return json(map("status", "1", "remove", member ? "0" : "1", "data", member ? memberRows(g) : List.of(),
                "group", member ? List.of(groupRow(g)) : List.of()));
    }

    // ----- messages

    /** Stores one message row (as the app sends it) from a user; null when refused. */
    static Msg accept(User from, JsonObject row) {
        if (from == null) return null;
        String localId = str(row, "id"), key = from.sap_id + "|" + localId;
        if (!localId.isEmpty() && synced.containsKey(key)) return messages.get(synced.get(key));
        String delivery = str(row, "delivery_type").equalsIgnoreCase("G") ? "G" : "I";
        String type = str(row, "msg_type").equalsIgnoreCase("F") ? "F" : "T";
        String to = str(row, "msg_to"), groupId = str(row, "group_id"), file = str(row, "file_path");
        if (delivery.equals("G")) {
            Group g = group(groupId.isEmpty() ? to : groupId);
            if (g == null || !g.members.contains(from.sap_id)) return null;
            if (g.type.equals("T") && !g.owner.equals(from.sap_id)) return null;
            to = groupId = String.valueOf(g.id);
        } else if (!users.containsKey(to)) {
            return null;
        }
        if (type.equals("F") && (file.isEmpty() || !Files.isRegularFile(stored(file)))) return null;
        Msg m = new Msg();
        m.id = nextMsgId++;
        m.from = from.sap_id;
        m.to = to;
        m.delivery = delivery;
        m.groupId = groupId;
        m.type = type;
        m.file = type.equals("F") ? file : "";
        m.fileName = str(row, "file_name");
        m.msg = str(row, "msg");
        m.extra = str(row, "extra");
        m.topicId = str(row, "topic_id");
        m.topic = str(row, "topic");
        m.replyId = (int) num(str(row, "reply_id"));
        String ts = str(row, "msg_timestamp");
        m.timestamp = ts.matches("\\d+") ? ts : String.valueOf(System.currentTimeMillis() / 1000);
        messages.put(m.id, m);
        if (!localId.isEmpty()) synced.put(key, m.id);
        return m;
    }

    static Reply syncMessages(User me, Req r) {
        JsonElement data = parseJson(r.get("data"));
        if (!data.isJsonArray()) return fail("data is not a JSON array");
        List<Object> acks = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray()) {
            JsonObject row = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            Msg m = accept(me, row);
            if (m == null) {
                log("message refused: %s", row);
                continue;
            }
            String localId = str(row, "id");
            acks.add(map("pk_chat_id", m.id, "id", localId.matches("-?\\d+") ? (Object) Long.valueOf(localId) : localId,
                    "msg_to", str(row, "msg_to"), "group_id", str(row, "group_id")));
        }
        return json(map("status", "1", "data", acks));
    }

    static boolean visible(Msg m, User u) {
        if (m.gone || m.hidden.contains(u.sap_id)) return false;
        if (m.from.equals(u.sap_id)) return true;
        if (m.delivery.equals("I")) return m.to.equals(u.sap_id);
        Group g = group(m.groupId);
        return g != null && g.members.contains(u.sap_id);
    }

    static List<String> recipients(Msg m) {
        if (m.delivery.equals("I")) return List.of(m.to);
        Group g = group(m.groupId);
        return g == null ? List.of() : g.members.stream().filter(s -> !s.equals(m.from)).toList();
    }

    /** P: on the server, D: fetched by (all) its recipient(s), S: seen by them. */
    static String status(Msg m, User viewer) {
        if (!m.from.equals(viewer.sap_id)) {
            return m.seen.contains(viewer.sap_id) ? "S" : m.delivered.contains(viewer.sap_id) ? "D" : "P";
        }
        List<String> to = recipients(m);
        if (!to.isEmpty() && m.seen.containsAll(to)) return "S";
        return !to.isEmpty() && m.delivered.containsAll(to) ? "D" : "P";
    }

    static Map<String, Object> chatRow(Msg m, User viewer) {
        boolean out = m.from.equals(viewer.sap_id);
        User sender = users.get(m.from);
        Group g = m.delivery.equals("G") ? group(m.groupId) : null;
        String xmppUser = !out ? sender.xmpp_id : g == null ? users.get(m.to).xmpp_id : "";
        return map("id", m.id, "msg_from", m.from, "msg_to", m.to, "name", sender.name, "xmpp_user", xmppUser,
                "type", m.type, "direction", out ? "out" : "in", "file", m.file, "file_name", m.fileName,
                "msg", m.msg, "status", status(m, viewer), "timestamp", m.timestamp, "delivery_type", m.delivery,
                "group_id", m.groupId, "group_name", g == null ? "" : g.name, "extra", m.extra,
                "topic_id", m.topicId, "topic", m.topic, "reply_id", m.replyId);
    }

    /** new: the oldest page above max_id (the newest page when both ids are 0); old: the page just below min_id. */
    static Reply getMessages(User me, Req r) {
        long max = num(r.get("max_id")), min = num(r.get("min_id"));
        List<Msg> mine = messages.values().stream().filter(m -> visible(m, me)).toList();
        List<Msg> page;
        if (r.get("sync_type").equals("old")) {
            List<Msg> below = mine.stream().filter(m -> m.id < min).toList();
            page = below.subList(Math.max(0, below.size() - PAGE), below.size());
        } else if (max == 0 && min == 0) {
            page = mine.subList(Math.max(0, mine.size() - PAGE), mine.size());
        } else {
            page = mine.stream().filter(m -> m.id > max).limit(PAGE).toList();
        }
        page.stream().filter(m -> !m.from.equals(me.sap_id)).forEach(m -> m.delivered.add(me.sap_id));
        return json(map("status", "1",
                "max_id", page.isEmpty() ? max : page.get(page.size() - 1).id,
                "min_id", page.isEmpty() ? min : page.get(0).id,
                "data", page.stream().map(m -> chatRow(m, me)).toList()));
    }

    static Reply updateSeen(User me, Req r) {
        long upTo = Math.min(num(r.get("pk_chat_id")), Integer.MAX_VALUE);
        boolean inGroup = r.get("delivery_type").equalsIgnoreCase("G");
        for (Msg m : messages.headMap((int) upTo, true).values()) {
            if (!visible(m, me) || m.from.equals(me.sap_id)) continue;
            boolean match = inGroup ? m.delivery.equals("G") && m.groupId.equals(r.get("group_id").trim())
                                    : m.delivery.equals("I") && m.from.equals(r.get("from_user_id"));
            if (match) {
                m.delivered.add(me.sap_id);
                m.seen.add(me.sap_id);
            }
        }
        return json(map("status", "1"));
    }

    static Reply deleteChat(User me, Req r) {
        Msg m = messages.get((int) Math.min(num(r.get("pk_chat_id")), Integer.MAX_VALUE));
        if (m == null || !visible(m, me)) return fail("No such message");
        if (m.from.equals(me.sap_id) && r.get("direction").equals("out")) m.gone = true;   // for everyone
        else m.hidden.add(me.sap_id);                                                       // for this user
        return json(map("status", "1"));
    }

    // ----- files

    static Path stored(String name) { return files.resolve(name).normalize(); }

    static String store(Upload up, String prefix) throws IOException {
        String base = up.filename.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        String name = prefix + System.currentTimeMillis() + "_" + (base = base.isEmpty() ? "file" : base);
        for (int n = 2; Files.exists(stored(name)); n++) name = prefix + System.currentTimeMillis() + "_" + n + "_" + base;
        Files.write(stored(name), up.data);
        return name;
    }

    static Reply file(String name) throws IOException {
        Path f = stored(name);
        if (!files.equals(f.getParent()) || !Files.isRegularFile(f)) return notFound();
        String type = Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(name), "application/octet-stream");
        return new Reply(200, type, Files.readAllBytes(f));
    }

    static Reply uploadFile(User me, Req r) throws IOException {
        Upload up = r.files.get("attachment");
        if (up == null) return fail("No file in the attachment field");
        return json(map("status", "1", "file", store(up, "")));
    }

    static Reply updatePic(User me, Req r) throws IOException {
        Upload up = r.files.get("image");
        if (up == null) return fail("No file in the image field");
        me.pic = SITE + "api/user/getimage/" + store(up, "pic_" + me.sap_id + "_");
        return ok(map("image", me.pic));
    }
}
