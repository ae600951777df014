package m4;

import com.google.zxing.oned.rss.DataCharacter;
import com.google.zxing.oned.rss.FinderPattern;

/**
 * Map key for a connection. Equality and hash use start, end and config only, so keys differing
 * only in strict are equal.
 */
final class ConnectionKey {

  private final DataCharacter start;            // start of connection
  private final DataCharacter end;            // end of connection
  private final FinderPattern config;

  private final boolean strict;

  /**
   * @param start  start anchor
   * @param end    end anchor
   * @param config connection configuration
   * @param strict strict flag
   */
  ConnectionKey(DataCharacter start, DataCharacter end, FinderPattern config, boolean strict) {
    this.start = start;
    this.end = end;
    this.config = config;
    this.strict = strict;
  }

  /**
   * Null-safe equality comparison
   *
   * @param a 1st argument
   * @param b 2nd argument
   * @return a==null ? b==null : a.equals(b)
   */
  private static boolean equalsNullSafe(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  /**
   * Null-safe hash code
   *
   * @param a value
   * @return hash code or 0
   */
  private static int hashOrZero(Object a) {
    return a == null ? 0 : a.hashCode();
  }

  FinderPattern getConfig() {
    return config;
  }

  DataCharacter getStart() {
    return start;
  }

  DataCharacter getEnd() {
    return end;
  }

  @Override
  public boolean equals(Object rhs) {
    if (!(rhs instanceof ConnectionKey)) {
      return false;
    }
    ConnectionKey r = (ConnectionKey) rhs;
    return equalsNullSafe(start, r.start) &&
        equalsNullSafe(end, r.end) &&
        equalsNullSafe(config, r.config);
  }

  public boolean hasNoEnd() {
    return end == null;
  }

  @Override
  public int hashCode() {
    // XOR keeps the hash consistent with equals, but gives keys with start and end swapped the
    // same hash.
    return (hashOrZero(start) ^ hashOrZero(end) ^ hashOrZero(config));
  }

  @Override
  public String toString() {
    // Prints the config's rank rather than the config itself.
    return "[ " + start + " , " + end + " : " + (config == null ? "null" : config.getValue()) + " ]";
  }
}
