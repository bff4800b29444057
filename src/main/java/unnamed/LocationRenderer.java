/*
 * Draws each location as a filled circle of LOCATION_RADIUS around its x/y, with an inner ring for
 * an initial one, and hit tests against the same circle.
 */
package unnamed;

import com.talvitec.gui.canvas.GraphicsElement;

import java.awt.Graphics2D;

/** Draws a location as a circle, with a second ring for the initial one. */
public final class LocationRenderer extends ElementRenderer
{
  /** The location shown as current in a process view, or null. */
  public Element current;

  public LocationRenderer() { super(LOCATIONS); }

  @Override
  public final void updateBounds(ElementStore s, Element e, int index)
  {
    // The bounds extend 4 pixels past the radius on each side.
    int r = GraphicsElement.LOCATION_RADIUS + 4;
    s.setBounds(index, xOf(e) - r, yOf(e) - r, xOf(e) + r, yOf(e) + r);
  }

  @Override
  public final void paint(ElementStore s, int index, Graphics2D g)
  {
    Element e = (Element)s.get(index);
    int r = GraphicsElement.LOCATION_RADIUS, x = xOf(e), y = yOf(e);
    // The current location's highlight takes precedence over the selection colour.
    g.setColor(e == current ? GraphicsElement.HIGHLIGHT_COL : selectionColor(s, index, GraphicsElement.LOCATION_FILL_COL));
    g.fillOval(x - r, y - r, 2 * r, 2 * r);
    g.setColor(GraphicsElement.LOCATION_COL);
    g.drawOval(x - r, y - r, 2 * r, 2 * r);
    if (e.getFlag("init")) g.drawOval(x - r + 3, y - r + 3, 2 * r - 6, 2 * r - 6);
  }

  @Override
  public final boolean contains(ElementStore s, int index, double px, double py)
  {
    Element e = (Element)s.get(index);
    double dx = px - xOf(e), dy = py - yOf(e);
    // Compares squared distances, so a point exactly on the rim counts as inside.
    return dx * dx + dy * dy <= GraphicsElement.LOCATION_RADIUS * GraphicsElement.LOCATION_RADIUS;
  }
}
