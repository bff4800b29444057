/*
 * Renders a nail as a filled circle with an outline, centred on the element's xOf and yOf position
 * with radius NAIL_RADIUS. It also answers bounds and hit tests for that circle, and nails cannot
 * be dragged.
 */
package unnamed;

import com.talvitec.gui.canvas.GraphicsElement;

import java.awt.Color;
import java.awt.Graphics2D;

public abstract class NailRenderer extends ElementRenderer {

   private final int radius = GraphicsElement.NAIL_RADIUS;

   private final int diameter = 2 * GraphicsElement.NAIL_RADIUS;

   public NailRenderer(final int id) {
      super(id);
   }

   private static void drawCircle(final Graphics2D g, final double x,
         final double y, final int r, final Color c) {
      g.setColor(c);
      g.drawArc((int) (x - r), (int) (y - r), 2 * r, 2 * r, 0, 360);

   }

   private static void fillCircle(final Graphics2D g, final double x,
         final double y, final int r, final Color c) {
      g.setColor(c);
      g.fillOval((int) (x - r), (int) (y - r), 2 * r, 2 * r);

   }

   @Override
   public final void updateBounds(final ElementStore s, final Element el,
         final int index) {
      // Bounds are the circle's square grown by one pixel on each side: from centre minus radius
      // minus 1 to centre plus radius plus 1, a span of 2r + 2.
      double minX = xOf(el) - radius;
      double minY = yOf(el) - radius;
      s.setBounds(index, minX - 1, minY - 1,
            minX + diameter + 1, minY + diameter + 1);
   }

   @Override
   public final void paint(final ElementStore s, final int index,
         final Graphics2D g) {
      Element el = (Element) s.get(index);
      int x = xOf(el);
      int y = yOf(el);
      // The fill color comes from selectionColor, so selection shows in the fill while the outline
      // stays NAIL_COL.
      fillCircle(g, x, y, radius, selectionColor(s, index, GraphicsElement.NAIL_FILL_COL));
      drawCircle(g, x, y, radius, GraphicsElement.NAIL_COL);

   }

   @Override
   public final boolean contains(final ElementStore s, final int index,
         final double px, final double py) {
      Element el = (Element) s.get(index);
      double dx = px - xOf(el);
      double dy = py - yOf(el);
      // Comparing squared distances avoids a square root, and a point exactly one radius away
      // counts as inside.
      return dx * dx + dy * dy <= radius * radius;
   }

   @Override
   public final void setSelected(final ElementStore s, final int index,
         final boolean selected) {
      // After marking, the observer is told about this index.
      s.markSelected(index, selected);
      this.observer.elementChanged(index);
   }

   @Override
   public final boolean isDraggable() {
      return false;
   }

}
