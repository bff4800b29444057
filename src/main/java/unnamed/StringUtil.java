package unnamed;

/** String helpers. */
public final class StringUtil
{
  /** Whether s ends with suffix, ignoring case. */
  public static boolean endsWith(String s, String suffix)
  {
    return s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
  }
}
