/*
 * Fetches http and https URLs with OkHttp and streams the body into a file. It also provides the
 * base that link-specific downloaders extend. Subclasses rewrite a share link into a direct URL
 * and then call back into download. getRedirectLocation and the in-memory cookie jar support
 * services that need a redirect or session cookies resolved first.
 */
package com.dortarix.staging.helper.downloader;

import android.content.Context;
import android.net.Uri;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

public class HttpDownloader extends Downloader {
    private static final String TAG = "HttpDownloader";

    @Override
    public boolean matches(String url) {
        // Any http or https URL matches, so more specific downloaders must be checked before this
        // one.
        return url.startsWith("http://") || url.startsWith("https://");
    }

    @Override
    public String getFileName(String url) {
        // The name is the last path segment without the query, or null if the path is empty.
        return Uri.parse(url).getLastPathSegment();
    }

    @Override
    public void download(String url, File dest, Command.ProgressCallback progressCallback, Context context) throws IOException, CommandException {
        // A new client is built for every download.
        download(url, dest, progressCallback, context, Helper.createHttpClient(context));
    }

    public void download(String url, File dest, Command.ProgressCallback progressCallback, Context context, OkHttpClient client) throws IOException {
        Timber.tag(TAG).d("GET %s", url);
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            // Any non-2xx status fails the download before the destination file is opened.
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
            // contentLength is -1 when the server sends no length, which turns off progress
            // reporting in writeToFile.
            writeToFile(response.body().byteStream(), dest, response.body().contentLength(), progressCallback);
        }
    }

    /**
     * Requests the url and returns the Location header of the response (use a client not following redirects)
     */
    protected String getRedirectLocation(OkHttpClient client, String url) throws IOException {
        // The given client must not follow redirects, or the final response is read and Location
        // is usually absent.
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            // Returns null when the response carries no Location header.
            return response.header("Location");
        }
    }

    /**
     * Keeps the cookies in memory, e.g. the session cookies set while following the redirects of a share link
     */
    public static class MyCookieJar implements CookieJar {
        /**
         * Cookies live only as long as this jar and are never written to storage.
         */
        private final List<Cookie> cookies = new ArrayList<>();

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> newCookies) {
            for (Cookie cookie : newCookies) {
                // A new cookie replaces a stored one with the same name, domain and path, as a
                // browser does.
                cookies.removeIf(c -> c.name().equals(cookie.name()) && c.domain().equals(cookie.domain()) && c.path().equals(cookie.path()));
                cookies.add(cookie);
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> matching = new ArrayList<>();
            for (Cookie cookie : cookies) {
                // Expired cookies are skipped when loading but stay in the list.
                if (cookie.matches(url) && cookie.expiresAt() > System.currentTimeMillis()) {
                    matching.add(cookie);
                }
            }
            return matching;
        }
    }
}
