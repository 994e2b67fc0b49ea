package com.dortarix.staging.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dortarix.staging.R;
import com.dortarix.stagingsdk.service.CommandBuilder;

import java.security.Permission;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {
    @Before
    public void setUp() {
        // The model feeds %hw-model%, which shows in uppercase as "NAUTIZ_X2".
        ShadowBuild.setModel("Nautiz X2");
    }

    private DebugActivity start(String raw, int flags) {
        Intent intent = new Intent().putExtra("raw", raw).putExtra("flags", flags);
        return Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
    }

    @Test
    public void showsPlaceholdersFlagsAndParsedCommands() {
        String key = "test.debug." + System.nanoTime();
        String unknown = CommandBuilder.create(60, "x");
        String badNumber = CommandBuilder.create("wifi", "net", "wpa");
        String raw = CommandBuilder.create("setprop", key, "%hw-model%") + "\u001d"
                + CommandBuilder.create("intent", "a", "com.example.GO", "1", "s", "who", "a\\~b") + "\u001d"
                + unknown + "\u001d" + badNumber;
        // Flag 1 is "Require internet" and flag 8 is "Will continue after error".
        DebugActivity activity = start(raw, 1 | 8);
        String text = ((TextView) activity.findViewById(R.id.textDebug)).getText().toString();

        assertTrue(text, text.contains("hw-model = \"NAUTIZ_X2\"\n"));
        assertTrue(text, text.contains("===== Flags ==================\n - Require internet\n"
                + " - Will continue after error\n===== End of flags"));
        assertTrue(text, text.contains("[0] Command setprop {\n    key = " + key + "\n    value = NAUTIZ_X2\n}\n"));
        assertTrue(text, text.contains("[1] Command intent {\n    type = a\n    value = com.example.GO\n    extras = 1\n"
                + "      0 = a\n      1 = com.example.GO\n      2 = 1\n      3 = s\n      4 = who\n      5 = a~b\n}\n"));
        assertTrue(text, text.contains("[2] Command not found for " + unknown + "\n"));
        // A parse error shows the raw command between << and >>.
        assertTrue(text, text.contains("[3] Error parsing argument from <<" + badNumber + ">> ("));
    }

    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            // 100 ms between taps keeps them in one count; the 500 ms pause below starts counting
            // again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            view.performClick();
        }
    }

    @Test
    public void eightQuickTapsOpenDebugMenuAndApplyWritesPrefs() {
        DebugActivity activity = start(null, -1);
        View view = activity.findViewById(R.id.textDebug);
        tap(view, 7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        view.performClick(); // too slow: counting starts again
        tap(view, 7);
        assertNull(ShadowDialog.getLatestDialog());
        // The eighth quick tap opens the menu.
        tap(view, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Items 0 and 2 lead to the preference values checked at the end.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getListView().performItemClick(null, 2, 0);

        SecurityManager old = System.getSecurityManager();
        // System.exit is turned into an exception so the test keeps running. The permission checks
        // are no-ops, so only exit is blocked.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) { }

            @Override
            public void checkPermission(Permission perm, Object context) { }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            fail("Apply should end the app");
        } catch (SecurityException e) {
            // Apply ends the app with status 0 after writing the preferences.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(2, prefs.getInt("debug_logfile", 0));
        assertFalse(prefs.getBoolean("debug_http_logging", true));
        assertTrue(prefs.getBoolean("debug_button", false));
    }
}
