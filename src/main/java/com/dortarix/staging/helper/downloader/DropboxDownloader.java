package com.dortarix.staging.helper.downloader;

import android.content.Context;

import com.dortarix.staging.data.command.Command;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;

import okhttp3.HttpUrl;

public class DropboxDownloader extends HttpDownloader {
    private static final String DROPBOX_LINK_REGEX = "^https://(www\\.)?dropbox\\.com/.*$";

    public DropboxDownloader(Context context) {
        // the share link ends with the file name, nothing to look up
    }

    @Override
    public boolean matches(String url) {
        return url.matches(DROPBOX_LINK_REGEX);
    }

    @Override
    public void download(String url, File dest, Command.ProgressCallback progressCallback, Context context) throws IOException, CommandException {
        // dl=1 makes the share link deliver the file instead of the preview page
        String directUrl = HttpUrl.get(url).newBuilder().setQueryParameter("dl", "1").build().toString();
        super.download(directUrl, dest, progressCallback, context);
    }
}
