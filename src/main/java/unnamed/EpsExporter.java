/*
 * Turns a visitor walk over a template into an Encapsulated PostScript file. visitTemplate writes
 * the header and bounding box, lets the ElementVisitor base continue the walk, then ends the page
 * and flushes. Each visit method prints the PostScript for its element. x() and y() move canvas
 * coordinates onto the page and flip y, because PostScript's origin is at the bottom left. Edge
 * points and label boxes come from EdgeRenderer and LabelRenderer, so the file matches the canvas
 * layout.
 */
package unnamed;

import com.talvitec.gui.canvas.GraphicsElement;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Locale;

/**
 * Writes a template's drawing as Encapsulated PostScript: locations, their names and invariants,
 * edges through their nails with arrowheads, and edge labels, as the canvas places them.
 */
public final class EpsExporter extends ElementVisitor
{
  private static final int MARGIN = 5;
  private final PrintStream out;
  private final String title;
  private final Rectangle2D bounds;
  private final Element current;

  public EpsExporter(OutputStream os, String title, Rectangle2D bounds)
  {
    this(os, title, bounds, null);
  }

  /** current is a location to fill as the current one, or null. */
  public EpsExporter(OutputStream os, String title, Rectangle2D bounds, Element current)
  {
    // With autoflush off, output is flushed once at the end of visitTemplate; write errors set the
    // PrintStream's error flag rather than throwing.
    out = new PrintStream(os, false);
    this.title = title;
    this.bounds = bounds;
    this.current = current;
  }

  /** Whether a property is drawn as a label of a location or an edge. */
  public static boolean isDrawn(Location l)
  {
    // Properties of a template are left out, as are names that are not LabelRenderer label kinds
    // and empty values.
    return !(l.parent instanceof Template) && LabelRenderer.isLabel(l) && l.expression != null && l.expression.toString().length() > 0;
  }

  /**
   * Example: with bounds starting at minX 100, a point at x 130 lands at 35 after the 5-point
   * margin.
   */
  private double x(double x) { return x - bounds.getMinX() + MARGIN; }

  /**
   * y is measured down from the top of bounds: with maxY 200, canvas y 150 maps to 55.
   */
  private double y(double y) { return bounds.getMaxY() - y + MARGIN; }

  private void colour(Color c)
  {
    // Locale.ROOT keeps the decimal point that PostScript needs in every locale; colour parts are
    // scaled from 0-255 to 0-1.
    out.printf(Locale.ROOT, "%.3f %.3f %.3f setrgbcolor%n", c.getRed() / 255.0, c.getGreen() / 255.0, c.getBlue() / 255.0);
  }

  private void circle(Element e, int r, Color fill, Color line)
  {
    // gsave and grestore around the fill keep the circle path alive for the following stroke of
    // the outline.
    out.printf(Locale.ROOT, "newpath %.1f %.1f %d 0 360 arc closepath gsave ", x(e.getX()), y(e.getY()), r);
    colour(fill);
    out.println("fill grestore");
    colour(line);
    out.println("stroke");
  }

  @Override
  public final void visitTemplate(Template template) throws Exception
  {
    out.println("%!PS-Adobe-3.0 EPSF-3.0");
    out.println("%%Title: " + title);
    // The box is the bounds plus a margin on each side, rounded up to whole points.
    out.println("%%BoundingBox: 0 0 " + (int)Math.ceil(bounds.getWidth() + 2 * MARGIN) + " " + (int)Math.ceil(bounds.getHeight() + 2 * MARGIN));
    out.println("%%EndComments");
    out.println("/Helvetica findfont 10 scalefont setfont 0.8 setlinewidth");
    super.visitTemplate(template);
    out.println("showpage");
    out.println("%%EOF");
    out.flush();
  }

  @Override
  public final void visitLocation(ProcessHighlight l) throws Exception
  {
    int r = GraphicsElement.LOCATION_RADIUS;
    circle(l, r, l == current ? GraphicsElement.HIGHLIGHT_COL : GraphicsElement.LOCATION_FILL_COL, GraphicsElement.LOCATION_COL);
    // An initial location gets an inner ring 3 points inside the outer one, as LocationRenderer
    // draws it.
    if (l.getFlag("init")) out.printf(Locale.ROOT, "newpath %.1f %.1f %d 0 360 arc stroke%n", x(l.getX()), y(l.getY()), r - 3);
    super.visitLocation(l);
  }

  @Override
  public final void visitEdge(EdgeEvent edge) throws Exception
  {
    Vector2D[] p = EdgeRenderer.points(edge);
    colour(GraphicsElement.EDGE_COL);
    out.printf(Locale.ROOT, "newpath %.1f %.1f moveto%n", x(p[0].x), y(p[0].y));
    for (int i = 1; i < p.length; i++) out.printf(Locale.ROOT, "%.1f %.1f lineto%n", x(p[i].x), y(p[i].y));
    // arrowhead may return null, in which case only the polyline is stroked.
    Vector2D[] h = EdgeRenderer.arrowhead(p);
    if (h != null) {
      out.printf(Locale.ROOT, "%.1f %.1f moveto %.1f %.1f lineto %.1f %.1f lineto%n", x(h[0].x), y(h[0].y), x(h[1].x), y(h[1].y), x(h[2].x), y(h[2].y));
    }
    out.println("stroke");
    super.visitEdge(edge);
  }

  @Override
  public final void visitNail(NailNode nail) throws Exception
  {
    circle(nail, GraphicsElement.NAIL_RADIUS, GraphicsElement.NAIL_FILL_COL, GraphicsElement.NAIL_COL);
  }

  @Override
  public final void visitLabel(Location label) throws Exception
  {
    if (!isDrawn(label)) return;
    Rectangle2D r = LabelRenderer.textBounds(label);
    colour(Color.black);
    // Backslashes are escaped before parentheses so the added escapes are not doubled; newlines
    // become spaces because show prints a single line.
    String text = label.expression.toString().replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replace('\n', ' ');
    // The baseline sits 2 points above the flipped bottom of the text box.
    out.printf(Locale.ROOT, "%.1f %.1f moveto (%s) show%n", x(r.getMinX()), y(r.getMaxY()) + 2, text);
  }
}
