/*
 * Turns Wi-Fi on, then either forgets every saved network with the given SSID or adds a network
 * built from the command parameters. When adding, it can apply a static IPv4 setup and can wait
 * until Wi-Fi is connected. execute polls until the radio is enabled, then picks
 * removeWifiConfiguration or addWifiConfiguration from the "delete" flag. The add path runs
 * buildWifiConfiguration, optionally setStaticIpConfiguration (hidden framework classes reached
 * through ReflectHelper), then addNetwork or addNetworkPrivileged, and finally enableNetwork.
 * Progress is -1 while steps run and 100 when an add finishes.
 */
package com.dortarix.staging.data.command.subcommand;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.ReflectHelper;
import com.dortarix.stagingsdk.service.CommandException;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WiFiCommand extends Command {
    private final String TAG = WiFiCommand.class.getSimpleName();
    /**
     * WifiConfiguration stores text SSIDs and pre-shared keys wrapped in double quotes, so values
     * are quoted before they are stored or compared.
     */
    private final String QUOTE = "\"";
    /**
     * Only SECURITY_NONE is ever compared against. Any other "security" value, including the WEP
     * and WPA constants here, takes the pre-shared-key branch of buildWifiConfiguration.
     */
    private final int SECURITY_NONE = 0;
    private final int SECURITY_WEP = 1;
    private final int SECURITY_WPA_PSK = 2;
    private final int SECURITY_WPA2_PSK = 3;

    public WiFiCommand(Command.Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int line, Command.ProgressCallback callback) throws CommandException {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // This progress is published before the WifiManager null check, so a caller can see it
        // even when the command then fails.
        publishProgress(callback, -1, "Connect to " + parameters.getString("ssid"), "Turning on Wi-Fi...");


        if (wifiManager == null) {
            throw new CommandException("Unable to access Wifi");
        }

        wifiManager.setWifiEnabled(true);
        // setWifiEnabled returns before the radio is actually on, so the loop polls every 250 ms
        // for up to 30 seconds. elapsedRealtime is used because wall-clock changes do not affect
        // it.
        long timeout = SystemClock.elapsedRealtime() + 30000;
        while (!wifiManager.isWifiEnabled()) {
            if (SystemClock.elapsedRealtime() > timeout) {
                throw new CommandException("Unable to turn on Wifi");
            }
            SystemClock.sleep(250);
        }

        if (parameters.getBoolean("delete")) {
            removeWifiConfiguration(parameters, wifiManager, callback);
        } else {
            addWifiConfiguration(parameters, wifiManager, callback);
        }

    }

    /**
     * Builds and registers the network, enables it and, when "connect" is set, waits for a Wi-Fi
     * connection. The static block runs only when "static_ip" is non-empty; "static_gateway" must
     * then resolve as well, while the two DNS entries are optional.
     */
    private void addWifiConfiguration(ParameterCollection parameters, WifiManager wifiManager, ProgressCallback callback) throws CommandException {
        String ssid = parameters.getString("ssid");
        publishProgress(callback, -1, "Connect to " + ssid, "Adding network...");

        WifiConfiguration wifiConfiguration = buildWifiConfiguration(
                ssid,
                null,
                parameters.getInt("security"),
                parameters.getString("password")
        );

        if (!TextUtils.isEmpty(parameters.getString("static_ip"))) {

            try {
                publishProgress(callback, -1, "Connect to " + ssid, "Setting static config...");

                // Any exception in this block is turned into a CommandException with its message,
                // including a parse or lookup failure from getByName and any reflection failure.
                InetAddress inetAddress = InetAddress.getByName(parameters.getString("static_ip"));
                int prefix = parameters.getInt("static_network_prefix");
                InetAddress gateway = InetAddress.getByName(parameters.getString("static_gateway"));
                // DNS servers are kept in the order dns_1 then dns_2, at most two. An empty list
                // leaves the static configuration with no DNS servers.
                ArrayList<InetAddress> dns = new ArrayList<>();

                if (!TextUtils.isEmpty(parameters.getString("static_dns_1"))) {
                    dns.add(InetAddress.getByName(parameters.getString("static_dns_1")));
                }
                if (!TextUtils.isEmpty(parameters.getString("static_dns_2"))) {
                    dns.add(InetAddress.getByName(parameters.getString("static_dns_2")));
                }

                setStaticIpConfiguration(
                        wifiConfiguration,
                        inetAddress,
                        prefix,
                        gateway,
                        dns.toArray(new InetAddress[0])
                );

            } catch (Exception e) {
                e.printStackTrace();
                throw new CommandException("Error occurred while setting static IP\n" + e.getMessage());
            }
        }

        int netId;
        // From API 31 (S), addNetworkPrivileged returns a status and a network id together. A
        // non-success status throws here, before the -1 check below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            WifiManager.AddNetworkResult result = wifiManager.addNetworkPrivileged(wifiConfiguration);
            if (result.statusCode != WifiManager.AddNetworkResult.STATUS_SUCCESS) throw new CommandException("Unable to add WiFi network with status " + result.statusCode);
            netId = result.networkId;
        } else {
            // addNetwork returns -1 when the framework rejects the configuration, which the
            // following check turns into a CommandException.
            netId = wifiManager.addNetwork(wifiConfiguration);
        }

        if (netId == -1) {
            throw new CommandException("Unable to add WiFi network");
        }

        // Passing true to enableNetwork also disables the other configured networks, so the device
        // tries this one. saveConfiguration then persists the change.
        wifiManager.enableNetwork(netId, true);
        wifiManager.saveConfiguration();

        if (parameters.getBoolean("connect")) {
            publishProgress(callback, -1, "Connect to " + ssid, "Connecting...");

            ConnectivityManager connectivityManager = (ConnectivityManager) context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager == null) {
                throw new CommandException("Unable to access Wifi");
            }

            // The loop polls every 250 ms for at most 60 seconds and fetches the NetworkInfo again
            // on each pass instead of reusing the first result. A null result counts as not
            // connected.
            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            long timeout = SystemClock.elapsedRealtime() + 60000;
            while (wifi == null || !wifi.isConnected()) {
                if (SystemClock.elapsedRealtime() > timeout) {
                    throw new CommandException("Unable to connect to " + ssid);
                }
                SystemClock.sleep(250);
                wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }

            publishProgress(callback, 100, "Connect to " + ssid, "Connected");

        } else {
            publishProgress(callback, 100, "Connect to " + ssid, "Done");
        }
    }

    /**
     * Disables and then removes every saved configuration whose SSID equals the quoted form of the
     * parameter. For example, Office matches a stored SSID of "Office" in quotes. The final
     * progress stays at -1 rather than 100.
     */
    private void removeWifiConfiguration(ParameterCollection parameters, WifiManager wifiManager, ProgressCallback callback) {
        String ssid = parameters.getString("ssid");

        publishProgress(callback, -1, "Forget " + ssid, "Removing...");

        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration config : configurations) {
            // ssidFormat leaves an empty SSID unquoted, so an empty parameter matches only
            // configurations whose stored SSID is itself empty.
            if (ssidFormat(ssid).equals(config.SSID)) {
                wifiManager.disableNetwork(config.networkId);
                wifiManager.removeNetwork(config.networkId);
            }
        }

        publishProgress(callback, -1, "Forget " + ssid, "Removed");
    }

    /**
     * Builds an open configuration for SECURITY_NONE and a WPA-PSK configuration otherwise, with
     * settings that depend on whether the release is S or later. addWifiConfiguration always
     * passes a null BSSID, so the BSSID branch is skipped on that path.
     */
    private WifiConfiguration buildWifiConfiguration(String SSID, String BSSID, int securityType, String password) {

        WifiConfiguration config = new WifiConfiguration();
        // convertSSIDForConfig quotes unconditionally, unlike ssidFormat, so an empty SSID becomes
        // two quote characters.
        config.SSID = convertSSIDForConfig(SSID);

        if (!TextUtils.isEmpty(BSSID)) {
            config.BSSID = convertSSIDForConfig(BSSID);
        }

        if (securityType == SECURITY_NONE) {
            // From S, an open network is also limited to the RSN protocol, with CCMP and TKIP
            // group ciphers and a CCMP pairwise cipher. Earlier releases only set key management
            // to NONE.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                config.allowedAuthAlgorithms.clear();
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            } else {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The password is quoted directly here, so an empty password becomes two quote
                // characters. The pre-S branch uses ssidFormat, which leaves an empty password
                // unquoted. A password abc becomes "abc" in both branches.
                config.preSharedKey = "\"" + password + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.status = WifiConfiguration.Status.ENABLED;
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            } else {
                // Before S, both the WPA and RSN protocols are allowed, together with WPA_PSK and
                // WPA_EAP key management and TKIP plus CCMP ciphers.
                config.preSharedKey = ssidFormat(password);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            }
        }

        return config;
    }

    /**
     * Wraps a non-empty value in quotes, turning Office into "Office", and returns an empty value
     * unchanged.
     */
    private String ssidFormat(String ssid) {
        if (!ssid.isEmpty()) {
            ssid = QUOTE + ssid + QUOTE;
        }

        return ssid;
    }

    private String convertSSIDForConfig(String ssid) {
        return String.format(Locale.US, "%s%s%s", QUOTE, ssid, QUOTE);
    }

    private static void setStaticIpConfiguration(WifiConfiguration config,
                                                 InetAddress ipAddress,
                                                 int prefixLength,
                                                 InetAddress gateway,
                                                 InetAddress[] dns) throws ClassNotFoundException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException,
            NoSuchMethodException, NoSuchFieldException, InstantiationException {

        Object ipAssignment = ReflectHelper.getEnumValue("android.net.IpConfiguration$IpAssignment", "STATIC");

        ReflectHelper.callMethod(config, "setIpAssignment", new String[]{"android.net.IpConfiguration$IpAssignment"}, new Object[]{ipAssignment});

        Object staticIpConfig = ReflectHelper.newInstance("android.net.StaticIpConfiguration");
        Object linkAddress = ReflectHelper.newInstance("android.net.LinkAddress", new Class<?>[]{InetAddress.class, int.class}, new Object[]{ipAddress, prefixLength});

        ReflectHelper.setField(staticIpConfig, "ipAddress", linkAddress);
        ReflectHelper.setField(staticIpConfig, "gateway", gateway);
        // The dnsServers list is emptied first so that only the given servers remain. The list is
        // fetched again through reflection for each added server.
        ReflectHelper.getField(staticIpConfig, "dnsServers", ArrayList.class).clear();
        for (InetAddress dnsServer : dns) {
            ReflectHelper.getField(staticIpConfig, "dnsServers", ArrayList.class).add(dnsServer);
        }

        ReflectHelper.callMethod(config, "setStaticIpConfiguration", new String[]{"android.net.StaticIpConfiguration"}, new Object[]{staticIpConfig});
    }
}
