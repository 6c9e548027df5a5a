/*
 * Stand-in for an appliance, for the tests and the README's example. On the LAN it listens on a 127.x address
 * only: on UDP port 10075 it answers SearchDevice with a Declaration of its state, sent to the sender's address
 * at port 10074, and on its own command port it answers each message that carries its id as tclid with the
 * same msgid and seq and the state that the message left it in. In the cloud it logs in as its device account,
 * <mac>@im.smarthome.example, and answers chat messages the same way, with the same packet id.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;

public class ApplianceStub {
    public static final int SEARCH_PORT = 10075;
    public static final int LISTEN_PORT = 10074;
    private static final Pattern STATE = Pattern.compile("<(DevName|DevLock|DevHidden|Presence)>([^<]*)</\\1>");

    public final String mac;
    public volatile String name;
    public volatile String lock = "off";
    public volatile String hidden = "off";
    public volatile String presence = "on";
    /** a silent appliance answers nothing */
    public volatile boolean silent;

    private final DatagramSocket socket;
    private DatagramSocket searchSocket;
    private XMPPConnection cloud;

    /** @param ip the 127.x address of its command port */
    public ApplianceStub(String mac, String name, String ip) throws IOException {
        this.mac = mac;
        this.name = name;
        socket = new DatagramSocket(0, InetAddress.getByName(ip));
        loop(socket, false);
    }

    /** answers SearchDevice on 127.0.0.1, port 10075 */
    public void listenForSearch() throws IOException {
        searchSocket = new DatagramSocket(SEARCH_PORT, InetAddress.getByName("127.0.0.1"));
        loop(searchSocket, true);
    }

    private void loop(final DatagramSocket s, final boolean search) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (!s.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(p);
                    String msg = new String(p.getData(), 0, p.getLength());
                    if (silent) {
                        continue;
                    }
                    if (search && "SearchDevice".equals(attr(msg, "msgid"))) {
                        declare(p.getAddress());
                    } else if (!search && mac.equals(attr(msg, "tclid"))) {
                        send(answer(msg), p.getAddress(), p.getPort());
                    }
                } catch (IOException closed) {
                }
            }
        }, "appliance-stub");
        t.setDaemon(true);
        t.start();
    }

    private static String attr(String msg, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(msg);
        return m.find() ? m.group(1) : null;
    }

    private String state() {
        return "<DevName>" + name + "</DevName><DevType>Washer</DevType><DevMAC>" + mac + "</DevMAC><DevIP>"
                + socket.getLocalAddress().getHostAddress() + "</DevIP><DevPort>" + socket.getLocalPort()
                + "</DevPort><DevLock>" + lock + "</DevLock><DevHidden>" + hidden + "</DevHidden><Presence>"
                + presence + "</Presence>";
    }

    /** takes the state that the message sets and answers with the state it is left in */
    String answer(String msg) {
        Matcher m = STATE.matcher(msg == null ? "" : msg);
        while (m.find()) {
            switch (m.group(1)) {
                case "DevName": name = m.group(2); break;
                case "DevLock": lock = m.group(2); break;
                case "DevHidden": hidden = m.group(2); break;
                default: presence = m.group(2);
            }
        }
        return "<msg msgid=\"" + attr(msg, "msgid") + "\" type=\"Response\" seq=\"" + attr(msg, "seq") + "\">"
                + state() + "</msg>";
    }

    /** sends its Declaration to that address, port 10074 */
    public void declare(InetAddress to) throws IOException {
        send("<msg msgid=\"Declaration\" type=\"Notify\" seq=\"0\"><Declaration>" + state() + "</Declaration></msg>",
                to, LISTEN_PORT);
    }

    /** sends a statusUpdateMsg to 127.0.0.1, port 10074 */
    public void sendStatus() throws IOException {
        send("<msg msgid=\"statusUpdateMsg\" type=\"Notify\" seq=\"0\"><statusUpdateMsg>" + state()
                + "</statusUpdateMsg></msg>", InetAddress.getByName("127.0.0.1"), LISTEN_PORT);
    }

    private void send(String msg, InetAddress to, int port) throws IOException {
        byte[] b = msg.getBytes();
        socket.send(new DatagramPacket(b, b.length, to, port));
    }

    /** registers its device account if need be, logs in to the cloud stand-in and answers chat messages */
    public void connectCloud(int port, String password) throws XMPPException {
        String user = mac.toLowerCase();
        cloud = new XMPPConnection(new ConnectionConfiguration("localhost", port, CloudStub.DOMAIN));
        cloud.connect();
        try {
            cloud.getAccountManager().createAccount(user, password);
        } catch (XMPPException taken) {
        }
        cloud.addPacketListener(packet -> {
            Message in = (Message) packet;
            Message reply = new Message(in.getFrom(), Message.Type.chat);
            reply.setPacketID(in.getPacketID());
            reply.setBody(answer(in.getBody()));
            cloud.sendPacket(reply);
        }, new PacketTypeFilter(Message.class));
        cloud.login(user, password);
    }

    public void leaveCloud() {
        if (cloud != null) {
            cloud.disconnect();
        }
    }

    public void close() {
        leaveCloud();
        socket.close();
        if (searchSocket != null) {
            searchSocket.close();
        }
    }
}
