package com.dortarix.staging.data.command.subcommand;

import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.stagingsdk.service.CommandException;

import java.lang.reflect.Method;
import java.util.Locale;

public class LanguageCommand extends Command {

    private final String TAG = LanguageCommand.class.getSimpleName();

    public LanguageCommand(Builder b) {
        super(b);
    }

    @Override
    public void execute(ParameterCollection parameters, int currentArrayIndex, ProgressCallback callback) throws CommandException {
        String language = parameters.getString("language");

        publishProgress(callback, -1, "Language", "Set to " + language);
        setLanguage(language);
        publishProgress(callback, 100, "Language", "Set to " + language);
    }

    private void setLanguage(String lang) throws CommandException {
        try {
            Locale locale;
            if (lang.contains("_")) {
                String[] parts = lang.split("_");
                locale = new Locale(parts[0], parts[1]);
            } else {
                locale = new Locale(lang);
            }

            Class<?> activityManagerNative;
            Object am;
            Object configuration;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Class<?> localePicker = Class.forName("com.android.internal.app.LocalePicker");
                Method method = localePicker.getMethod("updateLocales", LocaleList.class);
                method.invoke(null, new LocaleList(locale));
            } else {
                activityManagerNative = Class.forName("android.app.ActivityManagerNative");
                Method getDefault = activityManagerNative.getMethod("getDefault");
                am = getDefault.invoke(activityManagerNative);
                if (am == null) {
                    throw new CommandException("Unable to access ActivityManager");
                }
                Method getConfiguration = am.getClass().getMethod("getConfiguration");
                configuration = getConfiguration.invoke(am);
                if (configuration == null) {
                    throw new CommandException("Unable to access Configuration");
                }

                configuration.getClass().getDeclaredField("locale").set(configuration, locale);
                configuration.getClass().getDeclaredField("userSetLocale").setBoolean(configuration, true);

                Method updateConfiguration = am.getClass().getMethod("updateConfiguration", Configuration.class);
                updateConfiguration.invoke(am, configuration);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommandException("Unable to set language to " + lang);
        }
    }
}
