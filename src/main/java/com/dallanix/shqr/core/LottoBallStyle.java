/*
 * Maps a ball number to fill, text and border colors, packed as ARGB ints, either on its own or
 * within the context of one game's numbers and a bonus number. plain() uses only the color for the
 * number's range. forGame() checks the game's numbers first, then the bonus, and otherwise falls
 * back to fixed miss colors, so a hit keeps its range color and gains a border. Both build an
 * immutable Style, which consumers read through its fields and the hasStroke/isHit helpers.
 * Nothing is shared between calls; every method depends only on its arguments.
 */
package com.dallanix.shqr.core;

/**
 * Pure, stateless color logic for lotto balls: given a ball number plus
 * an optional context (the game's main numbers and the bonus number), decides
 * the ball's background + text color and whether to draw a thick hit border.
 *
 * <p>Has no android.* dependencies; colors are raw ARGB ints and every
 * method is a pure function.
 */
public final class LottoBallStyle {

    /** Ball fill by number range. */
    public static final int BALL_1_10 = 0xFFFBC400;
    public static final int BALL_11_20 = 0xFF69C8F2;
    public static final int BALL_21_30 = 0xFFFF7272;
    public static final int BALL_31_40 = 0xFFAAAAAA;
    public static final int BALL_41_45 = 0xFFB0D840;

    /** Number color drawn ON the ball (white on the 21-40 balls, black elsewhere). */
    public static final int TEXT_ON_DARK_BALL = 0xFFFFFFFF;
    public static final int TEXT_ON_LIGHT_BALL = 0xFF000000;

    /** Hit borders: one color for main numbers, another for the bonus. */
    public static final int MATCH_STROKE = 0xFF17502E;
    public static final int BONUS_STROKE = 0xFFB8860B;
    /**
     * Border width applied to both hit states; plain and miss styles pass 0 instead, which
     * hasStroke() reads as no border.
     */
    public static final float STROKE_DP = 3f;

    /** A miss is drawn in fixed muted colors instead of its ball color. */
    public static final int MISS_BACKGROUND = 0xFFEDEFEC;
    public static final int MISS_TEXT = 0xFFB3BCB5;

    /** Outcome of presenting one ball in a given context. */
    public enum State { PLAIN, MATCH, BONUS_MATCH, MISS }

    /** Fully-resolved, framework-free description of how one ball looks. */
    public static final class Style {

        /**
         * PLAIN comes only from plain(); MATCH, BONUS_MATCH and MISS come only from forGame(), and
         * isHit() is derived from this field.
         */
        public final State state;
        /** Ball fill, packed 0xAARRGGBB. */
        public final int background;
        /** Number color, packed 0xAARRGGBB. */
        public final int text;
        /** Hit-border width in dp; 0 means no border. */
        public final float strokeDp;
        /** Hit-border color, packed 0xAARRGGBB; meaningful only when strokeDp > 0. */
        public final int stroke;

        /**
         * Package-private, so outside callers get instances only through plain() or forGame(); all
         * fields are final once set here.
         */
        Style(State state, int background, int text, float strokeDp, int stroke) {
            this.state = state;
            this.background = background;
            this.text = text;
            this.strokeDp = strokeDp;
            this.stroke = stroke;
        }

        /** True when the consumer should draw this ball's border. */
        public boolean hasStroke() {
            return strokeDp > 0f;
        }

        /** Convenience: matched main number or matched bonus. */
        public boolean isHit() {
            return state == State.MATCH || state == State.BONUS_MATCH;
        }
    }

    private LottoBallStyle() {
    }

    /** Style with no border and no game context. */
    public static Style plain(int number) {
        // A stroke width of 0 and a stroke color of 0 mark no border. Example: 25 gives the 21-30
        // fill with white text.
        return new Style(State.PLAIN, ballColor(number), ballTextColor(number), 0f, 0);
    }

    /**
     * Style for a ball inside a game: {@code myNumbers} are the game's
     * main numbers, {@code bonus} the bonus number (values <= 0 mean no
     * bonus). A main-number hit takes priority over a bonus-number hit.
     */
    public static Style forGame(int number, int[] myNumbers, int bonus) {
        // Checked before the bonus, so a number that is both in myNumbers and equal to bonus is
        // reported as MATCH with the main stroke color; a null myNumbers never matches.
        if (contains(myNumbers, number)) {
            return new Style(State.MATCH, ballColor(number), ballTextColor(number),
                    STROKE_DP, MATCH_STROKE);
        }
        // The bonus > 0 guard stops a 0 or negative "no bonus" value from matching a ball of that
        // same value.
        if (bonus > 0 && number == bonus) {
            return new Style(State.BONUS_MATCH, ballColor(number), ballTextColor(number),
                    STROKE_DP, BONUS_STROKE);
        }
        // Neither the fill nor the text depends on the number here, so every miss looks identical.
        return new Style(State.MISS, MISS_BACKGROUND, MISS_TEXT, 0f, 0);
    }

    /** Palette color for the ball's range. Numbers above 40 all use the 41-45 color. */
    public static int ballColor(int number) {
        // Cascading inclusive upper bounds: 0 or negative values fall into the first band and
        // anything over 40 into the last. Example: 33 fails <=10, <=20 and <=30, and stops at
        // <=40.
        if (number <= 10) {
            return BALL_1_10;
        }
        if (number <= 20) {
            return BALL_11_20;
        }
        if (number <= 30) {
            return BALL_21_30;
        }
        if (number <= 40) {
            return BALL_31_40;
        }
        return BALL_41_45;
    }

    /** White text on the 21-40 balls, black elsewhere. */
    public static int ballTextColor(int number) {
        // Kept in step with the two middle ballColor bands; e.g. 21 and 40 give white, while 20
        // and 41 give black.
        return (number >= 21 && number <= 40) ? TEXT_ON_DARK_BALL : TEXT_ON_LIGHT_BALL;
    }

    /**
     * Linear scan that treats a null array as empty; duplicates are harmless because the first
     * equal value returns.
     */
    private static boolean contains(int[] numbers, int value) {
        if (numbers == null) {
            return false;
        }
        for (int n : numbers) {
            if (n == value) {
                return true;
            }
        }
        return false;
    }
}
