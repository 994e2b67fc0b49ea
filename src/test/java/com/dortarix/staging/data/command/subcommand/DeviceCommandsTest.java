package com.dortarix.staging.data.command.subcommand;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.os.UserManager;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.helper.ShellHelper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Passed as the command's index and mixed into keys and values so every run writes something
     * new.
     */
    private final int rnd = 1000 + new Random().nextInt(9000);

    static class Cb implements Command.ProgressCallback {
        final List<String> progress = new ArrayList<>();
        final List<String> flags = new ArrayList<>();
        ArrayList<Command> inserted;
        int at;
        public void onProgress(int p, String l, String r) { progress.add(p + " " + l + " " + r); }
        public void addResultFlag(String k) { flags.add(k); }
        public void startActivityForResult(Intent i, int c) { }
        public void insertCommands(int i, ArrayList<Command> c) { at = i; inserted = c; }
    }

    private Cb run(String raw) throws Exception {
        Cb cb = new Cb();
        new CommandFactory(app).createCommand(raw).execute(rnd, cb);
        return cb;
    }

    private String error(String raw) throws Exception {
        try {
            run(raw);
        } catch (CommandException e) {
            return e.getMessage();
        }
        throw new AssertionError(raw);
    }

    private static String getprop(String key) {
        return ShellHelper.runCommand("getprop " + key).trim();
    }

    private List<Intent> broadcasts() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void runInternalInsertsKioskhomeCommandsAndSendsFactoryReset() throws Exception {
        Cb cb = run("Bkioskhome");
        // Inserted commands go right after the running command's index.
        assertEquals(rnd + 1, cb.at);
        StringBuilder names = new StringBuilder();
        for (Command c : cb.inserted) names.append(c.getName()).append(' ');
        assertEquals("appperm appops appops setting setting setting set-home ", names.toString());
        assertEquals("enabled_accessibility_services", cb.inserted.get(3).getParameters().getString("key"));
        assertTrue(cb.inserted.get(3).getParameters().getBoolean("list"));
        assertEquals("com.dortarix.kioskhome/com.dortarix.kioskhome.activity.HomeActivity",
                cb.inserted.get(6).getParameters().getString("class"));

        cb = run("{\"cmd\":\"run-internal\",\"name\":\"factory-reset\"}");
        assertNull(cb.inserted);
        // factory-reset inserts nothing; it broadcasts to the "android" package and keeps external
        // storage.
        Intent reset = broadcasts().get(0);
        assertEquals(Intent.ACTION_FACTORY_RESET, reset.getAction());
        assertEquals("android", reset.getPackage());
        assertEquals("MainClearConfirm", reset.getStringExtra(Intent.EXTRA_REASON));
        assertFalse(reset.getBooleanExtra("android.intent.extra.WIPE_EXTERNAL_STORAGE", true));
    }

    @Test
    public void sidekeyX2WritesConfigAndKeyLayoutFiles() throws Exception {
        ShadowBuild.setModel("Nautiz X2");
        // /data may not exist on the test host; made limits the cleanup to directories this test
        // created.
        File data = new File("/data"), dir = new File(data, "system/devices/keylayout");
        boolean made = !data.exists();
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File kl = new File(dir, "Generic.kl"), cfg = new File(dir, "side_key_config");
        try {
            // Scancodes 59, 60 and 66 start as F1, F2 and F8.
            Files.writeString(kl.toPath(), "key 59   F1\nkey 60   F2\nkey 66   F8\n");
            cfg.delete();
            run("{\"cmd\":\"sidekey\",\"name\":\"right-up\",\"code\":57}");
            run("Hleft-up~-1~" + "com.example.p" + rnd);
            run("Hgun-scan~135");
            assertEquals("key 59   F1\nkey 60   F9\nkey 66   F5\n", Files.readString(kl.toPath()));
            String config = Files.readString(cfg.toPath());
            // Each config line is "name scancode label original-keycode package" ending in CRLF;
            // left-up is scancode 59, right-up 60, gun-scan 66.
            assertTrue(config, config.contains("left-up 59 F1 KEYCODE_F1 com.example.p" + rnd + "\r\n"));
            assertTrue(config, config.contains("right-up 60 F9 KEYCODE_F2 null\r\n"));
            assertTrue(config, config.contains("gun-scan 66 F5 KEYCODE_F8 null\r\n"));
        } finally {
            kl.delete();
            cfg.delete();
            // Deletes upward from dir while each delete succeeds, so it stops at the first
            // non-empty directory.
            for (File f = dir; made && f != null && f.delete(); f = f.getParentFile()) { }
        }
    }

    private void shortcutsetApp() {
        ShadowBuild.setModel("NAUTIZ_X6");
        shadowOf(app.getPackageManager()).addPackage("com.unistrong.shortcutset");
        Resources r = app.getResources();
        // Arrays are matched by position: key_values_list gets id 1, any other name id 2, so
        // KEYCODE_F2 pairs with F2Key.
        ShadowPackageManager.resources.put("com.unistrong.shortcutset",
                new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String type, String pkg) {
                        return name.equals("key_values_list") ? 1 : 2;
                    }

                    @Override
                    public String[] getStringArray(int id) {
                        return id == 1 ? new String[]{"F1Key", "F2Key", "VolumeDown"}
                                : new String[]{"KEYCODE_F1", "KEYCODE_F2", "KEYCODE_VOLUME_DOWN"};
                    }
                });
    }

    @Test
    public void sidekeyX6WritesKeysaveXmlAndTellsTheSystem() throws Exception {
        shortcutsetApp();
        // 132 is KEYCODE_F2, so F1 is saved as F2Key and the system broadcast carries
        // "F1,KEYCODE_F2".
        Cb cb = run("HF1~132");
        String xml = Files.readString(new File(Environment.getExternalStorageDirectory(), "package/keysave.xml").toPath());
        assertTrue(xml, xml.contains("<keyname>F1</keyname><keycode>F2Key</keycode>"));
        assertTrue(xml, xml.contains("<keyname>F2</keyname><keycode>F2Key</keycode>"));
        assertTrue(xml, xml.contains("<keyname>VolumeUp</keyname><keycode>VolumeUp</keycode>"));
        assertEquals(List.of("require_reboot", "force_nx6_restart_broadcast"), cb.flags);
        Intent system = broadcasts().get(0);
        assertEquals("get_keyevent_action_shorts_change", system.getAction());
        assertEquals("F1,KEYCODE_F2", system.getStringArrayListExtra("get_keyevent_action_shorts_keycode").get(0));
        assertEquals("100 Side key changed F1", cb.progress.get(cb.progress.size() - 1));
    }

    @Test
    public void sidekeyX6PAndRT8SetKeyProperties() throws Exception {
        ShadowBuild.setModel("NAUTIZ_X6P");
        // X6P stores keys as persist.sys.key.<lower-case name>; scan goes to ptt, a -1 code with a
        // component stores "{component}", and code 0 stores "Disable".
        run("{\"cmd\":\"sidekey\",\"name\":\"F2\",\"code\":" + rnd + "}");
        run("Hscan~57");
        run("HF3~-1~com.example.p" + rnd + "/.Main$Alias");
        assertEquals(String.valueOf(rnd), getprop("persist.sys.key.f2"));
        assertEquals("264", getprop("persist.sys.key.ptt"));
        assertEquals("{com.example.p" + rnd + "/.Main$Alias}", getprop("persist.sys.key.f3"));
        run("HF3~0");
        assertEquals("Disable", getprop("persist.sys.key.f3"));

        ShadowBuild.setModel("ALGIZ_RT8");
        run("Hvol-up~" + (rnd + 1));
        assertEquals(String.valueOf(rnd + 1), getprop("persist.sys.key.volumeup"));
    }

    @Test
    public void sidekeyUnsupportedDeviceUnknownKeyAndKeycode() throws Exception {
        ShadowBuild.setModel("Nautiz X41");
        assertEquals("Setting side keys is not supported on this device", error("HF1~57"));
        ShadowBuild.setModel("Nautiz X2");
        // An unknown key name is reported as progress, not as an error.
        assertEquals("100 Side key not found nokey", run("Hnokey~57").progress.get(1));
        shortcutsetApp();
        // 135 (KEYCODE_F5) has no entry in the shortcutset arrays.
        assertEquals("Unsupported keycode KEYCODE_F5 (135)", error("HF1~135"));
        assertEquals("Failed to find launch intent for com.example.none", error("HF3~-1~com.example.none"));
        File keys = new File(Environment.getExternalStorageDirectory(), "package/keysave.xml");
        keys.getParentFile().mkdirs();
        Files.writeString(keys.toPath(), "<keyeventinfos><keyeventinfo><keyname>F1</keyname><keycode>F1Key</keycode></keyeventinfo></keyeventinfos>");
        assertTrue(error("HF1~132").startsWith("Failed to save side key - "));
    }

    @Test
    public void lockscreenChecksValuesThenStopsAtTheAbsentLockSettingsService() throws Exception {
        // Robolectric has no "lock_settings" service: every change ends in the framework's
        // LockPatternUtils.getLockSettings() returning null (clearLock is the first call of each type)
        for (String type : new String[]{"n", "s", "t", "i", "p"}) {
            String message = error("I" + type + "~1235");
            assertTrue(message, message.startsWith("Unable to change lockscreen: ")
                    && message.contains("LockPatternUtils.getLockSettings()"));
        }
        // Pattern with no value, pin with an empty value and password without a value are rejected
        // before the lock service is reached.
        assertEquals("Unable to change lockscreen: Invalid value for pattern lockscreen", error("It"));
        assertEquals("Unable to change lockscreen: Invalid value for pin lockscreen", error("Ii~"));
        assertEquals("Unable to change lockscreen: Invalid value for password lockscreen",
                error("{\"cmd\":\"lockscreen\",\"type\":\"p\"}"));
    }

    @Test
    public void setpropIsReadBackWithGetprop() throws Exception {
        String key = "staging.test.p" + rnd;
        // Quote, space and $HOME must be stored as written, with no shell expansion.
        run("{\"cmd\":\"setprop\",\"key\":\"" + key + "\",\"value\":\"it's " + rnd + " $HOME\"}");
        assertEquals("it's " + rnd + " $HOME", getprop(key));
        assertEquals("100 Set prop Saved value", run("J" + key + "~a\\~" + rnd).progress.get(0));
        assertEquals("a~" + rnd, getprop(key));
        // much output on either stream: the command runs to its end
        String[] out = {null};
        // Each stream gets 200000 bytes, more than a pipe buffer holds; run in a thread with a 30
        // s join so a hang fails the assertion instead of blocking. runCommand returns only stdout
        // and runCommandExit the exit status.
        Thread shell = new Thread(() -> out[0] = ShellHelper.runCommand("head -c 200000 /dev/zero >&2; echo done")
                + ShellHelper.runCommandExit("head -c 200000 /dev/zero"));
        shell.start();
        shell.join(30000);
        assertEquals("done\n0", out[0]);
    }

    @Test
    public void userRestrictionIsSetAndCleared() throws Exception {
        UserManager um = app.getSystemService(UserManager.class);
        String key = UserManager.DISALLOW_INSTALL_APPS;
        // "1" sets the restriction and JSON false clears it.
        run("K" + key + "~1");
        assertTrue(um.hasUserRestriction(key));
        run("{\"cmd\":\"user-restriction\",\"key\":\"" + key + "\",\"value\":false}");
        assertFalse(um.hasUserRestriction(key));
    }
}
