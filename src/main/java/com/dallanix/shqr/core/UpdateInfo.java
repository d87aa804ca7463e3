/*
 * One release offered by the update server: its version code and name, release notes and the
 * download page.
 */
package com.dallanix.shqr.core;

import java.net.URI;
import java.util.Locale;

public final class UpdateInfo {

    public final long versionCode;
    public final String versionName;
    public final String notes;
    public final String downloadUrl;

    public UpdateInfo(long versionCode, String versionName, String notes, String downloadUrl) {
        this.versionCode = versionCode;
        this.versionName = versionName == null ? "" : versionName;
        this.notes = notes == null ? "" : notes;
        this.downloadUrl = downloadUrl;
    }

    public boolean isNewerThan(long current) {
        return versionCode > current;
    }

    /** Dialog message: the version and, when given, the release notes. */
    public String promptText() {
        String name = versionName.length() > 0 ? versionName : String.valueOf(versionCode);
        String text = "새 버전(" + name + ")이 있습니다. 지금 업데이트할까요?";
        return notes.trim().length() > 0 ? text + "\n\n" + notes.trim() : text;
    }

    /** True only for an absolute http or https URL with a host. */
    public static boolean isWebUrl(String url) {
        if (url == null) return false;
        try {
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            return ("http".equals(scheme) || "https".equals(scheme)) && uri.getHost() != null;
        } catch (Exception bad) {
            return false;
        }
    }
}
