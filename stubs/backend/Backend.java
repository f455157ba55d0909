// Stand-in for the cloud backend that the app talks to (it can't be had here): the HTTP API that
// util.HttpConUtil posts forms to, the socket.io server that relays the "event" messages between
// devices, and the Slack webhook. It works from the seed file (stubs/backend/seed.json) and keeps
// its state in memory. Run alone: mvn -q compile exec:java -Dexec.mainClass=backend.Backend
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Backend {

    private static final ObjectMapper JSON = new ObjectMapper();

    public String appVersion;
    public final Map<String, Object> building;
    public final List<Map<String, Object>> admins;
    public final List<Map<String, Object>> staff;
    public final List<Map<String, Object>> contacts;
    /** Packages; status is "pending", "picked" or absent when removed. */
    public final List<Map<String, Object>> packages;
    /** Open dashboard requests (rtype 1 visitor, 2 package pickup); closed ones are removed. */
    public final List<Map<String, Object>> requests;
    public final Map<String, String> punches = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    public final List<Map<String, Object>> printers = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    public final List<String> slackMessages = Collections.synchronizedList(new ArrayList<String>());
    public final Map<String, byte[]> signatures = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    public final AtomicInteger pings = new AtomicInteger();

    private final AtomicInteger ids = new AtomicInteger(5000);
    private final HttpServer http;
    private final SocketIOServer socket;

    @SuppressWarnings("unchecked")
    public Backend(File seedFile) throws IOException {
        Map<String, Object> seed = JSON.readValue(seedFile, Map.class);
        appVersion = (String) seed.get("appVersion");
        building = (Map<String, Object>) seed.get("building");
        admins = (List<Map<String, Object>>) seed.get("admins");
        staff = (List<Map<String, Object>>) seed.get("staff");
        contacts = (List<Map<String, Object>>) seed.get("contacts");
        packages = Collections.synchronizedList((List<Map<String, Object>>) seed.get("packages"));
        requests = Collections.synchronizedList((List<Map<String, Object>>) seed.get("requests"));
        for (Map<String, Object> p : packages) {
            p.put("status", "pending");
            p.put("selected", true);
        }

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);

        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(freePort());
        socket = new SocketIOServer(config);
        // Every event one device sends goes on to the others.
        socket.addEventListener("event", Map.class, (client, data, ack) ->
                socket.getBroadcastOperations().sendEvent("event", client, data));
    }

    public Backend start() {
        http.start();
        socket.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        socket.stop();
    }

    public String apiAddress() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public String socketAddress() {
        return "http://127.0.0.1:" + socket.getConfiguration().getPort();
    }

    public String slackAddress() {
        return apiAddress() + "slack";
    }

    /** Points the app's settings at this stand-in. */
    public void configureApp() {
        System.setProperty("dashlite.api", apiAddress());
        System.setProperty("dashlite.socket", socketAddress());
        System.setProperty("dashlite.slack", slackAddress());
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(new File(args.length > 0 ? args[0] : "stubs/backend/seed.json")).start();
        System.out.println("API    " + backend.apiAddress());
        System.out.println("socket " + backend.socketAddress());
        System.out.println("Slack  " + backend.slackAddress());
        Thread.currentThread().join();
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, Object> reply;
        try {
            // Slack's incoming webhook answers a good post with the plain text "ok" and rejects a
            // body it cannot read with HTTP status 400. This stub instead answers with a JSON
            // object holding error false. A body that is not JSON goes to the catch below, which
            // still sends HTTP status 200 and puts the 400 only in response_code. Only the
            // message's text field is kept, in slackMessages.
            if (path.equals("slack")) {
                Map<?, ?> message = JSON.readValue(body, Map.class);
                slackMessages.add(String.valueOf(message.get("text")));
                reply = new LinkedHashMap<>();
                reply.put("error", false);
            } else {
                reply = answer(path, form(new String(body, StandardCharsets.UTF_8)));
            }
        } catch (RuntimeException e) {
            reply = fail(400, "Bad request: " + e);
        }
        byte[] out = JSON.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static Map<String, Object> ok(Map<String, Object> response) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("error", false);
        reply.put("response_code", 200);
        reply.put("error_message", "");
        reply.put("response", response);
        return reply;
    }

    private static Map<String, Object> fail(int code, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("error", true);
        reply.put("response_code", code);
        reply.put("error_message", message);
        return reply;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String key, Object value) {
        synchronized (list) {
            for (Map<String, Object> item : list) {
                if (value != null && value.equals(item.get(key))) return item;
            }
        }
        return null;
    }

    private String nextId() {
        return Integer.toString(ids.incrementAndGet());
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    private List<Map<String, Object>> pendingOf(String contactid) {
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (packages) {
            for (Map<String, Object> p : packages) {
                if (p.get("contactid").equals(contactid) && "pending".equals(p.get("status"))) found.add(p);
            }
        }
        return found;
    }

    private Map<String, Object> answer(String path, Map<String, String> in) {
        if (!path.equals("outside/request") && path.matches("(nines|package|resident)/.*")
                && in.containsKey("mid") && !building.get("bid").equals(in.get("mid"))) {
            return fail(201, "Unknown building.");
        }
        switch (path) {
            case "admin/login":
            case "nines/adminLogin": {
                Map<String, Object> admin = find(admins, "username", in.get("adminuser"));
                if (admin == null || !admin.get("password").equals(in.get("adminpwd"))) {
                    return fail(201, "The username or password is not valid.");
                }
                Map<String, Object> r = new LinkedHashMap<>(building);
                if (path.equals("nines/adminLogin")) {
                    return ok(map("bid", r.get("bid"), "bname", r.get("bname"),
                            "printreport", r.get("printreport"), "notificationType", r.get("notificationType")));
                }
                r.put("aid", admin.get("aid"));
                r.put("aname", admin.get("aname"));
                r.put("dliteversion", appVersion);
                return ok(r);
            }
            case "nines/staffLogin": {
                if ("2".equals(in.get("method"))) {
                    // An admin session has no shift: its punch id is "NULL" and its logout ends nothing.
                    if (!"NULL".equals(in.get("punchid")) && punches.remove(in.get("punchid")) == null) {
                        return fail(201, "No open shift for this punch.");
                    }
                    return ok(map());
                }
                Map<String, Object> member = find(staff, "pin", in.get("staffpin"));
                if (member == null) return fail(201, "The staff PIN is not valid.");
                String punch = nextId();
                punches.put(punch, (String) member.get("aid"));
                return ok(map("aid", member.get("aid"), "username", member.get("username"), "aname", member.get("aname"),
                        "pkgEntry", member.get("pkgEntry"), "signoutPkgs", member.get("signoutPkgs"), "punchid", punch));
            }
            case "nines/pingServer":
                pings.incrementAndGet();
                return ok(map());
            case "nines/getDashboard": {
                List<Map<String, Object>> rows = new ArrayList<>();
                synchronized (requests) {
                    for (Map<String, Object> q : requests) rows.add(dashboardRow(q));
                }
                return ok(map("dashboard", rows, "numrecords", rows.size()));
            }
            case "nines/updateDashboardRequest":
            case "nines/dashboardUpdate": {
                Map<String, Object> q = find(requests, "did", path.equals("nines/dashboardUpdate") ? in.get("dashid") : in.get("did"));
                if (q == null) return fail(201, "No such request.");
                requests.remove(q);
                return ok(map());
            }
            case "nines/visitorUpdate": {
                Map<String, Object> q = find(requests, "did", in.get("did"));
                if (q == null || !"1".equals(q.get("rtype"))) return fail(201, "No such visitor request.");
                q.put("vstatus", in.get("vstatus"));
                announce(map("call", "vu", "did", q.get("did"), "a", in.get("aid")));
                return ok(map());
            }
            case "resident/residents": {
                String typed = in.getOrDefault("uid", "").trim().toLowerCase(Locale.US);
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> c : contacts) {
                    if (!typed.isEmpty() && ((String) c.get("unitid")).toLowerCase(Locale.US).startsWith(typed)) {
                        rows.add(map("rid", c.get("rid"), "contactname", c.get("name"), "contactid", c.get("contactid"), "unitid", c.get("unitid")));
                    }
                }
                return ok(map("count", rows.size(), "residentdata", rows));
            }
            case "resident/getResidentList": {
                String term = in.getOrDefault("keyterm", "").trim().toLowerCase(Locale.US);
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> c : contacts) {
                    if (((String) c.get("name")).toLowerCase(Locale.US).contains(term) || ((String) c.get("unitid")).toLowerCase(Locale.US).contains(term)) {
                        rows.add(map("contactname", c.get("name"), "unitid", c.get("unitid"), "rid", c.get("rid"),
                                "contacthome", c.get("home"), "contactcell", c.get("cell"), "contactwork", c.get("work"), "residentType", c.get("type")));
                    }
                }
                Map<String, Object> reply = ok(null);
                reply.remove("response");
                reply.put("responsedata", map("rdir", rows));
                return reply;
            }
            case "resident/unitContacts": {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> c : contacts) {
                    if (c.get("unitid").equals(in.get("uid"))) {
                        rows.add(map("contactid", c.get("contactid"), "contactname", c.get("name"), "residentid", c.get("rid"),
                                "ptestatus", pteText((String) c.get("pte")), "pteval", c.get("pte")));
                    }
                }
                if (rows.isEmpty()) return fail(201, "No contacts for unit " + in.get("uid") + ".");
                return ok(map("contacts", rows));
            }
            case "resident/profileInfo": {
                Map<String, Object> q = find(requests, "did", in.get("did"));
                Map<String, Object> c = q == null ? null : find(contacts, "contactid", q.get("contactid"));
                if (c == null) return fail(201, "No such request.");
                return ok(map("profile", Collections.singletonList(map("residentName", c.get("name"),
                        "homePhone", c.get("home"), "cellPhone", c.get("cell"), "workPhone", c.get("work")))));
            }
            case "package/addPackage": {
                Map<String, Object> c = find(contacts, "contactid", in.get("cid"));
                if (c == null) return fail(201, "Unknown resident.");
                String tracking = in.getOrDefault("tnum", "").trim();
                if (tracking.isEmpty()) return fail(201, "A tracking number is required.");
                String session = in.getOrDefault("pkgsess", "");
                if (session.isEmpty()) session = "S" + nextId();
                Map<String, Object> p = map("pkgid", nextId(), "contactid", c.get("contactid"), "tracking", tracking,
                        "added", now("MM-dd-yyyy"), "status", "pending", "selected", true, "session", session,
                        "comment", in.getOrDefault("com", ""), "carrier", carrier(tracking), "notified", false,
                        "urgent", flag(in, "uOpts"), "fragile", flag(in, "fopts"), "heavy", flag(in, "xopts"), "perishable", flag(in, "popts"));
                packages.add(p);
                return ok(map("packageData", map("pkgTrackingNum", tracking, "pkgResidentName", c.get("name"),
                        "pkgUnitNumber", c.get("unitid"), "packageCarrier", p.get("carrier"), "pkgComment", p.get("comment"),
                        "pkgCid", c.get("contactid"), "pkgIsUrgent", p.get("urgent"), "pkgIsHeavy", p.get("heavy"),
                        "pkgIsPerishable", p.get("perishable"), "pkgIsFragile", p.get("fragile")),
                        "pkgsessionid", session, "pkgrid", p.get("pkgid"), "trackingnum", tracking,
                        "pkgDate", now("MM-dd-yyyy"), "pkgTime", now("hh:mm a")));
            }
            case "package/removePackage": {
                Map<String, Object> p = find(packages, "pkgid", in.get("pkgid"));
                if (p == null || !"pending".equals(p.get("status"))) return fail(201, "No such package.");
                packages.remove(p);
                return ok(map());
            }
            case "package/sendNotifications": {
                int sent = 0;
                synchronized (packages) {
                    for (Map<String, Object> p : packages) {
                        if (in.get("pkgsess") != null && in.get("pkgsess").equals(p.get("session"))) {
                            p.put("notified", true);
                            sent++;
                        }
                    }
                }
                if (sent == 0) return fail(201, "There are no packages in this session.");
                return ok(map("sessionid", "S" + nextId()));
            }
            case "package/getGrid": {
                List<Map<String, Object>> rows = new ArrayList<>();
                int total = 0;
                for (Map<String, Object> c : contacts) {
                    int pending = pendingOf((String) c.get("contactid")).size();
                    if (pending > 0) {
                        total += pending;
                        rows.add(map("unitid", c.get("unitid"), "contactname", c.get("name"), "packagesPending", Integer.toString(pending),
                                "residentid", c.get("rid"), "contactid", c.get("contactid")));
                    }
                }
                return ok(map("totalpackages", total, "packages", rows));
            }
            case "package/getPackages":
            case "nines/getDashboardPackages": {
                Map<String, Object> c = find(contacts, "contactid", in.get("cid"));
                if (c == null) return fail(201, "Unknown resident.");
                Map<String, Object> q = find(requests, "did", in.get("did"));
                if (q == null) q = openPickup((String) c.get("contactid"));
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> p : pendingOf((String) c.get("contactid"))) {
                    p.put("selected", true);
                    rows.add(map("trackingnum", p.get("tracking"), "cname", c.get("name"), "pkgAddedDate", p.get("added"),
                            "rid", p.get("pkgid"), "pkgstatus", "1"));
                }
                return ok(map("dashboardid", q == null ? "" : q.get("did"), "pkgdata", rows));
            }
            case "package/updatePkgRecord": {
                Map<String, Object> p = find(packages, "pkgid", in.get("recid"));
                if (p == null || !"pending".equals(p.get("status"))) return fail(201, "No such package.");
                p.put("selected", "1".equals(in.get("method")));
                return ok(map("recorid", p.get("pkgid")));
            }
            case "package/signOutPackage": {
                List<Map<String, Object>> picked = new ArrayList<>();
                for (String id : in.getOrDefault("rid", "").split(",")) {
                    Map<String, Object> p = find(packages, "pkgid", id);
                    if (p != null && "pending".equals(p.get("status")) && p.get("contactid").equals(in.get("cid"))) picked.add(p);
                }
                if (picked.isEmpty()) return fail(201, "No packages were selected for sign out.");
                String file = in.getOrDefault("file", "");
                if (file.isEmpty()) return fail(201, "The signature is missing.");
                String signature = nextId();
                signatures.put(signature, Base64.getMimeDecoder().decode(file));
                for (Map<String, Object> p : picked) {
                    p.put("status", "picked");
                    p.put("signature", signature);
                }
                closePickup(in.get("dashid"), in.get("cid"));
                return ok(map());
            }
            case "nines/deletePkgRequest": {
                String did = in.getOrDefault("dashid", "");
                if (!did.isEmpty() && find(requests, "did", did) == null) return fail(201, "No such request.");
                closePickup(did, in.get("cid"));
                return ok(map());
            }
            case "nines/checkForUpdate":
                return ok(map("dliteVersion", appVersion));
            case "nines/printer":
                printers.add(map("ip", in.get("printerIP"), "model", in.get("printerModel"), "serial", in.get("printerSerial"), "mac", in.get("printerMac")));
                return ok(map());
            case "outside/request":
                return outsideRequest(in);
            default:
                return fail(404, "Unknown path " + path);
        }
    }

    /**
     * A request from outside the app: a guest at the door (type 1) or a resident asking to pick
     * up packages (type 2). It is stored and announced to the devices.
     */
    private Map<String, Object> outsideRequest(Map<String, String> in) {
        Map<String, Object> c = find(contacts, "contactid", in.get("cid"));
        if (c == null) return fail(201, "Unknown resident.");
        String type = in.getOrDefault("type", "1");
        Map<String, Object> q = map("did", nextId(), "rtype", type, "contactid", c.get("contactid"), "created", now("MM-dd-yyyy hh:mm a"));
        String aid = in.getOrDefault("aid", (String) admins.get(0).get("aid"));
        if (type.equals("1")) {
            q.put("visitor", in.getOrDefault("visitor", "Guest"));
            q.put("vtype", in.getOrDefault("vtype", "1"));
            q.put("haskey", in.getOrDefault("haskey", "0"));
            q.put("verifyId", in.getOrDefault("verifyId", "0"));
            q.put("vstatus", "0");
            requests.add(0, q);
            announce(map("call", "nd", "didtype", "1", "a", aid, "did", q.get("did"), "cname", c.get("name"),
                    "unitid", c.get("unitid"), "contactid", c.get("contactid"), "dcreated", q.get("created"), "rtype", "1",
                    "visitoname", q.get("visitor"), "rstatus", "0", "haskey", q.get("haskey"), "checkid", q.get("verifyId"),
                    "vtype", q.get("vtype")));
        } else {
            q.put("rstatus", "0");
            requests.add(q);
            announce(map("call", "nd", "didtype", "2", "a", aid, "did", q.get("did")));
        }
        return ok(map("did", q.get("did")));
    }

    private Map<String, Object> dashboardRow(Map<String, Object> q) {
        Map<String, Object> c = find(contacts, "contactid", q.get("contactid"));
        boolean visitor = "1".equals(q.get("rtype"));
        return map("recordid", q.get("did"), "cid", c.get("contactid"), "cname", c.get("name"), "unitid", c.get("unitid"),
                "rtype", q.get("rtype"), "dcreated", q.get("created"), "visitorname", visitor ? q.get("visitor") : "",
                "rstatus", visitor ? "1" : q.get("rstatus"), "vtype", visitor ? q.get("vtype") : "",
                "verifyId", visitor ? q.get("verifyId") : "", "haskey", visitor ? q.get("haskey") : "",
                "vstatus", visitor ? q.get("vstatus") : "", "totalpkgs", visitor ? 0 : pendingOf((String) c.get("contactid")).size());
    }

    private Map<String, Object> openPickup(String contactid) {
        synchronized (requests) {
            for (Map<String, Object> q : requests) {
                if ("2".equals(q.get("rtype")) && contactid.equals(q.get("contactid"))) return q;
            }
        }
        return null;
    }

    private void closePickup(String did, String contactid) {
        Map<String, Object> q = did == null || did.isEmpty() ? null : find(requests, "did", did);
        if (q == null && contactid != null) q = openPickup(contactid);
        if (q != null) requests.remove(q);
    }

    private void announce(Map<String, Object> event) {
        event.put("m", building.get("bid"));
        event.put("method", "1");
        socket.getBroadcastOperations().sendEvent("event", event);
    }

    private static int flag(Map<String, String> in, String key) {
        return "1".equals(in.get(key)) ? 1 : 0;
    }

    private static String pteText(String pte) {
        switch (pte) {
            case "1": return "Permission to enter";
            case "2": return "Call before entering";
            default: return "No permission to enter";
        }
    }

    private static String carrier(String tracking) {
        if (tracking.toUpperCase(Locale.US).startsWith("1Z")) return "UPS";
        if (tracking.matches("\\d{20,22}")) return "USPS";
        if (tracking.matches("\\d{12}|\\d{15}")) return "FedEx";
        return "Other";
    }
}
