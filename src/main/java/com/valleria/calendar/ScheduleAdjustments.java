/*
 * Resolves a brigade's schedule for a date from two kinds of stored adjustment, each checked when
 * it is built. effectiveDate turns the delays that have started into the base-pattern date to look
 * up, exceptionOn picks the covering personal exception, and effectiveShift lets that exception
 * override the base shift; title gives its label. All methods are static and keep no state, so
 * callers pass the lists in on every call.
 */
package com.valleria.calendar;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

/** Pure helpers for explicit personal schedule exceptions and single-shift delays. */
public final class ScheduleAdjustments {
    private ScheduleAdjustments() {}

    public enum Kind { DAY, NIGHT, RECOVERY, OFF, SICK, VACATION }

    public record PersonalException(
        String id, int brigade, LocalDate from, LocalDate through, Kind kind) {
        public PersonalException {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(from, "from");
            Objects.requireNonNull(through, "through");
            Objects.requireNonNull(kind, "kind");
            if (id.trim().isEmpty()) {
                throw new IllegalArgumentException("id cannot be blank");
            }
            if (brigade < 1 || brigade > 4) {
                throw new IllegalArgumentException("Brigade must be between 1 and 4");
            }
            if (through.isBefore(from)) {
                throw new IllegalArgumentException("through must be on or after from");
            }
        }
    }

    /**
     * A one-shift delay. {@code delayDays} may be negative.
     */
    public record ShiftChange(LocalDate from, int delayDays) {
        public ShiftChange {
            Objects.requireNonNull(from, "from");
            // Zero is refused because it would move nothing, and the sign picks the direction.
            if (delayDays < -3 || delayDays > 3 || delayDays == 0) {
                throw new IllegalArgumentException(
                    "delayDays must be between -3 and 3 and cannot be zero");
            }
        }
    }

    /**
     * Maps a schedule date to the base-pattern date after all stored single-shift changes.
     * A change with {@code from == date} affects that date.
     */
    public static LocalDate effectiveDate(LocalDate date, List<ShiftChange> changes) {
        Objects.requireNonNull(date, "date");
        Objects.requireNonNull(changes, "changes");
        // Delays add up over every change whose from is on or before the date, whatever the list
        // order; addExact throws ArithmeticException instead of wrapping, and an empty list leaves
        // the date unchanged.
        long delay = 0;
        for (ShiftChange change : changes) {
            Objects.requireNonNull(change, "change");
            if (!change.from().isAfter(date)) {
                delay = Math.addExact(delay, change.delayDays());
            }
        }
        // Subtracting moves the lookup backwards: with one change of +2 starting on the date, the
        // date shows the base shift of two days earlier, so the pattern arrives two days later; a
        // change of -1 shows the next day's base shift.
        return date.minusDays(delay);
    }

    /** Returns the last range in the list for the brigade covering the date, or null when none applies. */
    public static PersonalException exceptionOn(
        LocalDate date, int brigade, List<PersonalException> exceptions) {
        Objects.requireNonNull(date, "date");
        Objects.requireNonNull(exceptions, "exceptions");
        if (brigade < 1 || brigade > 4) {
            throw new IllegalArgumentException("Brigade must be between 1 and 4");
        }
        // Later entries overwrite earlier matches, so among overlapping ranges for one brigade the
        // last one listed wins; both range ends are inclusive.
        PersonalException latest = null;
        for (PersonalException exception : exceptions) {
            Objects.requireNonNull(exception, "exception");
            if (exception.brigade() == brigade
                && !date.isBefore(exception.from())
                && !date.isAfter(exception.through())) {
                latest = exception;
            }
        }
        return latest;
    }

    /** Sick, vacation, and OFF map to OFF. DAY/NIGHT/RECOVERY override the base shift directly. */
    public static ShiftSchedule.Shift effectiveShift(
        ShiftSchedule.Shift baseShift, PersonalException exception) {
        Objects.requireNonNull(baseShift, "baseShift");
        // A null exception returns the base shift unchanged; otherwise DAY, NIGHT and RECOVERY map
        // to their own shift and every absence kind to OFF.
        if (exception == null
            || exception.kind() == Kind.SICK
            || exception.kind() == Kind.VACATION) {
            return exception == null ? baseShift : ShiftSchedule.Shift.OFF;
        }
        return switch (exception.kind()) {
            case DAY -> ShiftSchedule.Shift.DAY;
            case NIGHT -> ShiftSchedule.Shift.NIGHT;
            case RECOVERY -> ShiftSchedule.Shift.RECOVERY;
            case OFF, SICK, VACATION -> ShiftSchedule.Shift.OFF;
        };
    }

    public static String title(PersonalException exception) {
        Objects.requireNonNull(exception, "exception");
        // The four kinds shared with ShiftSchedule.Shift use the same text as those shifts'
        // titles.
        return switch (exception.kind()) {
            case DAY -> "В день";
            case NIGHT -> "В ночь";
            case RECOVERY -> "Отсыпной";
            case OFF -> "Выходной";
            case SICK -> "Больничный";
            case VACATION -> "Отпуск";
        };
    }
}
