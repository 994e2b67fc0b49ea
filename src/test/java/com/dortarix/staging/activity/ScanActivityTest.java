package com.dortarix.staging.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dortarix.staging.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    // the "é" spans two bytes across a 5-byte read of the inflated data
    private final String commands = "Jpersist.scan~é" + System.nanoTime() + "\u001d2system~screen_off_timeout~"
            + System.currentTimeMillis() % 100000;

    @Before
    public void setUp() {
        ShadowBuild.setModel("Nautiz X2");
        // Every data source gets empty media info, so sounds played on a scan do not throw under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
    }

    /** One barcode: version/sid char, flags, count and index (each + 0x20), then the body part. */
    private static String code(int version, int sid, int flags, int count, int index, String body) {
        // The first char packs version above bit 6 and sid in the low six bits, so sid must stay
        // below 64. Example: version 1, sid 7, flags 9, count 2, index 1 gives 'G', ')', '"', '!'.
        return "" + (char) (version << 6 | sid) + (char) (flags + 0x20) + (char) (count + 0x20) + (char) (index + 0x20)
                + body;
    }

    /**
     * ISO-8859-1 maps each byte to one char, so the zlib bytes survive the trip through String and
     * back; one deflate call assumes the output fits in 4096 bytes.
     */
    private String deflated() {
        Deflater deflater = new Deflater();
        deflater.setInput(commands.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        byte[] out = new byte[4096];
        return new String(out, 0, deflater.deflate(out), StandardCharsets.ISO_8859_1);
    }

    private static void scan(Activity activity, String code) {
        // The scanner hands over bytes, so the code goes back through ISO-8859-1 unchanged.
        activity.sendBroadcast(new Intent("android.intent.action.SCANRESULT")
                .putExtra("bytedata", code.getBytes(StandardCharsets.ISO_8859_1)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The joined parts must inflate and decode to exactly the commands, the header's flags are
     * passed on, and the scan activity finishes.
     */
    private void assertExecute(Activity activity, int flags) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExecuteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(commands, next.getStringExtra("raw"));
        assertEquals(flags, next.getIntExtra("flags", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scannerJoinsDeflatedPartsAndStartsExecute() {
        Activity activity = Robolectric.buildActivity(BarcodeScanActivity.class).setup().get();
        String body = deflated();
        int half = body.length() / 2;
        scan(activity, code(1, 7, 9, 2, 1, body.substring(0, half)));
        assertEquals(activity.getString(R.string.scanner_scan_last), text(activity, R.id.textView));
        assertEquals(activity.getString(R.string.scanner_progress, 1, 2), text(activity, R.id.textViewSub));
        scan(activity, code(1, 7, 9, 2, 2, body.substring(half)));
        assertExecute(activity, 9);
    }

    @Test
    public void wrongSidVersionAndUndecodableDataAreReported() {
        Activity activity = Robolectric.buildActivity(BarcodeScanActivity.class).setup().get();
        String body = deflated();
        // Parts with another sid or version are reported and dropped without losing the part
        // already read; index 2 of sid 3 then completes the set.
        scan(activity, code(1, 3, 1, 2, 1, body.substring(0, 5)));
        scan(activity, code(1, 4, 1, 2, 2, "other sequence"));
        assertEquals(activity.getString(R.string.scanner_scan_error_wrong_sid), text(activity, R.id.textView));
        scan(activity, code(2, 3, 1, 2, 2, "other version"));
        assertEquals(activity.getString(R.string.scanner_scan_error_wrong_version), text(activity, R.id.textView));
        scan(activity, code(1, 3, 1, 2, 2, body.substring(5)));
        assertExecute(activity, 1);

        activity = Robolectric.buildActivity(BarcodeScanActivity.class).setup().get();
        // A single-part code whose body is not zlib data shows an error and starts nothing.
        scan(activity, code(1, 5, 0, 1, 1, "no zlib data"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Error reading the barcode data!",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cameraJoinsRawPartsAndStartsExecute() {
        CameraScanActivity activity = Robolectric.buildActivity(CameraScanActivity.class).setup().get();
        // "]RAW~" marks an uncompressed body; it is stripped, since the raw extra must equal the
        // commands alone.
        String body = "]RAW~" + commands;
        for (int i = 1; i <= 2; i++) {
            String part = i == 1 ? body.substring(0, 9) : body.substring(9);
            activity.barcodeResult(new BarcodeResult(
                    new Result(code(1, 9, 4, 2, i, part), null, null, BarcodeFormat.QR_CODE), null));
            if (i == 1) {
                // Cancel with a part read asks first
                activity.onCancelClick(null);
                assertTrue(ShadowDialog.getLatestDialog().isShowing() && !activity.isFinishing());
                // Dismissing the question keeps the activity and the part already read.
                ShadowDialog.getLatestDialog().dismiss();
            }
        }
        assertExecute(activity, 4);
    }
}
