/*
 * Chooses a Downloader for a URL by asking a fixed, ordered array of downloaders whether they
 * match. The first match is used either to download a file or to derive its file name.
 * RemoteUrlInfo splits a URL into scheme, host, port, folder, file and credentials for code that
 * needs those parts separately.
 */
package com.dortarix.staging.helper;

import android.content.Context;
import android.net.Uri;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.downloader.Downloader;
import com.dortarix.staging.helper.downloader.DropboxDownloader;
import com.dortarix.staging.helper.downloader.FtpDownloader;
import com.dortarix.staging.helper.downloader.GoogleDriveDownloader;
import com.dortarix.staging.helper.downloader.HttpDownloader;
import com.dortarix.staging.helper.downloader.OneDriveDownloader;
import com.dortarix.staging.helper.downloader.SharepointDownloader;
import com.dortarix.staging.helper.downloader.SmbDownloader;
import com.dortarix.staging.helper.downloader.WeTransferDownloader;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;

public class DownloadHelper {

    private static final String TAG = "DownloadHelper";

    /**
     * Built on first use with the Context of that call and then reused, so later calls' Context
     * arguments do not affect which instances are used.
     */
    private static Downloader[] DOWNLOADERS;

    private static Downloader[] getDownloaders(Context context) {
        if (DOWNLOADERS==null) {
            // Order matters: a URL that several downloaders accept goes to the earliest one in
            // this array.
            DOWNLOADERS = new Downloader[] {
                    new GoogleDriveDownloader(context),
                    new OneDriveDownloader(context),
                    new SharepointDownloader(context),
                    new WeTransferDownloader(context),
                    new DropboxDownloader(context),
                    new HttpDownloader(),
                    new FtpDownloader(),
                    new SmbDownloader()
            };
        }
        return DOWNLOADERS;
    }

    /**
     * Returns null when no downloader accepts the URL, which both callers below check for.
     */
    public static Downloader getDownloader(Context context, String url) {
        for (Downloader downloader : getDownloaders(context)) {
            if (downloader.matches(url)) {
                return downloader;
            }
        }
        return null;
    }

    /**
     * A URL that no downloader accepts becomes a CommandException, while an IOException from the
     * chosen downloader passes straight up.
     */
    public static void downloadFile(String url, File outFile, final Command.ProgressCallback callback, Context context) throws IOException, CommandException {
        Downloader d = getDownloader(context, url);
        if (d != null) {
            d.download(url, outFile, callback, context);
        } else {
            throw new CommandException("Unsupported URL format");
        }
    }

    public static String getUrlFile(Context context, String url) {
        Downloader d = getDownloader(context, url);
        if (d != null) {
            return d.getFileName(url);
        } else {
            return null;
        }
    }

    public static class RemoteUrlInfo {
        private Uri uri;
        private String scheme;
        private String server;
        private String username;
        private String password;
        private String folder;
        private String file;
        private int port;

        public RemoteUrlInfo(String url) {
            this(Uri.parse(url));
        }

        public RemoteUrlInfo(Uri uri) {
            this.uri = uri;
            scheme = uri.getScheme();
            server = uri.getHost();
            port = uri.getPort();
            if (port == -1) {
                port = 21;
            }
            folder = uri.getPath();
            file = uri.getLastPathSegment();
            // Keeps the path up to the last segment, including the trailing slash. For example,
            // /pub/dir/file.zip with last segment file.zip gives /pub/dir/. lastIndexOf keeps an
            // earlier occurrence of the same name from cutting the path short.
            if (folder != null && file != null) {
                folder = folder.substring(0, folder.lastIndexOf(file));
            }
            String credentials = uri.getUserInfo();
            username = "";
            password = "";
            // A split limit of 2 keeps colons inside the password, so user:pa:ss gives user and
            // pa:ss. Without user info, both fields stay empty strings; user info with no colon
            // becomes the username only.
            if (credentials != null && credentials.contains(":")) {
                String[] credArray = credentials.split(":", 2);
                username = credArray[0];
                password = credArray[1];
            } else if (credentials != null) {
                username = credentials;
            }
        }

        public String getScheme() {
            return scheme;
        }

        public String getServer() {
            return server;
        }

        public int getPort() {
            return port;
        }

        public String getUsername() {
            return username;
        }

        public String[] getDomainAndUsername() {
            String[] out = {null, getUsername()};
            if (out[1].contains("\\")) {
                String[] pieces = getUsername().split("\\\\");
                out[0] = pieces[0];
                out[1] = pieces[1];
            }
            return out;
        }

        public String getPassword() {
            return password;
        }

        public String getFolder() {
            return folder;
        }

        public String getFile() {
            return file;
        }

        public String getQueryParameter(String key) {
            return uri.getQueryParameter(key);
        }
    }

}
