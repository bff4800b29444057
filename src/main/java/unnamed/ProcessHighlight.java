package unnamed;

/** A location of a template's graph, at x/y, with its name and invariant. */
public final class ProcessHighlight extends NodeBase
{
  @Override
  public final void accept(NodeVisitor visitor) throws Exception
  {
    visitor.visitLocation(this);
  }
}
