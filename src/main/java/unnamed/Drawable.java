package unnamed;

import java.awt.Graphics2D;

/** A layer of a ViewPanel: collects, paints, hit tests and highlights its elements. */
public interface Drawable
{
  void attach(ViewPanel view, int layer, Document document);
  void detach(Document document);
  void update(Template template);
  void draw(ElementStore store, int index, Graphics2D g);
  boolean hit(ElementStore store, int index, double x, double y);
  void highlight(ElementStore store, int index, boolean on);
}
