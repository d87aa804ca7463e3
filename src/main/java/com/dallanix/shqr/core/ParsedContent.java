/*
 * Holds one scanned payload's description for display: a fixed kind and format, plus a mutable
 * title, subtitle, warning, action and ordered detail rows that callers fill in after
 * construction. kindLabel() turns the kind into a short display label, and the quickShare flag
 * overrides it. formatLabel() hands the format to Formats for its display name. Nothing here
 * parses the payload itself.
 */
package com.dallanix.shqr.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A described QR payload, ready for the UI layer to render. The core
 * never touches Android types. {@link #actionUri} is non-null when the
 * content carries a link the UI should offer as an action; {@code null}
 * means "copy the raw text".
 */
public final class ParsedContent {

    /**
     * kindLabel() and isUrl() compare against these with equals, so a kind must hold one of these
     * exact strings to get its own label.
     */
    public static final String KIND_URL = "url";
    public static final String KIND_WIFI = "wifi";
    public static final String KIND_EMAIL = "email";
    public static final String KIND_TEL = "tel";
    public static final String KIND_SMS = "sms";
    public static final String KIND_VCARD = "vcard";
    public static final String KIND_GEO = "geo";
    public static final String KIND_TEXT = "text";
    public static final String KIND_LOTTO = "lotto";
    /** A product barcode (EAN/UPC/ISBN/…), not a structured payload. */
    public static final String KIND_BARCODE = "barcode";

    /** Barcode format identifier. */
    public final String format;
    /** One of the KIND_* constants. */
    public final String kind;
    /** Short headline. */
    public String title = "";
    /** One-line summary shown under the title. */
    public String subtitle = "";
    /** The exact payload, for copy / share / expanded view. */
    public String raw;
    /** Optional non-blocking caveat. */
    public String warning;
    /** Link for the primary action, or null for copy-only. */
    public String actionUri;
    /** Label for the primary action. */
    public String actionLabel;
    /** Ordered key/value rows for the expanded card. */
    public final Map<String, String> details = new LinkedHashMap<>();
    /** True for the quick-share card; {@link #kindLabel()} then returns the quick-share label. */
    public boolean quickShare;

    public ParsedContent(String kind, String format, String raw) {
        this.kind = kind;
        this.format = format;
        // A null payload is stored as an empty string, while kind and format are kept exactly as
        // given.
        this.raw = raw == null ? "" : raw;
    }

    /** Short label for the kind band above the title. */
    public String kindLabel() {
        // Checked before kind, so a quick-share card shows its own label whatever its kind.
        if (quickShare) {
            return "\ud035 \uc250\uc5b4";
        }
        if (KIND_URL.equals(kind)) {
            return "\ub9c1\ud06c";
        }
        if (KIND_WIFI.equals(kind)) {
            return "\uc640\uc774\ud30c\uc774";
        }
        if (KIND_TEL.equals(kind)) {
            return "\uc804\ud654\ubc88\ud638";
        }
        if (KIND_EMAIL.equals(kind)) {
            return "\uc774\uba54\uc77c";
        }
        if (KIND_SMS.equals(kind)) {
            return "\ubb38\uc790";
        }
        if (KIND_VCARD.equals(kind)) {
            return "\uc5f0\ub77d\ucc98";
        }
        if (KIND_GEO.equals(kind)) {
            return "\uc704\uce58";
        }
        if (KIND_BARCODE.equals(kind)) {
            return "\ubc14\ucf54\ub4dc";
        }
        if (KIND_LOTTO.equals(kind)) {
            return "\ub85c\ub610";
        }
        // Reached for KIND_TEXT and for any kind string not listed above.
        return "\ud14d\uc2a4\ud2b8";
    }

    /** Display name of the barcode format. */
    public String formatLabel() {
        // The whole mapping is delegated to Formats, so this class holds no format names of its
        // own.
        return Formats.label(format);
    }

    /** True when this is a URL and Open can be offered. */
    public boolean isUrl() {
        return KIND_URL.equals(kind);
    }
}
