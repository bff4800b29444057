package unnamed;

/** A filter on strings; accepts every string by default. */
public abstract class StringFilter {
  /**
   * Subclasses override this to reject some strings.
   */
  public boolean accept(String value) { return true; }
}
