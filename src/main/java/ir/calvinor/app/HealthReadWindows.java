/*
 * Builds the time windows used for reading health data, in Tehran time: steps run from local
 * midnight up to now, and sleep runs from noon the day before until noon today.
 */
package ir.calvinor.app;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;

public final class HealthReadWindows {
  private static final ZoneId ZONE = ZoneId.of("Asia/Tehran");

  static HealthReadWindow steps(Instant now) {
    LocalDate day = now.atZone(ZONE).toLocalDate();
    return new HealthReadWindow(day.atStartOfDay(ZONE).toInstant(), now, day);
  }

  static HealthReadWindow sleep(Instant now) {
    LocalDate anchorDay = now.atZone(ZONE).toLocalDate();
    Instant anchor = anchorDay.atTime(LocalTime.NOON).atZone(ZONE).toInstant();
    // Before noon the window stops at now. For example, at 08:00 on day D it runs from D-1 12:00
    // to 08:00.
    Instant end = now.isBefore(anchor) ? now : anchor;
    Instant start = anchorDay.minusDays(1).atTime(LocalTime.NOON).atZone(ZONE).toInstant();
    return new HealthReadWindow(start, end, anchorDay);
  }
}
