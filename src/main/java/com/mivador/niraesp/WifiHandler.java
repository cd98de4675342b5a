/*
 * Keeps one target Wi-Fi network in static state. Its quoted SSID, its password and its network ID
 * live in a private SharedPreferences file. The methods look that ID up among the system's
 * configured networks, add a WPA-PSK configuration, and switch the connection to it. Init must run
 * first, because nearly every method uses the WifiManager, preferences, editor or context it
 * stores. The nested receiver compares the current connection with the stored ID and reports the
 * result through the WifiEvents listener.
 */
package com.mivador.niraesp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class WifiHandler {
    public static final String Tag = "Flasher_Debug";
    private static final String Key_SSID = "Wifi_SSID";
    private static final String Key_Pass = "Wifi_Pass";
    private static final String Key_NetId = "Wifi_NetId";


    /**
     * These fields are shared by every caller and set by Init. The one editor is reused by each
     * setter, which applies its change asynchronously.
     */
    private static SharedPreferences preferences;
    private static WifiManager wifiManager;
    private static SharedPreferences.Editor editor;
    private static Context context;
    public static WifiEvents wifiEvents;


    public static interface WifiEvents {
        public void onWifiConnect();

        public void onWifiDisconnect();

        public void onNetworkConnect();

        public void onNetworkDisconnect();

        public void onWifiChange();

        public void onAvailableScanResult();

        @TargetApi(Build.VERSION_CODES.M)
        public void needPermission();
    }

    /**
     * getWifiList casts the stored context to Activity, so pass an Activity here if scanning is
     * needed.
     */
    public static void Init(Context c, WifiEvents we) {
        context = c;
        wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        preferences = c.getSharedPreferences("WifiHandler", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.apply();

        wifiEvents = we;
    }

    public static boolean isWifiConnected() {
        int netId = preferences.getInt(Key_NetId, -1);
        return getWifiConnectionInfo().getNetworkId() == netId;
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    public static void setWifiEnable(boolean state) {
        wifiManager.setWifiEnabled(state);
    }

    public static void Disconnect() {
        wifiManager.disconnect();
    }

    public static boolean isWifiEnable() {
        return wifiManager != null ? wifiManager.isWifiEnabled() : false;
    }

    public static void setSSID(String out) {
        editor.putString(Key_SSID, out);
        editor.apply();
    }

    public static void setPass(String out) {
        editor.putString(Key_Pass, out);
        editor.apply();
    }

    public static void setNetId(int out) {
        editor.putInt(Key_NetId, out);
        editor.apply();
    }

    /**
     * Stores the SSID and key exactly as the configuration holds them, so quoted values stay
     * quoted.
     */
    public static void setConfig(WifiConfiguration config) {
        editor.putString(Key_SSID, config.SSID);
        editor.putString(Key_Pass, config.preSharedKey);
        editor.putInt(Key_NetId, config.networkId);
        editor.apply();

    }

    /**
     * Stores the given SSID, then looks for a configured network whose SSID equals it exactly.
     * Configured SSIDs are normally quoted, so the argument must be too: "Home" with its quotes
     * matches, while Home without them does not. On a match the ID is stored and returned;
     * otherwise the result is -1.
     */
    public static int findNetId(String SSID) {
        setSSID(SSID);

        int out = -1;

        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        // The list is null while Wi-Fi is off
        if (configurations == null)
            return out;

        for (WifiConfiguration config : configurations) {
            if (config.SSID.equals(preferences.getString(Key_SSID, ""))) {
                setNetId(config.networkId);
                out = config.networkId;
                break;
            }
        }

        return out;
    }

    /**
     * Runs the same search with the stored SSID and returns -1 without searching when no SSID is
     * stored. On a match it overwrites the stored ID.
     */
    public static int findNetId() {
        int out = -1;

        String SSID = getSSID();

        if (!SSID.equals("")) {
            List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();

            if (configurations != null) {
                for (WifiConfiguration config : configurations) {
                    if (SSID.equals(config.SSID)) {
                        setNetId(config.networkId);
                        out = config.networkId;
                        break;
                    }
                }
            }
        }

        return out;
    }

    /**
     * Uses the stored ID when a fresh lookup confirms it; otherwise it uses the lookup's result.
     * checkNetId already runs findNetId, so the stored ID is refreshed by then. With an ID, this
     * switches only when not already on that network and returns true, which means the switch was
     * requested, not that it finished. With -1 it does nothing and returns false.
     */
    public static boolean Connect() {
        boolean out = false;

        int Net_Id = -1;

        if (!checkNetId()) {
            Net_Id = findNetId();
        } else {
            Net_Id = preferences.getInt(Key_NetId, -1);
        }
        if (Net_Id != -1) {
            if (getWifiConnectionInfo().getNetworkId() != Net_Id) {
                wifiManager.disconnect();
                wifiManager.enableNetwork(Net_Id, true);
                wifiManager.reconnect();
            }
            out = true;
        }

        return out;
    }

    private static boolean checkNetId() {
        return preferences.getInt(Key_NetId, -1) == findNetId();
    }

    /**
     * Adds a WPA/WPA2 pre-shared-key configuration, stores the quoted SSID and the unquoted
     * password, and returns the ID found by looking the SSID up again, or -1. For SSID Home,
     * config.SSID becomes "Home" with quotes, which is the form findNetId matches.
     */
    public static int setNewConfig(String SSID, String Pass) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID and key wrapped in quotes
        config.SSID = "\"" + SSID + "\"";
        config.preSharedKey = "\"" + Pass + "\"";
        config.status = WifiConfiguration.Status.ENABLED;
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

        wifiManager.addNetwork(config);

        setSSID(config.SSID);
        setPass(Pass);

        return findNetId();

    }

    /**
     * Adds the configuration and switches to it in one step. The result is always true, whatever
     * the lookup returned.
     */
    public static boolean Connect(String SSID, String Pass) {
        boolean out = true;

        wifiManager.disconnect();
        wifiManager.enableNetwork(setNewConfig(SSID, Pass), true);
        wifiManager.reconnect();

        return out;
    }

    /**
     * Turns Wi-Fi on if needed, then checks whether the stored SSID appears in the scan results by
     * wrapping each scanned SSID in quotes. Without the location permission getWifiList returns
     * null, so this returns false.
     */
    public static boolean isWifiAvailable() {
        boolean out = false;

        if (!isWifiEnable()) {
            setWifiEnable(true);
        }

        List<ScanResult> scanResults = getWifiList();
        String SSID = getSSID();

        if (scanResults != null) {
            for (ScanResult r : scanResults) {

                if (SSID.equals("\"" + r.SSID + "\"")) {
                    out = true;
                    break;
                }
            }
        }

        return out;
    }

    /**
     * Matches a scan result to a saved configuration by quoting the scanned SSID. Returns null
     * when either list is missing or no entry matches.
     */
    public static WifiConfiguration getWifiExistingConfig(ScanResult result) {
        WifiConfiguration out = null;

        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();

        if (configurations != null && result != null) {
            for (WifiConfiguration config : configurations) {
                if (("\"" + result.SSID + "\"").equals(config.SSID)) {
                    out = config;
                    break;
                }
            }
        }

        return out;
    }


    /**
     * Without the location permission, returns null and notifies needPermission; checkPermission
     * may already have started a request by then. With the permission, starts a scan and copies
     * the current results, dropping empty SSIDs. startScan is asynchronous, so the results may
     * come from an earlier scan.
     */
    public static List<ScanResult> getWifiList() {
        ArrayList<ScanResult> out = null;

        if (Utils.checkPermission((Activity) context)) {
            wifiManager.startScan();
            List<ScanResult> scanResults = wifiManager.getScanResults();

            out = new ArrayList<>();

            for (ScanResult scanResult : scanResults) {
                if (!scanResult.SSID.equals("")) {
                    out.add(scanResult);
                }
            }
        } else {
            if (wifiEvents != null) {
                wifiEvents.needPermission();
            }
        }

        return out;
    }

    public static List<WifiConfiguration> getWifiConfigs() {
        return wifiManager.getConfiguredNetworks();
    }

    public static WifiInfo getWifiConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    public static String getSSID() {
        return preferences.getString(Key_SSID, "");
    }

    public static String getPass() {
        return preferences.getString(Key_Pass, "");
    }

    public static int getNetId() {
        return preferences.getInt(Key_NetId, -1);
    }

    public static WifiEvents getWifiEvents() {
        return wifiEvents;
    }

    public static void setWifiEvents(WifiEvents WE) {
        wifiEvents = WE;
    }

    /**
     * Resets the three keys to the defaults the getters use: -1 and empty strings.
     */
    public static void clear() {
        editor.putInt(Key_NetId, -1);
        editor.putString(Key_SSID, "");
        editor.putString(Key_Pass, "");

        editor.apply();
    }

    /**
     * Turns connectivity broadcasts into WifiEvents calls for the stored network. On the stored
     * network it reports onWifiConnect, then a network connect or disconnect. Elsewhere it reports
     * onWifiDisconnect, and onNetworkDisconnect only when no active network is up.
     */
    public static class broadcastWiFiState extends BroadcastReceiver {

        public broadcastWiFiState() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // wifiManager stays null until Init runs, and an empty SSID means no network is
            // tracked, so both cases produce no events.
            if (wifiManager != null) {
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

                String SSID = preferences.getString(Key_SSID, "");

                if (!SSID.equals("")) {
                    if (isWifiConnected()) {

                        if (wifiEvents != null) {
                            wifiEvents.onWifiConnect();
                        }

                        if (networkInfo != null && networkInfo.isConnected()) {
                            if (wifiEvents != null) {
                                wifiEvents.onNetworkConnect();
                            }
                        } else if (networkInfo == null || !networkInfo.isConnected()) {
                            if (wifiEvents != null) {
                                wifiEvents.onNetworkDisconnect();
                            }
                        }
                    } else {
                        if (wifiEvents != null) {
                            wifiEvents.onWifiDisconnect();
                        }

                        if (networkInfo == null || !networkInfo.isConnected()) {
                            if (wifiEvents != null) {
                                wifiEvents.onNetworkDisconnect();
                            }
                        }
                    }
                }

            }
        }


    }
}
