/*
 * Runs the app on a simulated device from start to finish and prints what each screen shows. It
 * sets Build.MODEL, launches CameraScanActivity or BarcodeScanActivity, and feeds each barcode
 * read from the input file to that activity. After each step it runs the main looper so the app's
 * work finishes before the screen is read. It then follows every activity the app starts until it
 * reaches CompletedActivity or no further activity comes, and writes a PNG of the final screen.
 * The fields lastScreen and printedDialogs carry over between print calls, so an unchanged screen
 * or an already seen dialog is printed only once.
 */
package com.dortarix.staging;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dortarix.staging.activity.BarcodeScanActivity;
import com.dortarix.staging.activity.CameraScanActivity;
import com.dortarix.staging.activity.CompletedActivity;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start as the README runs it: Robolectric plays the device. It sets the device model, launches a launcher
 * activity, feeds the barcodes of a file (scanner: the device's SCANRESULT broadcasts; camera: decoded results), lets
 * the app go on by itself (Execute, then Completed) and prints what each screen shows. A PNG of the last screen is
 * written to target/last-screen.png.
 * System properties: model (default "Nautiz X2"), mode (scanner|camera), input (barcode file, one barcode a line,
 * "\xHH" escapes, "#" comments).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Dialogs already printed; Set.add returns false for a dialog seen before, so each dialog is
     * printed once across all print calls.
     */
    private final Set<Dialog> printedDialogs = new HashSet<>();
    /**
     * Text of the last printed screen; a screen string always starts with its "=====" header, so
     * the first print never matches this empty start value.
     */
    private String lastScreen = "";

    @Test
    public void start() throws Exception {
        String model = System.getProperty("model", "Nautiz X2");
        // Any mode value other than exactly "camera", including a misspelling, selects the scanner
        // path.
        boolean camera = "camera".equals(System.getProperty("mode", "scanner"));
        File input = new File(System.getProperty("input", "examples/sample-staging.txt"));
        // Set before any activity is built, so code that reads Build.MODEL, such as
        // DeviceApiFallback's key and name, sees this model.
        ShadowBuild.setModel(model);
        // the device plays the scanner's beep sound
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());

        Class<? extends Activity> launcher = camera ? CameraScanActivity.class : BarcodeScanActivity.class;
        // setup() drives the activity through create, start and resume, so its layout exists
        // before the first print.
        Activity activity = Robolectric.buildActivity(launcher).setup().get();
        print(activity);
        for (String barcode : readBarcodes(input)) {
            if (camera) {
                ((CameraScanActivity) activity).barcodeResult(
                        new BarcodeResult(new Result(barcode, null, null, BarcodeFormat.QR_CODE), null));
            } else {
                // ISO_8859_1 turns each char of 0 to 255 into exactly one byte, so a "\x1D" in the
                // file arrives as the single byte 0x1D; a char above 255 becomes '?'.
                activity.sendBroadcast(new Intent("android.intent.action.SCANRESULT")
                        .putExtra("bytedata", barcode.getBytes(StandardCharsets.ISO_8859_1)));
            }
            // Runs the tasks the broadcast or result posted, so the printed screen reflects this
            // barcode.
            shadowOf(Looper.getMainLooper()).idle();
            print(activity);
        }

        Intent next;
        // The assignment runs only while the activity is not CompletedActivity; a null from
        // waitForNextActivity (finished or timed out) also ends the loop.
        while (!(activity instanceof CompletedActivity) && (next = waitForNextActivity(activity)) != null) {
            // The started intent names the next class, which is loaded by reflection; asSubclass
            // throws if that class is not an Activity.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Building with the started intent hands its extras to the new activity, as a real
            // start would.
            activity = Robolectric.buildActivity(cls, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            print(activity);
        }
        // Whichever activity the loop ended on is the one drawn.
        savePng(activity, new File("target/last-screen.png"));
    }

    /**
     * Skips empty lines and lines starting with "#", and turns each "\xHH" into the char with that
     * code, so "AB\x41" becomes "ABA". Lines are not trimmed, so a line of spaces is kept as a
     * barcode, and a "\x" without two hex digits stays as written.
     */
    private static List<String> readBarcodes(File file) throws Exception {
        List<String> barcodes = new ArrayList<>();
        Pattern escape = Pattern.compile("\\\\x([0-9A-Fa-f]{2})");
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Matcher matcher = escape.matcher(line);
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                // quoteReplacement is needed because a decoded char can be '$' or '\', which
                // appendReplacement would otherwise read as group references or escapes.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(
                        String.valueOf((char) Integer.parseInt(matcher.group(1), 16))));
            }
            matcher.appendTail(sb);
            barcodes.add(sb.toString());
        }
        return barcodes;
    }

    /** Runs the app's main looper until the activity starts another one, or has finished, or two minutes passed. */
    private Intent waitForNextActivity(Activity activity) throws InterruptedException {
        // The two minute limit is wall-clock time, not simulated looper time.
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            // Advances the simulated clock by 100 ms and runs the tasks due by then, so delayed
            // posts in the app fire.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // Robolectric removes the intent it returns from its queue; the screen is printed once
            // more before the switch so the final state of this activity is shown.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                print(activity);
                return next;
            }
            if (activity.isFinishing()) {
                return null;
            }
            // The real pause gives background threads time to work, since idleFor only moves main
            // looper time.
            Thread.sleep(50);
        }
        return null;
    }

    private void print(Activity activity) {
        String screen = "===== " + activity.getClass().getSimpleName() + " =====\n" + screenText(activity);
        if (!screen.equals(lastScreen)) {
            System.out.print(screen);
            lastScreen = screen;
        }
        // getShownDialogs returns every dialog shown so far, so isShowing filters out dialogs
        // already dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && printedDialogs.add(dialog)) {
                System.out.println("  [dialog]");
                StringBuilder sb = new StringBuilder();
                collect(dialog.getWindow().getDecorView(), sb, "    ");
                System.out.print(sb);
            }
        }
    }

    private static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb, "  ");
        return sb.toString();
    }

    /**
     * Walks the view tree depth first. A TextView with text prints that text, and each extra line
     * of it is indented too. An ArcProgress prints as "<progress>% <bottom text>". AdapterView
     * must be tested before ViewGroup, since it is one; its rows are built from the adapter rather
     * than taken from child views, so every item prints with a "- " prefix.
     */
    private static void collect(View view, StringBuilder sb, String indent) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                sb.append(indent).append(text.toString().replace("\n", "\n" + indent)).append('\n');
            }
        } else if (view instanceof ArcProgress) {
            ArcProgress progress = (ArcProgress) view;
            sb.append(indent).append(progress.getProgress()).append("% ").append(progress.getBottomText()).append('\n');
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                collect(adapter.getView(i, null, (ViewGroup) view), sb, indent + "- ");
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb, indent);
            }
        }
    }

    /**
     * Uses at least 320 by 480 pixels when the root has not been laid out to a size. Any failure,
     * such as a missing target directory, is only printed, so the run itself does not fail.
     */
    private static void savePng(Activity activity, File file) {
        try {
            View root = activity.getWindow().getDecorView();
            int width = Math.max(root.getWidth(), 320);
            int height = Math.max(root.getHeight(), 480);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Last screen written to " + file);
        } catch (Throwable t) {
            System.out.println("No PNG of the last screen: " + t);
        }
    }
}
