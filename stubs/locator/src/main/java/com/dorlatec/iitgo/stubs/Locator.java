/*
 * Stand-in for the remote-access web service (the "locator"), which is another program: plain HTTP on
 * 127.0.0.1, answering the app's requests from the accounts and computers of its own data file.
 * It also plays the computers' login pages. A successful computer login hands out a session on the host
 * stand-in at HOST_PORT on 127.0.0.1.
 * Usage: java -cp stubs/locator/target/classes com.dorlatec.iitgo.stubs.Locator PORT [DATA_FILE [HOST_PORT [RELAY_PORT]]]
 * (the relay for sound is the host stand-in's, RELAY_PORT = HOST_PORT + 1 by default)
 * Told "end-sessions N" on its standard input, it answers the sessions' keep-alive with REASON=N from then on
 * (2 or 3: expired; other digits: no longer valid).
 */
package com.dorlatec.iitgo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Locator {

    static class Account {
        String name;
        String password;
        LocalDate expires;
        final List<Computer> computers = new ArrayList<>();
    }

    static class Computer {
        int number;
        String id, nickname, status, user, password;
        /** Base32 secret of the time-based second factor, or null when none is needed. */
        String totp;
        LocalDate expires;
        /** The computer asks for a client certificate. */
        boolean wantsCert;
        boolean wakeup;
        String[] groups;
        int failedLogins;
        int wakeStep;
    }

    /** Wrong passwords after which a computer's login is locked. */
    private static final int MAX_FAILED_LOGINS = 3;

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Web sessions: PHPSESSID to the account logged in. */
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    /** Host sessions: PHPSESSID to the computer signed in to. */
    private final Map<String, Computer> hostSessions = new ConcurrentHashMap<>();
    private final List<Computer> computers = new ArrayList<>();
    /** Session id and computer id of each certificate request made. */
    private final java.util.Set<String> certAsked = ConcurrentHashMap.newKeySet();
    private final int hostPort;
    private volatile int relayPort;
    /** The reason the keep-alive gives once the sessions are ended, or -1 while they go on. */
    private volatile int endReason = -1;
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public Locator(int port, String dataFile, int hostPort) throws IOException {
        this.hostPort = hostPort;
        this.relayPort = hostPort + 1;
        load(dataFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: Locator PORT [DATA_FILE [HOST_PORT [RELAY_PORT]]]");
            System.exit(2);
        }
        Locator locator = new Locator(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/locator/data.txt",
                args.length > 2 ? Integer.parseInt(args[2]) : 5901);
        if (args.length > 3) {
            locator.setRelayPort(Integer.parseInt(args[3]));
        }
        locator.start();
        System.out.println("locator: listening on " + locator.url());
        java.io.BufferedReader commands = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String line; (line = commands.readLine()) != null; ) {
            String[] c = line.trim().split("\\s+");
            if (c[0].equals("end-sessions")) {
                locator.endSessions(Integer.parseInt(c[1]));
            }
        }
    }

    /** The relay the reverse connections of the sessions go to. */
    public void setRelayPort(int port) {
        relayPort = port;
    }

    /** From now on the sessions' keep-alive answers REASON=reason. */
    public void endSessions(int reason) {
        endReason = reason;
        System.out.println("locator: sessions end with reason " + reason);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void load(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("account")) {
                Account a = new Account();
                a.name = f[1];
                a.password = f[2];
                a.expires = f.length > 3 && !f[3].isEmpty() ? LocalDate.parse(f[3]) : null;
                accounts.put(a.name, a);
            } else if (f[0].equals("computer")) {
                Computer c = new Computer();
                c.id = f[2];
                c.nickname = f[3];
                c.status = f[4];
                c.wakeup = f[5].equals("yes");
                c.groups = f[6].isEmpty() ? new String[0] : f[6].split(",");
                c.user = f[7];
                c.password = f[8];
                c.totp = f.length > 9 && !f[9].isEmpty() ? f[9] : null;
                c.expires = f.length > 10 && !f[10].isEmpty() ? LocalDate.parse(f[10]) : null;
                c.wantsCert = f.length > 11 && f[11].equals("yes");
                c.number = computers.size() + 1;
                computers.add(c);
                accounts.get(f[1]).computers.add(c);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> form = method.equals("POST")
                    ? parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1))
                    : new HashMap<>();
            log(ex, form);
            if (path.equals("/") && method.equals("GET") && ex.getRequestURI().getRawQuery() != null) {
                findByName(ex, URLDecoder.decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
            } else if (path.equals("/") && method.equals("GET")) {
                locatorRoot(ex);
            } else if (path.equals("/mains.php") || path.equals("/mains.php3")) {
                locatorHeaders(ex); // the service's main page, which shows the error in its query
                send(ex, 200, "error " + query(ex).get("error"));
            } else if (path.equals("/premium/connects.php3")) {
                connectByName(ex, query(ex).get("name"));
            } else if (path.endsWith("/wakeup.php3") || path.endsWith("/wakeup.php")) {
                wakeup(ex, query(ex), form);
            } else if (path.equals("/premium/connects2.php3") || path.equals("/premium/connect2.php")) {
                accountLogin(ex, form, path.endsWith(".php3") ? "/premium/comps.php3" : "/premium/comps.php");
            } else if (path.equals("/premium/comps_xml.php3") || path.equals("/premium/comps.php")) {
                computerList(ex);
            } else if (path.equals("/premium/connects3.php3")) {
                findComputer(ex, query(ex).get("cert"));
            } else if (path.equals("/iServer/html/login.php") && method.equals("GET")) {
                loginPage(ex, computer(query(ex).get("id")));
            } else if (path.equals("/iServer/html/login.php")) {
                hostLogin(ex, computer(query(ex).get("id")), form);
            } else if (path.equals("/iServer/html/logout.php")) {
                String sid = sessionId(ex);
                if (sid != null && hostSessions.remove(sid) != null) {
                    System.out.println("locator: host session " + sid + " logged out");
                }
                send(ex, 200, "ok");
            } else if (path.equals("/iServer/html/mainframe.php") || path.equals("/iServer/html/rcmsg.php")) {
                send(ex, 200, "ok");
            } else if (path.startsWith("/iServer/rdesktop/rdesktunnel/")) {
                // the reverse connection of a host session: relay host, port, and the certificate for it
                Computer c = sessionId(ex) == null ? null : hostSessions.get(sessionId(ex));
                if (c == null) {
                    send(ex, 403, "no session");
                } else {
                    send(ex, 200, "127.0.0.1\n" + relayPort + "\nrelay-" + sessionId(ex) + "\n");
                }
            } else if (path.equals("/iServer/html/option2.php")) {
                changePassword(ex, query(ex).get("f"), form);
            } else if (path.equals("/iServer/rdesktop/sesalive.php")) {
                Computer c = sessionId(ex) == null ? null : hostSessions.get(sessionId(ex));
                System.out.println("locator: keep-alive of host session " + sessionId(ex) + (c == null ? " (unknown)" : ""));
                send(ex, 200, endReason >= 0 || c == null ? "REASON=" + (endReason >= 0 ? endReason : 1) : "alive");
            } else if (path.equals("/iServer/rdesktop/qrcheckr.php")) {
                checkCode(ex, query(ex));
            } else {
                send(ex, 404, "not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    /** The requests received so far, as logged: method and URI. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private final List<String> requests = new ArrayList<>();

    private void log(HttpExchange ex, Map<String, String> form) {
        synchronized (this) {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        }
        Map<String, String> shown = new LinkedHashMap<>(form);
        shown.replaceAll((k, v) -> k.toLowerCase().contains("pas") || k.startsWith("old") || k.startsWith("new") ? "***" : v);
        System.out.println("locator: " + ex.getRequestMethod() + " " + ex.getRequestURI() + (shown.isEmpty() ? "" : " " + shown));
    }

    /** The locator check (no cookie), or the logout of the web session named by the cookie. */
    private void locatorRoot(HttpExchange ex) throws IOException {
        String sid = sessionId(ex);
        if (sid != null && sessions.remove(sid) != null) {
            System.out.println("locator: session " + sid + " logged out");
        }
        locatorHeaders(ex);
        send(ex, 200, "locator");
    }

    private void accountLogin(HttpExchange ex, Map<String, String> form, String listPath) throws IOException {
        Account a = accounts.get(form.getOrDefault("account", ""));
        locatorHeaders(ex);
        if (a == null || !a.password.equals(form.get("password"))) {
            // ret=2: wrong account name or password
            ex.getResponseHeaders().add("Location", "/mains.php?ret=2");
            send(ex, 302, "");
            return;
        }
        if (expired(a.expires)) {
            ex.getResponseHeaders().add("X-IIT-CERT-Expired", "1");
        }
        String sid = newSessionId();
        sessions.put(sid, a);
        ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
        ex.getResponseHeaders().add("Location", listPath);
        send(ex, 302, "");
    }

    private void computerList(HttpExchange ex) throws IOException {
        Account a = account(ex);
        locatorHeaders(ex);
        if (a == null) {
            ex.getResponseHeaders().add("X-IIT-Return", "1");
            send(ex, 200, "no session");
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<catalog>\n");
        for (Computer c : a.computers) {
            xml.append("  <computer id=\"").append(escape(c.id)).append("\">\n")
                    .append("    <nickName>").append(escape(c.nickname)).append("</nickName>\n")
                    .append("    <status>").append(escape(c.status)).append("</status>\n")
                    .append("    <wol>").append(c.wakeup ? "yes" : "no").append("</wol>\n");
            if (c.status.equalsIgnoreCase("Online")) {
                xml.append("    <url>").append(escape(hostBase() + "html/login.php?id=" + c.number)).append("</url>\n");
            }
            for (String g : c.groups) {
                xml.append("    <group>").append(escape(g)).append("</group>\n");
            }
            xml.append("  </computer>\n");
        }
        xml.append("</catalog>\n");
        ex.getResponseHeaders().add("X-IIT-Return", "0");
        ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        send(ex, 200, xml.toString());
    }

    /** The account's computer by its id: a redirect to its login page, or to the error. */
    private void findComputer(HttpExchange ex, String id) throws IOException {
        Account a = account(ex);
        locatorHeaders(ex);
        Computer c = null;
        for (Computer x : a == null ? new ArrayList<Computer>() : a.computers) {
            if (x.id.equals(id)) {
                c = x;
            }
        }
        String location;
        if (c == null) {
            location = "/mains.php?error=1";
        } else if (!c.status.equalsIgnoreCase("Online")) {
            // error 2: the computer is offline; wk=1 when it may be woken up
            location = "/mains.php?error=2" + (c.wakeup ? "&wk=1" : "");
        } else if (c.wantsCert && certAsked.add(sessionId(ex) + ":" + c.id)) {
            // error 4: a client certificate is needed. Over plain HTTP no certificate can be seen, so
            // the request is made once a session: the client's retry, with the certificate it chose
            // (TLS client authentication, SessionManager.getHttpsClient), is let through.
            location = "/mains.php?error=4";
        } else {
            location = hostBase() + "html/login.php?id=" + c.number;
        }
        ex.getResponseHeaders().add("Location", location);
        send(ex, 302, "");
    }

    /** Connect by computer name, step 1: the locator sends the name on to its lookup. */
    private void findByName(HttpExchange ex, String name) throws IOException {
        locatorHeaders(ex);
        String sid = newSessionId();
        sessions.put(sid, new Account());
        ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
        ex.getResponseHeaders().add("Location", "/premium/connects.php3?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8));
        send(ex, 302, "");
    }

    /** Connect by computer name, step 2: to the computer's login page, or to the error. */
    private void connectByName(HttpExchange ex, String name) throws IOException {
        Computer c = computerNamed(name);
        String location;
        if (c == null) {
            location = "/mains.php?error=1"; // no such computer
        } else if (!c.status.equalsIgnoreCase("Online")) {
            location = "/mains.php?error=2" + (c.wakeup ? "&wk=1" : "");
        } else {
            location = hostBase() + "html/login.php?id=" + c.number;
        }
        ex.getResponseHeaders().add("Location", location);
        send(ex, 302, "");
    }

    /**
     * Wake-up of an offline computer (by certificate with the account's session, or by name): start
     * gives step 1, the wake-up request step 2, and a check finds the computer awake (step 3), which
     * is then online. A reset starts over at step 1.
     */
    private void wakeup(HttpExchange ex, Map<String, String> query, Map<String, String> form) throws IOException {
        locatorHeaders(ex);
        Computer c;
        if (form.containsKey("wakeup")) {
            Account a = account(ex);
            c = null;
            for (Computer x : a == null ? new ArrayList<Computer>() : a.computers) {
                if (x.id.equals(form.get("wakeup"))) {
                    c = x;
                }
            }
        } else {
            // later steps name the computer by the certificate handed out at the start, else by name
            c = null;
            for (Computer x : computers) {
                if (x.id.equals(form.get("certificate"))) {
                    c = x;
                }
            }
            String name = form.getOrDefault("name", query.get("name"));
            if (c == null && name != null) {
                c = computerNamed(URLDecoder.decode(name, StandardCharsets.UTF_8));
            }
        }
        int ret = 0;
        if (c == null) {
            ret = 1; // the wake-up information could not be read
        } else if (!c.wakeup) {
            ret = 2; // not allowed
        } else {
            synchronized (c) {
                boolean start = form.containsKey("wakeup") || "1".equals(query.get("isreset")) || !ex.getRequestMethod().equals("POST");
                if (start && c.status.equalsIgnoreCase("Online") && !"1".equals(query.get("isreset"))) {
                    ret = 7; // already online
                } else if (start) {
                    c.wakeStep = 1;
                } else if (form.containsKey("wakenow") && c.wakeStep >= 1) {
                    c.wakeStep = 2;
                } else if (form.containsKey("checknow") && c.wakeStep >= 1) {
                    c.wakeStep = 3;
                    c.status = "Online";
                    System.out.println("locator: " + c.nickname + " is awake");
                }
                ex.getResponseHeaders().add("X-IIT-Step", String.valueOf(c.wakeStep));
            }
            ex.getResponseHeaders().add("X-IIT-Token", "wake-" + c.number);
            ex.getResponseHeaders().add("X-IIT-Certificate", c.id);
            ex.getResponseHeaders().add("X-IIT-Vpro", "0");
            ex.getResponseHeaders().add("X-IIT-Random", String.valueOf(random.nextInt(1000000)));
        }
        ex.getResponseHeaders().add("X-IIT-Return", String.valueOf(ret));
        send(ex, 200, ret == 0 ? "step" : "error " + ret);
    }

    private Computer computerNamed(String name) {
        for (Computer c : computers) {
            if (c.nickname.equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    /** The computer's login page: its user name and a new host session. */
    private void loginPage(HttpExchange ex, Computer c) throws IOException {
        if (c == null) {
            send(ex, 404, "no such computer");
            return;
        }
        String sid = newSessionId();
        hostSessions.put(sid, c);
        ex.getResponseHeaders().add("SMART_APP_SUPPORT", "Yes");
        ex.getResponseHeaders().add("X-Username", c.user);
        ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
        if (expired(c.expires)) {
            ex.getResponseHeaders().add("X-IIT-CERT-Expired", "1");
        }
        send(ex, 200, "login page of " + c.nickname);
    }

    /** Checks the computer's user and password and hands out the session's command line. */
    private void hostLogin(HttpExchange ex, Computer c, Map<String, String> form) throws IOException {
        if (c == null) {
            send(ex, 404, "no such computer");
            return;
        }
        ex.getResponseHeaders().add("SMART_APP_SUPPORT", "Yes");
        int ret;
        synchronized (c) {
            if (c.failedLogins >= MAX_FAILED_LOGINS) {
                ret = 3; // locked
            } else if (c.user.equals(form.get("UserName")) && c.password.equals(form.get("PassWord"))) {
                c.failedLogins = 0;
                ret = 0;
            } else {
                c.failedLogins++;
                ret = 1; // failed
            }
        }
        ex.getResponseHeaders().add("X-IIT-Return", String.valueOf(ret));
        if (ret == 0) {
            String sid = newSessionId();
            hostSessions.put(sid, c);
            ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
            ex.getResponseHeaders().add("X-Username", c.user);
            ex.getResponseHeaders().add("X-IIT-data", "-URL " + hostBase() + "rdesktop/ -MODE 0 -USER_WORK_STN 127.0.0.1"
                    + " -DIRECTPORT " + hostPort + " -COMPUTERNAME \"" + c.nickname + "\" -USERNAME " + c.user
                    + " -SESSION_ID " + sid);
            if (c.totp != null) {
                ex.getResponseHeaders().add("X-IIT-GoogleAuthRequired", "1");
            }
        }
        send(ex, 200, ret == 0 ? "logged in" : "login failed");
    }

    /**
     * The password changes of a host session: form1 the computer's login password, form2 the
     * password of the account the computer belongs to. The old password must match the data.
     */
    private void changePassword(HttpExchange ex, String which, Map<String, String> form) throws IOException {
        Computer c = sessionId(ex) == null ? null : hostSessions.get(sessionId(ex));
        boolean first = "form1".equals(which);
        String old = form.get(first ? "old1" : "old2"), new1 = form.get(first ? "new11" : "new21");
        String new2 = form.get(first ? "new12" : "new22");
        Account owner = null;
        for (Account a : accounts.values()) {
            if (a.computers.contains(c)) {
                owner = a;
            }
        }
        int ret = 1;
        synchronized (this) {
            String current = c == null ? null : first ? c.password : owner.password;
            if (current != null && current.equals(old) && new1 != null && !new1.isEmpty() && new1.equals(new2)) {
                if (first) {
                    c.password = new1;
                } else {
                    owner.password = new1;
                }
                ret = 0;
            }
        }
        System.out.println("locator: password change " + which + (ret == 0 ? " accepted" : " refused"));
        ex.getResponseHeaders().add("X-IIT-Return", String.valueOf(ret));
        send(ex, 200, ret == 0 ? "changed" : "refused");
    }

    /** The second factor: an RFC 6238 code of the computer signed in to. */
    private void checkCode(HttpExchange ex, Map<String, String> query) throws IOException {
        Computer c = query.get("PHPSESSID") == null ? null : hostSessions.get(query.get("PHPSESSID"));
        boolean valid = c != null && c.totp != null && Totp.check(c.totp, query.get("code"), System.currentTimeMillis());
        ex.getResponseHeaders().add("X-IIT-TOTP-Check", String.valueOf(valid));
        send(ex, 200, valid ? "valid" : "invalid");
    }

    /** A membership whose date has passed; the stand-in grants nothing of its own accord. */
    private static boolean expired(LocalDate expires) {
        return expires != null && expires.isBefore(LocalDate.now());
    }

    private Computer computer(String number) {
        for (Computer c : computers) {
            if (String.valueOf(c.number).equals(number)) {
                return c;
            }
        }
        return null;
    }

    private String hostBase() {
        return url() + "iServer/";
    }

    private static Map<String, String> query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return q == null ? new HashMap<>() : parseForm(q);
    }

    private Account account(HttpExchange ex) {
        String sid = sessionId(ex);
        return sid == null ? null : sessions.get(sid);
    }

    private static String sessionId(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("PHPSESSID")) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private String newSessionId() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static void locatorHeaders(HttpExchange ex) {
        ex.getResponseHeaders().add("SMART_APP_SUPPORT", "Locator");
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.ISO_8859_1),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.ISO_8859_1) : "");
        }
        return form;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        }
    }
}
