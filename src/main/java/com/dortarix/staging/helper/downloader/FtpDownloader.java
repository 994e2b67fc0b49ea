package com.dortarix.staging.helper.downloader;

import android.content.Context;
import android.text.TextUtils;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.DownloadHelper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import timber.log.Timber;

public class FtpDownloader extends Downloader {
    private static final String TAG = "FtpDownloader";

    @Override
    public boolean matches(String url) {
        return url.startsWith("ftp://");
    }

    @Override
    public String getFileName(String url) {
        return new DownloadHelper.RemoteUrlInfo(url).getFile();
    }

    @Override
    public void download(String url, File dest, Command.ProgressCallback progressCallback, Context context) throws IOException, CommandException {
        DownloadHelper.RemoteUrlInfo info = new DownloadHelper.RemoteUrlInfo(url);
        // No separator is inserted between folder and file.
        String path = info.getFolder() + info.getFile();
        // no user in the url: anonymous login
        String username = TextUtils.isEmpty(info.getUsername()) ? "anonymous" : info.getUsername();

        FTPClient ftp = new FTPClient();
        try {
            Timber.tag(TAG).d("Connecting to %s:%d", info.getServer(), info.getPort());
            ftp.connect(info.getServer(), info.getPort());
            if (!ftp.login(username, info.getPassword())) {
                throw new CommandException("FTP login failed for " + username + " on " + info.getServer());
            }
            // Passive mode is set after login and before any data transfer.
            ftp.enterLocalPassiveMode();
            // Binary type keeps the file bytes unchanged by ASCII line-ending conversion.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);

            // SIZE may return null, and then -1 is passed as the length. A non-numeric reply makes
            // parseLong throw NumberFormatException.
            String size = ftp.getSize(path);
            InputStream in = ftp.retrieveFileStream(path);
            if (in == null) {
                throw new IOException(ftp.getReplyString().trim());
            }
            writeToFile(in, dest, size != null ? Long.parseLong(size.trim()) : -1, progressCallback);
            // After retrieveFileStream the transfer must be finished here to read its final reply;
            // false means it failed.
            if (!ftp.completePendingCommand()) {
                throw new IOException(ftp.getReplyString().trim());
            }
            ftp.logout();
        } finally {
            // Disconnect runs on failure too, including a refused login.
            if (ftp.isConnected()) {
                ftp.disconnect();
            }
        }
    }
}
