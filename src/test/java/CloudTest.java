/*
 * JUnit tests of the cloud side under Robolectric. A CloudStub serves XMPP on the library's port
 * with DEVICE bound to account alice, and an ApplianceStub washer can join or leave it. Every test
 * works on the one XmppComm that CommFac returns. setUp points CommFac at the fresh Application,
 * and tearDown clears the current device, takes the washer off the cloud and logs out, so each
 * test starts logged out. The servers start once per class and stop after the last test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralsadex.smart_home.communication_lib.impl.HttpCommunicationImpl;
import com.ralsadex.smart_home.communication_lib.impl.HttpCommunicationImpl.FindPWDResult;
import com.ralsadex.smart_home.communication_lib.impl.XmppComm;
import com.ralsadex.smart_home.communication_lib.impl.XmppDevice;
import com.ralsadex.smart_home.communication_lib.interfaces.CommFac;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the library does in the cloud, against the cloud stand-in, through the singleton that CommFac hands out. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    static final String DEVICE = "accf23a10001@im.smarthome.example";
    static CloudStub cloud;
    static ApplianceStub washer;
    Application app;
    XmppComm xmpp;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // where Smack's debugger would write each stanza if it were on
        System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
        cloud = new CloudStub(XmppComm.XMPP_SERVER_PORT, 80);
        // Puts DEVICE on alice's roster, which getDevices then lists.
        cloud.bind("alice", DEVICE);
        washer = new ApplianceStub("ACCF23A10001", "Washer", "127.0.0.1");
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        washer.close();
        cloud.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CommFac.app = app;
        xmpp = CommFac.getXmppConnection();
    }

    @After
    public void tearDown() {
        CommFac.currDevice = null;
        washer.leaveCloud();
        xmpp.logout();
    }

    private void loginAlice() {
        // The result is ignored: after the first call alice already exists and regist answers 409.
        // Only the login has to give 1.
        xmpp.regist(app, "alice", "pw", "alice@mail.example", "5550100", "0");
        assertEquals(1, xmpp.login(app, "alice", "pw"));
    }

    @Test
    public void registCreatesAccountsAndRefusesTakenNames() {
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // Console output is captured during regist to show that the password is never printed,
        // even with the debugger class property set.
        System.setOut(new PrintStream(console, true));
        try {
            assertEquals(1, xmpp.regist(app, "bob", "pw-of-bob", "bob@mail.example", "5550101", "0"));
        } finally {
            System.setOut(out);
        }
        assertFalse(console.toString().contains("pw-of-bob"));
        assertEquals("bob@mail.example", cloud.accounts.get("bob").get("email"));
        // Registering a taken name again gives 409.
        assertEquals(409, xmpp.regist(app, "bob", "other", "bob@mail.example", "5550101", "0"));
        // Nothing listens on 5299, so the instance for that server answers 0.
        assertEquals(0, XmppComm.getInstance("localhost", 5299).regist(app, "bob", "pw", "b@mail.example", "1", "0"));
    }

    @Test
    public void loginAnswersEachCase() {
        xmpp.regist(app, "carol", "pw", "carol@mail.example", "5550102", "0");
        // Login gives 2 for a wrong password or a blank name, 1 on success and 3 when the
        // connection is already logged in.
        assertEquals(2, xmpp.login(app, "carol", "wrong"));
        assertFalse(xmpp.isLogin());
        assertEquals(2, xmpp.login(app, " ", "pw"));
        assertEquals(1, xmpp.login(app, "carol", "pw"));
        assertTrue(xmpp.isLogin());
        assertEquals(3, xmpp.login(app, "carol", "pw"));
        xmpp.logout();
        assertFalse(xmpp.isLogin());
    }

    @Test
    public void idleLoginIsKept() {
        loginAlice();
        // A false result means isLogin never turned false within 28 seconds, so this test takes
        // that long to run.
        assertFalse(Broadcasts.until(() -> !xmpp.isLogin(), 28));
    }

    @Test
    public void deviceListFollowsPresence() throws Exception {
        loginAlice();
        XmppDevice device = xmpp.getDevices(app).get(DEVICE);
        assertNotNull(device);
        // The washer has not joined the cloud yet, so the roster shows it offline.
        assertFalse(device.isOnline());
        // Registered before the washer connects, so no broadcast is missed.
        Broadcasts changes = new Broadcasts("com.ralsadex.xmpp.XMPP_DEVICE_CHANGED", "com.ralsadex.xmpp.XMPP_DEVICE_TIMEOUT");
        washer.connectCloud(XmppComm.XMPP_SERVER_PORT, "devpw");
        assertTrue(Broadcasts.until(() -> xmpp.getDevices(app).get(DEVICE).isOnline(), 5));
        assertNotNull(changes.await("com.ralsadex.xmpp.XMPP_DEVICE_CHANGED", null, null, 1));
        washer.leaveCloud();
        assertTrue(Broadcasts.until(() -> !xmpp.getDevices(app).get(DEVICE).isOnline(), 5));
        // startsWith accepts an id that carries more text after DEVICE.
        assertTrue(changes.await("com.ralsadex.xmpp.XMPP_DEVICE_TIMEOUT", null, null, 1)
                .getStringExtra("DEVICE_ID").startsWith(DEVICE));
    }

    @Test
    public void deviceAnswersCommandsThroughTheCloud() throws Exception {
        // The washer joins before the login, so it is already online in the list fetched from the
        // server.
        washer.connectCloud(XmppComm.XMPP_SERVER_PORT, "devpw");
        loginAlice();
        XmppDevice device = xmpp.getDevicesFromServer(app, true).get(DEVICE);
        // With this device current, the test expects the reply to be broadcast as
        // XMPP_NOTIFY_RECEIVER as well.
        CommFac.currDevice = device;
        Broadcasts notify = new Broadcasts("com.ralsadex.xmpp.XMPP_NOTIFY_RECEIVER");
        String reply = device.send("<msg msgid=\"SetLock\" type=\"Control\" seq=\":::\"><DevLock>on</DevLock></msg>");
        assertNotNull(reply);
        // The seq placeholder must come back as digits.
        assertTrue(reply, reply.matches("<msg msgid=\"SetLock\" type=\"Response\" seq=\"\\d+\">.*<DevLock>on</DevLock>.*"));
        assertEquals(reply, notify.await("com.ralsadex.xmpp.XMPP_NOTIFY_RECEIVER", null, null, 2).getStringExtra("Message"));
    }

    @Test
    public void changedPasswordReplacesTheOldOne() throws Exception {
        xmpp.regist(app, "erin", "old", "erin@mail.example", "5550104", "0");
        assertEquals(1, xmpp.login(app, "erin", "old"));
        assertTrue(xmpp.changePWD("new"));
        // Dropping the session makes the library log in again by itself within 10 seconds; the
        // server now accepts only the new password.
        cloud.drop("erin");
        assertTrue(Broadcasts.until(() -> !xmpp.isLogin(), 3));
        assertTrue(Broadcasts.until(xmpp::isLogin, 10));
        xmpp.logout();
        // After a manual logout the old password is refused with 2.
        assertEquals(2, xmpp.login(app, "erin", "old"));
        assertEquals(1, xmpp.login(app, "erin", "new"));
    }

    @Test
    public void lostConnectionIsClearedAndLoggedInAgain() throws Exception {
        loginAlice();
        assertFalse(xmpp.getDevices(app).isEmpty());
        Broadcasts closed = new Broadcasts("com.ralsadex.xmpp.XMPP_ERROR_CLOSED", "com.ralsadex.xmpp.XMPP_DEVICE_CHANGED");
        // Dropping alice from the server side must raise XMPP_ERROR_CLOSED and a logged-out state
        // within a second. It must then lead to an automatic login with the device list refilled.
        cloud.drop("alice");
        assertNotNull(closed.await("com.ralsadex.xmpp.XMPP_ERROR_CLOSED", null, null, 3));
        assertTrue(Broadcasts.until(() -> !xmpp.isLogin(), 1));
        assertTrue(Broadcasts.until(() -> xmpp.isLogin() && !xmpp.getDevices(app).isEmpty(), 10));
    }

    @Test
    public void findPwdChecksNameAndEmail() {
        xmpp.regist(app, "frank", "pw", "frank@mail.example", "5550105", "0");
        HttpCommunicationImpl http = HttpCommunicationImpl.getInstance();
        // Gives status 1, with data holding the account's email, when name and email match; status
        // 0 when the email differs; and a null result for a null name.
        FindPWDResult found = http.findPwd("frank", "frank@mail.example");
        assertEquals(1, found.status);
        assertEquals("frank@mail.example", found.data);
        assertEquals(0, http.findPwd("frank", "someone@mail.example").status);
        assertNull(http.findPwd(null, "frank@mail.example"));
    }

    @Test
    public void anotherServerIsUsedWhenGiven() throws Exception {
        CloudStub other = new CloudStub(5223, 0);
        try {
            // getInstance with a host and port gives a connection separate from CommFac's, and the
            // account must be created only on that server.
            XmppComm comm = XmppComm.getInstance("localhost", 5223);
            assertEquals(1, comm.regist(app, "gina", "pw", "gina@mail.example", "5550106", "0"));
            assertEquals(1, comm.login(app, "gina", "pw"));
            assertTrue(other.accounts.containsKey("gina"));
            assertFalse(cloud.accounts.containsKey("gina"));
            comm.logout();
        } finally {
            other.stop();
        }
    }
}
