/*
 * Immutable package-private value grouping a start Instant, an end Instant and a LocalDate.
 */
package ir.calvinor.app;

import java.time.Instant;
import java.time.LocalDate;

final class HealthReadWindow {
    final Instant start;
    final Instant end;
    final LocalDate date;

    HealthReadWindow(Instant start, Instant end, LocalDate date) {
        this.start = start;
        this.end = end;
        this.date = date;
    }
}
