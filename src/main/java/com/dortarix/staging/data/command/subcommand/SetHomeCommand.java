/*
 * Makes the activity named by the "class" parameter, a flattened "package/class" name, the
 * preferred home screen. It first enables that component. It then lists every MAIN/HOME/DEFAULT
 * activity and clears the preferred activities of each other package. Finally it registers the
 * target as the preferred activity among all those candidates.
 */
package com.dortarix.staging.data.command.subcommand;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.stagingsdk.service.CommandException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class SetHomeCommand extends Command {
    private final String TAG = SetHomeCommand.class.getSimpleName();

    public SetHomeCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int commandNumber, ProgressCallback callback) throws CommandException {
        publishProgress(callback, -1, "Set as home", "");
        PackageManager pm = context.getPackageManager();
        boolean componentFound = false;
        ComponentName homeComponent = ComponentName.unflattenFromString(parameters.getString("class"));
        try {
            // Enabling comes first so the component can show up in the home query below; a
            // component unknown to the package manager throws IllegalArgumentException here.
            pm.setComponentEnabledSetting(homeComponent,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            Timber.tag(TAG).d("setComponentEnabledSetting: %s", homeComponent);
        } catch (IllegalArgumentException e){
            throw new CommandException("Target component not installed on this device!\n" + homeComponent);
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
        List<ComponentName> componentArrayList = new ArrayList<ComponentName>();
        for (ResolveInfo resolveInfo : resolveInfoList) {
            // Every home activity found, including the target, goes into the candidate set that
            // the preference is recorded against.
            ComponentName componentName = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            componentArrayList.add(componentName);
            if (componentName.equals(homeComponent)) {
                componentFound = true;
            } else {
                // Clears each other package's defaults so an earlier home choice does not win over
                // the new preference. A package holding several home activities is cleared once
                // per activity.
                pm.clearPackagePreferredActivities(componentName.getPackageName());
                Timber.tag(TAG).d("clearPackagePreferredActivities: %s", componentName.getPackageName());
            }
        }
        if (!componentFound) {
            // Reached after other packages' preferences were already cleared, so a failure here
            // still leaves those defaults removed.
            throw new CommandException("Target component not installed on this device!\n" + homeComponent);
        }
        IntentFilter fltr = new IntentFilter();
        fltr.addAction(Intent.ACTION_MAIN);
        fltr.addCategory(Intent.CATEGORY_HOME);
        fltr.addCategory(Intent.CATEGORY_DEFAULT);

        ComponentName[] componentsArray = componentArrayList.toArray(new ComponentName[0]);
        // The filter repeats the intent's action and categories so the preference applies to home
        // intents; the target must be one of componentsArray.
        pm.addPreferredActivity(fltr, IntentFilter.MATCH_CATEGORY_EMPTY, componentsArray, homeComponent);
        Timber.tag(TAG).d("addPreferredActivity: homeComponent=" + homeComponent  + ", componentsArray=" + Arrays.toString(componentsArray));
        publishProgress(callback, 100, "Set as home", "Done");
    }
}
