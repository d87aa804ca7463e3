/*
 * Compares one game's numbers with a draw's winning numbers and bonus. The result is a Judgement
 * holding the rank label, the main-number hit count, a bonus flag and the matched numbers in
 * ascending order. The label constants are shared by judge(), rankLabel() and Judgement.isWin(),
 * which compares by value against the three non-winning labels.
 */
package com.dallanix.shqr.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pure, stateless judging + rank formatting. Has no android.* dependencies.
 */
public final class LottoJudge {

    public static final String RANK_1 = "1\ub4f1";
    public static final String RANK_2 = "2\ub4f1";
    public static final String RANK_3 = "3\ub4f1";
    public static final String RANK_4 = "4\ub4f1";
    public static final String RANK_5 = "5\ub4f1";
    public static final String MISS = "\ub099\ucca8";
    public static final String NOT_DRAWN = "\ubbf8\ucd94\ucca8";
    public static final String UNKNOWN = "\ud655\uc778 \ubd88\uac00";

    private LottoJudge() {
    }

    /**
     * Judge one game's numbers against the draw's winning numbers and bonus.
     */
    public static Judgement judge(int[] numbers, int[] winning, int bonus) {
        List<Integer> matchedNumbers = new ArrayList<>();
        int matched = 0;
        // For each game number, the inner loop stops at its first equal winning value, so matched
        // counts game numbers found in winning, not pairs of equal values.
        for (int number : numbers) {
            for (int win : winning) {
                if (number == win) {
                    matched++;
                    matchedNumbers.add(number);
                    break;
                }
            }
        }
        boolean bonusMatched = false;
        // The bonus is tested against the game's numbers separately from the main count; it only
        // changes the rank when exactly five main numbers matched.
        for (int number : numbers) {
            if (number == bonus) {
                bonusMatched = true;
                break;
            }
        }
        String rank;
        // Example: five mains plus the bonus give RANK_2, five without it give RANK_3, and two or
        // fewer fall through to MISS.
        if (matched == 6) {
            rank = RANK_1;
        } else if (matched == 5 && bonusMatched) {
            rank = RANK_2;
        } else if (matched == 5) {
            rank = RANK_3;
        } else if (matched == 4) {
            rank = RANK_4;
        } else if (matched == 3) {
            rank = RANK_5;
        } else {
            rank = MISS;
        }
        Judgement judgement = new Judgement(rank, matched, bonusMatched);
        // Judgement creates matchedNumbers empty and final, so it is filled and sorted here after
        // construction to keep its ascending order.
        judgement.matchedNumbers.addAll(matchedNumbers);
        Collections.sort(judgement.matchedNumbers);
        return judgement;
    }

    /** Rank string for a 1..5 rank code; any other value is a miss. */
    public static String rankLabel(int rank) {
        switch (rank) {
            case 1: return RANK_1;
            case 2: return RANK_2;
            case 3: return RANK_3;
            case 4: return RANK_4;
            case 5: return RANK_5;
            // Zero, negative numbers and values above 5 all map to MISS; this method never returns
            // NOT_DRAWN or UNKNOWN.
            default: return MISS;
        }
    }

    /** Result of judging a single game. */
    public static final class Judgement {

        public final String rank;
        public final int matched;
        public final boolean bonusMatched;
        /** Winning main numbers that appear in this game, ascending. */
        public final List<Integer> matchedNumbers = new ArrayList<>();

        Judgement(String rank, int matched, boolean bonusMatched) {
            this.rank = rank;
            this.matched = matched;
            this.bonusMatched = bonusMatched;
        }

        /** True when the rank is neither a miss, not-drawn nor unknown. */
        public boolean isWin() {
            // The check compares by value, so any rank string other than these three counts as a
            // win, which includes the five rank labels.
            return !MISS.equals(rank) && !NOT_DRAWN.equals(rank) && !UNKNOWN.equals(rank);
        }
    }
}
