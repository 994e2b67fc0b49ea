/*
 * Applies one user restriction to the user the app runs as. The "key" parameter names the
 * restriction and the "value" parameter turns it on or off. The UserManager method is found and
 * called through reflection. Any failure, including a failed lookup or denied access, becomes a
 * CommandException that carries only the exception class name. Below API 23 (M) the command does
 * nothing and returns normally.
 */
package com.dortarix.staging.data.command.subcommand;

import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.stagingsdk.service.CommandException;

public class UserRestrictionCommand extends Command {
    private final String TAG = UserRestrictionCommand.class.getSimpleName();

    public UserRestrictionCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int line, ProgressCallback callback) throws CommandException {
        // Context.getSystemService(Class), used below, needs API 23, so on older releases neither
        // parameter is read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String key = parameters.getString("key");
            boolean value = parameters.getBoolean("value");

            try {
                UserManager userManager = context.getSystemService(UserManager.class);
                // The three-argument setUserRestriction is reached through getMethod rather than a
                // direct call. If the target itself throws, invoke wraps that error in an
                // InvocationTargetException, which the catch below also handles.
                UserManager.class.getMethod("setUserRestriction", String.class, boolean.class, UserHandle.class)
                        .invoke(
                                userManager,
                                key,
                                value,
                                android.os.Process.myUserHandle()
                        );
            } catch (Exception e) {
                throw new CommandException("Unable to set user restriction - " + e.getClass());
            }
        }
    }
}
