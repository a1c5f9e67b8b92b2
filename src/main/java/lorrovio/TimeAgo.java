package lorrovio;

public class TimeAgo {
  /*
   * This smaller program converts UNIX timestamp seconds, pulled from the
   * 'time' parameter of wasteof.money json records, replacing it with a
   * human-friendly version of the time that has elapsed since
   *
   * We'll walk backwards from rather large chunks of time, years, and as we go
   * through time we'll convert the weeks/days/minutes/etc as we can, returning
   * the largest chunk.
   *
   * For example if it's 4 years, 8 months, 4 weeks... Return '4 years ago'
   * */
  public static String timeAgo(long timestamp) {
    // Takes Unix seconds and returns the largest whole unit, truncated: 90000 s is 25 hours, so "1
    // day ago". Years are 365 days and there is no month unit, so 200 days gives "28 weeks ago".
    long now = System.currentTimeMillis() / 1000L;
    long diff = now - timestamp;
    System.out.println(diff);
    if (diff < 0) {
      return "in the future";
    }

    long seconds = diff;
    long minutes = seconds / 60;
    long hours = minutes / 60;
    long days = hours / 24;
    long weeks = days / 7;
    long years = days / 365;

    if (years > 0) {
      return years + " year" + (years > 1 ? "s" : "") + " ago";
    } else if (weeks > 0) {
      return weeks + " week" + (weeks > 1 ? "s" : "") + " ago";
    } else if (days > 0) {
      return days + " day" + (days > 1 ? "s" : "") + " ago";
    } else if (hours > 0) {
      return hours + " hour" + (hours > 1 ? "s" : "") + " ago";
    } else if (minutes > 0) {
      return minutes + " minute" + (minutes > 1 ? "s" : "") + " ago";
    } else {
      // Anything under 60 seconds.
      return "just now";
    }
  }

}
