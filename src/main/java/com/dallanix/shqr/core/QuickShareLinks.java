/*
 * Recognises the hosts of Samsung Quick Share links, which the result card opens directly.
 */
package com.dallanix.shqr.core;

import java.util.Locale;

public final class QuickShareLinks {

    private static final String[] HOSTS = {"quickshare.samsungcloud.com"};

    private QuickShareLinks() {}

    /** True for a Quick Share host or one of its subdomains; case and a trailing dot are ignored. */
    public static boolean isQuickShareHost(String host) {
        if (host == null) return false;
        String h = host.trim().toLowerCase(Locale.ROOT);
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        for (String known : HOSTS) {
            if (h.equals(known) || h.endsWith("." + known)) return true;
        }
        return false;
    }
}
