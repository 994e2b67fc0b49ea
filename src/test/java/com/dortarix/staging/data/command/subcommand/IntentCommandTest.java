package com.dortarix.staging.data.command.subcommand;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.dortarix.staging.activity.ExecuteActivity;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.stagingsdk.service.CommandException;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentCommandTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = "com.example.p" + new Random().nextInt(99999);

    static class Cb implements Command.ProgressCallback {
        final List<String> progress = new ArrayList<>();
        volatile Intent started;
        volatile int code;
        public void onProgress(int p, String l, String r) { progress.add(p + " " + l + " " + r); }
        public void addResultFlag(String k) { }
        public void startActivityForResult(Intent i, int c) { code = c; started = i; }
        public void insertCommands(int i, ArrayList<Command> c) { }
    }

    private Cb run(String raw) throws Exception {
        Cb cb = new Cb();
        new CommandFactory(app).createCommand(raw).execute(0, cb);
        return cb;
    }

    @Test
    public void activityWaitsForResultThatExecuteActivityStores() throws Exception {
        Command c = new CommandFactory(app).createCommand(
                "?n~" + pkg + "/" + pkg + ".Main~3~s~name~a\\~b~z~on~true~s~__DATA~tel:" + pkg.length());
        Cb cb = new Cb();
        Throwable[] err = new Throwable[1];
        Thread t = new Thread(() -> {
            try { c.execute(0, cb); } catch (Throwable e) { err[0] = e; }
        });
        t.start();
        for (int i = 0; i < 500 && cb.started == null; i++) t.join(10);
        Intent in = cb.started;
        assertEquals(new ComponentName(pkg, pkg + ".Main"), in.getComponent());
        assertEquals("a~b", in.getStringExtra("name"));
        assertTrue(in.getBooleanExtra("on", false));
        assertEquals("tel:" + pkg.length(), in.getDataString());
        assertTrue((in.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        t.join(300);
        assertTrue("must wait for the result", t.isAlive());
        ExecuteActivity act = Robolectric.buildActivity(ExecuteActivity.class).get();
        act.startActivityForResult(in, cb.code);
        shadowOf(act).receiveResult(in, Activity.RESULT_OK, null);
        for (int i = 0; i < 500 && t.isAlive(); i++) t.join(10);
        assertFalse(t.isAlive());
        assertNull(err[0]);
        assertEquals("100 Intent started Done", cb.progress.get(cb.progress.size() - 1));
    }

    @Test
    public void broadcastWithJsonExtrasToAllOrToEachReceiver() throws Exception {
        String action = pkg + ".ACTION";
        String json = "{\"cmd\":\"intent\",\"type\":\"a\",\"value\":\"" + action + "\",\"extras\":4,"
                + "\"e0t\":\"l\",\"e0k\":\"big\",\"e0v\":" + (1L << 40) + ",\"e1t\":\"f\",\"e1k\":\"ratio\",\"e1v\":1.5,"
                + "\"e2t\":\"i\",\"e2k\":\"n\",\"e2v\":7,\"e3t\":\"s\",\"e3k\":\"__DATA\",\"e3v\":\"content://" + pkg + "\"}";
        assertEquals("100 Intent started Done", run(json).progress.get(1));
        Intent b = last();
        assertEquals(action, b.getAction());
        assertNull(b.getComponent());
        assertEquals(1L << 40, b.getLongExtra("big", 0));
        assertEquals(1.5f, b.getFloatExtra("ratio", 0), 0);
        assertEquals(7, b.getIntExtra("n", 0));
        assertEquals("content://" + pkg, b.getDataString());

        ComponentName receiver = new ComponentName(pkg, pkg + ".Receiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        IntentFilter filter = new IntentFilter(action);
        filter.addDataScheme("content");
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, filter);
        run(json);
        assertEquals(receiver, last().getComponent());
        assertEquals(7, last().getIntExtra("n", 0));
    }

    @Test
    public void badExtrasAndMissingLaunchIntentAreReported() throws Exception {
        assertError("?a~x.ACTION~2~s~k~v", "Must have 9 fields but found 6");
        assertError("{\"cmd\":\"intent\",\"type\":\"n\",\"value\":\"" + pkg + "/\"}",
                "Failed to find launch intent for " + pkg);
    }

    private void assertError(String raw, String message) throws Exception {
        try {
            run(raw);
            fail(raw);
        } catch (CommandException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    private Intent last() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }
}
