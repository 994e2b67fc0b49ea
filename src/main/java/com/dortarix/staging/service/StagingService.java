/*
 * Runs a batch of encoded command strings inside an Android service and reports what happens to
 * one remote callback. The binder stub lets a client set flags, commands and the callback, start
 * or cancel a run, and query progress; each of these calls goes straight to the service's own
 * method. execute turns each string into a Command through CommandFactory, puts a self-update
 * command first when a flag asks for it, then runs the commands in order and collects failures as
 * NamedException entries. The callback must be set before execute, because every report goes to it
 * with no null check. Activity results are stored in default shared preferences under a key built
 * from the request code.
 */
package com.dortarix.staging.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;
import com.dortarix.stagingsdk.service.IStagingService;
import com.dortarix.stagingsdk.service.IStagingServiceCallback;
import com.dortarix.stagingsdk.service.NamedException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import timber.log.Timber;

public class StagingService extends Service {

    /**
     * Remote listener that receives error, per-command progress, global progress, completion,
     * added-command and activity-start events. It is set over the binder and used directly
     * throughout execute.
     */
    private IStagingServiceCallback callback;
    /**
     * Raw encoded command strings. Each one is parsed by CommandFactory, and strings it does not
     * recognise are dropped rather than failing the run.
     */
    private String commands[];
    /**
     * Bitmask read only by execute. The bits tested are FLAG_GLOBAL_UPDATE, which puts a
     * self-update command first, and FLAG_GLOBAL_CONTINUE_ON_ERROR, which keeps the loop going
     * after a command fails.
     */
    private int flags;

    /**
     * Index of the command now running. getCurrent reports it, and the progress callback uses it
     * to choose which command's status to update.
     */
    private int currentIndex;
    /**
     * Rebuilt on each execute. Commands may insert more commands into it during a run, so its
     * size, and therefore getTotal, can grow while the loop is running.
     */
    private ArrayList<Command> commandList = new ArrayList<>();
    /**
     * Cleared at the start of each execute. It then holds either one "setup" entry or one entry
     * per failed command, named after that command.
     */
    private List<NamedException> exceptions = new ArrayList<>();
    /**
     * cancel may arrive on a different binder thread from the one running execute. volatile makes
     * the new value visible to the loop's check.
     */
    private volatile boolean cancelled;

    /**
     * Returns the live list held in the field, so a later execute clears the same list a caller
     * may still be holding.
     */
    public List<NamedException> getExceptions() {
        return exceptions;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Timber.tag("StagingService").d("onBind. Return " + mBinder.getClass().toString());
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.tag("StagingService").d("onStartCommand");
        // START_NOT_STICKY means the system does not recreate the service on its own if it is
        // killed after being started.
        return START_NOT_STICKY;
    }

    public void setCallback(IStagingServiceCallback callback) {
        this.callback = callback;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setCommands(String[] commands) {
        this.commands = commands;
    }

    public int getCurrent() {
        return currentIndex;
    }

    /**
     * Counts parsed commands, including any inserted during the run and excluding skipped unknown
     * strings, so it can differ from the number of strings supplied.
     */
    public int getTotal() {
        return commandList.size();
    }

    private boolean isCancelled() {
        return cancelled;
    }

    /**
     * Only sets the flag. The loop checks it before each command starts, so this method does not
     * interrupt a command that is already running.
     */
    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Stores resultCode under "is_finished_" plus the request code; for example, request 5 uses
     * the key "is_finished_5". commit writes synchronously, so the value is in place when this
     * returns.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.tag("IntentCommand").d("onActivityResult for " + requestCode + " with " + resultCode);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putInt("is_finished_" + requestCode, resultCode).commit();
    }

    public void execute(String[] commands) {
        this.commands = commands;
        execute();
    }

    /**
     * Runs the whole batch synchronously on the calling thread in three phases: reset and build
     * the command list, run each command with a progress callback, then report completion. Any
     * setup failure ends the run before any command executes.
     */
    public void execute() {
        Helper.clearLocalFolders(this);
        // Resetting the list, the errors and the cancel flag means a repeated execute does not
        // carry state over from the previous run.
        commandList.clear();
        exceptions.clear();
        cancelled = false;
        CommandFactory commandFactory = new CommandFactory(this);
        try {
            // The test requires every bit of FLAG_GLOBAL_UPDATE to be set. The self-update command
            // is built from JSON and added before the caller's commands, so it runs first.
            if ((flags & Command.FLAG_GLOBAL_UPDATE) == Command.FLAG_GLOBAL_UPDATE) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("cmd", "self-update");
                commandList.add(commandFactory.createCommand(jsonObject));
            }
            // Only CommandNotFoundException is skipped here. Any other exception from
            // createCommand falls to the outer catch and aborts the whole setup.
            for (String command : commands) {
                try {
                    commandList.add(commandFactory.createCommand(command));
                } catch (CommandNotFoundException e) {
                    // ignore unknown commands
                }
            }
        } catch (Exception e) {
            Timber.tag("Execute").e(e, "Setup-Error");
            // A setup error is recorded as "setup" and reported through onError. The method then
            // returns without running any command.
            exceptions.add(new NamedException("setup", e));
            try {
                callback.onError();
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
            return;
        }

        // The count is refreshed after every step, so commands inserted during the run extend this
        // loop.
        int commandsCount = commandList.size();
        for (int i = 0; i < commandsCount; i++) {
            currentIndex = i;
            try {
                // Throwing sends cancellation through the normal error path. The check at the stop
                // decision then forces the run to end even when continue-on-error is set.
                if (isCancelled()) {
                    throw new Exception("Stopped by user");
                }

                commandList.get(i).execute(i, new Command.ProgressCallback() {
                    @Override
                    public void onProgress(int progress, String message, String subTitle) {
                        try {
                            // The anonymous class reads the currentIndex field, because it cannot
                            // capture the changing loop variable i. An index outside the list is
                            // ignored.
                            commandList.get(currentIndex).setStatus(progress, message, subTitle);
                        } catch (IndexOutOfBoundsException e) {
                            // intentionally fail silent
                        }
                        try {
                            callback.onCommandProgress(progress, message, subTitle);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void startActivityForResult(Intent intent, int requestCode) {
                        try {
                            // The callback's owner starts the activity. Its result is expected
                            // back through setActivityResult, which stores it in preferences under
                            // the request code.
                            callback.startActivityForResult(intent, requestCode);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void insertCommands(int index, final ArrayList<Command> commands) {
                        // Inserting at an index after i makes the new commands run later in this
                        // same loop. For example, with 3 commands, inserting 2 at index 1 while i
                        // is 0 gives a size of 5, and the loop then runs the two new commands at i
                        // 1 and 2 before the original ones.
                        commandList.addAll(index, commands);
                        try {
                            callback.onCommandsAdded(index, getTotal());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void addResultFlag(String flag) {

                    }
                });
            } catch (Exception e) {
                Timber.tag("Execute").e(e, "Command-Error");
                // The failed command is marked complete at 100 with the title "Error" and the
                // exception's simple class name as the subtitle.
                commandList.get(i).setStatus(100, "Error", e.getClass().getSimpleName());
                exceptions.add(new NamedException(commandList.get(i).getName(), e));
                // CommandException failures are not sent to Crashlytics; every other exception is
                // recorded there.
                if (!(e instanceof CommandException)) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // The run stops unless continue-on-error is set, and cancellation always stops it.
                // With the flag set, a failure at i equal to 1 is recorded and the loop moves on
                // to i equal to 2.
                if ((flags & Command.FLAG_GLOBAL_CONTINUE_ON_ERROR) != Command.FLAG_GLOBAL_CONTINUE_ON_ERROR || isCancelled()) {
                    Timber.tag("Execute").w("stopping with error");
                    try {
                        callback.onError();
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                    }
                    Helper.clearLocalFolders(StagingService.this);
                    return;
                }
            }
            commandsCount = commandList.size();
            Timber.tag("Execute").d("after loop: " + (i + 1) + "/" + commandsCount);
            try {
                // The percentage is rounded up. With 3 commands, step 1 reports ceil(33.3), which
                // is 34, and the last step reports 100.
                callback.onGlobalProgress((int) Math.ceil((i + 1) * 100.0 / commandsCount), "Executing commands...", (i + 1) + " / " + commandsCount);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        Helper.clearLocalFolders(this);
        // Blocks the executing thread for 200 ms after the folders are cleared and before
        // onCompleted is sent.
        SystemClock.sleep(200);
        try {
            callback.onCompleted(getTotal());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same "is_finished_" key format as onActivityResult, but is reachable from a
     * remote client through the binder.
     */
    public void setActivityResult(int requestCode, int resultCode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putInt("is_finished_" + requestCode, resultCode).commit();
    }

    /**
     * Binder returned from onBind. Every method delegates to the outer service and adds no logic.
     * Because a proxy's execute call is a synchronous transaction, the remote caller stays blocked
     * until the whole batch finishes.
     */
    private final IStagingService.Stub mBinder = new IStagingService.Stub() {

        @Override
        public void setFlags(int flags) {
            StagingService.this.setFlags(flags);
        }

        @Override
        public void setCommands(String[] commands) {
            StagingService.this.setCommands(commands);
        }

        @Override
        public void execute() {
            StagingService.this.execute();
        }

        @Override
        public void cancel() {
            StagingService.this.cancel();
        }

        @Override
        public int getCurrent() {
            return StagingService.this.getCurrent();
        }

        @Override
        public int getTotal() {
            return StagingService.this.getTotal();
        }

        @Override
        public List<NamedException> getExceptions() {
            return StagingService.this.getExceptions();
        }

        @Override
        public void setCallback(IStagingServiceCallback callback) {
            StagingService.this.setCallback(callback);
        }

        @Override
        public void setActivityResult(int requestCode, int resultCode) {
            StagingService.this.setActivityResult(requestCode, resultCode);
        }

        @Override
        public String[] getServiceCapabilities() throws RemoteException {
            // Reports the one optional method name this service supports, which a client can check
            // before calling it.
            return new String[]{"setActivityResult"};
        }
    };


}
