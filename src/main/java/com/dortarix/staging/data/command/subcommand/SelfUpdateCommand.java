package com.dortarix.staging.data.command.subcommand;

import android.text.TextUtils;

import com.dortarix.staging.BuildConfig;
import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.Helper;
import com.dortarix.staging.sdk.DeviceApi;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SelfUpdateCommand extends Command {

    private final String TAG = SelfUpdateCommand.class.getSimpleName();

    public SelfUpdateCommand(Builder b) {
        super(b);
    }

    @Override
    public void execute(ParameterCollection parameters, int currentArrayIndex, ProgressCallback callback) throws CommandException {
        String version = parameters.getString("version");
        int appVersion = BuildConfig.VERSION_CODE;
        if (TextUtils.isEmpty(version)) {
            version = "latest";
        }

        publishProgress(callback, -1, "Self-Update", "Checking for update");

        DeviceApi deviceApi = DeviceApi.Factory.create(context, null);

        String appserverUrl = Helper.getAppserverUrl(BuildConfig.APPLICATION_ID, deviceApi.getModel(), version, false);

        try {
            Timber.tag(TAG).d("GET %s", appserverUrl);
            OkHttpClient client = Helper.createHttpClient(context);
            Request request = new Request.Builder().url(appserverUrl).build();
            Response response = client.newCall(request).execute();

            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            if (response.body() == null) {
                throw new CommandException("Error reading update information");
            }

            JSONObject json = new JSONObject(response.body().string());
            int latestAppVersion = Integer.parseInt(json.getString("version_code"));

            Timber.tag(TAG).d("latest: " + latestAppVersion + ", installed: " + appVersion);

            if (latestAppVersion > appVersion) {
                publishProgress(callback, 100, "Self-Update", "Found update");
                try {
                    Timber.tag(TAG).d("installing update from %s", json.getString("link"));
                    CommandFactory commandFactory = new CommandFactory(context);
                    JSONObject jsonInstallCommand = new JSONObject();
                    jsonInstallCommand.put("cmd", "install");
                    jsonInstallCommand.put("path", json.getString("link"));
                    ArrayList<Command> installCommands = new ArrayList<>();
                    installCommands.add(commandFactory.createCommand(jsonInstallCommand));
                    callback.insertCommands(currentArrayIndex+1, installCommands);
                } catch (JSONException | CommandNotFoundException e) {
                    throw new CommandException("Error building sub commands", e);
                }
            } else {
                publishProgress(callback, 100, "Self-Update", "No update found");
            }
        } catch (JSONException e) {
            throw new CommandException("Error reading update information", e);
        } catch (IOException e) {
            throw new CommandException("Error connecting to update server", e);
        }
    }
}
