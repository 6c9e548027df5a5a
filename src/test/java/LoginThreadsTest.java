/*
 * Checks that testLoginByThead, which logs in from two threads at once, ends with the shared
 * XmppComm logged in and the server holding an available session for the account. A CloudStub on
 * the library's port is started and stopped around the test. The account is registered first, so
 * that the logins can succeed.
 */
import static org.junit.Assert.assertTrue;

import com.ralsadex.smart_home.communication_lib.impl.XmppComm;
import com.ralsadex.smart_home.communication_lib.interfaces.CommFac;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** testLoginByThead in a JVM of its own: its two XmppComms keep logging in for the JVM's life. */
@RunWith(RobolectricTestRunner.class)
public class LoginThreadsTest {

    @Test
    public void twoLoginsAtOnceEndLoggedIn() throws Exception {
        CloudStub cloud = new CloudStub(XmppComm.XMPP_SERVER_PORT, 0);
        try {
            CommFac.app = RuntimeEnvironment.getApplication();
            XmppComm xmpp = CommFac.getXmppConnection();
            xmpp.regist(CommFac.app, "devtest", "TEST_PASSWORD", "devtest@mail.example", "5550400", "0");
            xmpp.testLoginByThead();
            // Polls for up to 15 seconds, and both conditions must hold at the same poll.
            assertTrue(Broadcasts.until(() -> xmpp.isLogin() && cloud.sessions.stream()
                    .anyMatch(s -> "devtest".equals(s.user) && s.available), 15));
        } finally {
            cloud.stop();
        }
    }
}
