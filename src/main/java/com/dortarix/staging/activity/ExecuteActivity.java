/*
 * Runs a batch of commands given as one separator-joined string in the "raw" intent extra, guarded
 * by an integer flag mask in "flags". onCreate starts PreCheckTask, which clears local folders and
 * tests the network, Wi-Fi and charging conditions the flags ask for. If they pass, it starts
 * ExecuteTask; if not, it shows an error dialog that closes the screen. ExecuteTask builds the
 * commands into a list adapter and runs them one by one, reporting progress to the arc view and
 * the list. It then passes the flags, the collected errors and the result flags to
 * CompletedActivity. currentTask always points at the task now running, so the cancel dialog can
 * stop it.
 */
package com.dortarix.staging.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dortarix.staging.R;
import com.dortarix.staging.adapter.CommandListAdapter;
import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.helper.Constants;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

import timber.log.Timber;

public class ExecuteActivity extends BaseNfcActivity {

    private static final String TAG  = "ExecuteActivity";

    /**
     * Overall progress from 0 to 100; the bottom text shows either a "done / total" count or a
     * placeholder.
     */
    ArcProgress arcProgress;

    /**
     * Holds PreCheckTask first, then ExecuteTask. It is set to null when ExecuteTask posts its
     * result or when the precheck fails.
     */
    AsyncTask currentTask;
    /**
     * Flag mask from the intent. When the extra is missing it is 0, which asks for no precheck
     * conditions and sets no global option.
     */
    int flags;
    /**
     * Command list from the intent, passed unchanged to ExecuteTask once the precheck passes.
     */
    String raw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.getBoolean("debug_commands", false);

        // Keeps the display on while this window is shown, for the whole length of a run.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_execute);

        arcProgress = findViewById(R.id.progressOveral);
        arcProgress.setBottomText("...");
        arcProgress.setMax(100);
        arcProgress.setProgress(0);

        flags = getIntent().getIntExtra("flags", 0);
        raw = getIntent().getStringExtra("raw");

        // The precheck runs first, and its onPostExecute chains into ExecuteTask, so commands
        // never start before the flag conditions are checked.
        currentTask = new PreCheckTask(this).execute(flags);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Timber.tag("IntentCommand").d("onActivityResult for " + requestCode + " with " + resultCode);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // commit() writes the result code at once, under a key that includes the request code.
        // Each request a command starts through startActivityForResult gets its own entry, for
        // example "is_finished_7".
        preferences.edit().putInt("is_finished_"+requestCode, resultCode).commit();

    }

    @Override
    public void onTagDiscovered(Tag tag) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and sent to the cancel confirmation, so the run can't be left without
        // confirming.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            onCancelClick(null);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Accepts a null view, as onKeyDown passes one; the view is never read.
     */
    public void onCancelClick(View view) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_cancel)
                .setMessage(R.string.execute_cancel_progress)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentTask != null){
                            // cancel(true) sets the cancelled state and interrupts the worker
                            // thread. ExecuteTask checks isCancelled only before each command, so
                            // a command already running goes on unless it reacts to the interrupt.
                            currentTask.cancel(true);
                        }
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * strings[0] is the raw command list and strings[1] the flag mask as a decimal string. Each
     * progress update is a string array whose first element is "0" for overall progress or "1" for
     * a list refresh.
     */
    private class ExecuteTask extends AsyncTask<String, String, Boolean> {
        private CommandListAdapter adapter;
        private Context context;
        /**
         * Gathers one entry per failure, named after the failing command or "setup". They are
         * turned into the error text for CompletedActivity.
         */
        private List<NamedException> exceptions = new ArrayList<>();
        SharedPreferences preferences;

        /**
         * Filled by commands through addResultFlag and passed on as the "result_flags" extra.
         */
        ArrayList<String> resultFlags = new ArrayList<>();
        /**
         * Index of the command now running; used to scroll the list and to work out progress after
         * an insert.
         */
        private int position = 0;
        /**
         * Shadows the activity's flags and is parsed from strings[1] in doInBackground.
         */
        private int flags = 0;

        ExecuteTask(Context context){
            this.context = context;
            this.adapter = new CommandListAdapter(this.context);
            preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ListView listView = findViewById(R.id.listView);
            listView.setAdapter(this.adapter);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // Removes the keys written at the start of doInBackground, so they exist only while a
            // run is in progress.
            preferences.edit().remove("command_data").remove("command_flags").commit();

            findViewById(R.id.listView).setVisibility(View.INVISIBLE);
            ExecuteActivity.this.currentTask = null;

            Intent intent = new Intent(ExecuteActivity.this, CompletedActivity.class);
            intent.putExtra("flags", flags);
            // Each error adds "[name]\nmessage\n\n", so a setup failure gives "[setup]\n" followed
            // by the exception message.
            if(exceptions.size()>0){
                StringBuilder sb = new StringBuilder();
                for (NamedException e : exceptions){
                    sb.append("[");
                    sb.append(e.getName());
                    sb.append("]\n");
                    sb.append(e.getException().getMessage());
                    sb.append("\n\n");
                }
                intent.putExtra("has_errors", true);
                intent.putExtra("errors", sb.toString());
            }
            intent.putStringArrayListExtra("result_flags", resultFlags);

            // Short pause on the UI thread before switching screens.
            SystemClock.sleep(200);

            startActivity(intent);
            finish();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            Timber.tag(TAG).d("onProgressUpdate: %s", Arrays.toString(values));
            // For "0", values[1] is the percentage and values[3] the count text; values[2] is not
            // read here. For "1", only the first element matters, so publishProgress("1") with no
            // other values is enough.
            if(values[0].equals("0")){
                arcProgress.setProgress(Integer.valueOf(values[1]));
                arcProgress.setBottomText(values[3]);
            } else if (values[0].equals("1")){
                adapter.notifyDataSetChanged();
            }

            ListView listView = findViewById(R.id.listView);
            // Scrolls one past the running command, so the next entry stays in view.
            listView.smoothScrollToPosition(position + 1);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Saves the list and flags with commit() before any parsing, and onPostExecute removes
            // them.
            preferences.edit().putString("command_data", strings[0])
                    .putString("command_flags", strings[1])
                    .commit();

            flags = Integer.valueOf(strings[1]);

            String rawList = strings[0];
            // String.split treats the separator as a regular expression and drops trailing empty
            // parts.
            String[] commands = rawList.split(Constants.COMMAND_SEPARATOR);
            CommandFactory commandFactory = new CommandFactory(context);

            // the try/catch fully covers the setup code. any exception is a setup exception
            try {
                // With the update flag set, a "self-update" command is added before every command
                // from the list.
                if((flags & Command.FLAG_GLOBAL_UPDATE) == Command.FLAG_GLOBAL_UPDATE) {

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("cmd", "self-update");
                    adapter.add(commandFactory.createCommand(jsonObject));

                }

                for (String rawCmd : commands) {

                    Command command;
                    try {
                        command = commandFactory.createCommand(rawCmd);
                        adapter.add(command);
                    } catch (CommandNotFoundException e) {
                        continue;
                    }
                }
            } catch (Exception e){
                // Any setup failure ends the task before a single command runs. onPostExecute
                // still reports it as "setup".
                Timber.tag("Execute").e(e, "Setup-Error");
                exceptions.add(new NamedException("setup", e));
                return null;
            }

            // getCount() is read on every pass, so commands added by insertCommands while running
            // are run in this loop as well.
            for (int i = 0; i < adapter.getCount() ; i++) {
                position = i;
                publishProgress("1");
                try {

                    // Cancellation becomes an ordinary failure. Because isCancelled() is then
                    // true, the stop branch below is taken even when continue-on-error is set.
                    if(isCancelled()){
                        throw new Exception("Stopped by user");
                    }

                    final int finalI = i;
                    // Called on the worker thread with the command's index and a callback that
                    // links it to the list, the activity and the result flags.
                    adapter.getItem(i).execute(i, new Command.ProgressCallback() {
                        @Override
                        public void onProgress(int progress, String status, String items) {
                            // Stores the status on the item, then asks the UI thread to refresh
                            // the list.
                            adapter.getItem(finalI).setStatus(progress, status, items);
                            publishProgress("1", String.valueOf(progress), status, items);
                        }

                        @Override
                        public void startActivityForResult(Intent intent, int requestCode) {
                            // Starts the activity from the UI-side activity; its result code comes
                            // back through onActivityResult into shared preferences.
                            ExecuteActivity.this.startActivityForResult(intent, requestCode);
                        }

                        @Override
                        public void insertCommands(final int index, final ArrayList<Command> list) {
                            // the run goes on only after the list holds the inserted commands
                            final CountDownLatch inserted = new CountDownLatch(1);
                            // The list is changed on the UI thread, and the latch makes the worker
                            // wait until this has happened. Example: position 2, list grown to 10
                            // gives before 3 and ceil(300 / 10) = 30 percent.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.getItemList().addAll(index, list);
                                    adapter.notifyDataSetChanged();
                                    int before = position + 1;
                                    int max = adapter.getCount();

                                    Timber.tag("Execute::insertCommands").d("after insert: " + before + "/" + max);
                                    int percentage = (int) Math.ceil((before * 100.0) / max);
                                    ExecuteTask.this.publishProgress("0", String.valueOf(percentage), "Executing commands...", before + " / " + max);
                                    inserted.countDown();
                                }
                            });
                            boolean interrupted = false;
                            // Waits again after an interrupt, so the method never returns before
                            // the insert is done. The interrupt is recorded and restored below.
                            while (inserted.getCount() > 0) {
                                try {
                                    inserted.await();
                                } catch (InterruptedException e) {
                                    Timber.tag("Execute::insertCommands").w(e, "interrupted");
                                    interrupted = true;
                                }
                            }
                            if (interrupted) {
                                // Restores the interrupt status that await() cleared, so a
                                // cancel(true) is not lost.
                                Thread.currentThread().interrupt();
                            }
                        }

                        @Override
                        public void addResultFlag(String flag){
                            resultFlags.add(flag);
                        }
                    });
                } catch (Exception e){
                    Timber.tag("Execute").e(e, "Command-Error");
                    // Marks the failing item as finished, with "Error" and the exception's class
                    // name.
                    adapter.getItem(i).setStatus(100, "Error", e.getClass().getSimpleName());
                    exceptions.add(new NamedException(adapter.getItem(i).getName(), e));

                    // CommandException failures are logged and listed but not sent to Crashlytics;
                    // any other exception is recorded there.
                    if(!(e instanceof CommandException)){
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    // Stops unless the continue-on-error flag is set, and always stops after a
                    // cancel. Example: the second of four commands fails, so before is 2 and the
                    // arc shows 50 percent with "2 / 4".
                    if((flags & Command.FLAG_GLOBAL_CONTINUE_ON_ERROR) != Command.FLAG_GLOBAL_CONTINUE_ON_ERROR || isCancelled()) {
                        Timber.tag("Execute").w("stopping with error");

                        // set error
                        int before = i + 1;
                        int max = adapter.getCount();
                        int percentage = (int) Math.ceil((before * 100.0) / max);
                        publishProgress("0", String.valueOf(percentage), "Error!", before + " / " + max);
                        publishProgress("1", String.valueOf(0), "Error!", "Stopped!");
                        // Local folders are cleared on this stop path as well as after a full run.
                        Helper.clearLocalFolders(context);
                        return null;
                    }
                }

                // update progress
                int before = i + 1;
                int max = adapter.getCount();

                Timber.tag("Execute").d("after execute: " + before + "/" + max);
                int percentage = (int) Math.ceil((before * 100.0) / max);
                publishProgress("0", String.valueOf(percentage), "Executing commands...", before + " / " + max);
                // 200 ms pause after each command, counting failed ones that go on under
                // continue-on-error.
                SystemClock.sleep(200);

            }

            Helper.clearLocalFolders(context);

            // set done status
            int max = adapter.getCount();
            // Reached after a full loop, even when errors were skipped under continue-on-error, so
            // the arc shows 100 and "All done" even in that case.
            publishProgress("0", String.valueOf(100), "All done", max + " / " + max);
            publishProgress("1", String.valueOf(100), "All done", "");

            SystemClock.sleep(500);

            return null;
        }

        /**
         * Pairs a label with its exception, so the error text can say which command or phase
         * failed.
         */
        private class NamedException {
            Exception exception;
            String name;

            NamedException(String name, Exception e){
                this.name = name;
                this.exception = e;
            }

            public String getName() {
                return name;
            }

            public Exception getException() {
                return exception;
            }
        }
    }

    /**
     * Runs the flag checks off the UI thread behind a blocking spinner. Its result decides whether
     * ExecuteTask starts.
     */
    private class PreCheckTask extends AsyncTask<Integer, String, Boolean>{
        Activity activity;
        android.app.AlertDialog progressDialog;
        Exception exception = null;

        PreCheckTask(Activity activity){
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so the user can't dismiss it while the checks run.
            progressDialog = new SpotsDialog.Builder()
                    .setContext(activity)
                    .setMessage(R.string.dialog_please_wait)
                    .setCancelable(false)
                    .build();

            progressDialog.show();
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            super.onCancelled(aBoolean);
            // A cancelled task gets onCancelled instead of onPostExecute, so the spinner must also
            // be closed here.
            progressDialog.cancel();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressDialog.cancel();

            // The result is true only when testFlags returned normally. Any exception gives false,
            // with the exception kept for the message.
            if(aBoolean){
                // The count is the number of raw segments. It can differ from the list ExecuteTask
                // builds, which skips unknown commands and may add a self-update.
                String[] cmds = raw.split(Constants.COMMAND_SEPARATOR);
                arcProgress.setBottomText("0 / " + cmds.length);

                // Flags go over as a decimal string and are parsed back in
                // ExecuteTask.doInBackground.
                currentTask = new ExecuteTask(activity).execute(raw, String.valueOf(flags));
            } else {
                currentTask = null;
                // Adds the message of the failed check, which names the condition that was not
                // met.
                String errorString = getString(R.string.execute_precheck_failed);
                if (null != exception){
                    errorString += "\n\n" + exception.getMessage();
                }

                new AlertDialog.Builder(activity)
                        .setTitle(R.string.title_error)
                        .setMessage(errorString)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ExecuteActivity.this.finish();
                            }
                        })
                        .show();
            }

        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            // Clears local folders before any command runs. ExecuteTask clears them again when it
            // ends.
            Helper.clearLocalFolders(ExecuteActivity.this);
            int tmpFlags = integers[0];
            // Holds the spinner on screen for at least half a second.
            SystemClock.sleep(500);
            try {
                return testFlags(tmpFlags);
            }catch (Exception e){
                exception = e;
                return false;
            }

        }

        /**
         * Checks run in the order internet, Wi-Fi, charging, and the first failure throws, so only
         * that condition is reported. Example: update plus charging also forces the internet
         * check, which runs first.
         */
        private boolean testFlags(int flags) throws Exception{
            if((flags & Command.FLAG_GLOBAL_UPDATE) == Command.FLAG_GLOBAL_UPDATE){
                Timber.tag("Execute::Precheck").d("testFlags: FLAG_GLOBAL_UPDATE");
                // Changes only the local copy; the flags passed on to ExecuteTask keep their own
                // value.
                flags = flags | Command.FLAG_GLOBAL_INTERNET;
            }
            if((flags & Command.FLAG_GLOBAL_INTERNET)==Command.FLAG_GLOBAL_INTERNET){
                Timber.tag("Execute::Precheck").d("testFlags: FLAG_GLOBAL_INTERNET");
                boolean hasPassed = isNetworkAvailable(false);

                if(!hasPassed){
                    throw new Exception(getString(R.string.execute_precheck_error_internet));
                }
            }
            if((flags & Command.FLAG_GLOBAL_WIFI)==Command.FLAG_GLOBAL_WIFI){
                Timber.tag("Execute::Precheck").d("testFlags: FLAG_GLOBAL_WIFI");
                boolean hasPassed = isNetworkAvailable(true);

                if(!hasPassed){
                    throw new Exception(getString(R.string.execute_precheck_error_wifi));
                }
            }
            if((flags & Command.FLAG_GLOBAL_CHARGING)==Command.FLAG_GLOBAL_CHARGING){
                Timber.tag("Execute::Precheck").d("testFlags: FLAG_GLOBAL_CHARGING");
                boolean hasPassed = isConnected();

                if(!hasPassed){
                    throw new Exception(getString(R.string.execute_precheck_error_charging));
                }
            }
            return true;
        }

        /**
         * Returns false when there is no connectivity service or no active network. With
         * checkWifi, the active network must also be of Wi-Fi type.
         */
        private boolean isNetworkAvailable(boolean checkWifi) {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            if(null == connectivityManager){
                return false;
            }

            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

            if(null == activeNetworkInfo){
                return false;
            }

            boolean isConnected = activeNetworkInfo.isConnected();

            if(checkWifi){
                isConnected &= activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            }

            return isConnected;
        }

        private boolean isConnected() {
            // With a null receiver this registers nothing and returns the last sticky battery
            // broadcast, or null if there is none.
            Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            if(null == intent){
                return false;
            }

            // A missing extra gives -1 and 0 means unplugged, so both count as not charging; only
            // AC, USB or wireless passes.
            int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            return plugType == BatteryManager.BATTERY_PLUGGED_AC
                    || plugType == BatteryManager.BATTERY_PLUGGED_USB
                    || plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        }
    }

}
