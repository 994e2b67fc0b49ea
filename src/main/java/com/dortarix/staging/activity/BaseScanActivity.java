/*
 * Shared base for the barcode scan screens. It sets up a keep-screen-on window, a beep player and
 * a BarcodeCollector that reports back to this activity. Subclasses feed raw barcode text into
 * barcodeCollector and override the progress callbacks. The base versions of those callbacks throw
 * if they are reached. Back and cancel ask for confirmation once data has been collected.
 * triggerExecute hands the finished data to ExecuteActivity.
 */
package com.dortarix.staging.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.client.android.BeepManager;
import com.dortarix.staging.helper.BarcodeCollector;

public abstract class BaseScanActivity extends BaseNfcActivity implements BarcodeCollector.Callback {
    /**
     * Created in onCreate with this activity as its callback target, so subclasses may use it only
     * after super.onCreate.
     */
    protected BarcodeCollector barcodeCollector;
    protected BeepManager beepManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        beepManager = new BeepManager(this);
        barcodeCollector = new BarcodeCollector(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key goes through the same confirmation as the cancel button; the null view
            // is fine because onCancelClick never reads it.
            onCancelClick(null);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onCancelClick(View v) {
        // Asking for confirmation only once something has been scanned means an empty scan closes
        // at once, with nothing to lose.
        if (barcodeCollector.hasData()) {
            new AlertDialog.Builder(this)
                    .setTitle("Cancel")
                    .setMessage("Are you sure you want to cancel the current scan?")

                    // Specifying a listener allows you to take an action before dismissing the dialog.
                    // The dialog is automatically dismissed when a dialog button is clicked.
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })

                    .setNegativeButton(android.R.string.no, null)
                    .show();
        } else {
            finish();
        }
    }

    protected void triggerExecute(String data, int flags) {
        Intent intent = new Intent(this, ExecuteActivity.class);
        intent.putExtra("raw", data);
        intent.putExtra("flags", flags);
        // Goes through the BaseNfcActivity override, so the wizard extra travels with the raw data
        // and flags.
        startActivity(intent);
    }

    @Override
    public void onBarcode(int sid, int pending, int total) {
        // A subclass that can receive a given callback must override it, or the call throws at run
        // time.
        throw new UnsupportedOperationException("Not implemented in base class!");
    }

    @Override
    public void onComplete(int sid, int total, String data, int flags) {
        throw new UnsupportedOperationException("Not implemented in base class!");
    }

    @Override
    public void onWrongSid(int sid, int expected) {
        throw new UnsupportedOperationException("Not implemented in base class!");
    }

    @Override
    public void onWrongVersion(int isVersion, int reqVersion) {
        throw new UnsupportedOperationException("Not implemented in base class!");
    }

    @Override
    public void onDecodeError() {
        // Being non-cancelable, the dialog can only be left through Close, which ends the scan
        // screen.
        new AlertDialog.Builder(this)
                .setTitle("Read error")
                .setMessage("Error reading the barcode data!")
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onTagDiscovered(Tag tag) {}
}
