package com.dortarix.staging.data.command.subcommand;

import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.Helper;
import com.dortarix.staging.sdk.DeviceApi;
import com.dortarix.stagingsdk.service.CommandException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InternalAppCommand extends Command {

    private final String TAG = InternalAppCommand.class.getSimpleName();

    public InternalAppCommand(Builder b) {
        super(b);
    }

    @Override
    public void execute(ParameterCollection parameters, int currentArrayIndex, ProgressCallback callback) throws CommandException {
        String internalAppPackage = parameters.getString("package");

        publishProgress(callback, -1, "Installing app", "");

        DeviceApi deviceApi = DeviceApi.Factory.create(context, null);

        String path = Helper.getAppserverUrl(internalAppPackage, deviceApi.getModel(), "latest", true);

        try {
            CommandFactory commandFactory = new CommandFactory(context);
            JSONObject jsonInstallCommand = new JSONObject();
            jsonInstallCommand.put("cmd", "install");
            jsonInstallCommand.put("path", path);
            ArrayList<Command> installCommands = new ArrayList<>();
            installCommands.add(commandFactory.createCommand(jsonInstallCommand));
            callback.insertCommands(currentArrayIndex+1, installCommands);
        } catch (JSONException | CommandNotFoundException e) {
            throw new CommandException("Error building sub commands", e);
        }
        publishProgress(callback, 100, "Added app install", "");
    }
}
