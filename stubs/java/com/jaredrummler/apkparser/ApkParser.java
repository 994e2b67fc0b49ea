// Stand-in for com.jaredrummler:apk-parser's ApkParser: hands the work on to the served
// net.dongliu:apk-parser (ApkFile).
package com.jaredrummler.apkparser;

import com.jaredrummler.apkparser.model.ApkMeta;

import net.dongliu.apk.parser.ApkFile;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class ApkParser implements Closeable {

    private final File file;

    private ApkParser(File file) {
        this.file = file;
    }

    public static ApkParser create(File file) {
        return new ApkParser(file);
    }

    public ApkMeta getApkMeta() throws IOException {
        try (ApkFile apkFile = new ApkFile(file)) {
            net.dongliu.apk.parser.bean.ApkMeta meta = apkFile.getApkMeta();
            ApkMeta apkMeta = new ApkMeta();
            apkMeta.packageName = meta.getPackageName();
            apkMeta.versionName = meta.getVersionName();
            apkMeta.versionCode = meta.getVersionCode();
            apkMeta.minSdkVersion = meta.getMinSdkVersion();
            return apkMeta;
        }
    }

    /** Holds nothing open: getApkMeta closes its ApkFile. */
    @Override
    public void close() {
    }
}
