/*
 * One test that walks through the calls a calling app makes, printing each result instead of
 * asserting it. It finds the washer by a UDP search at the loopback address and sends it a status
 * request. It then registers, logs in and sends the same message through the cloud. Next it checks
 * an installed washer app for an upgrade and downloads the offer, and it finishes with findPwd.
 * CommFac.app is set before any library call, and the LAN device becomes currDevice before it is
 * sent to.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.ralsadex.smart_home.communication_lib.common.UpgradeUtil;
import com.ralsadex.smart_home.communication_lib.impl.HttpCommunicationImpl;
import com.ralsadex.smart_home.communication_lib.impl.UDPDevice;
import com.ralsadex.smart_home.communication_lib.impl.UdpComm;
import com.ralsadex.smart_home.communication_lib.impl.XmppComm;
import com.ralsadex.smart_home.communication_lib.impl.XmppDevice;
import com.ralsadex.smart_home.communication_lib.interfaces.CommFac;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example: a calling app's part, against the stand-ins, with Robolectric as Android. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        CommFac.app = RuntimeEnvironment.getApplication();
        CloudStub cloud = new CloudStub(XmppComm.XMPP_SERVER_PORT, 80);
        ApplianceStub washer = new ApplianceStub("ACCF23C30001", "Washer", "127.0.0.1");
        // The washer answers searches, and the cloud binds its lower-case id to ann, which puts it
        // on ann's roster.
        washer.listenForSearch();
        cloud.bind("ann", "accf23c30001@im.smarthome.example");
        washer.connectCloud(XmppComm.XMPP_SERVER_PORT, "devpw");

        UdpComm udp = UdpComm.getInstance();
        // The search goes to the loopback address, where the washer listens.
        udp.setFindDeviceAddress("127.0.0.1");
        // Listening starts before the search, as it does in LanTest, so that the answer is caught.
        udp.doListenerDeviceBroadcast();
        udp.doFindDeviceBroadcast();
        // Waits up to 6 seconds for the search answer.
        Broadcasts.until(() -> !udp.getDevices().isEmpty(), 6);
        // LAN devices are keyed by the upper-case MAC; cloud devices by the lower-case MAC at the
        // domain.
        UDPDevice lanDevice = udp.getDevices().get("ACCF23C30001");
        System.out.println("example: LAN device found: " + lanDevice.getDeviceName() + " at "
                + lanDevice.getInetAddress().getHostAddress() + ":" + lanDevice.getPort());
        CommFac.currDevice = lanDevice;
        System.out.println("example: LAN reply: " + lanDevice.send(UdpComm.syncMsg1));

        XmppComm xmpp = CommFac.getXmppConnection();
        System.out.println("example: regist: " + xmpp.regist(CommFac.app, "ann", "pw", "ann@mail.example", "5550500", "0"));
        System.out.println("example: login: " + xmpp.login(CommFac.app, "ann", "pw"));
        System.out.println("example: cloud devices: " + xmpp.getDevices(CommFac.app).keySet());
        XmppDevice cloudDevice = xmpp.getDevices(CommFac.app).get("accf23c30001@im.smarthome.example");
        System.out.println("example: cloud reply: " + cloudDevice.send(UdpComm.syncMsg1));

        // Robolectric's package manager must know the app, here at version 1.0; getAppInfo leaves
        // out packages that are not installed, and nothing is checked for them.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.ralsadex.smart_appliances.phone.b_washer";
        installed.versionName = "1.0";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        shadowOf(CommFac.app.getPackageManager()).installPackage(installed);
        UpgradeUtil upgrade = UpgradeUtil.getInstance(CommFac.app);
        List<String> names = Collections.singletonList(installed.packageName);
        // The callback receives one UpgradeInfo for each listed installed app and downloads the
        // offered file right away.
        upgrade.doUpgrade(info -> {
            System.out.println("example: upgrade of " + info.getSoftwareType() + ": needed " + info.isNeedUpdate()
                    + ", version " + info.getVersion() + ", " + info.getDownloadURL());
            System.out.println("example: downloaded to " + upgrade.download1(info));
        }, names);

        HttpCommunicationImpl.FindPWDResult found = HttpCommunicationImpl.getInstance().findPwd("ann", "ann@mail.example");
        System.out.println("example: findPwd: " + found.status + " " + found.info + " " + found.data);

        xmpp.logout();
        washer.close();
        cloud.stop();
    }
}
