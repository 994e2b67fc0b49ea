package com.dortarix.devtools.sidekey;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Client for the side key ContentProvider. Every method goes through the ContentResolver of the
 * given context.
 */
public class SidekeyManager {
    Context context;

    public static class PlatformInfo {
        private final String packageName;
        private final long versionCode;
        private final String versionName;

        private PlatformInfo(String packageName, long versionCode, String versionName) {
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.versionName = versionName;
        }

        public String getPackageName() { return packageName; }
        public long getVersionCode() { return versionCode; }
        public String getVersionName() { return versionName; }
    }

    public SidekeyManager(Context context) {
        this.context = context;
    }

    /**
     * Check if SideKey API is available (communication API through ContentProvider).
     *
     * @param context The {@code Context} to use
     * @return true if available (and accessible), false if not
     */
    public static boolean isSupported(Context context) {
        // getType returns null when no provider resolves this authority, or when the provider
        // reports no type.
        return context.getContentResolver().getType(SidekeyContract.AUTHORITY_URI) != null;
    }

    /**
     * Check if SideKey API is available (communication API through ContentProvider).
     * @return true if available (and accessible), false if not
     */
    public boolean isSupported() {
        return SidekeyManager.isSupported(context);
    }

    /**
     * Get information (package, version) of the current SideKey implementation.
     *
     * @param context The {@code Context} to use
     * @return PlatformInfo
     */
    public static PlatformInfo getPlatform(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Null here means no installed package provides the authority.
        ProviderInfo providerInfo = packageManager.resolveContentProvider(SidekeyContract.AUTHORITY, PackageManager.GET_META_DATA);

        if (providerInfo == null) {
            return null;
        }

        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(providerInfo.packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        if (packageInfo == null) {
            return null;
        }

        // Uses the int versionCode field, widened to long.
        return new PlatformInfo(packageInfo.packageName, packageInfo.versionCode, packageInfo.versionName);
    }

    /**
     * Get information (package, version) of the current SideKey implementation.
     * @return PlatformInfo
     */
    public PlatformInfo getPlatform() {
        return SidekeyManager.getPlatform(context);
    }

    /**
     * Get all current SideKey configurations
     * @return array of SideKeyConfigs
     */
    public SideKeyConfig[] getAll() {
        return getList(SidekeyContract.CURRENT_URI);
    }

    /**
     * Get SideKey configuration
     * @return SideKeyConfig
     */
    public SideKeyConfig get(String id){
        return getItem(SidekeyContract.CURRENT_URI, id);
    }

    /**
     * Get all default SideKey configurations
     * @return array of SideKeyConfigs
     */
    public SideKeyConfig[] getAllDefault() {
        return getList(SidekeyContract.DEFAULT_URI);
    }

    /**
     * Get default SideKey configuration
     * @return SideKeyConfig
     */
    public SideKeyConfig getDefault(String id){
        return getItem(SidekeyContract.DEFAULT_URI, id);
    }

    /**
     * Get ids of available SideKey configurations
     * @return array of ids
     */

    public String[] getIds() {
        // Ids come from the default list, not the current one. The result is empty when the
        // provider query returns no cursor.
        SideKeyConfig[] sideKeyConfigs = getAllDefault();

        String[] ids = new String[sideKeyConfigs.length];

        for (int i = 0 ; i < sideKeyConfigs.length ; i++){
            ids[i] = sideKeyConfigs[i].getId();
        }
        return ids;
    }

    /**
     * Set SideKey configuration
     * @param sideKeyConfig configuration to set to sidekey
     */
    public boolean set(SideKeyConfig sideKeyConfig) {


        // The default column is not sent, so an update cannot change a key's default value.
        ContentValues values = new ContentValues();

        values.put(SidekeyContract.Data.NAME, sideKeyConfig.getName());
        values.put(SidekeyContract.Data.ID, sideKeyConfig.getId());
        values.put(SidekeyContract.Data.VALUE, sideKeyConfig.getValue());
        values.put(SidekeyContract.Data.TYPE, sideKeyConfig.getType());

        // True only when the provider reports at least one updated row for this id.
        return context.getContentResolver().update(SidekeyContract.CURRENT_URI.buildUpon().appendPath(sideKeyConfig.getId()).build(), values, null, null) > 0;
    }

    /**
     * Reset all SideKey configurations
     *
     * @return always false
     */
    public boolean resetAll() {

        /*Reset all sidekeys to default*/
        for (SideKeyConfig config : getAllDefault()) {
            set(config);
        }

        // The results of the individual set calls are not combined. This value does not depend on
        // them.
        return false;
    }
    /**
     * Reset SideKey configuration
     *
     * @param id  the configuration id to reset
     * @return false if the id has no default configuration, else true
     */
    public boolean reset(String id) {
        /*Reset this sidekey to default*/
        SideKeyConfig defaultConfig = getDefault(id);
        // Null when the query gives no cursor or no row for this id.
        if (defaultConfig == null) {
            return false;
        }
        set(defaultConfig);
        // True even if the update itself reported zero rows.
        return true;
    }


    /**
     * Gets a list of capabilities of this platform implementation.
     *
     * @return list of capabilities (first column of each row), or null if the query fails
     */
    public List<String> getCapabilities() {
        Cursor cursor = context.getContentResolver().query(SidekeyContract.SYSTEM_CAPABILITIES, null, null, null, null);

        if (cursor == null) {
            return null;
        }

        List<String> capabilities = new ArrayList<String>();

        // Walks the rows by count and reads only the first column of each.
        for (int i = 0 ; i < cursor.getCount() ; i++) {
            cursor.moveToNext();
            capabilities.add(cursor.getString(0));
        }

        cursor.close();
        return capabilities;
    }

    private SideKeyConfig[] getList(Uri providerEndpoint){
        Cursor cursor = context.getContentResolver().query(providerEndpoint, null, null, null, null);

        if (cursor == null) {
            return new SideKeyConfig[0];
        }

        // The provider must return all five columns. A missing column gives index -1, and reading
        // that index fails.
        int indexName = cursor.getColumnIndex(SidekeyContract.Data.NAME);
        int indexId = cursor.getColumnIndex(SidekeyContract.Data.ID);
        int indexValue = cursor.getColumnIndex(SidekeyContract.Data.VALUE);
        int indexType = cursor.getColumnIndex(SidekeyContract.Data.TYPE);
        int indexDefault = cursor.getColumnIndex(SidekeyContract.Data.DEFAULT);
        // A cursor with no rows yields an empty array, not null.
        int numberOfResult = cursor.getCount();

        SideKeyConfig[] configs = new SideKeyConfig[numberOfResult];

        for (int i = 0 ; i < numberOfResult ; i++){
            cursor.moveToNext();
            configs[i] = new SideKeyConfig(cursor.getString(indexName), cursor.getString(indexId), cursor.getString(indexValue), cursor.getString(indexDefault), cursor.getInt(indexType));
        }

        cursor.close();
        return configs;
    }

    /**
     * Only the first row is used if the provider returns several for one id.
     */
    private SideKeyConfig getItem(Uri providerEndpoint, String id){
        Cursor cursor = context.getContentResolver().query(providerEndpoint.buildUpon().appendPath(id).build(), null, null, null, null);

        // The cursor is closed on both branches before returning.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToNext();
            int indexName = cursor.getColumnIndex(SidekeyContract.Data.NAME);
            int indexId = cursor.getColumnIndex(SidekeyContract.Data.ID);
            int indexValue = cursor.getColumnIndex(SidekeyContract.Data.VALUE);
            int indexType = cursor.getColumnIndex(SidekeyContract.Data.TYPE);
            int indexDefault = cursor.getColumnIndex(SidekeyContract.Data.DEFAULT);

            SideKeyConfig config = new SideKeyConfig(cursor.getString(indexName), cursor.getString(indexId), cursor.getString(indexValue), cursor.getString(indexDefault), cursor.getInt(indexType));

            cursor.close();
            return config;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }
}
