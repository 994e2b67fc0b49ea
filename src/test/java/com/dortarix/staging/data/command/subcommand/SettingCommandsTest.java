package com.dortarix.staging.data.command.subcommand;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.media.AudioManager.*;

import android.app.NotificationManager;
import android.content.*;
import android.database.*;
import android.media.AudioManager;
import android.net.*;
import android.net.wifi.*;
import android.os.Parcel;
import android.provider.*;
import android.telephony.SubscriptionManager;

import com.dortarix.staging.data.command.*;
import com.dortarix.staging.helper.ShellHelper;
import com.dortarix.stagingsdk.service.CommandException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

/**
 * Runs setting, wifi and apn commands and checks the resulting settings, system services, provider
 * writes and broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingCommandsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = ctx.getContentResolver();
    private final List<String> flags = new ArrayList<>();

    /** Stand-in device providers: telephony carriers, MediaTek power schedule. */
    public static class Dev extends ContentProvider {
        final List<Uri> uris = new ArrayList<>();
        final List<ContentValues> vals = new ArrayList<>();
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "hour", "minutes", "daysofweek", "alarmtime", "enabled", "vibrate", "message", "alert"});
            // One schedule row whose _id is the last path segment of the queried URI.
            c.addRow(new Object[]{u.getLastPathSegment(), 6, 5, 0, 0, 0, 0, "", ""});
            return c;
        }
        public Uri insert(Uri u, ContentValues v) { update(u, v, null, null); return ContentUris.withAppendedId(u, 40 + vals.size()); }
        public int update(Uri u, ContentValues v, String s, String[] a) { uris.add(u); vals.add(v); return 1; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public String getType(Uri u) { return null; }
    }

    private void run(String cmd) throws Exception {
        new CommandFactory(ctx).createCommand(cmd).execute(0, new Command.ProgressCallback() {
            public void onProgress(int p, String l, String r) {}
            public void addResultFlag(String k) { flags.add(k); }
            public void startActivityForResult(Intent i, int c) {}
            public void insertCommands(int s, ArrayList<Command> c) {}
        });
    }

    private void fails(String cmd, String msg) {
        String m = assertThrows(CommandException.class, () -> run(cmd)).getMessage();
        assertTrue(m, m.contains(msg));
    }

    /**
     * Runs the failure check on another thread with a 20 second bound, so a command that hangs
     * fails the test with a timeout instead of blocking it. Assertion errors come back wrapped by
     * get.
     */
    private void failsInTime(String cmd, String msg) throws Exception {
        FutureTask<?> t = new FutureTask<>(() -> fails(cmd, msg), null);
        new Thread(t).start();
        t.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void settingPutsEachTypeAndAppendsToList() throws Exception {
        run("{\"cmd\":\"setting\",\"type\":\"global\",\"key\":\"k1\",\"value\":\"v1\"}");
        // In the short form, 2s writes System, 2e writes Secure and 2g writes Global.
        run("2s~k2~v2");
        run("2e~k3~v3");
        assertEquals("v1", Settings.Global.getString(cr, "k1"));
        assertEquals("v2", Settings.System.getString(cr, "k2"));
        assertEquals("v3", Settings.Secure.getString(cr, "k3"));

        Settings.Secure.putString(cr, "lst", "b,c");
        // A fourth field of 1 adds the value to a list with the given separator. "a" joins "b,c"
        // at the front, giving "a,b,c", and "c" is not added twice.
        run("2e~lst~a~1~,");
        run("2e~lst~c~1~,");
        assertEquals("a,b,c", Settings.Secure.getString(cr, "lst"));
        // With no separator given, ":" is used, and "true" counts like "1". So x and then y give
        // "y:x".
        run("2g~lst~x~1");
        run("2g~lst~y~true");
        assertEquals("y:x", Settings.Global.getString(cr, "lst"));
        Settings.Global.putString(cr, "pipe", "a|b");
        // "|" must be taken literally, not as a regex, or "a|b" would not be found to contain b.
        run("2g~pipe~b~1~|");
        assertEquals("a|b", Settings.Global.getString(cr, "pipe"));
    }

    @Test
    public void settingSpecialKeys() throws Exception {
        AudioManager am = ctx.getSystemService(AudioManager.class);
        run("2g~volume_sound_media~60");
        run("2g~volume_sound_ringer~100");
        // The value is a percentage of the stream's maximum. For example, 60 with a maximum of 15
        // sets 9.
        assertEquals(am.getStreamMaxVolume(STREAM_MUSIC) * 60 / 100, am.getStreamVolume(STREAM_MUSIC));
        assertEquals(am.getStreamMaxVolume(STREAM_RING), am.getStreamVolume(STREAM_RING));
        fails("2g~volume_sound_media~loud", "Invalid numeric value");

        WifiManager wm = ctx.getSystemService(WifiManager.class);
        run("2g~wifi_on~0");
        assertFalse(wm.isWifiEnabled());
        run("2g~wifi_on~1");
        assertTrue(wm.isWifiEnabled());

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Without policy access the interruption filter cannot be changed.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        run("2g~zen_mode~1");
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.getCurrentInterruptionFilter());
        assertEquals("1", Settings.Global.getString(cr, "zen_mode"));
        fails("2g~zen_mode~3", "Must be 0 or 1");

        // A random zone each run, so a property left from a previous run cannot pass.
        String[] zones = TimeZone.getAvailableIDs();
        String zone = zones[new Random().nextInt(zones.length)];
        run("2g~time_zone~" + zone);
        assertEquals(zone, ShellHelper.runCommand("getprop persist.sys.timezone").trim());
        // The time zone is the only command in this test that asks for a reboot.
        assertEquals(Collections.singletonList("require_reboot"), flags);

        File log = new File("target/device-shell.log");
        long from = log.length();
        // Derived from the log length, so it differs between runs and stays within 120..419. For
        // example, a length of 1000 gives 1000 % 300 + 120 = 220.
        long d = from % 300 + 120;
        run("2s~screen_density~" + d);
        // Only the density command may be appended to the shell log after this point.
        assertEquals("wm density " + d + "\n", Files.readString(log.toPath()).substring((int) from));
    }

    @Test
    public void settingPowerScheduleThroughDeviceApi() throws Exception {
        // The provider is registered under the schedule authority, so the command's writes land in
        // dev.
        Dev dev = Robolectric.setupContentProvider(Dev.class, "com.mediatek.schpwronoff");
        ShadowBuild.setModel("Nautiz X2");
        run("2g~auto_schedule_startup~7:45");
        ContentValues v = dev.vals.get(0);
        assertEquals("content://com.mediatek.schpwronoff/schpwr/1", dev.uris.get(0).toString());
        assertEquals("1 7 45", v.get("enabled") + " " + v.get("hour") + " " + v.get("minutes"));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent alert = sent.get(sent.size() - 1);
        assertEquals("com.android.settings.schpwronoff.PWR_ON_ALERT", alert.getAction());
        byte[] raw = alert.getByteArrayExtra("intent.extra.alarm_raw");
        Parcel p = Parcel.obtain();
        p.unmarshall(raw, 0, raw.length);
        p.setDataPosition(0);
        assertEquals("1 1", p.readInt() + " " + p.readInt());
        // Offset 20 of the raw alarm holds the trigger time in millis. It must fall at 7:45 and
        // lie in the future.
        p.setDataPosition(20);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(p.readLong());
        assertEquals(7 * 60 + 45, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());

        // Shutdown writes row 2, and a value of 0 disables it.
        run("2g~auto_schedule_shutdown~0");
        assertEquals("content://com.mediatek.schpwronoff/schpwr/2", dev.uris.get(1).toString());
        assertEquals(0, dev.vals.get(1).get("enabled"));
        fails("2g~auto_schedule_startup~7-45", "Error setting schedule startup");

        ShadowBuild.setModel("Pixel 9");
        run("2g~auto_schedule_startup~8:00");
        // On other models the provider is not written; the value goes to a Global setting instead.
        assertEquals(2, dev.uris.size());
        assertEquals("8:00", Settings.Global.getString(cr, "auto_schedule_startup"));

        for (String model : new String[]{"Nautiz X2", "Nautiz X41"}) {
            ShadowBuild.setModel(model);
            run("2g~auto_schedule_shutdown~0");
            sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            raw = sent.get(sent.size() - 1).getByteArrayExtra("intent.extra.alarm_raw");
            // unmarshall replaces the parcel's contents, so the same parcel can be reused for each
            // model.
            p.unmarshall(raw, 0, raw.length);
            p.setDataPosition(0);
            assertEquals(model, "2 0", p.readInt() + " " + p.readInt());
        }
    }

    @Test
    public void scannerOnBeforeAndroidRGoesOnWithoutTheScannerProcess() throws Exception {
        ShadowBuild.setModel("Nautiz X2");
        // Forces an SDK level below R for this test.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 28);
        // Daemon thread, so a hanging command cannot keep the JVM alive. Only finishing within the
        // bound and the broadcast are checked; exceptions are ignored.
        Thread t = new Thread(() -> { try { run("2g~scanner_on~1"); } catch (Exception ignored) { } });
        t.setDaemon(true);
        t.start();
        t.join(20000);
        assertFalse(t.isAlive());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(sent.get(sent.size() - 1).getBooleanExtra("android.intent.action.BARCODESCAN", false));
    }

    @Test
    public void wifiAddsWpaWithStaticIpAndOpenThenDeletes() throws Exception {
        WifiManager wm = ctx.getSystemService(WifiManager.class);
        run("{\"cmd\":\"wifi\",\"ssid\":\"Lab\",\"security\":2,\"password\":\"pw123456\",\"connect\":false,\"static_ip\":\"192.168.5.20\","
                + "\"static_gateway\":\"192.168.5.1\",\"static_network_prefix\":24,\"static_dns_1\":\"192.168.5.2\",\"static_dns_2\":\"8.8.4.4\"}");
        run("3Guest~0~~0~~~0");
        List<WifiConfiguration> nets = wm.getConfiguredNetworks();
        WifiConfiguration lab = nets.get(0);
        // SSID and key are stored in quotes, as WifiConfiguration expects.
        assertEquals("\"Lab\" \"pw123456\"", lab.SSID + " " + lab.preSharedKey);
        assertTrue(lab.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        StaticIpConfiguration ip = lab.getStaticIpConfiguration();
        // The prefix length of 24 appears as "/24" on the address.
        assertEquals("192.168.5.20/24 192.168.5.1 [/192.168.5.2, /8.8.4.4]", ip.getIpAddress() + " " + ip.getGateway().getHostAddress() + " " + ip.getDnsServers());
        assertEquals("\"Guest\"", nets.get(1).SSID);
        assertTrue(nets.get(1).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        run("{\"cmd\":\"wifi\",\"ssid\":\"Guest\",\"security\":0,\"delete\":true}");
        // Deleting by SSID removes only that network.
        assertEquals(1, wm.getConfiguredNetworks().size());
        assertEquals("\"Lab\"", wm.getConfiguredNetworks().get(0).SSID);
        failsInTime("3Lab~2~pw123456", "Unable to connect to Lab");
        wm.setWifiEnabled(false);
        // With wifi off and not modifiable, the command must fail when turning wifi on instead of
        // waiting.
        shadowOf(wm).setWifiModifiable(false);
        failsInTime("3Lab~2~pw123456", "Unable to turn on Wifi");
    }

    @Test
    public void apnInsertsAndBecomesPreferred() throws Exception {
        Dev dev = Robolectric.setupContentProvider(Dev.class, "telephony");
        ShadowSubscriptionManager sm = shadowOf(ctx.getSystemService(SubscriptionManager.class));
        // Subscription 3 with mcc 262 and mnc 01 must give numeric "26201" and a preferred-APN URI
        // ending in subId/3.
        sm.setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).setMcc("262").setMnc("01").buildSubscriptionInfo());
        run("{\"cmd\":\"apn\",\"name\":\"Work\",\"apn\":\"work.example\",\"use\":true,\"apn_protocol\":2}");
        ContentValues v = dev.vals.get(0);
        assertEquals(Telephony.Carriers.CONTENT_URI, dev.uris.get(0));
        // apn_protocol 2 is expected as IPV4V6 for protocol and IP for roaming.
        assertEquals("Work work.example 26201 IPV4V6 IP", v.get("name") + " " + v.get("apn") + " " + v.get("numeric") + " " + v.get("protocol") + " " + v.get("roaming_protocol"));
        assertEquals("content://telephony/carriers/preferapn/subId/3", dev.uris.get(1).toString());
        // 41 is the id that Dev.insert returned for the first insert.
        assertEquals(41L, dev.vals.get(1).get("apn_id"));

        sm.setActiveSubscriptionInfos();
        // With no active subscription, the mcc and mnc fields give numeric "90170", and the
        // preferred URI has no subId. uris holds insert, preferapn, insert, preferapn, so index 3
        // is the second preferapn.
        run(";B~b~~1~~~~~~~~~901~70");
        assertEquals("90170", dev.vals.get(2).get("numeric"));
        assertEquals("content://telephony/carriers/preferapn", dev.uris.get(3).toString());
        fails("{\"cmd\":\"apn\",\"name\":\"C\",\"apn\":\"c\",\"apn_protocol\":3}", "Unsupported APN protocol");
    }
}
