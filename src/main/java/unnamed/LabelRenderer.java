/*
 * Renders the Location properties whose names are label kinds. position() chooses where a label
 * goes, and textBounds() measures its text there in a fixed font. updateBounds, paint and contains
 * all build on those two, so the store's bounds, hit testing and drawing agree. The kind index
 * picks the colour, and an errors property overrides it.
 */
package unnamed;

import com.talvitec.gui.canvas.GraphicsElement;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * Draws the labels of locations, edges and templates; a label without a position of its own is
 * placed beside its owner.
 */
public final class LabelRenderer extends ElementRenderer
{
  public static final Font FONT = new Font("SansSerif", Font.PLAIN, 12);
  /**
   * An untransformed context with antialiasing and fractional metrics, so measured sizes do not
   * depend on any screen.
   */
  private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);
  private static final String[] KINDS = { "name", "invariant", "select", "guard", "synchronisation", "assignment" };
  private static final Color[] COLOURS = { GraphicsElement.NAME_COL, GraphicsElement.INVARIANT_COL, GraphicsElement.SELECT_COL,
                                           GraphicsElement.GUARD_COL, GraphicsElement.SYNC_COL, GraphicsElement.ASSIGNMENT_COL };

  public LabelRenderer() { super(LABELS); }

  public static boolean isLabel(Location l) { return kind(l) >= 0; }

  private static int kind(Location l)
  {
    for (int i = 0; i < KINDS.length; i++) if (KINDS[i].equals(l.name)) return i;
    return -1;
  }

  /** Where the label is drawn: its own position, or one beside its owner. */
  public static int[] position(Location l)
  {
    // A label's own x property takes precedence over any computed place.
    if (l.hasValue("x")) return new int[] { l.getX(), l.getY() };
    Element owner = l.parent;
    int k = kind(l);
    if (owner instanceof EdgeEvent) {
      EdgeEvent e = (EdgeEvent)owner;
      Vector2D[] p = EdgeRenderer.points(e);
      // The middle segment of the edge's points is used: with 4 points, (4-1)/2 = 1, so points 1
      // and 2.
      Vector2D a = p[(p.length - 1) / 2], b = p[(p.length - 1) / 2 + 1];
      // Labels stack 15 apart from 45 above the midpoint: name (kind 0) sits at -60 and guard
      // (kind 3) at -15.
      return new int[] { (int)(a.x + b.x) / 2 + 5, (int)(a.y + b.y) / 2 - 45 + 15 * (k - 1) };
    }
    // Beside other owners a label starts 12 right and 24 up, moving 14 lower per kind, so an
    // invariant (kind 1) sits 10 above the owner's y.
    return new int[] { owner.getX() + 12, owner.getY() - 24 + 14 * Math.max(k, 0) };
  }

  public static Rectangle2D textBounds(Location l)
  {
    int[] p = position(l);
    Rectangle2D r = FONT.getStringBounds(l.expression.toString(), CONTEXT);
    return new Rectangle2D.Double(p[0], p[1], r.getWidth(), r.getHeight());
  }

  @Override
  public final void updateBounds(ElementStore s, Element e, int index)
  {
    Rectangle2D r = textBounds((Location)e);
    // Adds one pixel of slack on each side of the text box.
    s.setBounds(index, r.getMinX() - 1, r.getMinY() - 1, r.getMaxX() + 1, r.getMaxY() + 1);
  }

  @Override
  public final void paint(ElementStore s, int index, Graphics2D g)
  {
    Location l = (Location)s.get(index);
    int[] p = position(l);
    // A label with an errors property is drawn in the error colour instead of its kind's colour.
    Color c = l.hasValue("errors") ? GraphicsElement.ERROR_COL : COLOURS[Math.max(kind(l), 0)];
    g.setColor(selectionColor(s, index, c));
    g.setFont(FONT);
    // drawString takes a baseline, so the font size is added to the top-left position.
    g.drawString(l.expression.toString(), p[0], p[1] + FONT.getSize());
  }

  @Override
  public final boolean contains(ElementStore s, int index, double x, double y)
  {
    return textBounds((Location)s.get(index)).contains(x, y);
  }
}
