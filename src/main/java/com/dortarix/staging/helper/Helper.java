/*
 * Static utilities: Crashlytics setup, system property reads through the shell, app server URL
 * building, parameter unescaping, installed-version lookup, a shared OkHttp client setup,
 * interceptor reordering and wiping of local folders. The methods do not share state.
 * createHttpClient may add an HttpLoggingInterceptor, and the fixInterceptorOrder overloads move
 * such an interceptor to the end of the chain.
 */
package com.dortarix.staging.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dortarix.staging.BuildConfig;
import com.dortarix.staging.sdk.DeviceApi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import timber.log.Timber;

public class Helper {

    /**
     * Turns on crash collection and tags reports with the OS version property from DeviceApi. The
     * key is set to null when no DeviceApi is created for the device.
     */
    public static void initializeFabric(Context context) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setCustomKey("CustomOsVersion", getIncremental(context));
    }

    private static String getIncremental(Context context) {
        DeviceApi api = DeviceApi.Factory.create(context, null);
        return api!=null ? api.getVersionPropKey() : null;
    }

    public static String getPropValue(String key, String defaultValue) {
        // Shell output is trimmed, so an unset property or empty output returns defaultValue.
        String propValue = ShellHelper.runCommand("getprop " +  key).trim();
        if(!TextUtils.isEmpty(propValue)){
            return propValue;
        } else {
            return defaultValue;
        }
    }

    public static String getAppserverUrl(String packageName, String device, String version, boolean download) {
        // The base URL can be overridden through the JVM system property staging.appserver.url.
        // Values are appended without URL-encoding. For example, package p, device d and version 3
        // give base + "p?device=d&version=3", with "&dl=1" added when download is true.
        String url = System.getProperty("staging.appserver.url", "https://apps.example/wp-json/appstore/v1/appdl/") + packageName + "?device="+device+"&version="+version;
        if (download) {
            url += "&dl=1";
        }
        return url;
    }

    public static Object paramCleanup(Object o) {
        if (o instanceof String) {
            // Undoes the escaping that PARAMETER_SEPARATOR respects, where only an unescaped tilde
            // splits parameters: after splitting, "\~" becomes a plain "~". Values that are not
            // strings pass through unchanged.
            return ((String) o).replace("\\~", "~");
        } else {
            return o;
        }
    }

    public static void createParentDirs(File f) {
        // A file with no parent path creates nothing; the result of mkdirs is ignored, so an
        // existing directory causes no error.
        if (f.getParentFile()!=null) {
            f.getParentFile().mkdirs();
        }
    }

    public static long getInstalledAppVersion(String packageName, Context context){
        long versionNumber;
        PackageManager packageManager = context.getPackageManager();
        try {
            // The int versionCode is widened to long, and -1 means the package is not installed.
            versionNumber = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA).versionCode;
        }catch (PackageManager.NameNotFoundException e){
            versionNumber = -1;
        }
        return versionNumber;
    }

    /**
     * Generate an OkHttp client with extended connection specs, common headers and timeouts
     *
     * @param context
     *
     * @return             OkHttpClient
     */
    public static OkHttpClient createHttpClient (Context context) {
        // The client gets three specs: MODERN_TLS, CLEARTEXT for plain http, and a third that
        // combines the ciphers and TLS versions of the first two plus
        // TLS_DHE_RSA_WITH_AES_256_GCM_SHA384. CLEARTEXT lists no ciphers or versions, hence the
        // null checks.
        List<ConnectionSpec> connectionSpecs = new ArrayList<>();
        connectionSpecs.add(ConnectionSpec.MODERN_TLS);
        connectionSpecs.add(ConnectionSpec.CLEARTEXT);

        // collect all ciphers and TLS versions of the default specs
        List<CipherSuite> allCiphers = new ArrayList<>();
        List<TlsVersion> allTlsVersions = new ArrayList<>();
        for (ConnectionSpec connectionSpec: connectionSpecs){
            if (connectionSpec.cipherSuites()!=null) {
                allCiphers.addAll(connectionSpec.cipherSuites());
            }
            if (connectionSpec.tlsVersions()!=null) {
                allTlsVersions.addAll(connectionSpec.tlsVersions());
            }
        }
        allCiphers.add(CipherSuite.TLS_DHE_RSA_WITH_AES_256_GCM_SHA384);

        // additional spec combining all collected ciphers and TLS versions
        connectionSpecs.add(new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .cipherSuites(allCiphers.toArray(new CipherSuite[0]))
                .tlsVersions(allTlsVersions.toArray(new TlsVersion[0]))
                .build());

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                .connectionSpecs(connectionSpecs)
                .addInterceptor(chain -> {
                    Request original = chain.request();
                    Request request = original.newBuilder()
                            .header("User-Agent", "HandheldStaging/v" + BuildConfig.VERSION_NAME)
                            .header("x-staging-model", Build.MODEL)
                            .build();
                    return chain.proceed(request);
                })
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When the debug_http_logging preference is on, request and response headers are logged
        // under the HTTP tag with Authorization redacted. Because this interceptor is added after
        // the header interceptor, it sees the added headers.
        if (preferences.getBoolean("debug_http_logging", false)) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> Timber.tag("HTTP").v(message));
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            loggingInterceptor.redactHeader("Authorization");
            httpClientBuilder.addInterceptor(loggingInterceptor);
        }
        return httpClientBuilder.build();
    }

    /**
     * Reorders the interceptors of the provided OkHttp client
     *
     * It moves OkHttp's own HttpLoggingInterceptor to the end of the queue and respects the execution order of all other interceptors
     *
     * @param client
     *
     * @return      Modified OkHttp client
     */
    public static OkHttpClient fixInterceptorOrder(OkHttpClient client) {
        return fixInterceptorOrder(client.newBuilder()).build();
    }

    /**
     * Reorders the interceptors of the provided OkHttp builder
     *
     * It moves OkHttp's own HttpLoggingInterceptor to the end of the queue and respects the execution order of all other interceptors
     *
     * @param httpClientBuilder
     *
     * @return      Modified OkHttp client builder
     */
    public static OkHttpClient.Builder fixInterceptorOrder(OkHttpClient.Builder httpClientBuilder) {
        // All other interceptors keep their order. If several HttpLoggingInterceptors are present,
        // only the last one found is re-added at the end.
        List<Interceptor> interceptors = httpClientBuilder.interceptors();
        List<Interceptor> newQueue = new ArrayList<>();
        HttpLoggingInterceptor loggingInterceptor = null;

        for(Interceptor interceptor : interceptors) {
            if (interceptor instanceof HttpLoggingInterceptor) {
                loggingInterceptor = (HttpLoggingInterceptor) interceptor;
            } else {
                newQueue.add(interceptor);
            }
        }

        if (loggingInterceptor != null) {
            newQueue.add(loggingInterceptor);
        }

        // The builder's interceptor list is modifiable in place, so it is cleared and refilled
        // instead of being replaced.
        httpClientBuilder.interceptors().clear();
        httpClientBuilder.interceptors().addAll(newQueue);

        return httpClientBuilder;
    }

    /**
     * Deletes the cache directory and the external Downloads files directory together with their
     * contents. getExternalFilesDir can return null when storage is unavailable, and deleteFolder
     * skips that case.
     */
    public static void clearLocalFolders(Context context) {
        deleteFolder(context.getCacheDir());
        deleteFolder(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
    }

    /**
     * Deletes depth-first, removing a subdirectory's children before the subdirectory itself. A
     * path that is not an existing directory is left untouched, and failed deletions are ignored.
     */
    private static void deleteFolder(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.exists() && fileOrDirectory.isDirectory()){
            File[] files = fileOrDirectory.listFiles();
            if (files == null) return;

            for (File child : files){
                if (child.isDirectory())
                    deleteFolder(child);
                child.delete();
            }
            fileOrDirectory.delete();
        }
    }
}
