package com.dortarix.staging.data.command.subcommand;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;

/**
 * Command that does nothing.
 */
public class DummyCommand extends Command {

    private final String TAG = DummyCommand.class.getSimpleName();

    public DummyCommand(Builder builder) {
        super(builder);
    }

    /**
     * Completes at once without publishing any progress.
     */
    @Override
    public void execute(ParameterCollection parameters, int index, ProgressCallback callback) {
    }
}
