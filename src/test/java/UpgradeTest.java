/*
 * JUnit tests of UpgradeUtil under Robolectric. They cover parsing version answers, asking the
 * cloud about versions, mapping installed packages to device types, and downloading and opening
 * files. One CloudStub serves the whole class, and Robolectric applies DownloadServiceStub as a
 * shadow. Each test gets a new UpgradeUtil for its new Application, and the tests that ask the
 * cloud log in first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.ralsadex.smart_home.communication_lib.common.UpgradeInfo;
import com.ralsadex.smart_home.communication_lib.common.UpgradeUtil;
import com.ralsadex.smart_home.communication_lib.impl.XmppComm;
import com.ralsadex.smart_home.communication_lib.interfaces.CommFac;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The upgrade checks and downloads, against the cloud stand-in, with Robolectric as Android. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadServiceStub.class)
public class UpgradeTest {
    static final String B_WASHER = "com.ralsadex.smart_appliances.phone.b_washer";
    static final String FILE_URL = "http://service.example/upgrade/Washer_B-2.0.apk";
    static CloudStub cloud;
    Application app;
    UpgradeUtil upgrade;
    /**
     * Collects every UpgradeInfo the callbacks hand over. The size checks made right after each
     * call show that the callbacks have already run.
     */
    List<UpgradeInfo> offered = new ArrayList<>();

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = new CloudStub(XmppComm.XMPP_SERVER_PORT, 80);
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        cloud.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CommFac.app = app;
        // each test has a new Application: UpgradeUtil is made anew for it
        Field instance = UpgradeUtil.class.getDeclaredField("upgrade");
        instance.setAccessible(true);
        instance.set(null, null);
        upgrade = UpgradeUtil.getInstance(app);
    }

    private void login() {
        CommFac.getXmppConnection().regist(app, "uma", "pw", "uma@mail.example", "5550300", "0");
        // Accepts 1 and also 3, because the shared connection may still be logged in from an
        // earlier test.
        assertTrue(CommFac.getXmppConnection().login(app, "uma", "pw") != 2);
    }

    private UpgradeUtil.AppInfo app(String type, String versionName) {
        // AppInfo is an inner class, so it has to be created through an UpgradeUtil instance.
        UpgradeUtil.AppInfo info = upgrade.new AppInfo();
        info.deviceType = type;
        info.versionName = versionName;
        return info;
    }

    private UpgradeInfo info(String url) {
        UpgradeInfo info = new UpgradeInfo();
        info.setDownloadURL(url);
        info.setDescription("Washer B");
        return info;
    }

    @Test
    public void parseResXmlReadsEveryFieldOrNothing() {
        UpgradeInfo info = upgrade.parseResXml("<msg msgid=\"QueryVersionInfo\" type=\"Response\" seq=\"4\"><QueryVersionInfo>"
                + "<SoftwareType>Washer_G</SoftwareType><NeedUpdate>yes</NeedUpdate><Version>3.1</Version>"
                + "<CompactVersion>3.0</CompactVersion><Description>New programs</Description>"
                + "<DownloadURL>http://service.example/g.apk</DownloadURL><Date>2026-11-20</Date></QueryVersionInfo></msg>");
        assertEquals("Washer_G", info.getSoftwareType());
        assertTrue(info.isNeedUpdate());
        assertEquals("3.1", info.getVersion());
        assertEquals("3.0", info.getCompactVersion());
        assertEquals("New programs", info.getDescription());
        assertEquals("http://service.example/g.apk", info.getDownloadURL());
        assertEquals("2026-11-20", info.getDate());
        // Malformed XML, here with missing closing tags, gives null rather than a partly filled
        // object.
        assertNull(upgrade.parseResXml("<msg><QueryVersionInfo><Version>3.1</QueryVersionInfo>"));
    }

    @Test
    public void checkAsksTheCloudAboutTheVersion() {
        login();
        // An installed 1.0 is offered 2.0 with FILE_URL; an installed 2.0 is told that no update
        // is needed.
        upgrade.checkUpgrade(app("Washer_B", "1.0"), offered::add);
        upgrade.doUpgrade(offered::add, app("Washer_B", "2.0"));
        assertEquals(2, offered.size());
        assertTrue(offered.get(0).isNeedUpdate());
        assertEquals("2.0", offered.get(0).getVersion());
        assertEquals(FILE_URL, offered.get(0).getDownloadURL());
        assertFalse(offered.get(1).isNeedUpdate());
    }

    @Test
    public void installedAppsAreListedAndChecked() {
        PackageInfo washer = new PackageInfo();
        washer.packageName = B_WASHER;
        washer.versionName = "1.2";
        washer.applicationInfo = new ApplicationInfo();
        washer.applicationInfo.packageName = B_WASHER;
        shadowOf(app.getPackageManager()).installPackage(washer);
        List<String> names = Arrays.asList(B_WASHER, "com.ralsadex.smart_appliances.phone.g_washer");
        // Only the installed b_washer package is listed, and the g_washer name is skipped. The
        // type comes from the package suffix: b_washer gives Washer_B.
        List<UpgradeUtil.AppInfo> apps = upgrade.getAppInfo(names);
        assertEquals(1, apps.size());
        assertEquals("Washer_B", apps.get(0).deviceType);
        assertEquals("1.2", apps.get(0).versionName);
        login();
        upgrade.doUpgrade(offered::add, names);
        assertEquals(1, offered.size());
        assertEquals("Washer_B", offered.get(0).getSoftwareType());
        assertTrue(offered.get(0).isNeedUpdate());
    }

    @Test
    public void download1FetchesTheFileOrGivesNull() throws Exception {
        String path = upgrade.download1(info(FILE_URL));
        // The file goes into the upgrade folder in the app's external files directory, under the
        // URL's last path segment.
        assertEquals(new File(app.getExternalFilesDir(null), "tcl_ac_upgrade/Washer_B-2.0.apk").getAbsolutePath(), path);
        assertEquals("upgrade package Washer_B 2.0", new String(Files.readAllBytes(new File(path).toPath())));
        // A file that cannot be fetched gives null.
        assertNull(upgrade.download1(info("http://service.example/upgrade/Washer_X-9.apk")));
    }

    @Test
    public void downloadEndsInTheInstallIntent() {
        // Opening a missing file starts no activity.
        upgrade.openFile(new File(app.getExternalFilesDir(null), "tcl_ac_upgrade/missing.apk"));
        assertNull(shadowOf(app).getNextStartedActivity());
        upgrade.download(info(FILE_URL));
        // The install activity is started through the main looper, so the looper is idled before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The view intent points at the downloaded file and carries the package-archive MIME type.
        assertTrue(new File(install.getData().getPath()).getPath().endsWith("tcl_ac_upgrade/Washer_B-2.0.apk"));
        assertTrue(new File(install.getData().getPath()).exists());
        // A second download with another URL opens its own file.
        upgrade.download(info("http://service.example/upgrade/Washer_G-3.1.apk"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getNextStartedActivity().getData().getPath().endsWith("tcl_ac_upgrade/Washer_G-3.1.apk"));
    }
}
