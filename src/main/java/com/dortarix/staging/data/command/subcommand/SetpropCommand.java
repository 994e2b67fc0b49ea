/*
 * Sets an Android system property by running "setprop" in a shell with the "key" and "value"
 * parameters. Any failure, including shell errors, becomes a CommandException carrying the cause's
 * message.
 */
package com.dortarix.staging.data.command.subcommand;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.ShellHelper;
import com.dortarix.stagingsdk.service.CommandException;

public class SetpropCommand extends Command {
    private final String TAG = SetpropCommand.class.getSimpleName();

    public SetpropCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int commandNumber, final ProgressCallback callback) throws CommandException {

        try {
            String key = parameters.getString("key");
            String value = parameters.getString("value");
            ShellHelper.runCommand("setprop " + shellQuote(key) + " " + shellQuote(value));
            publishProgress(callback, 100, "Set prop", "Saved value");
        } catch (Exception e) {
            throw new CommandException("Unable to change lockscreen: " + e.getMessage());
        }

    }

    /**
     * Wraps the argument in single quotes so the shell treats spaces and metacharacters literally.
     * Each embedded quote becomes '\'' (close, escaped quote, reopen), so it's turns into
     * 'it'\''s', and null becomes ''.
     */
    private static String shellQuote(String arg) {
        if (arg == null) {
            arg = "";
        }
        return "'" + arg.replace("'", "'\\''") + "'";
    }
}
