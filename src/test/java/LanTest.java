import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.ralsadex.smart_home.communication_lib.common.ParselUtil;
import com.ralsadex.smart_home.communication_lib.impl.UDPDevice;
import com.ralsadex.smart_home.communication_lib.impl.UdpComm;
import com.ralsadex.smart_home.communication_lib.impl.XmppComm;
import com.ralsadex.smart_home.communication_lib.interfaces.CommFac;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the library does on the LAN, against appliance stand-ins; UdpComm listens and searches once for all tests. */
@RunWith(RobolectricTestRunner.class)
public class LanTest {
    static final String CHANGED = "com.ralsadex.udp.UDP_DEVICE_CHANGED";
    static final String NOTIFY = "com.ralsadex.udp.UDP_NOTIFY_RECEIVER";
    static ApplianceStub washer;
    static InetAddress loopback;
    Application app;
    /**
     * The same singleton that the static setup configured.
     */
    UdpComm udp = UdpComm.getInstance();

    @BeforeClass
    public static void startListening() throws Exception {
        loopback = InetAddress.getByName("127.0.0.1");
        washer = new ApplianceStub("ACCF23B20001", "Washer", "127.0.0.1");
        washer.listenForSearch();
        UdpComm.getInstance().setFindDeviceAddress("127.0.0.1");
        UdpComm.getInstance().doListenerDeviceBroadcast();
        UdpComm.getInstance().doFindDeviceBroadcast();
    }

    @AfterClass
    public static void stopWasher() {
        washer.close();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CommFac.app = app;
    }

    /**
     * Returns null when the MAC is not listed within 6 seconds.
     */
    private UDPDevice await(String mac) {
        Broadcasts.until(() -> udp.getDevices().containsKey(mac), 6);
        return udp.getDevices().get(mac);
    }

    @Test
    public void parseAtttibuteReadsNestedElementsInOrder() throws Exception {
        // Elements without msgid, such as a and c, add nothing, while nested and self-closing
        // elements count.
        assertEquals(Arrays.asList("Declaration", "inner", "last"), ParselUtil.parseAtttibute(
                "<msg msgid=\"Declaration\"><a><b msgid=\"inner\">x</b></a><c/><d msgid=\"last\"/></msg>", "msgid"));
    }

    @Test
    public void discoveredDeviceIsAddedThenUpdated() {
        Broadcasts changes = new Broadcasts(CHANGED);
        // Clearing the list is itself broadcast as CHANGED.
        udp.clearDevices();
        assertNotNull(changes.await(CHANGED, null, null, 1));
        UDPDevice device = await(washer.mac);
        assertNotNull(device);
        assertEquals("Washer", device.getDeviceName());
        assertEquals(loopback, device.getInetAddress());
        assertFalse(device.isDeviceLock());
        // Adding the washer again broadcasts CHANGED with its MAC as DEVICE_ID.
        assertNotNull(changes.await(CHANGED, "DEVICE_ID", washer.mac, 1));
        washer.name = "Washer upstairs";
        washer.lock = "on";
        // A later search answer carries the new name and lock, and it updates the same UDPDevice
        // object rather than replacing it.
        assertTrue(Broadcasts.until(() -> device.getDeviceName().equals("Washer upstairs"), 6));
        assertTrue(device.isDeviceLock());
        assertSame(device, udp.getDevices().get(washer.mac));
    }

    @Test
    public void stoppedDiscoveryFindsNothingUntilStarted() {
        // Searching is stopped inside try so that finally restarts it even if an assertion fails;
        // later tests depend on it running.
        udp.stopFindDeviceBC();
        try {
            assertFalse(udp.isRunDeviceBC());
            udp.clearDevices();
            // Five quiet seconds show that no device is found while searching is stopped.
            assertFalse(Broadcasts.until(() -> udp.getDevices().containsKey(washer.mac), 5));
        } finally {
            udp.startFindDeviceBC();
        }
        assertTrue(udp.isRunDeviceBC());
        assertNotNull(await(washer.mac));
    }

    @Test
    public void statusOfTheCurrentDeviceAloneIsBroadcast() throws Exception {
        ApplianceStub dryer = new ApplianceStub("ACCF23B20002", "Dryer", "127.0.0.2");
        try {
            CommFac.currDevice = await(washer.mac);
            Broadcasts notify = new Broadcasts(NOTIFY);
            dryer.sendStatus();
            washer.sendStatus();
            Intent status = notify.await(NOTIFY, "IP", "127.0.0.1", 3);
            assertTrue(status.getStringExtra("Message").contains("<DevMAC>" + washer.mac + "</DevMAC>"));
            // Only one broadcast arrives: the status of the dryer, which is not currDevice, is not
            // passed on.
            assertEquals(1, notify.got.size());
        } finally {
            CommFac.currDevice = null;
            dryer.close();
        }
    }

    @Test
    public void commandIsAnsweredAndSilentDeviceDropped() throws Exception {
        // The reply must echo the msgid, with type Response and a numeric seq.
        String reply = await(washer.mac).send("<msg msgid=\"SyncStatusReq\" type=\"Notify\" seq=\":::\"></msg>");
        assertNotNull(reply);
        assertTrue(reply, reply.matches("<msg msgid=\"SyncStatusReq\" type=\"Response\" seq=\"\\d+\">.*"));
        ApplianceStub oven = new ApplianceStub("ACCF23B20003", "Oven", "127.0.0.1");
        try {
            // Announced to the loopback address, the oven gets listed without waiting for a
            // search.
            oven.declare(loopback);
            UDPDevice device = await(oven.mac);
            oven.silent = true;
            Broadcasts changes = new Broadcasts(CHANGED);
            // With the count preset to 2, this one unanswered send is expected to give null,
            // remove the device and broadcast CHANGED for it.
            device.timeoutTimes = 2;
            assertNull(device.send("<msg msgid=\"SyncStatusReq\" type=\"Notify\" seq=\":::\"></msg>"));
            assertFalse(udp.getDevices().containsKey(oven.mac));
            assertNotNull(changes.await(CHANGED, "DEVICE_ID", oven.mac, 1));
        } finally {
            oven.close();
        }
    }

    @Test
    public void keepAliveDropsSilentDevicesOnly() throws Exception {
        ApplianceStub quiet = new ApplianceStub("ACCF23B20004", "Heater", "127.0.0.1");
        ApplianceStub talker = new ApplianceStub("ACCF23B20005", "Cooler", "127.0.0.1");
        try {
            quiet.declare(loopback);
            talker.declare(loopback);
            UDPDevice silent = await(quiet.mac);
            UDPDevice answering = await(talker.mac);
            quiet.silent = true;
            silent.timeoutTimes = 2;
            answering.timeoutTimes = 2;
            // With pinging on, the silent device must be dropped within 16 seconds. The answering
            // device must have its count reset to 0 and stay the same object.
            udp.setRunDevicePingBC(true);
            assertTrue(Broadcasts.until(() -> !udp.getDevices().containsKey(quiet.mac), 16));
            assertTrue(Broadcasts.until(() -> answering.timeoutTimes == 0, 1));
            assertSame(answering, udp.getDevices().get(talker.mac));
        } finally {
            // Pinging is switched off again for the other tests.
            udp.setRunDevicePingBC(false);
            quiet.close();
            talker.close();
        }
    }

    @Test
    public void deviceLeavingPresenceIsTakenOffTheCloudList() throws Exception {
        CloudStub cloud = new CloudStub(XmppComm.XMPP_SERVER_PORT, 0);
        ApplianceStub fridge = new ApplianceStub("ACCF23B20006", "Fridge", "127.0.0.1");
        // Cloud ids are the lower-case MAC at CloudStub.DOMAIN.
        String jid = fridge.mac.toLowerCase() + "@" + CloudStub.DOMAIN;
        cloud.bind("lan", jid);
        XmppComm xmpp = CommFac.getXmppConnection();
        try {
            xmpp.regist(app, "lan", "pw", "lan@mail.example", "5550200", "0");
            assertEquals(1, xmpp.login(app, "lan", "pw"));
            assertTrue(xmpp.getDevices(app).containsKey(jid));
            fridge.declare(loopback);
            await(fridge.mac);
            // A declaration with presence on keeps the roster device listed.
            assertTrue(xmpp.getDevices(app).containsKey(jid));
            // A declaration with presence off must take the matching device off the cloud list
            // within 3 seconds.
            fridge.presence = "off";
            fridge.declare(loopback);
            assertTrue(Broadcasts.until(() -> !xmpp.getDevices(app).containsKey(jid), 3));
        } finally {
            xmpp.logout();
            fridge.close();
            cloud.stop();
        }
    }
}
