package com.dortarix.staging.data.command.subcommand;

import static com.dortarix.staging.data.command.subcommand.FileCommandsTest.j;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.helper.ApplicationInstaller;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import okhttp3.mockwebserver.*;
import okio.Buffer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallCommandsTest.Installer.class)
public class InstallCommandsTest {
    private static final String PKG = "com.example.tiny";

    /** The system installer: keeps the APK, the test answers the commit */
    @Implements(PackageInstaller.Session.class)
    public static class Installer extends ShadowPackageInstaller.ShadowSession {
        static ByteArrayOutputStream apk;
        static volatile IntentSender sender;

        @Implementation
        protected OutputStream openWrite(String name, long offset, long length) {
            return apk = new ByteArrayOutputStream();
        }

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            sender = statusReceiver;
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final MockWebServer web = new MockWebServer();
    private final List<String> progress = Collections.synchronizedList(new ArrayList<>());
    private final List<String> ran = Collections.synchronizedList(new ArrayList<>());
    private int status = PackageInstaller.STATUS_SUCCESS;
    private byte[] apkBytes;

    @Before
    public void setUp() {
        Installer.apk = null;
        Installer.sender = null;
        ShadowBuild.setModel("Nautiz X2");
        System.setProperty("staging.appserver.url", web.url("/app/").toString());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("staging.appserver.url");
        web.shutdown();
    }

    private File apk(int versionCode) throws Exception {
        File manifest = new File(tmp.newFolder(), "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + PKG + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>");
        File out = new File(tmp.getRoot(), "tiny" + versionCode + ".apk");
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        apkBytes = Files.readAllBytes(out.toPath());
        return out;
    }

    private void installed(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        shadowOf(ctx.getPackageManager()).installPackage(info);
    }

    /** Runs the command and those it inserts on a worker as StagingService does, answering installs with status */
    private Exception run(String raw) throws Exception {
        ArrayList<Command> list = new ArrayList<>(Collections.singletonList(new CommandFactory(ctx).createCommand(raw)));
        Exception[] error = {null};
        Command.ProgressCallback callback = new Command.ProgressCallback() {
            public void onProgress(int p, String left, String right) { progress.add(left + "|" + right); }
            public void addResultFlag(String key) {}
            public void startActivityForResult(Intent intent, int code) {}
            public void insertCommands(int at, ArrayList<Command> commands) { list.addAll(at, commands); }
        };
        Thread worker = new Thread(() -> {
            try {
                for (int i = 0; i < list.size(); i++) {
                    Command c = list.get(i);
                    ran.add(c.getName() + " " + c.getParameters().getString(c.getName().equals("download") ? "dest" : "path"));
                    c.execute(i, callback);
                }
            } catch (Exception e) {
                error[0] = e;
            }
        });
        worker.start();
        for (int n = 0; worker.isAlive() && n < 3000; n++) {
            IntentSender sender = Installer.sender;
            if (sender != null) {
                Installer.sender = null;
                sender.sendIntent(ctx, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "answer " + status), null, null);
            }
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        assertFalse(worker.isAlive());
        return error[0];
    }

    private MockResponse serve() {
        return new MockResponse().setBody(new Buffer().write(apkBytes));
    }

    @Test
    public void installApkFromPath() throws Exception {
        File apk = apk(3);
        assertNull(run(j("cmd", "install", "path", apk.getPath())));
        assertTrue(progress.contains("App installed|" + PKG));
        assertArrayEquals(apkBytes, Installer.apk.toByteArray());

        // two installs at once: each gets the result of its own session
        List<String> results = new ArrayList<>();
        IntentSender[] senders = new IntentSender[2];
        for (int i = 0; i < 2; i++) {
            ApplicationInstaller installer = new ApplicationInstaller(ctx);
            String n = i + " ";
            installer.setOnInstalledPackaged((p, ok, code, message) -> results.add(n + code));
            installer.installPackage(Uri.fromFile(apk), PackageManager.INSTALL_REPLACE_EXISTING);
            senders[i] = Installer.sender;
        }
        for (int i = 1; i >= 0; i--) {
            senders[i].sendIntent(ctx, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, i), null, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("1 1", "0 0"), results);
    }

    @Test
    public void installFromUrlDownloadsInstallsAndDeletes() throws Exception {
        apk(3);
        web.enqueue(serve());
        String url = web.url("/files/tiny.apk").toString();
        assertNull(run("7" + url));
        assertEquals("/files/tiny.apk", web.takeRequest().getPath());
        assertEquals(4, ran.size());
        String temp = ran.get(1).substring("download ".length());
        assertEquals(Arrays.asList("install " + url, "download " + temp, "install " + temp, "delete " + temp), ran);
        assertArrayEquals(apkBytes, Installer.apk.toByteArray());
        assertFalse(new File(temp).exists());
    }

    @Test
    public void installSkipsWhenSameOrNewerIsInstalled() throws Exception {
        File apk = apk(3);
        for (int v : new int[] {3, 4}) {
            installed(v);
            assertNull(run(j("cmd", "install", "path", apk.getPath())));
            assertNull(Installer.apk);
        }
        // package and version given: the APK is not looked at
        assertNull(run(j("cmd", "install", "path", "/none.apk", "package", PKG, "version", 4)));
        assertEquals(3, Collections.frequency(progress, "Skipped app|" + PKG));
        assertEquals("APK not found at /none.apk", run(j("cmd", "install", "path", "/none.apk", "package", PKG, "version", 5)).getMessage());

        installed(2);
        assertNull(run(j("cmd", "install", "path", apk.getPath())));
        assertTrue(progress.contains("App installed|" + PKG));
    }

    @Test
    public void installReportsTheInstallersFailure() throws Exception {
        File apk = apk(3);
        status = PackageInstaller.STATUS_FAILURE_CONFLICT;
        assertEquals("Installing " + PKG + " failed with error answer 5 (5)", run(j("cmd", "install", "path", apk.getPath())).getMessage());
        assertTrue(apk.exists());
        assertNotNull(run(j("cmd", "install", "path", apk.getPath(), "delete-on-error", true)));
        assertFalse(apk.exists());

        File bad = tmp.newFile("bad.apk");
        assertEquals("Invalid APK file at " + bad, run("7" + bad).getMessage());
    }

    @Test
    public void installCertFromPathAndUrl() throws Exception {
        File cert = tmp.newFile("ca.crt");
        Files.writeString(cert.toPath(), "-----BEGIN CERTIFICATE-----\n");
        // Robolectric's DevicePolicyManager answers false
        assertEquals("Install CaCert failed with Unknown error", run(j("cmd", "install-cert", "path", cert.getPath())).getMessage());
        assertNull(run(j("cmd", "install-cert", "path", cert.getPath(), "uninstall", true)));
        assertTrue(progress.contains("Uninstall CaCert success|ca.crt"));
        assertEquals("File not found at /none.crt", run("L/none.crt").getMessage());

        web.enqueue(new MockResponse().setBody("cert"));
        String url = web.url("/ca.crt").toString();
        run("L" + url + "~1");
        String temp = ran.get(ran.size() - 1).substring("delete ".length());
        assertEquals(Arrays.asList("install-cert " + url, "download " + temp, "install-cert " + temp, "delete " + temp),
                ran.subList(ran.size() - 4, ran.size()));
        assertTrue(progress.contains("Uninstall CaCert success|" + new File(temp).getName()));
    }

    @Test
    public void selfUpdateInstallsANewerVersionFromTheAppServer() throws Exception {
        apk(3);
        String link = web.url("/dl/staging.apk").toString();
        web.enqueue(new MockResponse().setBody("{\"version_code\": \"1080316113\", \"link\": \"" + link + "\"}"));
        web.enqueue(serve());
        assertNull(run(j("cmd", "self-update")));
        assertEquals("/app/com.dortarix.staging.rt7?device=NAUTIZ_X2&version=latest", web.takeRequest().getPath());
        assertEquals("/dl/staging.apk", web.takeRequest().getPath());
        assertEquals("install " + link, ran.get(1));
        assertArrayEquals(apkBytes, Installer.apk.toByteArray());

        ran.clear();
        web.enqueue(new MockResponse().setBody("{\"version_code\": \"1080316112\", \"link\": \"" + link + "\"}"));
        assertNull(run(j("cmd", "self-update", "version", "1.8.4")));
        assertEquals("/app/com.dortarix.staging.rt7?device=NAUTIZ_X2&version=1.8.4", web.takeRequest().getPath());
        assertEquals(1, ran.size());
        assertTrue(progress.contains("Self-Update|No update found"));

        web.enqueue(new MockResponse().setResponseCode(500));
        assertEquals("Error connecting to update server", run(j("cmd", "self-update")).getMessage());
    }

    @Test
    public void appInternalInstallsFromTheAppServer() throws Exception {
        apk(3);
        web.enqueue(serve());
        assertNull(run(j("cmd", "app-internal", "package", PKG)));
        assertEquals("/app/" + PKG + "?device=NAUTIZ_X2&version=latest&dl=1", web.takeRequest().getPath());
        assertEquals(5, ran.size());
        assertArrayEquals(apkBytes, Installer.apk.toByteArray());
        assertTrue(progress.contains("App installed|" + PKG));
    }
}
