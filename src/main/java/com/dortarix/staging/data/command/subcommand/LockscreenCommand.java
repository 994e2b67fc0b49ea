package com.dortarix.staging.data.command.subcommand;

import android.text.TextUtils;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.apps.lockscreen.LockPatternUtils;
import com.dortarix.stagingsdk.service.CommandException;

public class LockscreenCommand extends Command {

    private final String TAG = LockscreenCommand.class.getSimpleName();

    public LockscreenCommand(Builder b) {
        super(b);
    }

    @Override
    public void execute(ParameterCollection parameters, int currentArrayIndex, final ProgressCallback callback) throws CommandException {
        try {
            LockPatternUtils lockPatternUtils = new LockPatternUtils(context);
            String type = parameters.getString("type");
            String value = parameters.getString("value");

            switch (type) {
                case "n":
                    lockPatternUtils.clearLock();
                    lockPatternUtils.setLockScreenDisabled(true);
                    break;
                case "s":
                    lockPatternUtils.clearLock();
                    lockPatternUtils.setLockScreenDisabled(false);
                    break;
                case "t":
                    if (TextUtils.isEmpty(value)) {
                        throw new CommandException("Invalid value for pattern lockscreen");
                    }
                    lockPatternUtils.clearLock();
                    lockPatternUtils.setLockScreenDisabled(false);
                    lockPatternUtils.saveLockPattern(value);
                    break;
                case "i":
                    if (TextUtils.isEmpty(value)) {
                        throw new CommandException("Invalid value for pin lockscreen");
                    }
                    lockPatternUtils.clearLock();
                    lockPatternUtils.setLockScreenDisabled(false);
                    lockPatternUtils.saveLockPin(value);
                    break;
                case "p":
                    if (TextUtils.isEmpty(value)) {
                        throw new CommandException("Invalid value for password lockscreen");
                    }
                    lockPatternUtils.clearLock();
                    lockPatternUtils.setLockScreenDisabled(false);
                    lockPatternUtils.saveLockPassword(value);
                    break;
            }

            publishProgress(callback, 100, "Lockscreen", "Updated");
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommandException("Unable to change lockscreen: " + e.getMessage());
        }
    }
}
