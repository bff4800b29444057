/*
 * Grows a union of bounding rectangles as ElementVisitor's traversal visits locations, edges,
 * nails and drawn labels, and getResult yields the template's drawn extent. Locations and edges go
 * on to the default traversal; nails and labels do not.
 */
package unnamed;

import com.talvitec.gui.canvas.GraphicsElement;

import java.awt.geom.Rectangle2D;

/** The first pass of an EPS export: the bounds of a template's drawing. */
public final class PostscriptWriter extends ElementVisitor
{
  private Rectangle2D result;

  private void add(Rectangle2D r)
  {
    // The first rectangle is cloned so later unions grow a private copy, not the caller's
    // rectangle.
    if (result == null) result = (Rectangle2D)r.clone(); else result.add(r);
  }

  private void add(Element e, int radius)
  {
    // A square of side 2 * radius centred on the element; callers pass the drawing radius plus one
    // pixel.
    add(new Rectangle2D.Double(e.getX() - radius, e.getY() - radius, 2 * radius, 2 * radius));
  }

  @Override
  public final void visitLocation(ProcessHighlight location) throws Exception
  {
    add(location, GraphicsElement.LOCATION_RADIUS + 1);
    super.visitLocation(location);
  }

  @Override
  public final void visitEdge(EdgeEvent edge) throws Exception
  {
    add(EdgeRenderer.shape(edge).getBounds2D());
    super.visitEdge(edge);
  }

  @Override
  public final void visitNail(NailNode nail) throws Exception
  {
    add(nail, GraphicsElement.NAIL_RADIUS + 1);
  }

  @Override
  public final void visitLabel(Location label) throws Exception
  {
    if (EpsExporter.isDrawn(label)) add(LabelRenderer.textBounds(label));
  }

  /** The bounds, or an empty rectangle for an empty template. */
  public final Rectangle2D getResult()
  {
    return result == null ? new Rectangle2D.Double() : result;
  }
}
