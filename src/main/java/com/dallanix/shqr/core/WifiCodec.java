/*
 * Reads the WIFI: QR payload (T: security, S: SSID, P: password, H: hidden, fields ended by ';',
 * with '\' escaping the special characters) into an Info.
 */
package com.dallanix.shqr.core;

import java.util.Locale;

public final class WifiCodec {

    /** One Wi-Fi network as a payload describes it. */
    public static final class Info {
        public final String ssid;
        public final String password;
        /** "WPA", "WEP" or "nopass" as written in T:, upper-cased; "nopass" when absent. */
        public final String security;
        public final boolean hidden;

        Info(String ssid, String password, String security, boolean hidden) {
            this.ssid = ssid;
            this.password = password;
            this.security = security;
            this.hidden = hidden;
        }

        public boolean isOpen() {
            return "nopass".equalsIgnoreCase(security);
        }

        /** Display label, matching the maker's security chips. */
        public String securityLabel() {
            if (isOpen()) return "없음(개방)";
            if ("WEP".equalsIgnoreCase(security)) return "WEP";
            if (security.startsWith("WPA")) return "WPA/WPA2";
            return security;
        }
    }

    private WifiCodec() {}

    /** Returns null when the text is not a WIFI: payload or names no SSID. */
    public static Info parse(String raw) {
        if (raw == null) return null;
        String text = raw.trim();
        if (!text.toUpperCase(Locale.ROOT).startsWith("WIFI:")) return null;
        String ssid = null, password = null, security = null;
        boolean hidden = false;
        int i = 5;
        while (i < text.length()) {
            int colon = text.indexOf(':', i);
            if (colon < 0) break;
            String key = text.substring(i, colon).trim().toUpperCase(Locale.ROOT);
            StringBuilder value = new StringBuilder();
            int j = colon + 1;
            for (; j < text.length(); j++) {
                char c = text.charAt(j);
                if (c == '\\' && j + 1 < text.length()) { value.append(text.charAt(++j)); continue; }
                if (c == ';') break;
                value.append(c);
            }
            String v = value.toString();
            if ("S".equals(key)) ssid = v;
            else if ("P".equals(key)) password = v;
            else if ("T".equals(key)) security = v.trim();
            else if ("H".equals(key)) hidden = "true".equalsIgnoreCase(v.trim());
            i = j + 1;
        }
        if (ssid == null || ssid.length() == 0) return null;
        if (security == null || security.length() == 0 || "nopass".equalsIgnoreCase(security)) {
            security = "nopass";
        } else {
            security = security.toUpperCase(Locale.ROOT);
        }
        return new Info(ssid, password == null ? "" : password, security, hidden);
    }
}
