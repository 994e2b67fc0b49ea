package com.dortarix.staging.data.command.subcommand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.example.iscandemo.iScanInterface;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.Constants;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;

import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Starts an activity (type "n") or sends a broadcast (type "a") built from "value". Any other type
 * does nothing. Typed extras come from the raw JSON or, failing that, from separator-delimited
 * fields.
 */
public class IntentCommand extends Command {

    private static final String TAG = IntentCommand.class.getSimpleName();

    public IntentCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int index, ProgressCallback callback) throws CommandException {
        Intent intent = null;
        if (parameters.getString("type").equals("a")) {
            intent = new Intent(parameters.getString("value"));
        } else if (parameters.getString("type").equals("n")) {
            intent = new Intent();

            if (parameters.getString("value").contains("/")) {
                // Contains a slash, assume a Component
                String[] parts = parameters.getString("value").split("/");
                if (parts.length >= 2) {
                    intent.setClassName(parts[0], parts[1]);
                } else {
                    // Only found package name
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(parts[0]);
                    if (launchIntent == null) {
                        throw new CommandException("Failed to find launch intent for " + parts[0]);
                    }
                    intent.setComponent(launchIntent.getComponent());
                }
            } else {
                // Treat as action
                intent.setAction(parameters.getString("value"));
            }
        }

        // No extras are added unless "extras" is positive. JSON is tried first; a JSONException
        // switches to the delimited format.
        if (intent != null && parameters.getInt("extras") > 0) {
            try {
                addIntentExtras(intent, parameters.getRaw(), parameters.getInt("extras"));
            } catch (JSONException je) {
                int numberOfExtras = parameters.getInt("extras");
                String raw = parameters.getRaw();
                // Try to parse as "~" separated fields: type, value, extras, then triplets of extra type, name, value
                String[] parts = raw.split(Constants.PARAMETER_SEPARATOR);
                // Three leading fields, then a type, name and value per extra. For example, 2
                // extras need 2*3+3 = 9 fields.
                if (parts.length != numberOfExtras * 3 + 3) {
                    throw new CommandException("Error parsing extras from text. Must have " + (numberOfExtras * 3 + 3) + " fields but found " + parts.length);
                }

                // Create a json object from the parts. This can then be turned into the existing addIntentExtras to keep that logic only in one function
                try {
                    JSONObject data = new JSONObject();
                    data.put("cmd", "intent");
                    data.put("type", Helper.paramCleanup(parts[0]));
                    data.put("value", Helper.paramCleanup(parts[1]));
                    data.put("extras", Helper.paramCleanup(parts[2]));
                    int counter = 0;
                    for (int i = 3; i < parts.length; i += 3) {
                        // Builds the same e{n}t, e{n}k, e{n}v keys that the JSON format uses, so
                        // addIntentExtras handles both formats.
                        data.put("e" + counter + "t", parts[i]);
                        data.put("e" + counter + "k", parts[i + 1]);
                        parts[i + 2] = String.valueOf(Helper.paramCleanup(parts[i + 2]));
                        // An unknown type code stores no value. addIntentExtras then fails on the
                        // missing key, which ends in a CommandException.
                        switch (parts[i]) {
                            case "z":
                                data.put("e" + counter + "v", Boolean.valueOf(parts[i + 2]));
                                break;
                            case "i":
                                data.put("e" + counter + "v", Integer.valueOf(parts[i + 2]));
                                break;
                            case "l":
                                data.put("e" + counter + "v", Long.valueOf(parts[i + 2]));
                                break;
                            case "f":
                                data.put("e" + counter + "v", Float.valueOf(parts[i + 2]));
                                break;
                            case "s":
                                data.put("e" + counter + "v", parts[i + 2]);
                                break;
                        }
                        counter++;
                    }

                    addIntentExtras(intent, data.toString(), numberOfExtras);

                } catch (JSONException | NumberFormatException je2) {
                    throw new CommandException("Error parsing extras from custom json");
                }
            }
        }

        if (intent != null) {
            publishProgress(callback, -1, "Starting intent", "");

            if (parameters.getString("type").equals("n")) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SystemClock.sleep(500);

                // The request code lies between 0 and 65534. The -5 stored under it marks "no
                // result yet".
                int requestCode = new Random().nextInt(65535);

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                sp.edit().putInt("is_finished_" + requestCode, -5).commit();

                if (callback != null) {
                    callback.startActivityForResult(intent, requestCode);
                }

                // Wait until the started activity reports a result
                while (sp.getInt("is_finished_" + requestCode, -5) == -5) {
                    SystemClock.sleep(500);
                }

                SystemClock.sleep(200);

            } else if (parameters.getString("type").equals("a")) {
                // This action first goes through iScanInterface. If the class is missing or the
                // call throws, the intent is sent as a broadcast instead. Defaults are -1 for
                // "symbologies" and true for "enable".
                if ("android.intent.action.ENABLESYMBOLOGIES".equals(intent.getAction())) {

                    try {
                        iScanInterface iScan = new iScanInterface(context);
                        iScan.setBarcodeEnable(intent.getIntExtra("symbologies", -1), intent.getBooleanExtra("enable", true));

                        publishProgress(callback, 100, "BarcodeEnable called", "Done");
                        return;
                    } catch (Exception | NoClassDefFoundError e) {
                        // continue
                        Timber.tag(TAG).w("%s could not be set using iScanInterface", intent.getAction());
                    }
                }

                try {
                    sendImplicitBroadcast(context, intent);
                } catch (Exception e) {
                    throw new CommandException("Error while sending broadcast", e);
                }
            }


            publishProgress(callback, 100, "Intent started", "Done");
        }
    }

    /**
     * Reads e{i}t, e{i}k and e{i}v for i from 0 to extras-1. A missing key throws JSONException.
     * The name "__DATA" sets the data URI, and its value must be a string. Unknown type codes are
     * ignored.
     */
    private void addIntentExtras(Intent intent, String rawData, int extras) throws JSONException {
        JSONObject object = new JSONObject(rawData);

        for (int i = 0; i < extras; i++) {
            String type = object.getString("e" + i + "t");
            String name = object.getString("e" + i + "k");
            Object value = object.get("e" + i + "v");

            if ("__DATA".equals(name)) {
                intent.setData(Uri.parse((String) value));
                continue;
            }

            switch (type) {
                case "z":
                    intent.putExtra(name, (boolean) value);
                    break;
                case "i":
                    intent.putExtra(name, (int) value);
                    break;
                case "l":
                    // "l" and "f" accept any JSON number. "z" and "i" cast directly and need a
                    // boolean and an Integer.
                    intent.putExtra(name, ((Number) value).longValue());
                    break;
                case "f":
                    intent.putExtra(name, ((Number) value).floatValue());
                    break;
                case "s":
                    intent.putExtra(name, (String) value);
                    break;
            }
        }
    }

    /**
     * Sends one explicit ordered copy to each matching receiver, so that receivers declared in
     * manifests get it despite Android's limits on implicit broadcasts. With no match, the
     * original intent is broadcast implicitly.
     */
    private static void sendImplicitBroadcast(Context ctx, Intent intent) {
        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> matches = pm.queryBroadcastReceivers(intent, 0);

        if (matches == null || matches.size() == 0) {
            Timber.tag(TAG).w("No explicit match found for %s", intent);
            ctx.sendBroadcast(intent);
            return;
        }

        for (ResolveInfo resolveInfo : matches) {
            Intent explicit = new Intent(intent);
            ComponentName cn = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
            explicit.setComponent(cn);
            ctx.sendOrderedBroadcast(explicit, null);
        }
    }
}
