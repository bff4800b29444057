package unnamed;

/** Hands the edges of a moved node on to the canvas, so they follow it. */
public final class EdgeHandler
{
  public final Element node;
  public final EditorCanvas outer;

  public EdgeHandler(Element node, EditorCanvas outer)
  {
    this.node = node;
    this.outer = outer;
  }
}
