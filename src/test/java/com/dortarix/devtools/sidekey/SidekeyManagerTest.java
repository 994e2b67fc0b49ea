package com.dortarix.devtools.sidekey;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SidekeyManagerTest {
    /** The device's side-key provider: /current|default[/id], /system/capabilities. */
    public static class Provider extends ContentProvider {
        /**
         * The rows are static and shared, so onCreate resets them each time a provider is set up.
         */
        static final Map<String, Object[]> rows = new LinkedHashMap<>();

        public boolean onCreate() {
            rows.clear();
            rows.put("k_left", new Object[]{"Left key", "k_left", "131", "131", 1});
            rows.put("k_right", new Object[]{"Right key", "k_right", "-3", "-3", 1});
            return true;
        }

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            List<String> seg = uri.getPathSegments();
            // The /system/capabilities path returns the capability list.
            if (seg.get(0).equals("system")) {
                MatrixCursor c = new MatrixCursor(new String[]{"capability"});
                c.addRow(new Object[]{"keycode"});
                c.addRow(new Object[]{"broadcast"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{"name", "id", "value", "default", "type"});
            for (Object[] r : rows.values()) {
                // A path with one segment lists all keys; a second segment filters by id.
                if (seg.size() == 1 || seg.get(1).equals(r[1])) {
                    boolean def = seg.get(0).equals("default");
                    // The default path returns the default as value, with type 1.
                    c.addRow(new Object[]{r[0], r[1], def ? r[3] : r[2], r[3], def ? 1 : r[4]});
                }
            }
            return c;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            Object[] r = rows.get(uri.getLastPathSegment());
            // An unknown id updates nothing and returns 0 rows.
            if (r == null) return 0;
            r[2] = v.getAsString("value");
            r[4] = v.getAsInteger("type");
            return 1;
        }

        public String getType(Uri uri) { return SidekeyContract.CONTENT_TYPE; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listGetSetCapabilities() {
        Robolectric.setupContentProvider(Provider.class, SidekeyContract.AUTHORITY);
        SidekeyManager manager = new SidekeyManager(app);
        // Supported becomes true once the provider is registered.
        assertTrue(manager.isSupported());
        assertEquals("Left key,k_left,131;Right key,k_right,-3;", text(manager.getAll()));
        assertArrayEquals(new String[]{"k_left", "k_right"}, manager.getIds());

        SideKeyConfig right = manager.get("k_right");
        // Setting a broadcast changes the type to 3, as checked below.
        right.setBroadcast("{com.acme.SCAN}");
        assertTrue(manager.set(right));
        SideKeyConfig read = manager.get("k_right");
        assertEquals("{com.acme.SCAN}|3|-3", read.getValue() + "|" + read.getType() + "|" + read.getDefaultValue());
        assertEquals(Arrays.asList("keycode", "broadcast"), manager.getCapabilities());
    }

    @Test
    public void resetAndMissing() {
        SidekeyManager manager = new SidekeyManager(app);
        // Without a provider: not supported, no ids, and resetAll does not throw.
        assertFalse(manager.isSupported());
        assertEquals(0, manager.getIds().length);
        manager.resetAll();
        Robolectric.setupContentProvider(Provider.class, SidekeyContract.AUTHORITY);
        for (SideKeyConfig c : manager.getAll()) {
            // A key code is stored as its decimal text, e.g. 42 becomes "42".
            c.setKeyCode(42);
            manager.set(c);
        }
        assertEquals("Left key,k_left,42;Right key,k_right,42;", text(manager.getAll()));
        assertTrue(manager.reset("k_right"));
        // Reset restores the default value, "-3" for k_right.
        assertEquals("-3", manager.get("k_right").getValue());
        manager.resetAll();
        assertEquals("Left key,k_left,131;Right key,k_right,-3;", text(manager.getAll()));
        // An unknown id gives null from get and false from reset.
        assertNull(manager.get("k_none"));
        assertFalse(manager.reset("k_none"));
    }

    private static String text(SideKeyConfig[] configs) {
        StringBuilder sb = new StringBuilder();
        for (SideKeyConfig c : configs) sb.append(c.getName()).append(',').append(c.getId()).append(',').append(c.getValue()).append(';');
        return sb.toString();
    }
}
