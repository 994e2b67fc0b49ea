/*
 * Enables NFC reader mode on top of an AppCompat activity for as long as the screen is in the
 * foreground. Each discovered tag goes to the subclass's onTagDiscovered. It also carries a
 * "start_from_wizard" intent extra from screen to screen. When that extra is set, the system bars
 * are hidden.
 */
package com.dortarix.staging.activity;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.dortarix.staging.helper.SystemBarHelper;

import timber.log.Timber;

public abstract class BaseNfcActivity extends AppCompatActivity {
    protected NfcAdapter nfcAdapter;
    /**
     * Defaults to NFC-A tags without the platform's own sound; a value set through setNfcFlags
     * takes effect at the next onResume.
     */
    private int nfcFlags = NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS | NfcAdapter.FLAG_READER_NFC_A;

    public abstract void onTagDiscovered(Tag tag);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.tag("BaseActivity").i("onCreate: start_from_wizard = %s", getIntent().getBooleanExtra("start_from_wizard", false));
        if(getIntent() != null && getIntent().getBooleanExtra("start_from_wizard", false)) {
            Window w = this.getWindow();
            // Fetching the decor view makes the window install it before the system bars are
            // hidden.
            w.getDecorView();
            SystemBarHelper.hideSystemBars(w);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if(nfcAdapter != null && nfcAdapter.isEnabled()) {
            // Reader mode is re-enabled on every resume because onPause turns it off; an adapter
            // that is missing or switched off leaves NFC silent.
            nfcAdapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    BaseNfcActivity.this.onTagDiscovered(tag);
                }
            }, nfcFlags, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(nfcAdapter != null) {
            nfcAdapter.disableReaderMode(this);
        }
    }

    /**
     * Changing the flags does not touch reader mode that is already running.
     */
    public void setNfcFlags(int flags) {
        nfcFlags = flags;
    }

    @Override
    public void startActivity(Intent intent) {
        // A missing extra is forwarded as false, so every started activity gets an explicit wizard
        // value.
        if(getIntent() != null) {
            // Pass the wizard state on to the started activity
            intent.putExtra("start_from_wizard", getIntent().getBooleanExtra("start_from_wizard", false));
        }
        super.startActivity(intent);
    }
}
