/*
 * Turns a parsed WIFI: payload into a way for the user to join that network. connect tries up to
 * three routes in order, and each failure drops to the next. buildSuggestion feeds both the
 * add-networks intent and the WifiManager suggestion; its null result for WEP sends such networks
 * straight to the settings screen.
 */
package com.dallanix.shqr;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.provider.Settings;
import android.widget.Toast;

import com.dallanix.shqr.core.WifiCodec;

import java.util.ArrayList;

/**
 * Offers to join a WIFI: QR's network. On Android 11+ (API 30) we hand the parsed network to the
 * system add-networks sheet ({@link Settings#ACTION_WIFI_ADD_NETWORKS}). On Android 10+ (API 29) we
 * register the network as a {@link WifiNetworkSuggestion} via {@link WifiManager}, and failing that we
 * open plain {@link Settings#ACTION_WIFI_SETTINGS} with the password copied for manual entry.
 */
public final class WifiConnector {

    private WifiConnector() {}

    /** Builds the ACTION_WIFI_ADD_NETWORKS intent for {@code info}, or null when unsupported/invalid. */
    public static Intent addNetworksIntent(WifiCodec.Info info) {
        // ACTION_WIFI_ADD_NETWORKS and EXTRA_WIFI_NETWORK_LIST exist only from API 30.
        if (android.os.Build.VERSION.SDK_INT < 30) return null;
        if (info == null) return null;
        WifiNetworkSuggestion suggestion = buildSuggestion(info);
        if (suggestion == null) return null;
        ArrayList<WifiNetworkSuggestion> list = new ArrayList<>();
        list.add(suggestion);
        Intent intent = new Intent(Settings.ACTION_WIFI_ADD_NETWORKS);
        intent.putParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST, list);
        return intent;
    }

    /**
     * Attempts to join the network described by {@code info}. Android 11+ uses the system
     * add-networks sheet; Android 10+ registers a suggestion via {@link WifiManager}. Failing either,
     * it falls back to {@link Settings#ACTION_WIFI_SETTINGS} with a toast.
     */
    public static void connect(Activity activity, WifiCodec.Info info) {
        if (info == null) return;
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            try {
                Intent intent = addNetworksIntent(info);
                // resolveActivity returns null when no app handles the sheet, so the code moves on
                // to the suggestion route. A RuntimeException here, such as the builder rejecting
                // an SSID or passphrase, is ignored for the same reason.
                if (intent != null && intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                    return;
                }
            } catch (RuntimeException ignored) {
            }
        }
        // On API 30+ this is reached only when the add-networks sheet could not be opened.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            try {
                WifiNetworkSuggestion suggestion = buildSuggestion(info);
                WifiManager wm =
                        (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (suggestion != null && wm != null) {
                    int status = wm.addNetworkSuggestions(java.util.Collections.singletonList(suggestion));
                    // Any other status, such as a duplicate or disallowed suggestion, falls
                    // through to the settings screen.
                    if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                        // A successful suggestion only registers the network, and the system
                        // chooses when to join it, so the user gets a hint instead of a connection
                        // result.
                        Toast.makeText(activity, R.string.wifi_suggestion_hint, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
        try {
            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            // The password is copied only for secured networks with a non-empty password, ready to
            // paste into the settings screen.
            if (!info.isOpen() && info.password != null && info.password.length() > 0) {
                ResultDialog.copy(activity, info.password);
            }
            Toast.makeText(activity, R.string.wifi_settings_hint, Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a {@link WifiNetworkSuggestion} for the parsed {@code info} (API 29+). Open networks get
     * no passphrase; other non-WEP networks get a WPA2 passphrase; WEP is rejected.
     * Returns null below API 29 or for WEP.
     */
    private static WifiNetworkSuggestion buildSuggestion(WifiCodec.Info info) {
        if (android.os.Build.VERSION.SDK_INT < 29) return null;
        WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder();
        builder.setSsid(info.ssid);
        // The suggestion builder has no WEP setter, so WEP returns null and connect falls through
        // to the settings screen.
        if ("WEP".equalsIgnoreCase(info.security)) return null;
        if (!info.isOpen()) {
            // Every secured, non-WEP security type is registered as a WPA2 passphrase.
            builder.setWpa2Passphrase(info.password);
        }
        // Marking the SSID as hidden lets the system find a network that does not broadcast its
        // name.
        if (info.hidden) builder.setIsHiddenSsid(true);
        return builder.build();
    }
}
