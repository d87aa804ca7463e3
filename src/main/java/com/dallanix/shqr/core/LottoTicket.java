/*
 * Reads a ticket QR payload into a round number and up to MAX_GAMES games of six numbers each.
 * parse() rejects URLs on other hosts and pulls out the v parameter with extractV(). It takes the
 * first four digits as the round, then scans the rest for letter-plus-twelve-digit groups. Only
 * groups with six distinct values in 1..45 are kept, each sorted ascending. A payload with no
 * valid game yields null, which looksLike() uses as its test; formatNumbers() and gameLabel()
 * serve display.
 */
package com.dallanix.shqr.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for dhlottery.co.kr lotto ticket QR codes.
 *
 * The ticket payload carries a "v" parameter of the form:
 *   ROUND(4 digits) + GAME * N
 *   GAME = 1 letter + 6 two-digit numbers (1..45, zero padded).
 *   At most 5 games are read; invalid games are skipped.
 *
 * Pure: no android.* imports.
 */
public final class LottoTicket {

    /** Maximum number of games read from one ticket. */
    public static final int MAX_GAMES = 5;

    /**
     * Requires v= to follow ?, & or #, and captures up to the next &, # or whitespace; the
     * case-insensitive flag also accepts V=.
     */
    private static final Pattern V_PARAM = Pattern.compile("[?&#]v=([^&#\\s]+)", Pattern.CASE_INSENSITIVE);
    /**
     * The leading character only has to be a letter; just the twelve digits are captured, read as
     * two digits per number.
     */
    private static final Pattern GAME = Pattern.compile("[A-Za-z](\\d{12})");

    /** The draw round the ticket was bought for. */
    public final int drwNo;
    /** Each game's six numbers, ascending. 1..MAX_GAMES entries. */
    public final List<int[]> games;
    /** The raw decoded payload, kept for reference. */
    public final String raw;

    private LottoTicket(int drwNo, List<int[]> games, String raw) {
        this.drwNo = drwNo;
        this.games = games;
        this.raw = raw;
    }

    /** Structural check: true when the payload parses as a ticket. */
    public static boolean looksLike(String raw) {
        return parse(raw) != null;
    }

    /**
     * True when {@code url} contains "dhlottery.co.kr" (case-insensitive).
     */
    public static boolean isLottoHost(String url) {
        if (url == null) {
            return false;
        }
        // Lowercasing with Locale.ROOT keeps the comparison independent of the device locale.
        return url.toLowerCase(Locale.ROOT).contains("dhlottery.co.kr");
    }

    /** Pull the raw "v" parameter value out of a ticket QR payload, or null. */
    public static String extractV(String raw) {
        if (raw == null) {
            return null;
        }
        Matcher matcher = V_PARAM.matcher(raw);
        if (matcher.find()) {
            return matcher.group(1);
        }
        // Fallback: a bare "v=" at the start or after a non-alphanumeric character.
        int index = raw.indexOf("v=");
        if (index >= 0 && (index == 0 || !Character.isLetterOrDigit(raw.charAt(index - 1)))) {
            String rest = raw.substring(index + 2);
            int amp = rest.indexOf('&');
            // The value is cut at the first '&'; without one, the whole remainder is returned.
            return amp >= 0 ? rest.substring(0, amp) : rest;
        }
        return null;
    }

    /** Parse a ticket QR payload. Returns null when it is not a lotto ticket. */
    public static LottoTicket parse(String raw) {
        if (raw == null) {
            return null;
        }
        // URLs pointing anywhere other than dhlottery are never tickets.
        if (raw.contains("://") && !isLottoHost(raw)) {
            return null;
        }
        String v = extractV(raw);
        if (v == null) {
            return null;
        }
        // A U+FEFF byte-order mark and surrounding whitespace are removed before the four-digit
        // check.
        v = v.replace("\uFEFF", "").trim();
        // Example: v = "1123A010203040506" gives round 1123 and body "A010203040506".
        if (v.length() < 4 || !v.substring(0, 4).matches("\\d{4}")) {
            return null;
        }
        int drwNo;
        try {
            drwNo = Integer.parseInt(v.substring(0, 4));
        } catch (NumberFormatException bad) {
            return null;
        }
        // Four digits give 0..9999, so of these bounds only round 0000 is actually rejected.
        if (drwNo < 1 || drwNo > 9999) {
            return null;
        }
        String body = v.substring(4);
        Matcher game = GAME.matcher(body);
        List<int[]> games = new ArrayList<>();
        // The size test runs after each find(), so scanning stops once five games are kept;
        // skipped invalid groups do not count toward the limit.
        while (game.find() && games.size() < MAX_GAMES) {
            String digits = game.group(1);
            int[] numbers = new int[6];
            boolean valid = true;
            for (int i = 0; i < 6; i++) {
                // Example: digits "071102454001" split into 07, 11, 02, 45, 40 and 01; any pair of
                // 00 or above 45 discards the whole game.
                int n = Integer.parseInt(digits.substring(i * 2, i * 2 + 2));
                if (n < 1 || n > 45) {
                    valid = false;
                    break;
                }
                numbers[i] = n;
            }
            if (!valid || hasDuplicate(numbers)) {
                continue;
            }
            // Sorting happens only after validation, which keeps every stored game ascending.
            Arrays.sort(numbers);
            games.add(numbers);
        }
        if (games.isEmpty()) {
            return null;
        }
        // raw is the whole original payload, not the extracted v value.
        return new LottoTicket(drwNo, games, raw);
    }

    private static boolean hasDuplicate(int[] numbers) {
        for (int i = 0; i < numbers.length; i++) {
            for (int j = i + 1; j < numbers.length; j++) {
                if (numbers[i] == numbers[j]) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Game label letter: A, B, C, D, E. */
    public String gameLabel(int index) {
        // Index 0 gives "A" and 4 gives "E"; no bound is applied, so 5 would give "F".
        return String.valueOf((char) ('A' + index));
    }

    /** One game line formatted "04 07 11 18 36 40" (numbers below 10 zero-padded). */
    public static String formatNumbers(int[] numbers) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < numbers.length; i++) {
            if (i > 0) {
                line.append(' ');
            }
            // Pads single-digit values with one zero; e.g. {4, 17} becomes "04 17".
            if (numbers[i] < 10) {
                line.append('0');
            }
            line.append(numbers[i]);
        }
        return line.toString();
    }
}
