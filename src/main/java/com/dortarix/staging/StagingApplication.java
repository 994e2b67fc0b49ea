/*
 * Sets up process-wide crash capture and logging when the application starts. onCreate installs an
 * uncaught-exception handler that writes each crash's stack trace to a timestamped file and then
 * hands the crash to the handler that was in place before. It always plants a logcat tree, and
 * plants a file tree only when the stored debug_logfile level is at least Log.VERBOSE. Both trees'
 * files go into a "logs" directory under the app's external files directory.
 */
package com.dortarix.staging;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.dortarix.developertools.deviceapi.DeviceApi;
import com.dortarix.staging.helper.Helper;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

import timber.log.Timber;

public class StagingApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        Helper.initializeFabric(this);

        // Setup custom uncaught exception handler that writes crashes to a file
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            // The new handler's constructor captures whatever handler is installed at this moment.
            // The instanceof check avoids wrapping an existing CustomExceptionHandler inside
            // another one.
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        }

        Timber.plant(new Timber.DebugTree());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored value is an android.util.Log priority. The default 0 is below Log.VERBOSE
        // (2), so file logging stays off unless the preference has been set.
        int logLevel = sharedPreferences.getInt("debug_logfile", 0);

        if (logLevel >= Log.VERBOSE) {
            Timber.plant(new FileLoggingTree(logLevel));

            DeviceApi deviceApi = DeviceApi.get(this);
            Timber.tag("Logging").i("Started logging with level %s on device %s(%s) with %s", logLevel, deviceApi.getName(), deviceApi.getDeviceKey(), deviceApi.getClass());
        }
    }

    private class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

        private final Thread.UncaughtExceptionHandler defaultUEH;

        CustomExceptionHandler() {
            // This is read before the handler is installed, so it holds the previous handler,
            // which receives each crash after the file is written.
            defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {

            // Construct stacktrace
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            String stacktrace = writer.toString();
            printWriter.close();

            // Write stacktrace to file
            writeToFile(stacktrace);

            // Handle the crash normally
            defaultUEH.uncaughtException(t, e);
        }

        /**
         * Write exception stacktrace to file in dedicated directory.
         *
         * @param currentStacktrace Stacktrace as string
         */
        private void writeToFile(String currentStacktrace) {
            try {
                File dir = new File(getExternalFilesDir(null), "logs");
                dir.mkdirs();

                // The timestamp runs to the second, with kk giving hours 1-24, and is followed by
                // a .STACKTRACE extension.
                String logfileName = DateFormat.format("yyyyMMdd_kkmmss", Calendar.getInstance().getTime()) + ".STACKTRACE";
                File file = new File(dir, logfileName);
                FileWriter writer = new FileWriter(file);
                writer.append(currentStacktrace);
                writer.flush();
                writer.close();
            } catch (Exception e) {
                // A write failure is only logged, so the crash still reaches the previous handler.
                Timber.tag("ExceptionHandler").e(e);
            }
        }
    }

    /**
     * A Timber tree that appends messages at or above a chosen priority to one text file, with the
     * stack trace of any attached throwable.
     */
    private class FileLoggingTree extends Timber.DebugTree {

        private final String LOG_TAG = FileLoggingTree.class.getSimpleName();

        private final File file;
        private final int minPriority;

        /**
         * The file name is fixed here, so every message logged through this tree in one process
         * lands in the same file.
         */
        public FileLoggingTree(int minPriority) {
            this.minPriority = minPriority;

            File dir = new File(getExternalFilesDir(null), "logs");
            dir.mkdirs();

            String logfileName = DateFormat.format("yyyyMMdd_kkmmss", Calendar.getInstance().getTime()) + ".txt";
            this.file = new File(dir, logfileName);
        }

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // With minPriority set to Log.DEBUG (3), VERBOSE (2) calls are dropped here and DEBUG
            // or higher calls are written.
            if (priority < minPriority) {
                return;
            }

            try {
                String stackTrace = null;
                if (null != t) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    t.printStackTrace(pw);
                    stackTrace = sw.toString();
                    pw.close();
                }

                if (null != file) {
                    // The file is opened in append mode for each message and closed by
                    // try-with-resources, so no file handle is held between calls.
                    try (FileWriter fileWriter = new FileWriter(file, true)) {

                        fileWriter.append(DateFormat.format("yyyy-MM-dd kk:mm:ss", Calendar.getInstance().getTime()))
                                .append(": ")
                                .append("[").append(tag).append("] ")
                                .append(message);

                        if (stackTrace != null) {
                            fileWriter.append("\nSTACKTRACE\n").append(stackTrace).append("\n");
                        }
                        fileWriter.append("\n");

                        fileWriter.flush();
                    }
                }
            } catch (Exception e) {
                // Log is used directly here instead of Timber, because logging through Timber
                // would route the message back into this tree.
                Log.e(LOG_TAG, "Error while logging into file : " + e);
            }
        }

        @Override
        protected String createStackElementTag(StackTraceElement element) {
            // Appends the source line number to the class-based tag, so a tag such as MainActivity
            // becomes "MainActivity - 42".
            return super.createStackElementTag(element) + " - " + element.getLineNumber();
        }
    }
}
