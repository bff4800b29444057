/*
 * Base of the per-kind drawing layers. update() walks a template's nodes and their direct children
 * and adds each element matching this renderer's id to the view's ElementStore in this renderer's
 * layer. The subclass then computes the bounds of each added element. draw, hit and highlight
 * forward a store index to the abstract paint and contains methods and to setSelected. update()
 * reads view, so attach() must run first; before attach and after detach the observer ignores
 * changes.
 */
package unnamed;

import com.talvitec.gui.canvas.GraphicsElement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Iterator;

/**
 * The base of the renderers: a layer drawing one kind of a template's elements (its id, also its
 * layer: EDGES, LOCATIONS, NAILS or LABELS).
 */
public abstract class ElementRenderer implements Drawable
{
  public static final int EDGES = 0, LOCATIONS = 1, NAILS = 2, LABELS = 3;

  /** Told when an element's look changed. */
  public interface Observer { void elementChanged(int index); }

  /**
   * A do-nothing observer, so setSelected can call observer without a null check before attach or
   * after detach.
   */
  private static final Observer NONE = new Observer() {
    public void elementChanged(int index) { }
  };

  public final int id;
  public Observer observer = NONE;
  protected ViewPanel view;
  public int layer;

  public ElementRenderer(int id)
  {
    this.id = id;
  }

  /** The layers of a template drawing: edges, locations, nails, labels. */
  public static ElementRenderer[] createLayers()
  {
    return new ElementRenderer[] { new EdgeRenderer(), new LocationRenderer(), new NailRenderer(NAILS) { }, new LabelRenderer() };
  }

  public void attach(ViewPanel view, int layer, Document document)
  {
    this.view = view;
    this.layer = layer;
    // Repaints only the changed element's index in the attached view.
    observer = new Observer() {
      public void elementChanged(int index) { ElementRenderer.this.view.repaintElement(index); }
    };
  }

  public void detach(Document document)
  {
    observer = NONE;
  }

  public void update(Template template)
  {
    ElementStore s = view.elementsOf(template);
    // Only two levels are visited: each top node in the template's first/next chain, and that
    // node's own direct chain of children.
    for (NodeBase n = template.first; n != null; n = n.next) {
      collect(s, n);
      for (NodeBase k = n.first; k != null; k = k.next) collect(s, k);
    }
  }

  private void collect(ElementStore s, Element e)
  {
    // Labels come from the property map rather than the node chain. An element with properties
    // contributes each of its label-named Location children. A Location is added only when its
    // text is non-empty, and an element without properties adds nothing.
    if (id == LABELS) {
      if (e.children == null || e instanceof Location) {
        if (e instanceof Location && ((Location)e).expression != null && ((Location)e).expression.toString().length() > 0) {
          updateBounds(s, e, s.add(e, layer));
        }
        return;
      }
      for (Iterator i = e.children.values().iterator(); i.hasNext();) {
        Location l = (Location)i.next();
        if (LabelRenderer.isLabel(l)) collect(s, l);
      }
    } else if (id == LOCATIONS ? e instanceof ProcessHighlight : id == EDGES ? e instanceof EdgeEvent : e instanceof NailNode) {
      updateBounds(s, e, s.add(e, layer));
    }
  }

  /** Updates the bounds of an element already in the store. */
  public final void refresh(ElementStore s, Object item)
  {
    // The item is matched by identity within this layer; an item not yet added gives -1 and is
    // skipped.
    int i = s.indexOf(item, layer);
    if (i >= 0) updateBounds(s, (Element)item, i);
  }

  public final void draw(ElementStore s, int index, Graphics2D g) { paint(s, index, g); }

  public final boolean hit(ElementStore s, int index, double x, double y) { return contains(s, index, x, y); }

  public final void highlight(ElementStore s, int index, boolean on) { setSelected(s, index, on); }

  public static int xOf(Element e) { return e.getX(); }

  public static int yOf(Element e) { return e.getY(); }

  public Color selectionColor(ElementStore s, int index, Color normal)
  {
    // Selected elements draw in the shared selection colour; all others draw in the caller's
    // normal colour.
    return s.isSelected(index) ? GraphicsElement.SELECTED_COL : normal;
  }

  public abstract void updateBounds(ElementStore s, Element element, int index);

  public abstract void paint(ElementStore s, int index, Graphics2D g);

  public abstract boolean contains(ElementStore s, int index, double x, double y);

  public void setSelected(ElementStore s, int index, boolean selected)
  {
    // The flag is stored before the observer is told, so the repaint sees the new state.
    s.markSelected(index, selected);
    observer.elementChanged(index);
  }

  public boolean isDraggable() { return true; }
}
