/*
 * Scans barcodes with the camera through the ZXing-based DecoratedBarcodeView. Decoded text is fed
 * to the shared barcodeCollector. The progress callbacks update the header texts. On completion
 * the camera stops, the data and flags go to triggerExecute and the screen closes. Camera preview
 * follows the activity's resume and pause.
 */
package com.dortarix.staging.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.dortarix.staging.R;
import com.dortarix.staging.helper.Constants;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

public class CameraScanActivity extends BaseScanActivity implements BarcodeCallback {
    private DecoratedBarcodeView barcodeView;
    private TextView textHeader;
    private TextView textSubHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_camera);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        textHeader = findViewById(R.id.textView);
        textSubHeader = findViewById(R.id.textViewSub);
        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        // Continuous decoding keeps delivering results, so a multi-part scan needs no restart
        // between codes.
        barcodeView.decodeContinuous(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera runs only while resumed; onPause releases it again.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        String data = result.getText();
        barcodeCollector.handleBarcode(data);
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
        for (ResultPoint resultPoint: resultPoints) {
            // Candidate points are drawn on the viewfinder as feedback while the camera is still
            // searching.
            barcodeView.getViewFinder().addPossibleResultPoint(resultPoint);
        }
    }

    @Override
    public void onBarcode(int sid, int pending, int total) {
        beepManager.playBeepSound();
        textHeader.setText(R.string.scanner_scan_next);
        textSubHeader.setText(getString(R.string.scanner_progress, pending, total));
        // With total 4 and pending 3 the header shows the last-code prompt; a one-code scan never
        // does.
        if (total > 1 && pending == (total - 1)) {
            textHeader.setText(R.string.scanner_scan_last);
        }
    }

    @Override
    public void onComplete(int sid, int total, String data, int flags) {
        // The camera is stopped and hidden before leaving, so no further result can reach the
        // collector during the hand-off.
        barcodeView.pauseAndWait();
        barcodeView.setVisibility(View.GONE);
        String[] codes = data.split(Constants.COMMAND_SEPARATOR);
        textHeader.setText(R.string.scanner_scan_success);
        textSubHeader.setText(getString(R.string.scanner_scan_summary, codes.length, total));
        triggerExecute(data, flags);
        finish();
    }

    @Override
    public void onWrongSid(int sid, int expected) {
        textHeader.setText(R.string.scanner_scan_error_wrong_sid);
    }

    @Override
    public void onWrongVersion(int isVersion, int reqVersion) {
        textHeader.setText(R.string.scanner_scan_error_wrong_version);
    }
}
