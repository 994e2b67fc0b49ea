/*
 * Downloads files shared through personal SharePoint links. It adds download=1 to the link, reads
 * the redirect target with getRedirectLocation, and hands that target to the parent HTTP
 * downloader for naming or fetching. A relative target is made absolute with the original link's
 * scheme and host. getFileName and download each resolve the redirect on their own.
 */
package com.dortarix.staging.helper.downloader;

import android.content.Context;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import timber.log.Timber;

public class SharepointDownloader extends HttpDownloader {
    private static final String TAG = "MySharepointDownloader";
    /**
     * The client does not follow redirects and keeps one MyCookieJar, so cookies set while
     * resolving are sent on later requests.
     */
    private final OkHttpClient client;
    private static final String SHAREPOINT_LINK_REGEX =
            "^https://[a-z]+-my\\.sharepoint\\.com/:u:/g/personal/[a-z_]+/.*$";

    public SharepointDownloader(Context context) {
        // Redirects are resolved manually to find the actual file location
        client = Helper.createHttpClient(context).newBuilder()
                .followRedirects(false)
                .cookieJar(new MyCookieJar())
                .build();
    }

    @Override
    public boolean matches(String uri) {
        return uri.matches(SHAREPOINT_LINK_REGEX);
    }

    @Override
    public String getFileName(String url) {
        try {
            HttpUrl httpUrl = HttpUrl.get(url);
            HttpUrl downloadUrl = httpUrl.newBuilder().addQueryParameter("download", "1").build();

            Timber.tag(TAG).d("Getting redirect location for %s", downloadUrl.toString());
            String path = getRedirectLocation(client, downloadUrl.toString());
            if (path.startsWith("/")) {
                path = httpUrl.scheme() + "://" + httpUrl.host() + path;
            }
            return super.getFileName(path);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to read location from %s", url);
        }

        // Any failure, including a malformed URL rejected by HttpUrl.get, yields null instead of
        // throwing.
        return null;
    }

    @Override
    public void download(String src, File dest, Command.ProgressCallback progressCallback, Context context) throws IOException, CommandException {
        try {
            HttpUrl httpUrl = HttpUrl.get(src);
            HttpUrl downloadUrl = httpUrl.newBuilder().addQueryParameter("download", "1").build();

            Timber.tag(TAG).d("Getting redirect location for %s", downloadUrl.toString());
            String path = getRedirectLocation(client, downloadUrl.toString());
            if (path.startsWith("/")) {
                path = httpUrl.scheme() + "://" + httpUrl.host() + path;
            }
            Timber.tag(TAG).d("%s redirects to %s", src, path);
            // The same client is passed on so the fetch reuses its cookies.
            super.download(path, dest, progressCallback, context, client);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to read location from %s", src);
            // Every failure, including a CommandException from the parent, is rethrown wrapped in
            // an IOException.
            throw new IOException(e);
        }
    }
}
