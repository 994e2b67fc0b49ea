/*
 * Runs a barcode scan through the device's hardware scanner. DeviceApi delivers each raw scan to
 * onScanResult, which hands it to the shared barcodeCollector. The progress and completion
 * callbacks then update the header texts. On completion the joined data and flags go to
 * triggerExecute, and the screen closes. The scanner is initialized in onCreate and deinitialized
 * in finish, so every exit path releases it.
 */
package com.dortarix.staging.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dortarix.staging.R;
import com.dortarix.staging.helper.Constants;
import com.dortarix.staging.sdk.DeviceApi;

public class BarcodeScanActivity extends BaseScanActivity implements DeviceApi.ScannerCallback {
    private TextView textHeader;
    private TextView textSubHeader;
    private DeviceApi deviceApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_scanner);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        textHeader = findViewById(R.id.textView);
        textSubHeader = findViewById(R.id.textViewSub);
        ImageButton button = findViewById(R.id.imageButtonTrigger);
        button.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Consuming ENTER stops a hardware or keyboard Enter from also firing the button's
                // click, which would switch the scanner trigger on.
                return keyCode == KeyEvent.KEYCODE_ENTER;
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trigger only works once deviceApi has been assigned further down in
                // onCreate; onCreate returns early when the factory fails.
                deviceApi.setScannerTriggerOn(1);
            }
        });

        deviceApi = DeviceApi.Factory.create(this, this);
        // A null result from the factory means no usable scanner, so the activity closes at once
        // instead of showing a dead screen.
        if (deviceApi == null) {
            finish();
            return;
        }
        deviceApi.initialize();
    }

    @Override
    public void onBarcode(int sid, int pending, int total) {
        beepManager.playBeepSound();
        textHeader.setText(R.string.scanner_scan_next);
        textSubHeader.setText(getString(R.string.scanner_progress, pending, total));
        // The header switches to the last-code prompt only when exactly one code remains: with
        // total 3 and pending 2 it reads "last", but a single-code scan (total 1) never shows it.
        if (total > 1 && pending == (total - 1)) {
            textHeader.setText(R.string.scanner_scan_last);
        }
    }

    @Override
    public void onComplete(int sid, int total, String data, int flags) {
        // The summary counts the codes actually joined in data, which can differ from the
        // announced total.
        String[] codes = data.split(Constants.COMMAND_SEPARATOR);
        textHeader.setText(R.string.scanner_scan_success);
        textSubHeader.setText(getString(R.string.scanner_scan_summary, codes.length, total));
        triggerExecute(data, flags);
        finish();
    }

    @Override
    public void finish() {
        // The null check covers the early finish in onCreate, when the factory returned nothing to
        // deinitialize.
        if (deviceApi != null) {
            deviceApi.deinitialize();
        }
        super.finish();
    }

    @Override
    public void onWrongSid(int sid, int expected) {
        textHeader.setText(R.string.scanner_scan_error_wrong_sid);
    }

    @Override
    public void onWrongVersion(int isVersion, int reqVersion) {
        textHeader.setText(R.string.scanner_scan_error_wrong_version);
    }

    @Override
    public void onScanError(String error) {

    }

    @Override
    public void onScanResult(String data, String codeName) {
        // The scanner's code name is not used; only the payload is collected.
        barcodeCollector.handleBarcode(data);
    }
}
