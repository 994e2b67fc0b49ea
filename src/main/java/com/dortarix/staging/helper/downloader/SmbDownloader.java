/*
 * Downloads files from SMB shares using jCIFS. The URL is parsed into server, folder, file and
 * optional credentials. Authenticated access gets its own context with NTLM credentials. The file
 * is then streamed into the destination with its size used for progress.
 */
package com.dortarix.staging.helper.downloader;

import android.content.Context;
import android.text.TextUtils;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.DownloadHelper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;

import jcifs.CIFSContext;
import jcifs.context.SingletonContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

import timber.log.Timber;

public class SmbDownloader extends Downloader {
    private static final String TAG = "SmbDownloader";

    @Override
    public boolean matches(String url) {
        // Only the smb scheme is claimed, so there is no overlap with the HTTP downloaders.
        return url.startsWith("smb://");
    }

    @Override
    public String getFileName(String url) {
        // The file name is the file part parsed from the URL.
        return new DownloadHelper.RemoteUrlInfo(url).getFile();
    }

    @Override
    public void download(String url, File dest, Command.ProgressCallback progressCallback, Context context) throws IOException, CommandException {
        DownloadHelper.RemoteUrlInfo info = new DownloadHelper.RemoteUrlInfo(url);
        CIFSContext cifsContext = SingletonContext.getInstance();
        // Without a username the shared default context is used as it is, with no credentials
        // added.
        if (!TextUtils.isEmpty(info.getUsername())) {
            // Index 0 holds the domain and index 1 the user name.
            String[] domainAndUsername = info.getDomainAndUsername();
            cifsContext = cifsContext.withCredentials(new NtlmPasswordAuthenticator(domainAndUsername[0], domainAndUsername[1], info.getPassword()));
        }

        // The URL is rebuilt without credentials, since they travel in the context instead.
        String smbUrl = "smb://" + info.getServer() + info.getFolder() + info.getFile();
        Timber.tag(TAG).d("Reading %s", smbUrl);
        // The SmbFile is closed after the copy, and its length drives the progress percentage.
        try (SmbFile smbFile = new SmbFile(smbUrl, cifsContext)) {
            writeToFile(smbFile.getInputStream(), dest, smbFile.length(), progressCallback);
        }
    }
}
