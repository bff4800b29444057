package unnamed;

/**
 * The settings a document is made from: attribute defaults, and the "#" properties (such as the
 * file name "#name") that belong to the view of a document rather than to the system.
 */
public final class LayoutSettings extends Element
{
  @Override
  public final LayoutSettings layout() { return this; }
}
