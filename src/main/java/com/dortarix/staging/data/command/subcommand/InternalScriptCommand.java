package com.dortarix.staging.data.command.subcommand;

import android.app.admin.DevicePolicyManager;
import android.app.admin.FactoryResetProtectionPolicy;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.service.oemlock.OemLockManager;
import android.service.persistentdata.PersistentDataBlockManager;

import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.stagingsdk.service.CommandException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.lsposed.hiddenapibypass.HiddenApiBypass;

public class InternalScriptCommand extends Command {

    private final String TAG = InternalScriptCommand.class.getSimpleName();

    public InternalScriptCommand(Builder b) {
        super(b);
    }

    @Override
    public void execute(ParameterCollection parameters, int currentArrayIndex, ProgressCallback callback) throws CommandException {
        String scriptId = parameters.getString("name");

        CommandFactory commandFactory = new CommandFactory(context);
        ArrayList<Command> subCommands;
        try {
            switch (scriptId) {
                case "kioskhome":
                    subCommands = createKioskHomeCommands(commandFactory);
                    break;
                case "factory-reset":
                    factoryReset();
                default:
                    subCommands = null;
            }

            if (subCommands != null && subCommands.size() > 0) {
                callback.insertCommands(currentArrayIndex+1, subCommands);
                publishProgress(callback, 100, "Running commands", "");
            } else {
                publishProgress(callback, 100, "Running commands", "");
            }
        } catch (JSONException | CommandNotFoundException e) {
            throw new CommandException("Error building sub commands", e);
        }
    }

    private ArrayList<Command> createKioskHomeCommands(CommandFactory commandFactory) throws JSONException, CommandNotFoundException {
        ArrayList<Command> subCommands = new ArrayList<>();

        JSONObject jsonPermCommand1 = new JSONObject();
        jsonPermCommand1.put("cmd", "appperm");
        jsonPermCommand1.put("package", "com.dortarix.kioskhome");
        jsonPermCommand1.put("permission", "all");
        jsonPermCommand1.put("mode", "grant");
        subCommands.add(commandFactory.createCommand(jsonPermCommand1));

        JSONObject jsonPermCommand2 = new JSONObject();
        jsonPermCommand2.put("cmd", "appops");
        jsonPermCommand2.put("package", "com.dortarix.kioskhome");
        jsonPermCommand2.put("permission", "SYSTEM_ALERT_WINDOW");
        jsonPermCommand2.put("mode", "allow");
        subCommands.add(commandFactory.createCommand(jsonPermCommand2));

        JSONObject jsonPermCommand3 = new JSONObject();
        jsonPermCommand3.put("cmd", "appops");
        jsonPermCommand3.put("package", "com.dortarix.kioskhome");
        jsonPermCommand3.put("permission", "WRITE_SETTINGS");
        jsonPermCommand3.put("mode", "allow");
        subCommands.add(commandFactory.createCommand(jsonPermCommand3));

        JSONObject jsonSettingCommand = new JSONObject();
        jsonSettingCommand.put("cmd", "setting");
        jsonSettingCommand.put("type", "e");
        jsonSettingCommand.put("key", "enabled_accessibility_services");
        jsonSettingCommand.put("value", "com.dortarix.kioskhome/com.dortarix.kioskhelper.service.WindowChangeDetectingService");
        jsonSettingCommand.put("list", true);
        subCommands.add(commandFactory.createCommand(jsonSettingCommand));

        JSONObject jsonSettingCommand2 = new JSONObject();
        jsonSettingCommand2.put("cmd", "setting");
        jsonSettingCommand2.put("type", "e");
        jsonSettingCommand2.put("key", "accessibility_enabled");
        jsonSettingCommand2.put("value", "1");
        subCommands.add(commandFactory.createCommand(jsonSettingCommand2));

        JSONObject jsonSettingCommand3 = new JSONObject();
        jsonSettingCommand3.put("cmd", "setting");
        jsonSettingCommand3.put("type", "e");
        jsonSettingCommand3.put("key", "enabled_notification_listeners");
        jsonSettingCommand3.put("value", "com.dortarix.kioskhome/com.dortarix.kioskhome.service.MirrorNotificationListenerService");
        jsonSettingCommand3.put("list", true);
        subCommands.add(commandFactory.createCommand(jsonSettingCommand3));

        JSONObject jsonHomeCommand = new JSONObject();
        jsonHomeCommand.put("cmd", "set-home");
        jsonHomeCommand.put("class", "com.dortarix.kioskhome/com.dortarix.kioskhome.activity.HomeActivity");
        subCommands.add(commandFactory.createCommand(jsonHomeCommand));

        return subCommands;
    }

    private void factoryReset() {
        PersistentDataBlockManager pdbManager = (PersistentDataBlockManager) context.getSystemService(Context.PERSISTENT_DATA_BLOCK_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (shouldWipePersistentDataBlock(pdbManager)) {
                pdbManager.wipe();
            }
        }

        Intent intent = new Intent(Intent.ACTION_FACTORY_RESET);
        intent.setPackage("android");
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        intent.putExtra(Intent.EXTRA_REASON, "MainClearConfirm");
        intent.putExtra("android.intent.extra.WIPE_EXTERNAL_STORAGE", false);
        intent.putExtra("com.android.internal.intent.extra.WIPE_ESIMS", false);
        context.sendBroadcast(intent);
    }

    boolean shouldWipePersistentDataBlock(PersistentDataBlockManager pdbManager) {
        if (pdbManager == null)
            return false;

        if (isDeviceStillBeingProvisioned()) {
            return false;
        }

        if (isOemUnlockedAllowed()) {
            return false;
        }

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !isFactoryResetProtectionPolicySupported(dpm)) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            FactoryResetProtectionPolicy policy = dpm.getFactoryResetProtectionPolicy(null);
            if (dpm.isOrganizationOwnedDeviceWithManagedProfile()) {
                if (policy != null && isNotEmpty(policy)) {
                    return false;
                }
            }
        }

        return true;
    }

    private boolean isOemUnlockedAllowed() {
        OemLockManager manager = (OemLockManager) context.getSystemService(Context.OEM_LOCK_SERVICE);
        return manager.isOemUnlockAllowed();
    }

    private boolean isDeviceStillBeingProvisioned() {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) == 0;
    }

    private static boolean isFactoryResetProtectionPolicySupported(DevicePolicyManager dpm) {
        return (boolean) HiddenApiBypass.invoke(dpm.getClass(), dpm, "isFactoryResetProtectionPolicySupported");
    }

    private static boolean isNotEmpty(FactoryResetProtectionPolicy frpPolicy) {
        return (boolean) HiddenApiBypass.invoke(frpPolicy.getClass(), frpPolicy, "isNotEmpty");
    }
}
