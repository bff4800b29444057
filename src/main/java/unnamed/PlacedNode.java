package unnamed;

/** A node and the position it is to be moved to. */
public final class PlacedNode
{
  public final Element node;
  public final int x, y;

  public PlacedNode(Element node, int x, int y)
  {
    this.node = node;
    this.x = x;
    this.y = y;
  }
}
