/*
 * Asks the update server for the latest release. The server's address is the setting
 * "shqr.update.url" (a system property); with none set, no check is made. The answer is JSON:
 * {"versionCode": 2, "versionName": "1.1", "notes": "...", "downloadUrl": "https://..."}.
 */
package com.dallanix.shqr.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class UpdateClient {

    public static final String URL_SETTING = "shqr.update.url";
    private static final int TIMEOUT_MS = 7000;

    private UpdateClient() {}

    /** The newer release, or null when none is newer, no server is set, or anything fails. */
    public static UpdateInfo newerThan(long current) {
        String address = System.getProperty(URL_SETTING, "").trim();
        if (address.length() == 0) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != 200) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            Map<String, Object> root = Json.asObject(Json.parse(new String(out.toByteArray(), StandardCharsets.UTF_8)));
            if (root == null) return null;
            UpdateInfo info = new UpdateInfo(Json.longValue(root.get("versionCode"), -1),
                    Json.string(root.get("versionName")), Json.string(root.get("notes")),
                    Json.string(root.get("downloadUrl")));
            return info.isNewerThan(current) ? info : null;
        } catch (Exception | LinkageError bad) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
