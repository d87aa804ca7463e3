/*
 * Reads a vCard (2.1/3.0/4.0) text: unfolds continuation lines, keeps the first value of each
 * property in fields, and collects every TEL and EMAIL.
 */
package com.dallanix.shqr.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class VCardCodec {

    /** The properties of one card. Structured values (N, ADR) keep their ';' separators. */
    public static final class Parsed {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final List<String> phones = new ArrayList<>();
        public final List<String> emails = new ArrayList<>();

        /** FN when present, else the N components (family, given), else "". */
        public String displayName() {
            String fn = fields.get("FN");
            if (fn != null && fn.trim().length() > 0) return fn.trim();
            String n = fields.get("N");
            if (n == null) return "";
            String[] parts = n.split(";", -1);
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < Math.min(2, parts.length); i++) {
                String p = parts[i].trim();
                if (p.length() == 0) continue;
                if (b.length() > 0) b.append(' ');
                b.append(p);
            }
            return b.toString();
        }
    }

    private VCardCodec() {}

    /** True when the text, past whitespace and a byte-order mark, opens with BEGIN:VCARD. */
    public static boolean looksLikeVCard(String text) {
        if (text == null) return false;
        String t = text.replace("\uFEFF", "").trim();
        return t.toUpperCase(Locale.ROOT).startsWith("BEGIN:VCARD");
    }

    public static Parsed parse(String raw) {
        Parsed out = new Parsed();
        if (raw == null) return out;
        String unfolded = raw.replace("\r\n", "\n").replace('\r', '\n').replaceAll("\n[ \t]", "");
        for (String line : unfolded.split("\n")) {
            int colon = line.indexOf(':');
            if (colon <= 0) continue;
            String name = line.substring(0, colon);
            int semi = name.indexOf(';');
            if (semi >= 0) name = name.substring(0, semi);
            int dot = name.indexOf('.');
            if (dot >= 0) name = name.substring(dot + 1);
            name = name.trim().toUpperCase(Locale.ROOT);
            if ("BEGIN".equals(name) || "END".equals(name) || "VERSION".equals(name)) continue;
            String value = unescape(line.substring(colon + 1)).trim();
            if (value.length() == 0) continue;
            if ("TEL".equals(name)) out.phones.add(value);
            else if ("EMAIL".equals(name)) out.emails.add(value);
            if (!out.fields.containsKey(name)) out.fields.put(name, value);
        }
        return out;
    }

    /** Undoes the \n, \, \; and \\ escapes. */
    private static String unescape(String v) {
        StringBuilder b = new StringBuilder(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '\\' && i + 1 < v.length()) {
                char n = v.charAt(i + 1);
                if (n == 'n' || n == 'N') { b.append('\n'); i++; continue; }
                if (n == ',' || n == ';' || n == '\\') { b.append(n); i++; continue; }
            }
            b.append(c);
        }
        return b.toString();
    }
}
