// Stand-in for com.jaredrummler:apk-parser's model.ApkMeta: the fields the app reads, filled by ApkParser.
package com.jaredrummler.apkparser.model;

public class ApkMeta {
    public String packageName;
    public String versionName;
    public Long versionCode;
    public String minSdkVersion;
}
