package com.dortarix.staging.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowInsetsController;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dortarix.staging.R;
import com.dortarix.staging.adapter.CommandListAdapter;
import com.github.lzyzsd.circleprogress.ArcProgress;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ExecuteActivityTest {
    /**
     * Separator between commands in the "raw" extra; each command is a one-character type followed
     * by fields split by "~".
     */
    private static final String GS = "\u001d";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * A fresh property name per test instance, so an unset property reads back as "" and a "1" or
     * "2" can only come from this run.
     */
    private final String key = "persist.flow." + System.nanoTime();
    private ExecuteActivity execute;

    /** Shutdown is a hidden PowerManager call that Robolectric does not record: this shadow records it. */
    @Implements(PowerManager.class)
    public static class RecordingPowerManager extends ShadowPowerManager {
        /**
         * Static, so records from every shadow instance pile up across tests; the single-entry
         * assertion holds only while one test calls shutdown.
         */
        static List<Object> shutdowns = new ArrayList<>();

        @Implementation
        protected void shutdown(boolean confirm, String reason, boolean wait) {
            // Stored as "confirm/reason/wait" so one string comparison checks all three arguments;
            // a null reason shows as "null".
            shutdowns.add(confirm + "/" + reason + "/" + wait);
        }
    }

    /**
     * Returns the activity the run started next, or null when nothing was started, e.g. after a
     * failed precheck.
     */
    private Intent run(String raw, int flags) {
        execute = Robolectric.buildActivity(ExecuteActivity.class, new Intent()
                .putExtra("raw", raw).putExtra("flags", flags)).setup().visible().get();
        long end = System.currentTimeMillis() + 60_000;
        // currentTask becomes null when the run ends; idling the main looper lets work posted from
        // the background run go ahead, and the 60 s bound stops a hung run from blocking the
        // suite.
        while (execute.currentTask != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // One more idle delivers what was posted after the last check of currentTask.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(execute).getNextStartedActivity();
    }

    private String names() {
        CommandListAdapter adapter = (CommandListAdapter) ((ListView) execute.findViewById(R.id.listView)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).getName());
        }
        return names.toString();
    }

    /**
     * Reads the property through the shell; an unset property gives "".
     */
    private static String getprop(String key) throws Exception {
        Process process = new ProcessBuilder("getprop", key).start();
        return new String(process.getInputStream().readAllBytes()).trim();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static CompletedActivity completed(Intent intent) {
        return Robolectric.buildActivity(CompletedActivity.class, intent).setup().get();
    }

    @Test
    public void commandsRunInOrderThenCompleted() throws Exception {
        File src = tmp.newFile("a.txt");
        String content = "content " + System.nanoTime();
        Files.writeString(src.toPath(), content);
        // Random values (1000 to 100999 ms, and one of two zones) so a value left over from an
        // earlier run cannot pass the assertions.
        String timeout = String.valueOf(System.nanoTime() % 100000 + 1000);
        String zone = System.nanoTime() % 2 == 0 ? "Europe/Berlin" : "Asia/Tokyo";
        // Types here are "2" setting, "5" copy and "6" delete; the copy target ends in "/" so the
        // file keeps its name, giving copy/a.txt.
        Intent next = run("2system~screen_off_timeout~" + timeout + GS + "2global~time_zone~" + zone + GS
                + "5" + src + "~" + tmp.getRoot() + "/copy/" + GS + "6" + src, 0);

        assertEquals("[setting, setting, copy, delete]", names());
        ArcProgress arc = execute.findViewById(R.id.progressOveral);
        assertEquals(100, arc.getProgress());
        // Bottom text is "done / total", so four commands give "4 / 4" at 100 %.
        assertEquals("4 / 4", arc.getBottomText());
        assertEquals(timeout, Settings.System.getString(resolver, "screen_off_timeout"));
        assertEquals(zone, getprop("persist.sys.timezone"));
        assertEquals(content, Files.readString(new File(tmp.getRoot(), "copy/a.txt").toPath()));
        assertFalse(src.exists());

        assertEquals(CompletedActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("has_errors"));
        // require_reboot is the only result flag this run raises, and CompletedActivity turns it
        // into the note text.
        assertEquals(Collections.singletonList("require_reboot"), next.getStringArrayListExtra("result_flags"));
        CompletedActivity done = completed(next);
        assertEquals(done.getString(R.string.completed_require_reboot), text(done, R.id.textNotes));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failingCommandStopsTheRunUnlessFlag8() throws Exception {
        File missing = new File(tmp.getRoot(), "missing.txt");
        // The copy fails because the source does not exist; the "J" setprop after it shows whether
        // the run went on.
        String raw = "5" + missing + "~" + tmp.getRoot() + "/x/" + GS + "J" + key + "~1";
        Intent stopped = run(raw, 0);
        // Each error is "[command name]\nmessage" followed by a blank line.
        assertEquals("[copy]\nFile " + missing + " not found\n\n", stopped.getStringExtra("errors"));
        assertTrue(stopped.getBooleanExtra("has_errors", false));
        // With flags 0 the first failure ends the run, so the setprop never ran.
        assertEquals("", getprop(key));

        // Flag 8 gives the same error text but runs the rest, and the flags reach
        // CompletedActivity unchanged.
        Intent continued = run(raw, 8);
        assertEquals(stopped.getStringExtra("errors"), continued.getStringExtra("errors"));
        assertEquals(8, continued.getIntExtra("flags", 0));
        assertEquals("1", getprop(key));
    }

    @Test
    public void precheckFailsWithoutNetwork() throws Exception {
        // Robolectric's network is a connected mobile one: flag 2 (Wi-Fi) fails, then without any network flag 1
        int[][] cases = {{2, R.string.execute_precheck_error_wifi}, {1, R.string.execute_precheck_error_internet}};
        for (int[] c : cases) {
            // A failed precheck starts no activity and shows a dialog naming the check that
            // failed.
            assertNull(run("J" + key + "~1", c[0]));
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(execute.getString(R.string.execute_precheck_failed) + "\n\n" + execute.getString(c[1]),
                    message.getText().toString());
            // Dropping the network so the next case, which only needs some connection, fails too.
            shadowOf(execute.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        }
        assertEquals("", getprop(key));
    }

    @Test
    public void flag16RunsSelfUpdateFirst() throws Exception {
        // The model reaches the update request upper-cased with "_" for the space: "Nautiz X2"
        // becomes device=NAUTIZ_X2.
        ShadowBuild.setModel("Nautiz X2");
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"version_code\":\"1\",\"link\":\"http://127.0.0.1/a.apk\"}"));
        // Loopback with port 0 lets the system pick a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Points the app server at the mock; cleared in finally so later tests see the default.
        System.setProperty("staging.appserver.url", server.url("/dl/").toString());
        try {
            Intent next = run("J" + key + "~2", 16);
            assertFalse(next.hasExtra("has_errors"));
            // Flag 16 puts self-update ahead of the given commands.
            assertEquals("[self-update, setprop]", names());
            assertEquals("/dl/com.dortarix.staging.rt7?device=NAUTIZ_X2&version=latest",
                    server.takeRequest(5, TimeUnit.SECONDS).getPath());
            assertEquals("2", getprop(key));
        } finally {
            System.clearProperty("staging.appserver.url");
            server.shutdown();
        }
    }

    @Test
    public void insertedSubCommandsRunAfterTheirCommand() throws Exception {
        File script = tmp.newFile("script.json");
        Files.writeString(script.toPath(), "{\"commands\":[{\"cmd\":\"setprop\",\"key\":\"" + key + "\",\"value\":\"3\"}]}");
        // "B" with kioskhome inserts its commands, "1" runs the script file; flag 8 keeps the run
        // going past the appperm failure for the absent kioskhome package.
        Intent next = run("Bkioskhome" + GS + "1" + script, 8);
        // Inserted commands follow the command that inserted them: kioskhome's seven after
        // run-internal, the script's setprop after run-remote.
        assertEquals("[run-internal, appperm, appops, appops, setting, setting, setting, set-home, run-remote, setprop]",
                names());
        assertEquals("1", Settings.Secure.getString(resolver, "accessibility_enabled"));
        assertEquals("3", getprop(key));
        assertTrue(next.getStringExtra("errors").startsWith("[appperm]\nPackage com.dortarix.kioskhome not found"));
    }

    @Test
    public void completedErrorDialogFollowsFlag8() {
        for (int flags : new int[]{0, 8}) {
            CompletedActivity done = completed(new Intent().putExtra("has_errors", true)
                    .putExtra("errors", "[copy]\nfailed " + flags).putExtra("flags", flags));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(done.getString(R.string.execute_progress_error) + "\n\n[copy]\nfailed " + flags,
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertEquals(done.getString(R.string.completed_has_errors), text(done, R.id.textViewStatus));
            // With flags 0 the positive button finishes the activity; with flag 8 it stays open
            // and "Retry" finishes it.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(flags == 0, done.isFinishing());
            if (flags == 8) {
                assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(done.isFinishing());
            }
        }
    }

    @Test
    @Config(shadows = RecordingPowerManager.class)
    public void completedRebootShutdownAndWizard() {
        CompletedActivity done = completed(new Intent());
        assertEquals("", text(done, R.id.textNotes));
        done.onRebootClicked(null);
        done.onShutdownClicked(null);
        PowerManager power = done.getSystemService(PowerManager.class);
        // Reboot is requested once with a null reason.
        assertEquals(Collections.singletonList(null), shadowOf(power).getRebootReasons());
        // Shutdown without confirmation, without a reason and without waiting.
        assertEquals(Collections.singletonList("false/null/false"), RecordingPowerManager.shutdowns);

        // Started from the wizard, the activity sets swipe-to-show bars, returns RESULT_OK and
        // finishes at once.
        done = completed(new Intent().putExtra("start_from_wizard", true));
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                done.getWindow().getInsetsController().getSystemBarsBehavior());
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
        assertTrue(done.isFinishing());
    }
}
