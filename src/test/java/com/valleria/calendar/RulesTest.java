/*
 * These tests pin down the pure schedule rules by calling them with dates offset from the default
 * anchor. They cover ShiftSchedule's brigade cycle and its argument checks, and the summing of
 * started delays in ScheduleAdjustments. They also cover how a personal exception is picked and
 * turned into a shift, WidgetFocus choosing a running or upcoming shift, and WakePlan's date and
 * next-ring check. No test shares state with another, and none needs a call order.
 */
package com.valleria.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valleria.calendar.ScheduleAdjustments.Kind;
import com.valleria.calendar.ScheduleAdjustments.PersonalException;
import com.valleria.calendar.ScheduleAdjustments.ShiftChange;
import com.valleria.calendar.ShiftSchedule.Shift;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.Test;

/** The schedule rules that the screen, the widget and the reminders rest on. */
public class RulesTest {
    /**
     * Every date is an offset from this anchor, so the expectations hold for whatever anchor
     * ShiftSchedule defines.
     */
    private static final LocalDate ANCHOR = ShiftSchedule.DEFAULT_ANCHOR;
    private static final LocalTime EIGHT = LocalTime.of(8, 0);

    @Test
    public void shiftOnFollowsTheCycleFromEachBrigadesPhase() {
        // On the anchor itself brigade 1 is off and brigade 2 works days, so brigades start at
        // different phases of one cycle.
        assertEquals(Shift.OFF, ShiftSchedule.shiftOn(ANCHOR, 1));
        assertEquals(Shift.DAY, ShiftSchedule.shiftOn(ANCHOR, 2));
        assertEquals(Shift.NIGHT, ShiftSchedule.shiftOn(ANCHOR.plusDays(5), 2));
        // The day before the anchor still yields a shift, so dates before the anchor are handled
        // rather than refused.
        assertEquals(Shift.OFF, ShiftSchedule.shiftOn(ANCHOR.minusDays(1), 2));
    }

    @Test
    public void shiftOnRefusesABadBrigadeOrPhaseTable() {
        // Brigades outside 1..4 are rejected, here 0 and 5.
        assertThrows(IllegalArgumentException.class, () -> ShiftSchedule.shiftOn(ANCHOR, 0));
        assertThrows(IllegalArgumentException.class, () -> ShiftSchedule.shiftOn(ANCHOR, 5));
        // A phase table must have exactly four entries with distinct values in range: three
        // entries, a repeated 1 and a 4 each throw.
        assertThrows(IllegalArgumentException.class, () -> ShiftSchedule.shiftOn(ANCHOR, 1, ANCHOR, new int[] {0, 1, 2}));
        assertThrows(IllegalArgumentException.class, () -> ShiftSchedule.shiftOn(ANCHOR, 1, ANCHOR, new int[] {0, 1, 1, 3}));
        assertThrows(IllegalArgumentException.class, () -> ShiftSchedule.shiftOn(ANCHOR, 1, ANCHOR, new int[] {0, 1, 2, 4}));
    }

    @Test
    public void startedDelaysAddUpWhateverTheirOrder() {
        // Changes are listed out of date order on purpose to show that order does not matter.
        List<ShiftChange> changes = List.of(new ShiftChange(ANCHOR.plusDays(3), -1),
            new ShiftChange(ANCHOR, 2), new ShiftChange(ANCHOR.plusDays(9), 3));
        // For ANCHOR+5 the changes at ANCHOR (+2) and ANCHOR+3 (-1) have started, giving 1 day, so
        // the effective date is ANCHOR+4; the ANCHOR+9 change is ignored.
        assertEquals(ANCHOR.plusDays(4), ScheduleAdjustments.effectiveDate(ANCHOR.plusDays(5), changes));
        assertEquals(ANCHOR.minusDays(2), ScheduleAdjustments.effectiveDate(ANCHOR, changes));
        // Before any change starts the date comes back unchanged.
        assertEquals(ANCHOR.minusDays(1), ScheduleAdjustments.effectiveDate(ANCHOR.minusDays(1), changes));
        // A delay of 0 or 4 days is refused.
        assertThrows(IllegalArgumentException.class, () -> new ShiftChange(ANCHOR, 0));
        assertThrows(IllegalArgumentException.class, () -> new ShiftChange(ANCHOR, 4));
    }

    @Test
    public void theLastCoveringExceptionOfTheBrigadeWinsAndAbsencesAreOff() {
        PersonalException sick = new PersonalException("a", 1, ANCHOR, ANCHOR.plusDays(4), Kind.SICK);
        PersonalException night = new PersonalException("b", 1, ANCHOR.plusDays(2), ANCHOR.plusDays(2), Kind.NIGHT);
        PersonalException other = new PersonalException("c", 2, ANCHOR, ANCHOR.plusDays(9), Kind.DAY);
        List<PersonalException> list = List.of(sick, night, other);
        // On ANCHOR+2 both brigade-1 exceptions cover the day and the later one in the list wins;
        // brigade 2's exception is never considered.
        assertEquals(night, ScheduleAdjustments.exceptionOn(ANCHOR.plusDays(2), 1, list));
        assertEquals(sick, ScheduleAdjustments.exceptionOn(ANCHOR.plusDays(4), 1, list));
        assertNull(ScheduleAdjustments.exceptionOn(ANCHOR.plusDays(5), 1, list));
        // An end date before the start date is refused.
        assertThrows(IllegalArgumentException.class,
            () -> new PersonalException("d", 1, ANCHOR, ANCHOR.minusDays(1), Kind.OFF));

        // Absences such as sick leave and vacation force OFF whatever the cycle says, while a
        // NIGHT exception replaces an OFF day.
        assertEquals(Shift.OFF, ScheduleAdjustments.effectiveShift(Shift.DAY, sick));
        assertEquals(Shift.OFF, ScheduleAdjustments.effectiveShift(Shift.NIGHT,
            new PersonalException("e", 1, ANCHOR, ANCHOR, Kind.VACATION)));
        assertEquals(Shift.NIGHT, ScheduleAdjustments.effectiveShift(Shift.OFF, night));
        // With no exception the scheduled shift, here RECOVERY, passes through unchanged.
        assertEquals(Shift.RECOVERY, ScheduleAdjustments.effectiveShift(Shift.RECOVERY, null));
        assertEquals("Больничный", ScheduleAdjustments.title(sick));
    }

    @Test
    public void widgetFocusPrefersARunningShiftThenTodaysUpcomingThenTomorrow() {
        LocalDate date = ANCHOR;
        // Yesterday's night (20:00 to 08:00) still runs at 07:00.
        WidgetFocus running = WidgetFocus.choose(at(date, 7), Shift.NIGHT, Shift.RECOVERY, Shift.OFF, EIGHT);
        assertEquals(new WidgetFocus(date.minusDays(1), Shift.NIGHT, true), running);
        assertEquals(date, running.secondaryDate(date));

        // At exactly 08:00 the day shift counts as running, so a shift's start is inclusive.
        assertEquals(new WidgetFocus(date, Shift.DAY, true), WidgetFocus.choose(at(date, 8), Shift.OFF, Shift.DAY, Shift.NIGHT, EIGHT));
        WidgetFocus upcoming = WidgetFocus.choose(at(date, 12), Shift.DAY, Shift.NIGHT, Shift.RECOVERY, EIGHT);
        // At 12:00 today's night has not begun, so it is shown as upcoming and the secondary date
        // moves to tomorrow.
        assertEquals(new WidgetFocus(date, Shift.NIGHT, false), upcoming);
        assertEquals(date.plusDays(1), upcoming.secondaryDate(date));
        // Today's day shift has ended at 20:00.
        assertEquals(new WidgetFocus(date.plusDays(1), Shift.NIGHT, false),
            WidgetFocus.choose(at(date, 20), Shift.OFF, Shift.DAY, Shift.NIGHT, EIGHT));
        // With a 14:00 day start, yesterday's night runs from 02:00 to 14:00 today.
        assertEquals(new WidgetFocus(date.minusDays(1), Shift.NIGHT, true),
            WidgetFocus.choose(at(date, 10), Shift.NIGHT, Shift.RECOVERY, Shift.OFF, LocalTime.of(14, 0)));
    }

    @Test
    public void wakePlanMovesALateWakeToTheDayBeforeAndChecksTheClocksNextRing() {
        WakePlan plan = WakePlan.fromShift(ANCHOR, Shift.NIGHT, LocalTime.of(6, 0), LocalTime.of(22, 0));
        assertEquals(ANCHOR.minusDays(1), plan.date());
        assertTrue(WakePlan.isNextClockOccurrence(ANCHOR, LocalTime.of(6, 0), ANCHOR.atTime(5, 0)));
        assertFalse(WakePlan.isNextClockOccurrence(ANCHOR, LocalTime.of(6, 0), ANCHOR.atTime(6, 0)));
    }

    /**
     * UTC keeps the hours independent of the machine's time zone.
     */
    private static ZonedDateTime at(LocalDate date, int hour) {
        return date.atTime(hour, 0).atZone(ZoneOffset.UTC);
    }
}
