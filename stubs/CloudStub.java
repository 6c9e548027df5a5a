/*
 * Stand-in for the vendor's cloud, for the tests and the README's example. It listens on 127.0.0.1 only.
 * XMPP, as much as Smack 3.2.1 needs: a stream with an id, no STARTTLS, SASL PLAIN, resource binding and
 * session, in-band registration and password change, each account's roster of the device JIDs bound to it,
 * presence of the devices sent to their owners, chat messages relayed with their id kept, and the answer to
 * QueryVersionInfo (a message to the server itself) from its own table of newest versions.
 * HTTP: password recovery (findPwd) from the same accounts, and the upgrade files named in that table.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

public class CloudStub {
    public static final String DOMAIN = "im.smarthome.example";
    /** newest version per SoftwareType: type, version, compact version, description, date */
    static final String[][] NEWEST = {
            {"Washer_B", "2.0", "1.5", "Washer B: quicker spin", "2026-12-01"},
            {"Washer_G", "3.1", "3.0", "Washer G: new programs", "2026-11-20"}};

    /** account name to its registration attributes, the password among them */
    final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<>();
    /** account name to the device JIDs bound to it */
    final Map<String, Set<String>> devices = new ConcurrentHashMap<>();
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ServerSocket server;
    private HttpServer http;

    /** @param httpPort 0 for no HTTP host */
    public CloudStub(int xmppPort, int httpPort) throws IOException {
        server = new ServerSocket(xmppPort, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept, "cloud-stub");
        t.setDaemon(true);
        t.start();
        if (httpPort > 0) {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
            http.createContext("/earcsservice/check.php", this::findPwd);
            http.createContext("/upgrade/", this::upgradeFile);
            http.start();
        }
    }

    public void bind(String owner, String deviceJid) {
        devices.computeIfAbsent(owner, k -> ConcurrentHashMap.newKeySet()).add(deviceJid);
    }

    /** closes the connections of that account, as a lost network would */
    public void drop(String user) throws IOException {
        for (Session s : sessions) {
            if (user.equals(s.user)) {
                s.socket.close();
            }
        }
    }

    public void stop() throws IOException {
        server.close();
        for (Session s : sessions) {
            s.socket.close();
        }
        if (http != null) {
            http.stop(0);
        }
    }

    private void accept() {
        try {
            while (true) {
                Session s = new Session(server.accept());
                sessions.add(s);
                Thread t = new Thread(s, "cloud-stub-session");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
        }
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String bare(String jid) {
        return jid == null ? "" : jid.split("/")[0];
    }

    /** an element read whole from the stream */
    static class El {
        String name;
        String text = "";
        Map<String, String> attrs = new HashMap<>();
        List<El> kids = new ArrayList<>();

        static El read(XmlPullParser p) throws Exception {
            El el = new El();
            el.name = p.getName();
            for (int i = 0; i < p.getAttributeCount(); i++) {
                el.attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
            }
            for (int e = p.next(); e != XmlPullParser.END_TAG; e = p.next()) {
                if (e == XmlPullParser.START_TAG) {
                    el.kids.add(read(p));
                } else if (e == XmlPullParser.TEXT) {
                    el.text += p.getText();
                }
            }
            return el;
        }

        El find(String name) {
            for (El k : kids) {
                El f = k.name.equals(name) ? k : k.find(name);
                if (f != null) {
                    return f;
                }
            }
            return null;
        }

        String text(String name) {
            El f = find(name);
            return f == null ? null : f.text;
        }
    }

    class Session implements Runnable {
        final Socket socket;
        final Writer out;
        final Reader in;
        String user;
        String resource = "stub";
        volatile boolean available;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
        }

        String jid() {
            return user + "@" + DOMAIN + "/" + resource;
        }

        synchronized void send(String xml) {
            try {
                out.write(xml);
                out.flush();
            } catch (IOException gone) {
            }
        }

        private XmlPullParser parser() throws Exception {
            XmlPullParser p = new MXParser();
            p.setInput(in);
            return p;
        }

        public void run() {
            try {
                XmlPullParser p = parser();
                for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                    if (e == XmlPullParser.END_TAG && p.getName().equals("stream:stream")) {
                        break;
                    }
                    if (e != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if (p.getName().equals("stream:stream")) {
                        openStream();
                        continue;
                    }
                    El el = El.read(p);
                    if (el.name.equals("auth") && auth(el)) {
                        p = parser(); // the client restarts the stream
                    } else if (el.name.equals("iq")) {
                        iq(el);
                    } else if (el.name.equals("presence")) {
                        presence(el);
                    } else if (el.name.equals("message")) {
                        message(el);
                    }
                }
                send("</stream:stream>");
            } catch (Exception closed) {
            } finally {
                sessions.remove(this);
                if (available) {
                    presence(false);
                }
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

        void openStream() {
            String features = user == null
                    ? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
                    + "<register xmlns='http://jabber.org/features/iq-register'/>"
                    : "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>";
            send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                    + " id='s" + ids.incrementAndGet() + "' from='" + DOMAIN + "' version='1.0'><stream:features>"
                    + features + "</stream:features>");
        }

        boolean auth(El el) {
            String[] plain = new String(Base64.getDecoder().decode(el.text.trim()), StandardCharsets.UTF_8).split("\0");
            Map<String, String> account = plain.length == 3 ? accounts.get(plain[1]) : null;
            if (account == null || !plain[2].equals(account.get("password"))) {
                send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
                return false;
            }
            user = plain[1];
            send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
            return true;
        }

        void iq(El el) {
            El q = el.kids.isEmpty() ? new El() : el.kids.get(0);
            String ns = q.attrs.getOrDefault("xmlns", "");
            boolean set = "set".equals(el.attrs.get("type"));
            String body = "";
            if (ns.equals("jabber:iq:register") && !set) {
                body = "<query xmlns='jabber:iq:register'><username/><password/><email/><name/></query>";
            } else if (ns.equals("jabber:iq:register") && user != null) {
                accounts.get(user).put("password", q.text("password"));
            } else if (ns.equals("jabber:iq:register")) {
                Map<String, String> attributes = new ConcurrentHashMap<>();
                for (El k : q.kids) {
                    attributes.put(k.name, k.text);
                }
                if (accounts.putIfAbsent(q.text("username"), attributes) != null) {
                    send("<iq type='error' id='" + esc(el.attrs.get("id")) + "'><error code='409' type='cancel'>"
                            + "<conflict xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
                    return;
                }
            } else if (ns.equals("urn:ietf:params:xml:ns:xmpp-bind")) {
                String r = q.text("resource");
                resource = r == null || r.isEmpty() ? resource : r;
                body = "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + esc(jid()) + "</jid></bind>";
            } else if (ns.equals("jabber:iq:roster")) {
                StringBuilder items = new StringBuilder("<query xmlns='jabber:iq:roster'>");
                for (String d : devices.getOrDefault(user, Set.of())) {
                    items.append("<item jid='").append(esc(d)).append("' name='").append(esc(d.split("@")[0]))
                            .append("' subscription='both'/>");
                }
                body = items.append("</query>").toString();
            }
            // Every iq gets an empty result here, whatever its namespace or type, so a roster set
            // is not stored and even an iq of type result or error is answered. A standard XMPP
            // server answers an unsupported namespace with an error and never replies to result or
            // error. It also acknowledges a roster set with an empty result plus a roster push.
            send("<iq type='result' id='" + esc(el.attrs.get("id")) + "'>" + body + "</iq>");
        }

        void presence(El el) {
            boolean on = !"unavailable".equals(el.attrs.get("type"));
            // A presence with a to attribute is dropped, and a repeated available presence changes
            // nothing. A standard XMPP server routes directed presence to its addressee and
            // broadcasts each later presence update, such as a new status, to the contacts.
            if (el.attrs.containsKey("to") || on == available) {
                return;
            }
            presence(on);
            if (on) {
                for (Session s : sessions) {
                    if (s.available && devices.getOrDefault(user, Set.of()).contains(bare(s.jid()))) {
                        send("<presence from='" + esc(s.jid()) + "'/>");
                    }
                }
            }
        }

        /** tells the owners of this account that it came or went */
        void presence(boolean on) {
            available = on;
            for (Session s : sessions) {
                if (s.user != null && devices.getOrDefault(s.user, Set.of()).contains(bare(jid()))) {
                    s.send("<presence from='" + esc(jid()) + "'" + (on ? "" : " type='unavailable'") + "/>");
                }
            }
        }

        void message(El el) {
            String to = el.attrs.get("to");
            String id = esc(el.attrs.get("id"));
            String body = el.text("body");
            if (to == null || to.isEmpty() || to.equals(DOMAIN)) {
                send("<message id='" + id + "' from='" + DOMAIN + "' to='" + esc(jid()) + "' type='chat'><body>"
                        + esc(versionInfo(body)) + "</body></message>");
                return;
            }
            // The stanza is rebuilt with only its id, sender, addressee and body, typed chat. A
            // bare JID reaches every logged-in session of that account, available or not. A
            // standard XMPP server routes the stanza whole, with its other children and type, and
            // delivers bare-JID messages only to available resources.
            for (Session s : sessions) {
                if (s.user != null && (to.equals(s.jid()) || to.equals(bare(s.jid())))) {
                    s.send("<message id='" + id + "' from='" + esc(jid()) + "' to='" + esc(to) + "' type='chat'><body>"
                            + esc(body) + "</body></message>");
                }
            }
        }
    }

    /** the answer to QueryVersionInfo, with no whitespace between tags */
    String versionInfo(String query) {
        El msg;
        try {
            XmlPullParser p = new MXParser();
            p.setInput(new StringReader(query));
            p.nextTag();
            msg = El.read(p);
        } catch (Exception e) {
            return "";
        }
        String type = msg.text("SoftwareType");
        String asked = msg.text("Version");
        StringBuilder r = new StringBuilder("<msg msgid=\"QueryVersionInfo\" type=\"Response\" seq=\"")
                .append(esc(msg.attrs.get("seq"))).append("\"><QueryVersionInfo><SoftwareType>").append(esc(type))
                .append("</SoftwareType>");
        for (String[] v : NEWEST) {
            if (v[0].equals(type)) {
                r.append("<NeedUpdate>").append(older(asked, v[1]) ? "yes" : "no").append("</NeedUpdate><Version>")
                        .append(v[1]).append("</Version><CompactVersion>").append(v[2])
                        .append("</CompactVersion><Description>").append(esc(v[3])).append("</Description><DownloadURL>")
                        .append(fileURL(v)).append("</DownloadURL><Date>").append(v[4]).append("</Date>");
            }
        }
        return r.append("</QueryVersionInfo></msg>").toString();
    }

    static String fileURL(String[] newest) {
        return "http://service.example/upgrade/" + newest[0] + "-" + newest[1] + ".apk";
    }

    /** whether dotted version a is older than b */
    static boolean older(String a, String b) {
        String[] x = (a == null ? "" : a).split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) {
                return d < 0;
            }
        }
        return false;
    }

    private static int part(String[] v, int i) {
        try {
            return i < v.length ? Integer.parseInt(v[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void findPwd(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        Map<String, String> account = accounts.get(form.getOrDefault("username", ""));
        boolean match = account != null && form.containsKey("useremail")
                && form.get("useremail").equalsIgnoreCase(account.get("email"));
        String json = match
                ? "{\"status\":1,\"info\":\"the password was sent to the email\",\"data\":\"" + form.get("useremail") + "\"}"
                : "{\"status\":0,\"info\":\"no account with this name and email\",\"data\":\"\"}";
        reply(ex, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private void upgradeFile(HttpExchange ex) throws IOException {
        for (String[] v : NEWEST) {
            if (fileURL(v).endsWith(ex.getRequestURI().getPath())) {
                reply(ex, 200, ("upgrade package " + v[0] + " " + v[1]).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        reply(ex, 404, new byte[0]);
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
