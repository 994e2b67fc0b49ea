package com.dortarix.staging.helper;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import timber.log.Timber;

/**
 * Installs an APK through a PackageInstaller session, the result is passed to the listener.
 */
public class ApplicationInstaller {

    private static final String TAG = ApplicationInstaller.class.getSimpleName();

    private final Context context;
    private final String action;
    private OnInstalledPackaged onInstalledPackaged;

    public interface OnInstalledPackaged {
        void packageInstalled(String packageName, boolean succeeded, int returnCode, String message);
    }

    public ApplicationInstaller(Context context) {
        this.context = context;
        // This is the base action; installPackage appends the session id, so each install gets its
        // own action.
        this.action = context.getPackageName() + ".INSTALL_RESULT";
    }

    public void setOnInstalledPackaged(OnInstalledPackaged onInstalledPackaged) {
        this.onInstalledPackaged = onInstalledPackaged;
    }

    /**
     * @param flags PackageManager install flags (hidden INSTALL_*), e.g. PackageManager.INSTALL_REPLACE_EXISTING
     */
    public void installPackage(Uri apkFile, int flags) throws InvocationTargetException, IllegalAccessException {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // The flags are OR-ed in, so the bits SessionParams already set are kept.
        params.installFlags |= flags;

        PackageInstaller.Session session = null;
        try {
            int sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);
            try (InputStream in = context.getContentResolver().openInputStream(apkFile);
                 OutputStream out = session.openWrite("base.apk", 0, -1)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // The written bytes are flushed to the session before it is committed.
                session.fsync(out);
            }

            // an action for each session: each receiver gets only the result of its own install
            String sessionAction = action + "." + sessionId;
            // The receiver is registered before commit so it is listening when the result arrives.
            context.registerReceiver(new InstallResultReceiver(), new IntentFilter(sessionAction));
            Intent intent = new Intent(sessionAction).setPackage(context.getPackageName());
            // The session id as request code keeps each session's PendingIntent distinct.
            // FLAG_MUTABLE lets the installer add the status extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(pendingIntent.getIntentSender());
            // This closes only the local handle; commit has already passed the session on.
            session.close();
        } catch (IOException e) {
            Timber.tag(TAG).e(e, "Failed to write %s into the install session", apkFile);
            if (session != null) {
                session.abandon();
            }
            if (onInstalledPackaged != null) {
                onInstalledPackaged.packageInstalled(null, false, PackageInstaller.STATUS_FAILURE, e.getMessage());
            }
        }
    }

    /**
     * Handles the broadcasts of one session and stays registered until a final status arrives.
     */
    private class InstallResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            // A missing status counts as STATUS_FAILURE.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // the installer asks the user to confirm, the final result follows
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
                return;
            }
            // The receiver is removed after the final status, so each receiver reports only once.
            context.unregisterReceiver(this);

            String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Timber.tag(TAG).d("install of %s finished with status %d (%s)", packageName, status, message);
            if (onInstalledPackaged != null) {
                // Success is reported only for STATUS_SUCCESS; any other status is passed on
                // unchanged as the return code.
                onInstalledPackaged.packageInstalled(packageName, status == PackageInstaller.STATUS_SUCCESS, status, message);
            }
        }
    }
}
