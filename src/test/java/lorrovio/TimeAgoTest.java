/*
 * Checks TimeAgo.timeAgo on epoch-second times a given number of seconds before now, expecting the
 * largest whole unit in singular or plural form.
 */
package lorrovio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeAgoTest {
  private static String ago(long seconds) {
    return TimeAgo.timeAgo(System.currentTimeMillis() / 1000L - seconds);
  }

  @Test
  public void largestWholeUnitSingularOrPlural() {
    assertEquals("1 minute ago", ago(60));
    assertEquals("2 minutes ago", ago(150));
    assertEquals("1 hour ago", ago(3600));
    // 86340 seconds is about 23.98 hours, which rounds down to 23 whole hours.
    assertEquals("23 hours ago", ago(24 * 3600 - 60));
    assertEquals("6 days ago", ago(6 * 86400));
    assertEquals("1 week ago", ago(7 * 86400));
    assertEquals("52 weeks ago", ago(364 * 86400));
    assertEquals("1 year ago", ago(365 * 86400));
    assertEquals("2 years ago", ago(2 * 365 * 86400));
  }

  @Test
  public void underAMinuteOrInTheFuture() {
    assertEquals("just now", ago(30));
    // Negative seconds give a time after now.
    assertEquals("in the future", ago(-60));
  }
}
