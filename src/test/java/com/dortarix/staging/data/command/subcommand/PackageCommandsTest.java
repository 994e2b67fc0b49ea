package com.dortarix.staging.data.command.subcommand;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.app.AppOpsManager.*;
import static android.content.pm.PackageManager.*;
import static android.content.pm.PermissionInfo.*;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.*;
import android.net.Uri;
import android.os.LocaleList;

import com.dortarix.staging.data.command.*;
import com.dortarix.stagingsdk.service.CommandException;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class PackageCommandsTest {
    private static final String PKG = "com.example.target";
    private static final String DANGER = "x.perm.DANGER", NORMAL = "x.perm.NORMAL";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final PackageManager pm = ctx.getPackageManager();
    private final ShadowPackageManager spm = shadowOf(pm);
    private final List<String> progress = new ArrayList<>();

    /** Stand-in for the launcher's favorites provider. */
    public static class Launcher extends ContentProvider {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        public boolean onCreate() {
            db.execSQL("CREATE TABLE favorites(_id INTEGER PRIMARY KEY, title, icon, intent, container INTEGER, screen INTEGER,"
                    + " cellX INTEGER, cellY INTEGER, spanX, spanY, itemType, appWidgetId, modified, restored, profileId, rank, options)");
            return true;
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return db.query(u.getLastPathSegment(), p, s, a, null, null, o); }
        public Uri insert(Uri u, ContentValues v) { return ContentUris.withAppendedId(u, db.insert(u.getLastPathSegment(), null, v)); }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public String getType(Uri u) { return null; }
    }

    @Implements(className = "com.android.internal.app.LocalePicker", isInAndroidSdk = false)
    public static class ShadowLocalePicker {
        static LocaleList locales;
        @Implementation
        protected static void updateLocales(LocaleList l) { locales = l; }
    }

    /** Robolectric's own wallpaper shadow can't load on SDK 35 (robolectric#11520). */
    @Implements(WallpaperManager.class)
    public static class ShadowWallpaper {
        static Bitmap bitmap;
        @Implementation
        protected int setBitmap(Bitmap b, Rect hint, boolean backup, int which) { bitmap = b; return 1; }
    }

    @Before
    public void install() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PKG;
        pi.applicationInfo.uid = 10123;
        pi.requestedPermissions = new String[]{DANGER, NORMAL};
        pi.requestedPermissionsFlags = new int[2];
        spm.installPackage(pi);
        for (String name : pi.requestedPermissions) {
            PermissionInfo p = new PermissionInfo();
            p.name = name;
            p.protectionLevel = DANGER.equals(name) ? PROTECTION_DANGEROUS : PROTECTION_NORMAL;
            spm.addPermissionInfo(p);
        }
    }

    private void run(String cmd) throws Exception {
        new CommandFactory(ctx).createCommand(cmd).execute(0, new Command.ProgressCallback() {
            public void onProgress(int p, String l, String r) { progress.add(p + " " + l + " " + r); }
            public void addResultFlag(String k) {}
            public void startActivityForResult(Intent i, int c) {}
            public void insertCommands(int s, ArrayList<Command> c) {}
        });
    }

    private void fails(String cmd, String msg) {
        String m = assertThrows(CommandException.class, () -> run(cmd)).getMessage();
        assertTrue(m, m.contains(msg));
    }

    @Test
    public void appOpsSetsModes() throws Exception {
        AppOpsManager ops = ctx.getSystemService(AppOpsManager.class);
        run("{\"cmd\":\"appops\",\"package\":\"" + PKG + "\",\"permission\":\"SYSTEM_ALERT_WINDOW\",\"mode\":\"deny\"}");
        run("8" + PKG + "~CAMERA~ignore");
        assertEquals(MODE_ERRORED, ops.unsafeCheckOpNoThrow(OPSTR_SYSTEM_ALERT_WINDOW, 10123, PKG));
        assertEquals(MODE_IGNORED, ops.unsafeCheckOpNoThrow(OPSTR_CAMERA, 10123, PKG));
        run("8" + PKG + "~CAMERA~allow~1");
        assertEquals(MODE_ALLOWED, ops.unsafeCheckOpNoThrow(OPSTR_CAMERA, 10123, PKG));
        fails("8" + PKG + "~CAMERA~never", "Unsupported mode");
        fails("8" + PKG + "~NO_SUCH_OP~allow", "Unknown app op");
        fails("8x.none~CAMERA~allow", "not found");
    }

    @Test
    public void appPermGrantsAllRuntimeAndRevokesOne() throws Exception {
        run("{\"cmd\":\"appperm\",\"package\":\"" + PKG + "\",\"permission\":\"all\"}");
        assertEquals(PERMISSION_GRANTED, pm.checkPermission(DANGER, PKG));
        assertEquals(PERMISSION_DENIED, pm.checkPermission(NORMAL, PKG));
        run("D" + PKG + "~" + DANGER + "~revoke");
        assertEquals(PERMISSION_DENIED, pm.checkPermission(DANGER, PKG));
        fails("D" + PKG + "~" + DANGER + "~toggle", "Unsupported mode");
        fails("D" + PKG + "~x.perm.OTHER", "Unable to grant");
    }

    @Test
    public void pmRunsEachMode() throws Exception {
        File log = new File("target/device-shell.log");
        long from = log.length();
        for (String mode : "d e h u c s".split(" ")) run("E" + mode + "~" + PKG);
        assertEquals(String.format("pm disable %1$s%npm enable %1$s%npm hide %1$s%npm unhide %1$s%npm clear %1$s%nam force-stop %1$s%n", PKG),
                Files.readString(log.toPath()).substring((int) from));

        run("Er~x.none");
        assertTrue(progress.contains("0 Package Skipped x.none"));
        FutureTask<?> bad = new FutureTask<>(() -> fails("Ex~" + PKG, "Unsupported mode x"), null);
        new Thread(bad).start();
        bad.get(20, TimeUnit.SECONDS);
        Thread t = new Thread(() -> {
            try { run("Er~" + PKG); } catch (Exception ignored) {}
        });
        t.start();
        for (int i = 0; i < 500 && t.getState() != Thread.State.WAITING; i++) t.join(10);
        spm.doPendingUninstallCallbacks();
        t.join(5000);
        assertEquals(Collections.singleton(PKG), spm.getDeletedPackages());
        assertEquals("100 Finished uninstall Status 0", progress.get(progress.size() - 1));
    }

    @Test
    public void setHomeMakesComponentPreferred() throws Exception {
        ComponentName a = new ComponentName("com.l.a", "com.l.a.Home"), b = new ComponentName("com.l.b", "com.l.b.Home");
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_HOME);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        for (ComponentName c : new ComponentName[]{a, b}) {
            spm.addActivityIfNotPresent(c);
            spm.addIntentFilterForActivity(c, f);
        }
        pm.addPreferredActivity(f, 0, null, b);
        fails("9" + b.getPackageName() + "/.Missing", "not installed");
        run("9" + a.flattenToString());
        List<ComponentName> names = new ArrayList<>();
        assertEquals(0, pm.getPreferredActivities(new ArrayList<>(), names, b.getPackageName()));
        assertEquals(1, pm.getPreferredActivities(new ArrayList<>(), names, a.getPackageName()));
        assertEquals(a, names.get(0));
    }

    @Test
    @Config(shadows = ShadowWallpaper.class)
    public void wallpaperSetsImageFile() throws Exception {
        File file = new File(ctx.getCacheDir(), "wall.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(31, 17, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        run(":" + file);
        assertEquals(31, ShadowWallpaper.bitmap.getWidth());
        assertEquals(17, ShadowWallpaper.bitmap.getHeight());
        fails(":" + file + ".none", "not found");
    }

    @Test
    public void shortcutGoesIntoLauncherAndToKiosk() throws Exception {
        String target = PKG + "/" + PKG + ".Main";
        fails("A" + target, "No supported implementation");
        ProviderInfo prov = spm.addProviderIfNotPresent(new ComponentName("com.android.launcher3", "p"));
        prov.authority = "com.android.launcher3.settings";
        String perm = "com.android.launcher3.permission.";
        prov.readPermission = perm + "READ_SETTINGS";
        prov.writePermission = perm + "WRITE_SETTINGS";
        Launcher launcher = Robolectric.setupContentProvider(Launcher.class, prov.authority);
        launcher.db.execSQL("INSERT INTO favorites(intent, container, screen, cellX, cellY) VALUES('x', -100, 0, 0, 1)");

        run("A" + target);
        run("{\"cmd\":\"shortcut\",\"class\":\"" + target + "\"}");
        run("A" + target + "~0~0~0~1");
        fails("Ax.nolaunch", "Invalid input");
        Cursor c = launcher.db.rawQuery("SELECT group_concat(cellX || ',' || cellY, ' ') FROM favorites WHERE intent LIKE '%component=" + target + ";%'", null);
        c.moveToFirst();
        assertEquals("1,1 2,1", c.getString(0));

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent kiosk = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT_KIOSK", kiosk.getAction());
        assertEquals(target, kiosk.getStringExtra("original_component_input"));
        assertTrue(kiosk.getBooleanExtra("duplicate", false));
        assertFalse(sent.get(sent.size() - 2).getBooleanExtra("duplicate", true));
        for (int x = 0; x < 4; x++) launcher.db.execSQL("INSERT INTO favorites(intent, container, screen, cellX, cellY) VALUES('x', -100, 0, " + x + ", 3)");
        fails("A" + target + "~0~0~3~1", "Unable to find empty cell");
    }

    @Test
    @Config(shadows = ShadowLocalePicker.class)
    public void languageUpdatesSystemLocales() throws Exception {
        run("Fde_AT");
        assertEquals(LocaleList.forLanguageTags("de-AT"), ShadowLocalePicker.locales);
        run("{\"cmd\":\"language\",\"language\":\"fr\"}");
        assertEquals(LocaleList.forLanguageTags("fr"), ShadowLocalePicker.locales);
    }
}
