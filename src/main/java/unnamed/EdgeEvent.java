package unnamed;

/** An edge of a template's graph from source to target; its nails are chained under it. */
public final class EdgeEvent extends NodeBase
{
  public Element source, target;

  @Override
  public final void accept(NodeVisitor visitor) throws Exception
  {
    visitor.visitEdge(this);
  }
}
