/*
 * Reads the APN fields from the parameters, fills in MCC and MNC from the SIM when they are "0",
 * and inserts one row into the telephony carriers provider. When "use" is set, it then writes the
 * new row's id to the preferred-APN URI, scoped to the SIM's subscription when one is found.
 * Progress is reported once before the insert and once with 100 at the end, and any failure raises
 * CommandException.
 */
package com.dortarix.staging.data.command.subcommand;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.stagingsdk.service.CommandException;

import timber.log.Timber;

/**
 * Adds an APN to the telephony carriers provider. If "mcc" / "mnc" are "0" the ones of the SIM in
 * "apn_sim_slot" are used. If "use" is set the new APN becomes the preferred APN.
 */
public class ApnCommand extends Command {

    private final String TAG = ApnCommand.class.getSimpleName();

    /**
     * Base URI of the preferred APN; "subId/<id>" is appended to scope it to one subscription.
     */
    private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    // Protocol values as the APN editor of the settings app stores them
    private static final String[] PROTOCOLS = {"IP", "IPV6", "IPV4V6"};

    public ApnCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int index, ProgressCallback callback) throws CommandException {
        String name = parameters.getString("name");

        publishProgress(callback, -1, "Adding APN...", name);

        SubscriptionManager subscriptionManager = context.getSystemService(SubscriptionManager.class);
        // Null when the slot has no active subscription; in that case MCC and MNC stay as given
        // and the unscoped preferred-APN URI is used.
        SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(parameters.getInt("apn_sim_slot"));

        String mcc = parameters.getString("mcc");
        String mnc = parameters.getString("mnc");
        if (subscriptionInfo != null) {
            // "0" is replaced only when the SIM reports a value, so with no SIM info the row is
            // stored with MCC "0".
            if ("0".equals(mcc) && subscriptionInfo.getMccString() != null) {
                mcc = subscriptionInfo.getMccString();
            }
            if ("0".equals(mnc) && subscriptionInfo.getMncString() != null) {
                mnc = subscriptionInfo.getMncString();
            }
        }

        ContentValues values = new ContentValues();
        values.put(Telephony.Carriers.NAME, name);
        values.put(Telephony.Carriers.APN, parameters.getString("apn"));
        values.put(Telephony.Carriers.TYPE, parameters.getString("type"));
        values.put(Telephony.Carriers.PROXY, parameters.getString("proxy"));
        values.put(Telephony.Carriers.PORT, parameters.getString("port"));
        values.put(Telephony.Carriers.USER, parameters.getString("user"));
        values.put(Telephony.Carriers.PASSWORD, parameters.getString("password"));
        values.put(Telephony.Carriers.SERVER, parameters.getString("server"));
        values.put(Telephony.Carriers.MMSC, parameters.getString("mmsc"));
        values.put(Telephony.Carriers.MMSPROXY, parameters.getString("mms_proxy"));
        values.put(Telephony.Carriers.MMSPORT, parameters.getString("mms_port"));
        values.put(Telephony.Carriers.MCC, mcc);
        values.put(Telephony.Carriers.MNC, mnc);
        // The numeric column is MCC followed by MNC, e.g. "123" and "45" give "12345".
        values.put(Telephony.Carriers.NUMERIC, mcc + mnc);
        values.put(Telephony.Carriers.AUTH_TYPE, parameters.getInt("authtype"));
        // getProtocol throws for an index outside 0 to 2, and it runs before the insert, so a bad
        // protocol leaves no row behind.
        values.put(Telephony.Carriers.PROTOCOL, getProtocol(parameters.getInt("apn_protocol")));
        values.put(Telephony.Carriers.ROAMING_PROTOCOL, getProtocol(parameters.getInt("apn_roaming_protocol")));

        ContentResolver resolver = context.getContentResolver();
        // A null Uri means the provider refused the row.
        Uri uri = resolver.insert(Telephony.Carriers.CONTENT_URI, values);
        if (uri == null) {
            throw new CommandException("Unable to add APN " + name);
        }
        // The new row id is the last path segment of the returned Uri, e.g. ".../carriers/57"
        // gives 57.
        long id = ContentUris.parseId(uri);
        Timber.tag(TAG).d("Added APN " + name + " as " + id);

        if (parameters.getBoolean("use")) {
            Uri preferredUri = PREFERRED_APN_URI;
            if (subscriptionInfo != null) {
                preferredUri = Uri.withAppendedPath(PREFERRED_APN_URI, "subId/" + subscriptionInfo.getSubscriptionId());
            }
            ContentValues preferred = new ContentValues();
            preferred.put(Telephony.Carriers.APN_ID, id);
            // An update count below 1 means the preference was not stored; the inserted APN stays
            // in place and the command still fails.
            if (resolver.update(preferredUri, preferred, null, null) < 1) {
                throw new CommandException("Unable to set APN " + name + " as preferred APN");
            }
            publishProgress(callback, 100, "APN added and selected", name);
        } else {
            publishProgress(callback, 100, "APN added", name);
        }
    }

    /**
     * Maps 0, 1 and 2 to IP, IPV6 and IPV4V6, the index into PROTOCOLS.
     */
    private static String getProtocol(int protocol) throws CommandException {
        if (protocol < 0 || protocol >= PROTOCOLS.length) {
            throw new CommandException("Unsupported APN protocol " + protocol);
        }
        return PROTOCOLS[protocol];
    }
}
