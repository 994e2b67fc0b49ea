/*
 * Fluent builder for the about screen's arguments: each setter writes one key into a single Bundle
 * and returns the builder so calls can be chained. The constructor fills in the icon and version
 * name first, so a later setter overrides those defaults. getBundle hands out that same Bundle, so
 * setters called after it still change what the caller holds.
 */
package com.dortarix.devkit.about;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Collects the arguments of the about screen; the version name and the icon default to the app's own.
 */
@SuppressWarnings("unchecked")
public abstract class BaseBuilder<T extends BaseBuilder<T>> {

    protected final Context context;
    private final Bundle bundle = new Bundle();

    public BaseBuilder(Context context) {
        this.context = context;
        bundle.putInt("iconResId", context.getApplicationInfo().icon);
        try {
            bundle.putString("versionName", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    public Bundle getBundle() {
        return bundle;
    }

    public T setUtmSource(String utmSource) {
        bundle.putString("utmSource", utmSource);
        return (T) this;
    }

    public T setUtmMedium(String utmMedium) {
        bundle.putString("utmMedium", utmMedium);
        return (T) this;
    }

    public T setUtmCampaign(String utmCampaign) {
        bundle.putString("utmCampaign", utmCampaign);
        return (T) this;
    }

    public T setIconResId(int iconResId) {
        bundle.putInt("iconResId", iconResId);
        return (T) this;
    }

    public T setEasterEgg(boolean easterEgg) {
        bundle.putBoolean("easterEgg", easterEgg);
        return (T) this;
    }

    public T setVersionName(String versionName) {
        bundle.putString("versionName", versionName);
        return (T) this;
    }

    public T setRelease(boolean isRelease) {
        bundle.putBoolean("isRelease", isRelease);
        return (T) this;
    }

    public T setGitBranch(String gitBranch) {
        bundle.putString("gitBranch", gitBranch);
        return (T) this;
    }

    public T setLicensesAsset(String licensesAsset) {
        bundle.putString("licensesAsset", licensesAsset);
        return (T) this;
    }

    public T setAttributionsAsset(String attributionsAsset) {
        bundle.putString("attributionsAsset", attributionsAsset);
        return (T) this;
    }
}
