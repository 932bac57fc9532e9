/*
 * Updates a running step total from the current sensor reading and the reading taken when the
 * listener was registered, capped at 100,000.
 */
package ir.calvinor.app;

public final class StepAccumulator {
  public static int next(
    int current,
    long registrationBaseline,
    long currentReading,
    boolean listening,
    boolean accumulate
  ) {
    // When not listening the total resets to 0. A missing baseline, or a reading below it, leaves
    // current unchanged.
    if (!listening) return 0;
    if (!accumulate || registrationBaseline < 0 || currentReading < registrationBaseline) return current;
    long delta = Math.max(0L, currentReading - registrationBaseline);
    // For example, current 50, baseline 1000 and reading 1030 give 80.
    return (int) Math.min(100_000L, Math.max(0L, current) + delta);
  }
}
