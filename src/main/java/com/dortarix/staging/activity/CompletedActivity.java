/*
 * Final screen of a staging run, reached with the outcome in intent extras. When "has_errors" is
 * set it shows the error dialog and stops there. Otherwise it can record wizard success and close,
 * then lists notes from "result_flags". Its buttons exit, reboot or shut down through
 * PowerManagerHelper. A special flag makes reboot send a broadcast instead.
 */
package com.dortarix.staging.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dortarix.staging.R;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.apps.powermanager.PowerManagerHelper;

import java.util.ArrayList;

import timber.log.Timber;

public class CompletedActivity extends BaseNfcActivity {
    String errorMessage;
    int flags;
    /**
     * Starts empty so the contains checks work when the intent carries no result flags.
     */
    ArrayList<String> resultFlags = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_completed);
        Timber.tag("Completed").i("onCreate: start_from_wizard = %s", getIntent().getBooleanExtra("start_from_wizard", false));
        // The error path returns early, so the wizard success state and result notes are never
        // written after a failed run.
        if(getIntent().getBooleanExtra("has_errors", false)) {
            ((TextView) findViewById(R.id.textViewStatus)).setText(R.string.completed_has_errors);
            // Tapping the status text reopens the error dialog, for instance after it was
            // dismissed with OK.
            findViewById(R.id.textViewStatus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showError();
                }
            });
            errorMessage = getIntent().getStringExtra("errors");
            flags = getIntent().getIntExtra("flags", 0);
            showError();
            return;
        }
        if(getIntent().getBooleanExtra("start_from_wizard", false)) {
            //If this is a wizard activity, do the successful completion thing
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit().putInt("wizard_success_state", Activity.RESULT_OK).commit();
            setResult(Activity.RESULT_OK);
            finish();
        }
        if (getIntent().hasExtra("result_flags")) {
            resultFlags = getIntent().getStringArrayListExtra("result_flags");
        }
        TextView textNotes = findViewById(R.id.textNotes);
        textNotes.setText("");
        // Notes are built from scratch on each create, so only the reboot hint can appear.
        if (resultFlags.contains("require_reboot")) {
            textNotes.append(getString(R.string.completed_require_reboot));
        }
    }

    private void showError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.title_error)
                .setMessage(getString(R.string.execute_progress_error) + "\n\n" + errorMessage)
                .setCancelable(false);
        // Flag 8: continue after error
        if ((flags & Command.FLAG_GLOBAL_CONTINUE_ON_ERROR) == Command.FLAG_GLOBAL_CONTINUE_ON_ERROR) {
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
        } else {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
        }
        builder.show();
    }

    public void onExitClicked(View v) {
        finish();
    }

    public void onRebootClicked(View v) {
        // When this result flag is present, the reboot is requested by broadcasting the action
        // string instead of calling the power manager.
        if (resultFlags.contains("force_nx6_restart_broadcast")) {
            sendBroadcast(new Intent("keyevent_action_finish_config_reboot"));
        } else {
            shutdown(true);
        }
    }

    public void onShutdownClicked(View v) {
        shutdown(false);
    }

    private void shutdown(boolean reboot) {
        // The helper is looked up on every call; reboot and shutdown are its only two paths here.
        PowerManagerHelper powerManager = PowerManagerHelper.getInstance(this);
        if (reboot) {
            powerManager.reboot();
        } else {
            powerManager.shutdown();
        }
    }

    @Override
    public void onTagDiscovered(Tag tag) { }
}
