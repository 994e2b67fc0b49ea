// Stand-in for Firebase Crashlytics (crash-report service, served by Google's registry only):
// logs through Timber what would be reported, with the custom keys set.
package com.google.firebase.crashlytics;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";

    private static FirebaseCrashlytics instance;

    private final Map<String, String> customKeys = new HashMap<>();

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Timber.tag(TAG).d("collection enabled: %s", enabled);
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
        Timber.tag(TAG).d("custom key %s = %s", key, value);
    }

    public void recordException(Throwable throwable) {
        Timber.tag(TAG).e(throwable, "recorded exception, keys %s", customKeys);
    }
}
