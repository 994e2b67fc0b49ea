package com.dortarix.staging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The handler present before the test is restored in tearDown, and uprootAll removes the trees
     * onCreate planted, so nothing carries into the next test.
     */
    private final Thread.UncaughtExceptionHandler device = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(device);
        Timber.uprootAll();
    }

    private File[] logs(String ext) {
        File[] files = new File(app.getExternalFilesDir(null), "logs").listFiles((d, n) -> n.endsWith(ext));
        return files == null ? new File[0] : files;
    }

    @Test
    public void crashWritesStacktraceThenGoesToPreviousHandler() throws Exception {
        List<Throwable> handled = new ArrayList<>();
        // This handler is installed before onCreate so the app's handler can pass crashes on to
        // it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handled.add(e));
        app.onCreate();
        // nanoTime makes the message unique to this run.
        String message = "crash-" + System.nanoTime();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
        File[] traces = logs(".STACKTRACE");
        assertEquals(1, traces.length);
        assertTrue(Files.readString(traces[0].toPath()).startsWith("java.lang.IllegalStateException: " + message));
        assertEquals(message, handled.get(0).getMessage());
        // Without a logfile level, a crash writes a stacktrace file but no text log.
        assertEquals(0, logs(".txt").length);
    }

    @Test
    public void logfileLevelWritesTextLog() throws Exception {
        ShadowBuild.setModel("Nautiz X2");
        // Level 3 keeps debug lines and drops verbose ones, as the checks below show.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("debug_logfile", 3).commit();
        app.onCreate();
        String mark = "mark-" + System.nanoTime();
        Timber.tag("Flow").v("verbose " + mark);
        Timber.tag("Flow").d("debug " + mark);
        File[] txt = logs(".txt");
        assertEquals(1, txt.length);
        String log = Files.readString(txt[0].toPath());
        assertTrue(log, log.contains("Started logging with level 3 on device Nautiz X2(nautiz_x2)"));
        assertTrue(log.contains("[Flow] debug " + mark));
        assertFalse(log.contains("verbose " + mark));
    }
}
