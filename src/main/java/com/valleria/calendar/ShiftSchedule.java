/*
 * Computes which shift a brigade works on a date from a four-day cycle fixed at an anchor date,
 * where each brigade starts at its own phase. shiftOn counts the days from the anchor, adds the
 * brigade's anchor phase, wraps the sum into the cycle and maps it to a Shift. It checks the
 * brigade and the phase table before any arithmetic.
 */
package com.valleria.calendar;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

/**
 * Pure shift calculator.
 *
 * The pattern cycles DAY → NIGHT → RECOVERY → OFF.
 */
public final class ShiftSchedule {
    public static final LocalDate DEFAULT_ANCHOR = LocalDate.of(2026, 10, 21);
    /**
     * Phase of brigades 1 to 4 on the anchor date; with these values brigade 1 is OFF and brigade
     * 2 is DAY there.
     */
    public static final int[] DEFAULT_ANCHOR_PHASES = {3, 0, 1, 2}; // brigades 1,2,3,4.

    public enum Shift { 
        DAY("В день", "Д"), 
        NIGHT("В ночь", "Н"), 
        RECOVERY("Отсыпной", "О"), 
        OFF("Выходной", "В");

        private final String title;
        private final String shortLabel;

        Shift(String title, String shortLabel) {
            this.title = title;
            this.shortLabel = shortLabel;
        }

        public String title() {
            return title;
        }

        public String shortLabel() {
            return shortLabel;
        }

        /**
         * The phase is the enum ordinal, so reordering the constants changes every computed shift.
         */
        public static Shift fromPhase(int phase) {
            if (phase < 0 || phase >= values().length) {
                throw new IllegalArgumentException("Phase must be between 0 and 3");
            }
            return values()[phase];
        }
    }

    private ShiftSchedule() {}

    public static Shift shiftOn(LocalDate date, int brigade, LocalDate anchor, int[] anchorPhases) {
        Objects.requireNonNull(date, "date");
        Objects.requireNonNull(anchor, "anchor");
        validateBrigade(brigade);
        validatePhases(anchorPhases);
        long days = ChronoUnit.DAYS.between(anchor, date);
        // floorMod keeps the phase in 0 to 3 even for dates before the anchor: for a brigade at
        // phase 0, five days later gives 1 (NIGHT) and one day earlier gives 3 (OFF).
        int phase = Math.floorMod(anchorPhases[brigade - 1] + days, 4);
        return Shift.fromPhase(phase);
    }

    public static Shift shiftOn(LocalDate date, int brigade) {
        return shiftOn(date, brigade, DEFAULT_ANCHOR, DEFAULT_ANCHOR_PHASES);
    }

    private static void validateBrigade(int brigade) {
        if (brigade < 1 || brigade > 4) {
            throw new IllegalArgumentException("Brigade must be between 1 and 4");
        }
    }

    private static void validatePhases(int[] phases) {
        Objects.requireNonNull(phases, "anchorPhases");
        if (phases.length != 4) {
            throw new IllegalArgumentException("Exactly four anchor phases are required");
        }
        // Requiring a permutation puts the four brigades on four different shifts every day.
        boolean[] seen = new boolean[4];
        for (int phase : phases) {
            if (phase < 0 || phase > 3 || seen[phase]) {
                throw new IllegalArgumentException("Anchor phases must be a permutation of 0, 1, 2, 3");
            }
            seen[phase] = true;
        }
    }
}
