/*
 * Computes a flow layout's preferred size as if its rows wrapped at the available width, so the
 * container grows taller instead of wider. Placing the components is left to FlowLayout.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/** A flow layout whose preferred size wraps its rows at the width of the container. */
public final class WrapLayout extends FlowLayout
{
  public WrapLayout(int align, int hgap, int vgap)
  {
    super(align, hgap, vgap);
  }

  @Override
  public final Dimension preferredLayoutSize(Container target)
  {
    synchronized (target.getTreeLock()) {
      Container scroll = target.getParent();
      // The parent's width, such as a scroll pane viewport, comes first. Before anything is sized
      // both widths are zero, so the limit becomes unbounded and gives one row.
      int maxWidth = (scroll != null && scroll.getWidth() > 0 ? scroll.getWidth() : target.getWidth());
      if (maxWidth <= 0) maxWidth = Integer.MAX_VALUE;
      Insets in = target.getInsets();
      maxWidth -= in.left + in.right + getHgap() * 2;
      int width = 0, height = 0, rowWidth = 0, rowHeight = 0;
      for (Component c : target.getComponents()) {
        if (!c.isVisible()) continue;
        Dimension d = c.getPreferredSize();
        // A row only wraps once it holds a component. With maxWidth 200 and hgap 5, widths 80 and
        // 80 take 165, and a third 80 would reach 250, so it starts a new row.
        if (rowWidth > 0 && rowWidth + getHgap() + d.width > maxWidth) {
          width = Math.max(width, rowWidth);
          height += rowHeight + getVgap();
          rowWidth = rowHeight = 0;
        }
        rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
        rowHeight = Math.max(rowHeight, d.height);
      }
      width = Math.max(width, rowWidth);
      height += rowHeight;
      return new Dimension(width + in.left + in.right + getHgap() * 2, height + in.top + in.bottom + getVgap() * 2);
    }
  }
}
