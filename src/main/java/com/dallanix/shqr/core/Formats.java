/*
 * Turns ZXing barcode format names into display labels and tells whether a name is one of the
 * linear formats. Both public methods upper-case the input with Locale.ROOT, so matching ignores
 * case. They handle null differently: label returns a fixed unknown label and isOneDimensional
 * returns false. The thirteen linear names checked in isOneDimensional are the same ones label
 * handles after the two-dimensional group.
 */
package com.dallanix.shqr.core;

import java.util.Locale;

/**
 * 바코드 포맷 명칭 매핑.
 */
public final class Formats {

    private Formats() {
    }

    /**
     * ZXing 포맷 이름을 사람이 읽기 쉬운 라벨로 변환한다.
     */
    public static String label(String format) {
        if (format == null) {
            return "알 수 없음";
        }
        // Locale.ROOT keeps the upper-casing independent of the device locale, so an input like
        // "qr_code" matches "QR_CODE" on every device.
        String f = format.toUpperCase(Locale.ROOT);
        if ("QR_CODE".equals(f)) {
            return qrLabel();
        }
        if ("DATA_MATRIX".equals(f)) {
            return "Data Matrix";
        }
        if ("AZTEC".equals(f)) {
            return "Aztec";
        }
        if ("PDF_417".equals(f)) {
            return "PDF417";
        }
        if ("MAXICODE".equals(f)) {
            return "MaxiCode";
        }
        // 1차원(선형) 바코드
        if ("EAN_13".equals(f)) {
            return "EAN-13";
        }
        if ("EAN_8".equals(f)) {
            return "EAN-8";
        }
        if ("UPC_A".equals(f)) {
            return "UPC-A";
        }
        if ("UPC_E".equals(f)) {
            return "UPC-E";
        }
        if ("CODE_128".equals(f)) {
            return "Code 128";
        }
        if ("CODE_39".equals(f)) {
            return "Code 39";
        }
        if ("CODE_93".equals(f)) {
            return "Code 93";
        }
        if ("ITF".equals(f)) {
            return "ITF";
        }
        if ("CODABAR".equals(f)) {
            return "Codabar";
        }
        if ("RSS_14".equals(f)) {
            return "RSS-14";
        }
        if ("RSS_EXPANDED".equals(f)) {
            return "RSS 확장";
        }
        if ("MSI".equals(f)) {
            return "MSI";
        }
        if ("PLESSEY".equals(f)) {
            return "Plessey";
        }
        // Unknown names come back exactly as passed, not upper-cased: "foo" returns "foo".
        return format;
    }

    public static boolean isOneDimensional(String format) {
        if (format == null) {
            return false;
        }
        // Uses the same case-insensitive comparison as label; anything outside the listed linear
        // names, including QR_CODE, yields false.
        String f = format.toUpperCase(Locale.ROOT);
        return "EAN_13".equals(f) || "EAN_8".equals(f)
                || "UPC_A".equals(f) || "UPC_E".equals(f)
                || "CODE_128".equals(f) || "CODE_39".equals(f) || "CODE_93".equals(f)
                || "ITF".equals(f) || "CODABAR".equals(f) || "RSS_14".equals(f)
                || "RSS_EXPANDED".equals(f) || "MSI".equals(f) || "PLESSEY".equals(f);
    }

    /** QR 형식 라벨. */
    public static String qrLabel() {
        return "QR 코드";
    }
}
