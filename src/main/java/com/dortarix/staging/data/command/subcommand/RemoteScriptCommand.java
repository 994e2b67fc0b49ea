package com.dortarix.staging.data.command.subcommand;

import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.DownloadHelper;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteScriptCommand extends Command {
    private final String TAG = RemoteScriptCommand.class.getSimpleName();

    public RemoteScriptCommand(Builder b) {
        super(b);
    }

    @Override
    public void execute(ParameterCollection parameters, int currentArrayIndex, ProgressCallback callback) throws CommandException {
        publishProgress(callback, -1, "Running script...", "");
        try {
            JSONArray commands;
            String jsonScriptContent;
            if (parameters.getString("url").startsWith("/")) {
                File localScript = new File(parameters.getString("url"));
                jsonScriptContent = getStringFromFile(localScript);
            } else {
                File outputFile = File.createTempFile("staging", ".tmp", context.getCacheDir());
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                Helper.createParentDirs(outputFile);
                DownloadHelper.downloadFile(parameters.getString("url"), outputFile, callback, context);
                jsonScriptContent = getStringFromFile(outputFile);
                outputFile.delete();
            }
            // Given string might not have this root element, could be type Array. So here we try to handle both cases.
            commands = findJsonArray(jsonScriptContent);

            CommandFactory commandFactory = new CommandFactory(context);
            ArrayList<Command> subCommands = new ArrayList<>();
            for (int i = 0; i < commands.length(); i++) {
                try {
                    Command command = commandFactory.createCommand(commands.getJSONObject(i));
                    publishProgress(callback, (int) Math.ceil((i + 1) * 100 / commands.length()), "Adding commands", command.getName());
                    subCommands.add(command);
                } catch (CommandNotFoundException e) {
                    // Ignore
                }
            }
            callback.insertCommands(currentArrayIndex+1, subCommands);

            publishProgress(callback, 100, "Running commands", "");
        } catch (IOException e) {
            throw new CommandException("Error downloading remote script from " + parameters.getString("url"), e);
        } catch (JSONException e) {
            throw new CommandException("Error adding sub commands", e);
        }
    }

    private static JSONArray findJsonArray(String jsonString) throws JSONException {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return jsonObject.getJSONArray("commands");
        } catch (JSONException e) {
            return new JSONArray(jsonString);
        }
    }

    private static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }
    private static String getStringFromFile (File file) throws IOException {
        FileInputStream fl = new FileInputStream(file);
        String ret = convertStreamToString(fl);
        fl.close();
        return ret;
    }
}
