/*
 * Wraps a PackageInfo with a minSdkVersion, -1 until set, and a parse-failure flag.
 */
package com.dortarix.staging.data;

import android.content.pm.PackageInfo;

public class ExtendedPackageInfo {
    public PackageInfo packageInfo;
    public int minSdkVersion = -1;
    public boolean parseFailed = false;

    public ExtendedPackageInfo(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }
}
