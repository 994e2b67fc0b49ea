package com.dortarix.staging.service;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.dortarix.staging.helper.ShellHelper;
import com.dortarix.stagingsdk.service.CommandBuilder;
import com.dortarix.stagingsdk.service.CommandException;
import com.dortarix.stagingsdk.service.IStagingService;
import com.dortarix.stagingsdk.service.IStagingServiceCallback;
import com.dortarix.stagingsdk.service.NamedException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the service through its binder interface and checks the callback events, counters and
 * recorded exceptions.
 */
@RunWith(RobolectricTestRunner.class)
public class StagingServiceTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * System properties outlive a test, so every run uses its own keys.
     */
    private final String key = "test.service." + System.nanoTime();

    /**
     * Records events in order. If cancel is set, it cancels the service from inside progress. It
     * answers every activity request at once with result 7.
     */
    static class Callback extends IStagingServiceCallback.Stub {
        final List<String> events = new ArrayList<>();
        IStagingService service;
        Intent started;
        boolean cancel;

        public void onCommandProgress(int progress, String message, String subTitle) throws RemoteException {
            events.add("cmd " + progress + " " + message);
            if (cancel) {
                service.cancel();
            }
        }

        public void onGlobalProgress(int progress, String message, String subTitle) {
            events.add("global " + progress + " " + subTitle);
        }

        public void onCommandsAdded(int index, int total) {
            events.add("added " + index + " " + total);
        }

        public void startActivityForResult(Intent intent, int requestCode) throws RemoteException {
            started = intent;
            service.setActivityResult(requestCode, 7);
        }

        public void onError() {
            events.add("error");
        }

        public void onCompleted(int total) {
            events.add("completed " + total);
        }
    }

    private static IBinder bind() {
        return Robolectric.setupService(StagingService.class).onBind(new Intent());
    }

    /** A binder with no local interface, as another process sees it: asInterface gives the Proxy. */
    private static IBinder remote(IBinder local) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Forwards every call as a transaction, so arguments and results go through
                // Parcels.
                return local.transact(code, data, reply, flags);
            }
        };
    }

    private static String getprop(String name) {
        return ShellHelper.runCommand("getprop " + name).trim();
    }

    @Test
    public void executesCommandsAndReportsToCallback() throws Exception {
        File script = new File(ctx.getFilesDir(), "script.json");
        Files.write(script.toPath(), ("{\"commands\":[{\"cmd\":\"setprop\",\"key\":\"" + key + "b\",\"value\":\"two\"}]}").getBytes());
        IStagingService service = IStagingService.Stub.asInterface(bind());
        Callback callback = new Callback();
        callback.service = service;
        service.setCallback(callback);
        service.setFlags(0);
        // The script command counts as one command and inserts its own command after itself. This
        // raises the total from 3 to 4, as "added 2 4" shows.
        service.setCommands(new String[]{
                CommandBuilder.create("setprop", key, "one"),
                CommandBuilder.RemoteScript.create(script.getPath()),
                CommandBuilder.create("intent", "n", "com.example.app/com.example.app.Main", "1", "s", "who", "me")});
        service.execute();

        assertEquals("one", getprop(key));
        assertEquals("two", getprop(key + "b"));
        assertEquals("com.example.app.Main", callback.started.getComponent().getClassName());
        assertEquals("me", callback.started.getStringExtra("who"));
        // Global progress is rounded up: 1 of 3 is reported as 34.
        assertEquals(Arrays.asList("cmd 100 Set prop", "global 34 1 / 3",
                "cmd -1 Running script...", "cmd 100 Adding commands", "added 2 4", "cmd 100 Running commands", "global 50 2 / 4",
                "cmd 100 Set prop", "global 75 3 / 4",
                "cmd -1 Starting intent", "cmd 100 Intent started", "global 100 4 / 4", "completed 4"), callback.events);
        assertEquals(4, service.getTotal());
        // current is zero-based: the last of 4 commands is 3.
        assertEquals(3, service.getCurrent());
        assertTrue(service.getExceptions().isEmpty());
        assertTrue(Arrays.asList(service.getServiceCapabilities()).contains("setActivityResult"));
    }

    @Test
    public void failingCommandThroughProxiesGivesErrorAndNamedException() throws Exception {
        IStagingService service = IStagingService.Stub.asInterface(remote(bind()));
        // Proves that calls go through the proxy and not straight to the stub.
        assertFalse(service instanceof IStagingService.Stub);
        Callback callback = new Callback();
        callback.service = service;
        service.setCallback(IStagingServiceCallback.Stub.asInterface(remote(callback)));
        // no commands set: the setup error ends the run with onError
        service.execute();
        assertEquals(Arrays.asList("error"), callback.events);
        assertEquals("setup", service.getExceptions().get(0).getName());

        callback.events.clear();
        File missing = new File(ctx.getFilesDir(), "missing.txt");
        // The copy fails, so the setprop after it must never run.
        service.setCommands(new String[]{
                CommandBuilder.create("copy", missing.getPath(), ctx.getFilesDir() + "/"),
                CommandBuilder.create("setprop", key, "v")});
        service.execute();

        assertEquals(Arrays.asList("error"), callback.events);
        assertEquals("", getprop(key));
        List<NamedException> exceptions = service.getExceptions();
        assertEquals(1, exceptions.size());
        assertEquals("copy", exceptions.get(0).getName());
        assertTrue(exceptions.get(0).getException() instanceof CommandException);
        assertEquals("File " + missing.getPath() + " not found", exceptions.get(0).getException().getMessage());

        // flag 8: the run goes on after the error, and reports only its own
        callback.events.clear();
        service.setFlags(8);
        service.execute();
        assertEquals("v", getprop(key));
        assertEquals("completed 2", callback.events.get(callback.events.size() - 1));
        // Only this run's copy error is listed; exceptions from earlier runs are not kept.
        assertEquals(1, service.getExceptions().size());

        // cancelled while running, flag 8 too: the run stops at the next command; a later run is not cancelled
        callback.events.clear();
        callback.cancel = true;
        service.setCommands(new String[]{CommandBuilder.create("setprop", key, "w"),
                CommandBuilder.create("setprop", key + "c", "w")});
        service.execute();
        // Cancelling during the first command's progress stops the run before the second command.
        assertEquals(Arrays.asList("cmd 100 Set prop", "global 50 1 / 2", "error"), callback.events);
        assertEquals("", getprop(key + "c"));
        assertEquals("Stopped by user", service.getExceptions().get(0).getException().getMessage());
        callback.cancel = false;
        service.execute();
        assertEquals("w", getprop(key + "c"));
    }
}
