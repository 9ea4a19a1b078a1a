/*
 * Holds a wake-up date and time together with the shift it serves. fromShift derives the wake date
 * from the shift's start, and isNextClockOccurrence tests whether a date is the next day on which
 * a clock time comes round.
 */
package com.valleria.calendar;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Objects;

public record WakePlan(LocalDate date, LocalTime time, ShiftSchedule.Shift shift) {
  public WakePlan {
    Objects.requireNonNull(date, "date");
    Objects.requireNonNull(time, "time");
    Objects.requireNonNull(shift, "shift");
  }

  public static WakePlan fromShift(
      LocalDate shiftDate,
      ShiftSchedule.Shift shift,
      LocalTime shiftStart,
      LocalTime wakeTime) {
    Objects.requireNonNull(shiftDate, "shiftDate");
    Objects.requireNonNull(shift, "shift");
    Objects.requireNonNull(shiftStart, "shiftStart");
    Objects.requireNonNull(wakeTime, "wakeTime");
    // A wake time later than the shift start belongs to the day before: start 07:00 with wake
    // 22:00 gives the previous date.
    LocalDate wakeDate =
        wakeTime.isAfter(shiftStart) ? shiftDate.minusDays(1) : shiftDate;
    return new WakePlan(wakeDate, wakeTime, shift);
  }

  public static boolean isNextClockOccurrence(
      LocalDate date,
      LocalTime time,
      LocalDateTime now) {
    Objects.requireNonNull(date, "date");
    Objects.requireNonNull(time, "time");
    Objects.requireNonNull(now, "now");
    // A time equal to now's time counts as already passed, so the expected date is tomorrow.
    LocalDate expectedDate =
        time.isAfter(now.toLocalTime()) ? now.toLocalDate() : now.toLocalDate().plusDays(1);
    return date.equals(expectedDate);
  }
}
