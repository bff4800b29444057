package unnamed;

import com.talvitec.gui.canvas.GraphicsElement;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/** Draws an edge as a line from its source through its nails to its target, with an arrowhead. */
public final class EdgeRenderer extends ElementRenderer
{
  public EdgeRenderer() { super(EDGES); }

  /** The points of the edge: source, nails, target; the ends moved to the location circles. */
  public static Vector2D[] points(EdgeEvent e)
  {
    Vector v = new Vector();
    v.add(new Vector2D(xOf(e.source), yOf(e.source)));
    for (NodeBase n = e.first; n != null; n = n.next) v.add(new Vector2D(xOf(n), yOf(n)));
    v.add(new Vector2D(xOf(e.target), yOf(e.target)));
    Vector2D[] p = (Vector2D[])v.toArray(new Vector2D[v.size()]);
    int n = p.length, r = GraphicsElement.LOCATION_RADIUS;
    if (p[0].distance(p[1]) > 2 * r) p[0] = p[0].add(p[1].subtract(p[0]).normalize().scale(r));
    if (p[n - 1].distance(p[n - 2]) > 2 * r) p[n - 1] = p[n - 1].add(p[n - 2].subtract(p[n - 1]).normalize().scale(r));
    return p;
  }

  /** The path of the edge with its arrowhead. */
  public static GeneralPath shape(EdgeEvent e)
  {
    Vector2D[] p = points(e);
    GeneralPath path = new GeneralPath();
    path.moveTo(p[0].x, p[0].y);
    for (int i = 1; i < p.length; i++) path.lineTo(p[i].x, p[i].y);
    Vector2D[] head = arrowhead(p);
    if (head != null) {
      path.moveTo(head[0].x, head[0].y);
      path.lineTo(head[1].x, head[1].y);
      path.lineTo(head[2].x, head[2].y);
    }
    return path;
  }

  /** The arrowhead at the end of the points: one side, the tip, the other side; null if none. */
  public static Vector2D[] arrowhead(Vector2D[] p)
  {
    Vector2D end = p[p.length - 1], dir = p[p.length - 2].subtract(end);
    if (dir.distance(0, 0) == 0) return null;
    dir = dir.normalize().scale(10);
    return new Vector2D[] { end.add(dir.rotate(0.4)), end, end.add(dir.rotate(-0.4)) };
  }

  @Override
  public final void updateBounds(ElementStore s, Element e, int index)
  {
    Rectangle2D b = shape((EdgeEvent)e).getBounds2D();
    s.setBounds(index, b.getMinX() - 4, b.getMinY() - 4, b.getMaxX() + 4, b.getMaxY() + 4);
  }

  @Override
  public final void paint(ElementStore s, int index, Graphics2D g)
  {
    g.setColor(selectionColor(s, index, GraphicsElement.EDGE_COL));
    g.draw(shape((EdgeEvent)s.get(index)));
  }

  /** The index of the segment near the point, or -1. */
  public static int segmentAt(EdgeEvent e, double x, double y)
  {
    Vector2D[] p = points(e);
    for (int i = 1; i < p.length; i++) {
      if (Line2D.ptSegDist(p[i - 1].x, p[i - 1].y, p[i].x, p[i].y, x, y) <= 4) return i - 1;
    }
    return -1;
  }

  @Override
  public final boolean contains(ElementStore s, int index, double x, double y)
  {
    return segmentAt((EdgeEvent)s.get(index), x, y) >= 0;
  }

  @Override
  public final boolean isDraggable() { return false; }
}
