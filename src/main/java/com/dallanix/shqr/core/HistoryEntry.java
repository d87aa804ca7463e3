/*
 * Holds one generated or scanned history item as public final fields set once in the constructor;
 * isScan compares the source field with SOURCE_SCAN.
 */
package com.dallanix.shqr.core;

/**
 * 히스토리(생성·스캔) 항목 — 순수 자바 불변 레코드.
 */
public final class HistoryEntry {

    /** 스캔으로 인식한 항목. */
    public static final String SOURCE_SCAN = "SCAN";
    /** 생성한 항목. */
    public static final String SOURCE_GEN = "GEN";

    /** 항목 식별자. */
    public final String id;
    /** SOURCE_SCAN 또는 SOURCE_GEN. */
    public final String source;
    /** 바코드 포맷명(ZXing 열거값, 예: QR_CODE/CODE_128/EAN_13). */
    public final String format;
    /** 인식된/생성한 원문. */
    public final String content;
    /** 요약 라벨. */
    public final String summary;
    /** 시각(epoch millis). */
    public final long time;

    public HistoryEntry(String id, String source, String format, String content, String summary, long time) {
        this.id = id;
        this.source = source;
        this.format = format;
        this.content = content;
        this.summary = summary;
        this.time = time;
    }

    /** 스캔 항목 여부. */
    public boolean isScan() {
        // The constant is the receiver, so a null source gives false rather than an exception; any
        // other value, GEN included, is not a scan.
        return SOURCE_SCAN.equals(source);
    }
}
