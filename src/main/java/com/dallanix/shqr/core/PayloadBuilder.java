/*
 * Builds the text that the maker encodes, from the values MakePanel.values() returns for each
 * type, and names the types for the chips and page titles.
 */
package com.dallanix.shqr.core;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

public final class PayloadBuilder {

    private PayloadBuilder() {}

    /** Short Korean label for a maker type; unknown types are returned as they are. */
    public static String typeLabel(String type) {
        if ("url".equals(type)) return "URL";
        if ("text".equals(type)) return "텍스트";
        if ("wifi".equals(type)) return "와이파이";
        if ("tel".equals(type)) return "전화";
        if ("email".equals(type)) return "이메일";
        if ("vcard".equals(type)) return "연락처";
        // A null type gives an empty string rather than null; any other unknown string comes back
        // unchanged.
        return type == null ? "" : type;
    }

    /**
     * Returns the payload for the type, or null when its required value (URL, text, SSID, number,
     * address, or any of name/phone/email for a contact) is empty.
     */
    public static String build(String type, Map<String, String> values) {
        // Each branch reads its fields through v, which trims them and treats a null map or a
        // missing key as empty, so a whitespace-only field counts as empty.
        if ("url".equals(type)) {
            String url = v(values, "url");
            if (url.length() == 0) return null;
            String lower = url.toLowerCase(Locale.ROOT);
            boolean scheme = lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("ftp://");
            return scheme ? url : "https://" + url;
        }
        if ("text".equals(type)) {
            // Text is read without v, so leading and trailing whitespace stays in the payload;
            // only the emptiness test trims.
            String text = values == null || values.get("text") == null ? "" : values.get("text");
            return text.trim().length() == 0 ? null : text;
        }
        if ("wifi".equals(type)) {
            String ssid = v(values, "ssid");
            if (ssid.length() == 0) return null;
            String security = v(values, "security");
            if (security.length() == 0) security = "WPA";
            StringBuilder b = new StringBuilder("WIFI:T:").append(security).append(";S:").append(wifiEscape(ssid)).append(';');
            // P: is written for every security value except nopass (in any case), even when the
            // password is empty, which gives P:;.
            if (!"nopass".equalsIgnoreCase(security)) b.append("P:").append(wifiEscape(v(values, "password"))).append(';');
            if ("true".equals(v(values, "hidden"))) b.append("H:true;");
            // The extra ';' closes the record: SSID Home, password pw;1 and default WPA give
            // WIFI:T:WPA;S:Home;P:pw\;1;;.
            return b.append(';').toString();
        }
        if ("tel".equals(type)) {
            // Whitespace and hyphens are removed after trimming, so "010 1234-5678" becomes
            // tel:01012345678; '+' and parentheses stay.
            String number = v(values, "number").replaceAll("[\\s-]", "");
            return number.length() == 0 ? null : "tel:" + number;
        }
        if ("email".equals(type)) {
            String address = v(values, "address");
            if (address.length() == 0) return null;
            StringBuilder b = new StringBuilder("mailto:").append(address);
            String subject = v(values, "subject"), body = v(values, "body");
            if (subject.length() > 0) b.append("?subject=").append(percentEncode(subject));
            // The body opens the query with '?' when there is no subject and joins with '&' after
            // one; subject "a b" and body "hi" give ?subject=a%20b&body=hi.
            if (body.length() > 0) b.append(subject.length() > 0 ? "&body=" : "?body=").append(percentEncode(body));
            return b.toString();
        }
        if ("vcard".equals(type)) {
            String name = v(values, "name"), phone = v(values, "phone"), email = v(values, "email");
            // Any one of name, phone or email is enough; a card with only a phone still gets N and
            // FN lines with empty values.
            if (name.length() == 0 && phone.length() == 0 && email.length() == 0) return null;
            StringBuilder b = new StringBuilder("BEGIN:VCARD\nVERSION:3.0\n");
            b.append("N:").append(vEscape(name)).append('\n');
            b.append("FN:").append(vEscape(name)).append('\n');
            line(b, "ORG", values, "org");
            line(b, "TEL", values, "phone");
            line(b, "EMAIL", values, "email");
            // The address fills the street slot of the seven-part ADR value, after two empty parts
            // and before four more.
            if (v(values, "address").length() > 0) b.append("ADR:;;").append(vEscape(v(values, "address"))).append(";;;;\n");
            line(b, "NOTE", values, "note");
            return b.append("END:VCARD").toString();
        }
        // Unknown or null types give null, as an empty form does.
        return null;
    }

    /** UTF-8 percent-encoding that keeps only RFC 3986 unreserved characters; space becomes %20. */
    public static String percentEncode(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
            // Masking with 0xFF turns the signed byte into 0–255, so each byte of a multibyte
            // character is encoded on its own: 'é' (C3 A9) becomes %C3%A9.
            int c = x & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                b.append((char) c);
            } else {
                b.append('%').append(String.format(Locale.ROOT, "%02X", c));
            }
        }
        return b.toString();
    }

    private static String v(Map<String, String> values, String key) {
        String s = values == null ? null : values.get(key);
        return s == null ? "" : s.trim();
    }

    private static void line(StringBuilder b, String prop, Map<String, String> values, String key) {
        String s = v(values, key);
        if (s.length() > 0) b.append(prop).append(':').append(vEscape(s)).append('\n');
    }

    private static String wifiEscape(String s) {
        // The replacement is a literal backslash followed by the matched character, so each of \ ;
        // , : and " gets one backslash before it: "pw;1" becomes "pw\;1".
        return s.replaceAll("([\\\\;,:\"])", "\\\\$1");
    }

    private static String vEscape(String s) {
        // The backslash is doubled first, so the backslashes added for ';', ',' and newline are
        // not doubled again; a newline becomes the two characters \n.
        return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
    }
}
