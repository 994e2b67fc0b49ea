/*
 * Diagnostic screen that writes a text report into one scrolling TextView. The report lists the
 * placeholders sorted by key, the process identity, any requested permissions not granted, the
 * global flags passed in, and each command parsed from the raw data. After reporting it clears the
 * stored command data and flags. A hidden tap sequence on the report opens a menu that writes
 * debug preferences and ends the process.
 */
package com.dortarix.staging.activity;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dortarix.staging.R;
import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.data.command.subcommand.IntentCommand;
import com.dortarix.staging.helper.Constants;
import com.dortarix.staging.helper.Helper;
import com.dortarix.staging.helper.Placeholder;
import com.dortarix.staging.helper.ShellHelper;
import com.dortarix.stagingsdk.service.CommandException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DebugActivity extends BaseNfcActivity {
    /**
     * Counts quick taps on the report text; together with lastClickTime it drives the hidden debug
     * menu.
     */
    private int clickCount = 0;
    private long lastClickTime = 0;
    /**
     * Kept so a countdown toast can be cancelled before the next one shows, preventing toasts from
     * queueing up.
     */
    private Toast lastToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        // -1 marks an intent with no flags extra, which skips the flag section below.
        int flags = getIntent().getIntExtra("flags", -1);
        String data = getIntent().getStringExtra("raw");

        TextView debug = findViewById(R.id.textDebug);
        debug.setMovementMethod(new ScrollingMovementMethod());
        debug.setText("");
        debug.append("===== Placeholders ==================\n");
        Placeholder placeholder = new Placeholder(this);
        List<String> keys = new ArrayList<>(placeholder.keySet());
        // Sorting the keys gives a stable, readable order whatever order the placeholder set
        // returns.
        Collections.sort(keys);
        for (String key : keys) {
            debug.append(key + " = \"" + placeholder.get(key) + "\"\n");
        }
        debug.append("===== End of placeholders ===========\n");

        debug.append("===== Permissions ==================\n");
        // Shows the user and groups the app's shell commands run as, which explains permission
        // problems seen in the list below.
        debug.append("Running as " + ShellHelper.runCommand("id"));
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    // Only missing permissions are listed, so an empty section means every
                    // requested permission is granted.
                    if (getPackageManager().checkPermission(permission, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                        debug.append(" - Permission " + permission + " not granted\n");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        debug.append("===== End of permissions ===========\n");

        // Show flags if given
        if (flags != -1) {
            debug.append("===== Flags ==================\n");
            // Each flag is tested on its own, so combined flags produce one line each.
            if ((flags & Command.FLAG_GLOBAL_INTERNET) == Command.FLAG_GLOBAL_INTERNET) {
                debug.append(" - Require internet\n");
            }
            if ((flags & Command.FLAG_GLOBAL_WIFI) == Command.FLAG_GLOBAL_WIFI) {
                debug.append(" - Require Wi-Fi\n");
            }
            if ((flags & Command.FLAG_GLOBAL_UPDATE) == Command.FLAG_GLOBAL_UPDATE) {
                debug.append(" - Update app\n");
            }
            if ((flags & Command.FLAG_GLOBAL_CHARGING) == Command.FLAG_GLOBAL_CHARGING) {
                debug.append(" - Require charging\n");
            }
            if ((flags & Command.FLAG_GLOBAL_CONTINUE_ON_ERROR) == Command.FLAG_GLOBAL_CONTINUE_ON_ERROR) {
                debug.append(" - Will continue after error\n");
            }
            debug.append("===== End of flags ===========\n");
        }

        if (data != null) {
            // Show all commands
            debug.append("===== Commands ===============\n");
            // The raw data holds several commands joined by the separator; each one is parsed and
            // reported independently.
            String[] commands = data.split(Constants.COMMAND_SEPARATOR);
            CommandFactory commandFactory = new CommandFactory(this);
            for (int i = 0; i < commands.length; i++) {
                String cmd = commands[i];
                try {
                    // A failing command is reported in place, and the loop moves on to the next
                    // index instead of aborting the report.
                    Command command = commandFactory.createCommand(cmd);
                    debug.append("[" + i + "] Command " + command.getName() +  " {\n");
                    for (Command.Parameter parameter : command.getParameters().getParameters()) {
                        debug.append("    " + parameter.getName() + " = " + parameter.getValue() + "\n");
                    }
                    if (command instanceof IntentCommand) {
                        // Intent commands additionally show each raw extra by position, cleaned up
                        // the same way as parameters.
                        String[] extras = command.getParameters().getRaw().split(Constants.PARAMETER_SEPARATOR);
                        for (int j = 0; j < extras.length; j++) {
                            debug.append("      " + j + " = " + Helper.paramCleanup(extras[j]) + "\n");
                        }
                    }
                    debug.append("}\n");
                } catch (CommandNotFoundException ignored) {
                    debug.append("[" + i + "] Command not found for " + cmd + "\n");
                } catch (CommandException ex) {
                    ex.printStackTrace();
                    debug.append("[" + i + "] Error parsing " + cmd + "\n");
                } catch (IllegalArgumentException ex) {
                    // The command is wrapped in << >> so leading or trailing whitespace in the
                    // failing text stays visible.
                    debug.append("[" + i + "] Error parsing argument from <<" + cmd + ">> (" + ex.getMessage() + ")\n");
                }
            }
            debug.append("===== End of commands ========\n");
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Clears any stored command data and flags once this screen has shown them.
        prefs.edit().remove("command_data").remove("command_flags").apply();

        debug.setOnClickListener(v -> {
            // A zero time means no tap is in progress, so this tap starts a new count at 1.
            if (lastClickTime == 0) {
              clickCount = 1;
              lastClickTime = SystemClock.elapsedRealtime();
            } else {
                // Taps less than 400 ms apart add to the count. A slower tap resets to zero and is
                // not counted itself, so the next tap starts again at 1.
                if (SystemClock.elapsedRealtime() - lastClickTime < 400) {
                    clickCount++;
                    lastClickTime = SystemClock.elapsedRealtime();
                } else {
                    // Too long between the last clicks, reset clickCount
                    clickCount = 0;
                    lastClickTime = 0;
                    return;
                }
            }
            // On the eighth quick tap the menu opens and the counter resets; taps six and seven
            // show "3 more" minus one, that is 2 and 1 remaining.
            if (clickCount == 8) {
                if (lastToast != null) {
                    lastToast.cancel();
                }
                Toast.makeText(this, "Opening debug menu", Toast.LENGTH_SHORT).show();
                final CharSequence[] choices = { "Enable logfile", "Enable HTTP logging", "Enable command debug" };
                // Checkbox states come from the current preferences, so the dialog opens showing
                // what is already enabled.
                final boolean[] selected = {
                    prefs.getInt("debug_logfile", 0) != 0,
                    prefs.getBoolean("debug_http_logging", false),
                    prefs.getBoolean("debug_button", false)
                };
                new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("Debug menu")
                    .setMultiChoiceItems(choices, selected, (dialog, which, isChecked) -> {
                        // The array is updated in place so the Apply handler reads the final
                        // choices.
                        selected[which] = isChecked;
                    })
                    .setPositiveButton("Apply", (dialog, which) -> {
                        prefs.edit()
                                .putInt("debug_logfile", selected[0] ? Log.VERBOSE : 0)
                                .putBoolean("debug_http_logging", selected[1])
                                .putBoolean("debug_button", selected[2])
                                .commit();
                        // commit has already written the preferences synchronously, so exiting the
                        // process right after does not lose them.
                        System.exit(0);
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
                clickCount = 0;
                lastClickTime = 0;
                return;
            } else if (clickCount > 5 && clickCount < 8) {
                if (lastToast != null) {
                    lastToast.cancel();
                }
                lastToast = Toast.makeText(this, "Tab " + (8 - clickCount) + " more times", Toast.LENGTH_SHORT);
                lastToast.show();
            }
        });
    }

    @Override
    public void onTagDiscovered(Tag tag) { }
}
