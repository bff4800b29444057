package unnamed;

import java.util.List;

/**
 * Collects the positions of visited nodes, rounded to the nearest position
 * on a grid.
 */
public final class GridSnapper extends ElementVisitor
{
  private List nodes;
  private int gridSize;



  public GridSnapper(int gridSize,List nodes)
  {
    this.gridSize = gridSize;
    this.nodes = nodes;
  }



  private int snap(float value)
  {
    // Rounds half up: with gridSize 10, 14 gives 10, 15 gives 20 and -15 gives -10.
    return Math.round(value/gridSize)*gridSize;
  }



  private void snapNode(Element e)
  {
    Integer oldX = (Integer)e.get("x");
    Integer oldY = (Integer)e.get("y");

    // Add the node only if it had positions set on it
    if (oldX != null && oldY != null) {
      nodes.add(new PlacedNode(e,snap(oldX.intValue()),snap(oldY.intValue())));
    }
  }



  @Override
  public final void visitLabel(Location loc) throws Exception
  {
    snapNode(loc);
  }



  @Override
  public final void visitLocation(ProcessHighlight e) throws Exception
  {
    snapNode(e);
    // Continues the traversal below this element through the base visitor.
    super.visitLocation(e);
  }



  @Override
  public final void visitNail(NailNode e) throws Exception
  {
    snapNode(e);
  }
}
