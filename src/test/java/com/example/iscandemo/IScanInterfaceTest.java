package com.example.iscandemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.idata.IDataManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Application and the shadows that let a test register a system service
 * and read sent broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class IScanInterfaceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this list starts empty and collects every run
     * call in that test.
     */
    private final List<String> progress = new ArrayList<>();

    /** The scanner service, recording the barcode states it is given */
    static class Scanner extends IDataManager {
        final List<String> states = new ArrayList<>();

        Scanner() {
            super(2, "v1");
        }

        @Override
        public void SetBarcodeStatus(int codeName, boolean enable) {
            // Records each call as code=enable in call order, because the base method here does
            // nothing.
            states.add(codeName + "=" + enable);
        }
    }

    private void run(String raw) throws Exception {
        new CommandFactory(app).createCommand(raw).execute(0, new Command.ProgressCallback() {
            // Only progress is kept, as the percentage plus the left text; the other callbacks are
            // ignored.
            public void onProgress(int p, String left, String right) { progress.add(p + " " + left); }
            public void addResultFlag(String key) {}
            public void startActivityForResult(Intent intent, int requestCode) {}
            public void insertCommands(int startIndex, ArrayList<Command> commands) {}
        });
    }

    @Test
    public void enableSymbologiesReachesScannerService() throws Exception {
        Scanner scanner = new Scanner();
        shadowOf(app).setSystemService("idata", scanner);
        run("{\"cmd\":\"intent\",\"type\":\"a\",\"value\":\"android.intent.action.ENABLESYMBOLOGIES\",\"extras\":2,"
                + "\"e0t\":\"i\",\"e0k\":\"symbologies\",\"e0v\":17,\"e1t\":\"z\",\"e1k\":\"enable\",\"e1v\":false}");
        // This is the same action in the compact ~-separated form. It has no enable extra, and the
        // assertion below expects true.
        run("?a~android.intent.action.ENABLESYMBOLOGIES~1~i~symbologies~23");
        assertEquals("[17=false, 23=true]", scanner.states.toString());
        assertTrue(progress.toString(), progress.contains("100 BarcodeEnable called"));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void withoutScannerServiceBroadcasts() throws Exception {
        run("?a~android.intent.action.ENABLESYMBOLOGIES~1~i~symbologies~5");
        // get(0) throws, failing the test, if nothing was broadcast.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.ENABLESYMBOLOGIES", sent.getAction());
        assertEquals(5, sent.getIntExtra("symbologies", -1));
        assertEquals("[-1 Starting intent, 100 Intent started]", progress.toString());
    }
}
