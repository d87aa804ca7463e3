/*
 * Turns a response body into a Draw holding a round number, six main numbers, a bonus and a date,
 * or returns null when no usable winning set is found. parse() tries parseWindow(), which scans a
 * list of rows for the requested round, and then falls back to parseLegacy(), which reads one
 * top-level object. Both read values through the Json helper and pass them to validNumbers(). Any
 * RuntimeException raised while parsing is caught and becomes null, so callers need only a null
 * check. looksLikeSuccess() is a looser structural test that checks no numbers.
 */
package com.dallanix.shqr.core;

import java.util.List;
import java.util.Map;

/**
 * Pure parser for the two dhlottery.co.kr result JSON shapes. Has no
 * android.* dependencies (delegates all JSON work to {@link Json}).
 *
 * <p>A {@code data.list} window containing the exact requested round is
 * tried first, the legacy single-draw shape second.
 *
 * <p>Both parsers validate the winning set before trusting it: numbers must
 * be six distinct values in 1..45 plus a distinct bonus in 1..45 — anything
 * else yields {@code null}.
 */
public final class LottoResultParser {

    private LottoResultParser() {
    }

    /**
     * One parsed draw: six main numbers, the bonus number, and the
     * display date ("" when the response carried none).
     */
    public static final class Draw {

        public final int drwNo;
        public final int[] numbers;
        public final int bonus;
        public final String date;

        public Draw(int drwNo, int[] numbers, int bonus, String date) {
            this.drwNo = drwNo;
            this.numbers = numbers;
            this.bonus = bonus;
            // A null date is stored as an empty string, so date is never null.
            this.date = date == null ? "" : date;
        }
    }

    /**
     * Parse {@code body} for draw {@code drwNo}, trying the window shape
     * first and the legacy single-draw shape second. Returns {@code null}
     * when neither carries a valid winning set.
     */
    public static Draw parse(String body, int drwNo) {
        if (body == null) {
            return null;
        }
        // The legacy parse runs only when the window shape yields null, which includes a list that
        // lacks the requested round or holds an invalid set for it.
        Draw window = parseWindow(body, drwNo);
        return window != null ? window : parseLegacy(body);
    }

    /** {@code data.list[]} window shape; exact round match required. */
    static Draw parseWindow(String body, int drwNo) {
        try {
            Map<String, Object> root = Json.asObject(Json.parse(body));
            if (root == null) {
                return null;
            }
            Map<String, Object> data = Json.asObject(root.get("data"));
            if (data == null) {
                return null;
            }
            List<Object> list = Json.asList(data.get("list"));
            if (list == null) {
                return null;
            }
            for (Object item : list) {
                Map<String, Object> row = Json.asObject(item);
                if (row == null) {
                    continue;
                }
                // A missing round defaults to -1, so such rows are skipped whenever a positive
                // round is requested.
                int epsd = (int) Json.longValue(row.get("ltEpsd"), -1);
                if (epsd != drwNo) {
                    continue;
                }
                int[] numbers = new int[6];
                for (int i = 0; i < 6; i++) {
                    // Reads keys tm1WnNo through tm6WnNo in order; a missing value becomes 0,
                    // which validNumbers() rejects.
                    numbers[i] = (int) Json.longValue(row.get("tm" + (i + 1) + "WnNo"), 0);
                }
                int bonus = (int) Json.longValue(row.get("bnsWnNo"), 0);
                // The first row carrying the requested round decides the outcome; later rows are
                // never examined, even if they carry the same round.
                if (!validNumbers(numbers, bonus)) {
                    return null; // round present but no valid winning set
                }
                return new Draw(epsd, numbers, bonus, Json.string(row.get("ltRflYmd")));
            }
            return null;
        } catch (RuntimeException bad) {
            // Malformed JSON or unexpected value types surface as runtime exceptions and are
            // treated the same as a missing round.
            return null;
        }
    }

    /** Legacy fixed shape: {@code returnValue:"success"} + drwtNoN/bnusNo. */
    static Draw parseLegacy(String body) {
        try {
            Map<String, Object> root = Json.asObject(Json.parse(body));
            if (root == null) {
                return null;
            }
            // Calling equalsIgnoreCase on the literal returns false for a null returnValue, so a
            // body without the field is rejected.
            if (!"success".equalsIgnoreCase(Json.string(root.get("returnValue")))) {
                return null;
            }
            // The round is read from the body rather than compared with a requested one; the -1
            // default and any other value below 1 are rejected below.
            int drwNo = (int) Json.longValue(root.get("drwNo"), -1);
            int[] numbers = new int[6];
            for (int i = 0; i < 6; i++) {
                numbers[i] = (int) Json.longValue(root.get("drwtNo" + (i + 1)), 0);
            }
            int bonus = (int) Json.longValue(root.get("bnusNo"), 0);
            if (drwNo < 1 || !validNumbers(numbers, bonus)) {
                return null;
            }
            return new Draw(drwNo, numbers, bonus, Json.string(root.get("drwNoDate")));
        } catch (RuntimeException bad) {
            return null;
        }
    }

    /**
     * Winning-set sanity check: six distinct values in 1..45 plus a distinct
     * bonus in 1..45.
     */
    static boolean validNumbers(int[] numbers, int bonus) {
        // Range checks run first, so the pairwise loop only sees in-range values. Example:
        // {3,3,10,20,30,40} with bonus 7 passes every range check and fails at i=0, j=1.
        if (numbers == null || numbers.length != 6) {
            return false;
        }
        for (int number : numbers) {
            if (number < 1 || number > 45) {
                return false;
            }
        }
        if (bonus < 1 || bonus > 45) {
            return false;
        }
        // Each index is compared with the bonus and with every later index, which covers all 15
        // pairs of main numbers plus six comparisons with the bonus.
        for (int i = 0; i < 6; i++) {
            if (numbers[i] == bonus) {
                return false;
            }
            for (int j = i + 1; j < 6; j++) {
                if (numbers[i] == numbers[j]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Whether a raw body looks like a usable draw response at all
     * (either shape).
     */
    public static boolean looksLikeSuccess(String body) {
        try {
            Map<String, Object> root = Json.asObject(Json.parse(body));
            if (root == null) {
                return false;
            }
            // Either the legacy success flag or a data object holding a list is enough; rounds and
            // numbers are not checked, so a body that passes here can still make parse() return
            // null.
            if ("success".equalsIgnoreCase(Json.string(root.get("returnValue")))) {
                return true;
            }
            Map<String, Object> data = Json.asObject(root.get("data"));
            return data != null && Json.asList(data.get("list")) != null;
        } catch (RuntimeException bad) {
            return false;
        }
    }
}
