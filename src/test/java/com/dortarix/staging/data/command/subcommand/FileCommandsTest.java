package com.dortarix.staging.data.command.subcommand;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.helper.DownloadHelper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;

import javax.net.ssl.*;

import okhttp3.Protocol;
import okhttp3.mockwebserver.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.*;
import org.mockftpserver.fake.filesystem.*;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class FileCommandsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final MockWebServer web = new MockWebServer();
    private final ProxySelector proxy = ProxySelector.getDefault();
    private final List<String> progress = new ArrayList<>();
    private final List<Command> inserted = new ArrayList<>();
    private int insertedAt;
    private String root;

    @Before
    public void setUp() {
        root = tmp.getRoot() + "/";
        // the downloaders are kept in a static field: build them anew with this test's proxy and trust store
        ReflectionHelpers.setStaticField(DownloadHelper.class, "DOWNLOADERS", null);
    }

    @After
    public void tearDown() throws IOException {
        setUp();
        ProxySelector.setDefault(proxy);
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        web.shutdown();
    }

    static String j(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o.toString();
    }

    private void run(String raw) throws Exception {
        new CommandFactory(ctx).createCommand(raw).execute(0, new Command.ProgressCallback() {
            public void onProgress(int p, String left, String right) { progress.add(left + "|" + right); }
            public void addResultFlag(String key) {}
            public void startActivityForResult(Intent intent, int code) {}
            public void insertCommands(int at, ArrayList<Command> commands) { insertedAt = at; inserted.addAll(commands); }
        });
    }

    private String error(String raw) throws Exception {
        try {
            run(raw);
        } catch (CommandException e) {
            return e.getMessage();
        }
        throw new AssertionError("no error for " + raw);
    }

    private File f(String name) {
        return new File(root, name);
    }

    private File file(String name, String text) throws IOException {
        File f = f(name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    static String read(File f) throws IOException {
        return Files.readString(f.toPath());
    }

    private String dl(String url, String dest) throws Exception {
        return j("cmd", "download", "url", url, "dest", dest);
    }

    @Test
    public void downloadHttpToFileOrFolderOverwritingOnlyWhenAsked() throws Exception {
        for (String body : new String[] {"v1", "v2", "v3"}) web.enqueue(new MockResponse().setBody(body));
        String url = web.url("/files/app.txt").toString();
        File f = f("a/x.txt");
        run(dl(url, f.getPath()));
        assertEquals("v1", read(f));
        run(dl(url, f.getPath()));
        assertEquals("v1", read(f));
        assertEquals(1, web.getRequestCount());
        assertTrue(progress.contains("Skipping download|File exists"));
        run("4" + url + "~" + f.getPath() + "~1");
        assertEquals("v2", read(f));
        run(dl(url, root + "dir/"));
        assertEquals("v3", read(f("dir/app.txt")));
        run(dl(url, root + "dir/"));
        assertEquals(3, web.getRequestCount());

        assertEquals("Unsupported URL format", error(dl("gopher://127.0.0.1/f", root + "g")));
        web.enqueue(new MockResponse().setResponseCode(404));
        assertTrue(error(dl(url, root + "h")).startsWith("Error downloading from " + url));
    }

    /** A key for localhost and the share-link hosts, trusted by the app's clients */
    private SSLContext tls() throws Exception {
        File ks = f("ks.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-keystore", ks.getPath(), "-storepass", "secret", "-dname", "CN=localhost", "-ext",
                "SAN=dns:localhost,ip:127.0.0.1,dns:drive.google.com,dns:api.onedrive.com,dns:contoso-my.sharepoint.com,"
                        + "dns:we.tl,dns:wetransfer.com,dns:download.wetransfer.com,dns:www.dropbox.com").start();
        assertEquals(0, p.waitFor());
        System.setProperty("javax.net.ssl.trustStore", ks.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(ks), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(store, "secret".toCharArray());
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return c;
    }

    @Test
    public void downloadFtpWithUserAndPassword() throws Exception {
        FakeFtpServer ftp = new FakeFtpServer();
        ftp.setServerControlPort(0);
        ftp.addUserAccount(new UserAccount("stager", "pw", "/"));
        UserAccount open = new UserAccount("open", "", "/");
        open.setPasswordRequiredForLogin(false);
        ftp.addUserAccount(open);
        UnixFakeFileSystem fs = new UnixFakeFileSystem();
        fs.add(new FileEntry("/pub/f.bin", "ftp content"));
        ftp.setFileSystem(fs);
        ftp.start();
        try {
            String base = "ftp://stager:%s@127.0.0.1:" + ftp.getServerControlPort() + "/pub/f.bin";
            File f = f("f.bin");
            run(dl(String.format(base, "pw"), f.getPath()));
            assertEquals("ftp content", read(f));
            assertTrue(error(dl(String.format(base, "bad"), f + "2")).startsWith("FTP login failed for stager"));
            run(dl(base.replace("stager:%s", "open:"), f + "3"));
            assertEquals("ftp content", read(new File(f + "3")));
        } finally {
            ftp.stop();
        }
    }

    /** Samba on loopback, started by .ci/smb-server.sh */
    @Test
    public void downloadSmbWithUserAndPassword() throws Exception {
        String name = "t" + System.nanoTime() + ".txt";
        File shared = new File("/tmp/staging-smb/share", name);
        Files.writeString(shared.toPath(), "smb " + name);
        try {
            File f = f("smb/" + name);
            run(dl("smb://stager:stagerpw@127.0.0.1/staging/" + name, f.getPath()));
            assertEquals("smb " + name, read(f));
            assertTrue(error(dl("smb://stager:wrong@127.0.0.1/staging/" + name, f + "2")).startsWith("Error downloading"));
        } finally {
            shared.delete();
        }
    }

    @Test
    public void httpsAndShareLinksFetchTheirDirectLinks() throws Exception {
        List<String> asked = new ArrayList<>();
        web.useHttps(tls().getSocketFactory(), true);
        web.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        web.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest r) {
                if (r.getMethod().equals("CONNECT")) return peek();
                String at = r.getHeader("Host") + r.getPath();
                asked.add(r.getMethod() + " " + at + (r.getBodySize() > 0 ? " " + r.getBody().readUtf8() : ""));
                if (at.startsWith("we.tl/")) {
                    return new MockResponse().setResponseCode(302).addHeader("Location", "https://wetransfer.com/downloads/TID/RID/HASH");
                } else if (r.getMethod().equals("HEAD")) {
                    return new MockResponse();
                } else if (at.startsWith("wetransfer.com/api/")) {
                    return new MockResponse().setBody("{\"direct_link\":\"https://download.wetransfer.com/x/w.bin\"}");
                } else if (at.contains("/Gone")) {
                    return new MockResponse().setResponseCode(404);
                } else if (at.endsWith("download=1")) {
                    return new MockResponse().setResponseCode(302).addHeader("Location", "/personal/jane_doe/Documents/s.bin");
                }
                return new MockResponse().setBody("from " + at).addHeader("Content-Disposition", "attachment; filename=\"g.bin\"");
            }

            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", web.getPort())));
            }
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
        });

        String oneDrive = "https://1drv.ms/u/s!AbC";
        String[] links = {"https://drive.google.com/file/d/FID/view?usp=sharing", "https://drive.google.com/open?id=FID2", oneDrive,
                "https://contoso-my.sharepoint.com/:u:/g/personal/jane_doe/EaBc", "https://we.tl/t-short",
                "https://www.dropbox.com/s/abc/d.bin?dl=0", "https://localhost/p.bin"};
        for (int i = 0; i < links.length; i++) run(dl(links[i], root + i + ".bin"));
        run(dl(links[0], root + "folder/"));

        String google = "GET drive.google.com/uc?export=download&confirm=t&id=FID";
        assertEquals(Arrays.asList(google, google + "2",
                "GET api.onedrive.com/v1.0/shares/u!" + Base64.encodeToString(oneDrive.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + "/root/content",
                "GET contoso-my.sharepoint.com/:u:/g/personal/jane_doe/EaBc?download=1",
                "GET contoso-my.sharepoint.com/personal/jane_doe/Documents/s.bin",
                "HEAD we.tl/t-short", "HEAD wetransfer.com/downloads/TID/RID/HASH",
                "POST wetransfer.com/api/v4/transfers/TID/download {\"intent\":\"entire_transfer\",\"security_hash\":\"HASH\",\"recipient_id\":\"RID\"}",
                "GET download.wetransfer.com/x/w.bin",
                "GET www.dropbox.com/s/abc/d.bin?dl=1", "GET localhost/p.bin", google, google), asked);
        assertEquals("from www.dropbox.com/s/abc/d.bin?dl=1", read(f("5.bin")));
        assertEquals("from localhost/p.bin", read(f("6.bin")));
        assertEquals("from " + google.substring(4), read(f("folder/g.bin")));
        assertTrue(error(dl(links[3].replace("EaBc", "Gone"), root + "7.bin")).startsWith("Error downloading from"));
    }

    @Test
    public void copyOverwritesOnlyWhenAsked() throws Exception {
        File src = file("src.txt", "new");
        File dest = file("dest.txt", "old");
        run(j("cmd", "copy", "src", src.getPath(), "dest", dest.getPath()));
        assertEquals("old", read(dest));
        assertTrue(progress.contains("Skipping copy|File exists"));
        run("5" + src + "~" + dest + "~1");
        assertEquals("new", read(dest));
        run(j("cmd", "copy", "src", src.getPath(), "dest", root + "d/"));
        assertEquals("new", read(f("d/src.txt")));
        assertEquals("File " + root + "none not found", error(j("cmd", "copy", "src", root + "none", "dest", dest.getPath())));
    }

    @Test
    public void deleteFileAndFolder() throws Exception {
        File f = file("one.txt", "1");
        File nested = file("dir/sub/two.txt", "2");
        run(j("cmd", "delete", "path", f.getPath()));
        run("6" + root + "dir");
        assertFalse(f.exists());
        assertFalse(nested.getParentFile().getParentFile().exists());
    }

    @Test
    public void deleteFiltersByExtAgeOrNameOneAtATime() throws Exception {
        File jpg = file("d/a.jpg", ""), txt = file("d/b.txt", ""), old = file("d/old.dat", ""), log = file("d/test1.log", "");
        old.setLastModified(System.currentTimeMillis() - 3 * 86400_000L);
        String dir = root + "d";
        run(j("cmd", "delete", "path", dir + "?ext=jpg"));
        assertFalse(jpg.exists());
        assertTrue(txt.exists() && old.exists() && log.exists());
        run(j("cmd", "delete", "path", dir + "?age=P2D"));
        assertFalse(old.exists());
        assertTrue(txt.exists() && log.exists());
        run(j("cmd", "delete", "path", dir + "?name=^test"));
        assertFalse(log.exists());
        assertTrue(txt.exists());
        assertEquals("Only a single filter is supported", error(j("cmd", "delete", "path", dir + "?ext=txt&name=b")));
        assertTrue(txt.exists());
    }

    private List<String> names() {
        List<String> out = new ArrayList<>();
        for (Command c : inserted) out.add(c.getName() + " " + c.getParameters().getString(c.getName().equals("copy") ? "src" : "path"));
        inserted.clear();
        return out;
    }

    @Test
    public void runRemoteInsertsTheScriptsCommands() throws Exception {
        File script = file("script.json", "{\"commands\": [" + j("cmd", "delete", "path", "/x") + ", {\"cmd\": \"nope\"},"
                + j("cmd", "install", "path", "/a.apk") + "]}");
        run(j("cmd", "run-remote", "url", script.getPath()));
        assertEquals(Arrays.asList("delete /x", "install /a.apk"), names());
        assertEquals(1, insertedAt);

        web.enqueue(new MockResponse().setBody("[" + j("cmd", "copy", "src", "/s", "dest", "/d") + "]"));
        run("1" + web.url("/script.json"));
        assertEquals(Arrays.asList("copy /s"), names());

        web.enqueue(new MockResponse().setResponseCode(500));
        assertTrue(error(j("cmd", "run-remote", "url", web.url("/gone").toString())).startsWith("Error downloading remote script"));
        assertEquals("Error adding sub commands", error(j("cmd", "run-remote", "url", file("bad.json", "{oops").getPath())));
    }
}
