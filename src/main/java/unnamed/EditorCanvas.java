/*
 * Edits one template of a document through mouse events on a ViewPanel. pressed chooses an action
 * by the current tool. dragged moves the pending TranslateCommand or stretches the rubber band.
 * released commits the drag, completes or discards a new edge, or selects what the band covered.
 * The selection vector holds model elements and is copied into the view's ElementStore by
 * markSelection after each rebuild. Document changes reach the canvas through changeListener,
 * which setDocument moves from the old document to the new one.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * The drawing of the shown template, edited with the tools: select (click, rubber band, drag to
 * move), location, transition (drag from a location to a location) and nail.
 */
public final class EditorCanvas extends JPanel
{
  /**
   * Receives the tool name whenever setTool is called with notify set.
   */
  public final ModelHolder toolModel = new ModelHolder();
  /** Whether placed and moved nodes snap to the grid. */
  public boolean snapToGrid = true;
  private final ElementRenderer[] layers = ElementRenderer.createLayers();
  private final ViewPanel view = new ViewPanel(layers);
  private final Vector selection = new Vector();
  private Document document;
  private Template template;
  private String tool = "select-select-tool";
  /**
   * Pending move of the selection, created on a press over a draggable item and executed on
   * release only if it actually moved.
   */
  private TranslateCommand drag;
  /**
   * Pending new edge, held between press and release with the transition tool.
   */
  private ElementMove move;
  /**
   * Press point in model coordinates, the origin of both drag and band.
   */
  private Point2D start;
  /**
   * Offset already applied to drag so far, in snapped model units.
   */
  private int movedX, movedY;
  private boolean banding;
  /**
   * Kept in a field so that setDocument can remove this same instance from the old document's
   * listeners.
   */
  private final Runnable changeListener = new Runnable() {
    public void run() { rebuild(); }
  };

  /** Fills the viewport while the drawing is smaller, so a click anywhere reaches it. */
  private static final class Holder extends JPanel implements Scrollable
  {
    Holder(ViewPanel view) { super(new BorderLayout()); add(view); }
    public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
    public int getScrollableUnitIncrement(Rectangle r, int o, int d) { return 16; }
    public int getScrollableBlockIncrement(Rectangle r, int o, int d) { return 128; }
    /**
     * Follows the viewport size only while the viewport is larger than the drawing, so the holder
     * fills the window but scrolls once the drawing is bigger.
     */
    public boolean getScrollableTracksViewportWidth() { return getParent().getWidth() > getPreferredSize().width; }
    public boolean getScrollableTracksViewportHeight() { return getParent().getHeight() > getPreferredSize().height; }
  }

  public EditorCanvas()
  {
    super(new BorderLayout());
    add(new JScrollPane(new Holder(view)));
    MouseAdapter mouse = new MouseAdapter() {
      public void mousePressed(MouseEvent e) { pressed(e); }
      public void mouseDragged(MouseEvent e) { dragged(e); }
      public void mouseReleased(MouseEvent e) { released(e); }
    };
    view.addMouseListener(mouse);
    view.addMouseMotionListener(mouse);
  }

  public final void setTool(String tool, boolean notify)
  {
    this.tool = tool;
    if (notify) toolModel.setValue(tool);
  }

  public final String getTool() { return tool; }

  public final void setDocument(Document document)
  {
    // Detaches from the old document first; otherwise its changes would keep rebuilding this
    // canvas.
    if (this.document != null) this.document.listeners.remove(changeListener);
    this.document = document;
    if (document != null) document.listeners.add(changeListener);
    template = null;
    selection.clear();
    view.setDocument(document);
    setTool(tool, true);
  }

  public final void setTemplate(Template template)
  {
    this.template = template;
    selection.clear();
    view.setSelectedOwner(template);
  }

  private void rebuild()
  {
    view.rebuild();
    markSelection();
    view.repaint();
  }

  private void markSelection()
  {
    ElementStore s = view.elementsOf(template);
    if (s == null) return;
    // Selection flags live in the store, so after each rebuild they are set again from the
    // selection vector.
    for (int i = 0; i < s.count; i++) s.markSelected(i, selection.contains(s.get(i)));
  }

  // -- zoom

  public final void setZoom(float zoom) { view.setZoom(zoom); }

  /**
   * Each step multiplies or divides the zoom by 1.25, so zoomIn followed by zoomOut returns to the
   * previous zoom, up to rounding.
   */
  public final void zoomIn() { view.setZoom(view.zoom * 1.25); }

  public final void zoomOut() { view.setZoom(view.zoom / 1.25); }

  /** Zooms so that the whole template fits the window, once the template is shown. */
  public final void fitToView()
  {
    // Deferred so the sizes are read after pending layout. If either size is not positive, the
    // zoom resets to 1.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        Dimension c = view.getContentSize(), v = getSize();
        if (c.width > 0 && c.height > 0 && v.width > 0 && v.height > 0) {
          // Leaves a 40-pixel margin and clamps the zoom to 0.1..2; e.g. a 1000×750 canvas and a
          // 1920×1000 drawing give min(960/1920, 710/1000) = 0.5.
          view.setZoom(Math.max(0.1, Math.min(2.0, Math.min((v.width - 40) / (double)c.width, (v.height - 40) / (double)c.height))));
        } else {
          view.setZoom(1);
        }
      }
    });
  }

  // -- grid (the View menu's items)

  /** Shows or hides the grid. */
  public final void setGridVisible(boolean visible) { view.setGridVisible(visible); }

  /** A coarser grid. */
  public final void coarserGrid() { view.setGridSpacing(view.gridSpacing * 2); }

  /** A finer grid. */
  public final void finerGrid() { view.setGridSpacing(view.gridSpacing / 2); }

  /** Moves every location, nail and label of the template onto the grid, in one step. */
  public final void snapAllToGrid()
  {
    if (template == null) return;
    Vector nodes = new Vector();
    try {
      // GridSnapper fills nodes with PlacedNode entries, each a node with its x and y values.
      template.accept(new GridSnapper(view.gridSpacing, nodes));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    Vector parts = new Vector();
    for (Iterator i = nodes.iterator(); i.hasNext();) {
      PlacedNode p = (PlacedNode)i.next();
      parts.add(new SetPropertyCommand(p.node, "x", (Object)p.x, null, null));
      parts.add(new SetPropertyCommand(p.node, "y", (Object)p.y, null, null));
    }
    // All x and y changes go in as one command, so a single undo restores every position.
    document.addInstances((Instance[])parts.toArray(new Instance[parts.size()]));
  }

  private int snap(double v)
  {
    // Rounds to the nearest multiple of the grid spacing: with spacing 10, 27.4 gives 30 and 24.9
    // gives 20. Without snapping, it rounds to whole units.
    return snapToGrid ? (int)Math.round(v / view.gridSpacing) * view.gridSpacing : (int)Math.round(v);
  }

  // -- mouse

  private Point2D toModel(MouseEvent e)
  {
    try {
      // Maps the view point through the inverse of the view transform into model coordinates. If
      // the transform cannot be inverted, the raw point is used instead.
      return view.transform.inverseTransform(e.getPoint(), null);
    } catch (NoninvertibleTransformException x) {
      return e.getPoint();
    }
  }

  private void pressed(MouseEvent e)
  {
    if (template == null || !SwingUtilities.isLeftMouseButton(e)) return;
    Point2D p = toModel(e);
    start = p;
    ElementStore s = view.elementsOf(template);
    if (s == null) return;
    if (tool.equals("select-location-tool")) {
      ProcessHighlight l = new ProcessHighlight();
      l.parent = template;
      l.setValue("x", snap(p.getX()));
      l.setValue("y", snap(p.getY()));
      document.execute(new ElementMove(template, template.first, l));
    } else if (tool.equals("select-transition-tool")) {
      int i = view.hitTestLayer(p.getX(), p.getY(), ElementRenderer.LOCATIONS);
      if (i < 0) return;
      EdgeEvent edge = new EdgeEvent();
      edge.parent = template;
      // The edge starts as a loop on the pressed location. Its target is chosen on release, and
      // nothing is executed yet.
      edge.source = edge.target = (Element)s.get(i);
      move = new ElementMove(template, template.first, edge);
    } else if (tool.equals("select-nail-tool")) {
      int i = view.hitTestLayer(p.getX(), p.getY(), ElementRenderer.EDGES);
      if (i < 0) return;
      EdgeEvent edge = (EdgeEvent)s.get(i);
      NodeBase before = edge;
      // Finds the node the new nail follows. Segment k runs from point k to point k+1 of
      // EdgeRenderer.points. For k = 0, or a miss of -1, before stays the edge and the nail
      // becomes first. For k = 2, before steps to the first nail, then the second, and the nail
      // goes after that one.
      for (int k = EdgeRenderer.segmentAt(edge, p.getX(), p.getY()); k > 0; k--) before = before == edge ? edge.first : before.next;
      NailNode nail = new NailNode(edge);
      nail.setValue("x", snap(p.getX()));
      nail.setValue("y", snap(p.getY()));
      document.execute(new ElementMove(before, before == edge ? edge.first : before.next, nail));
    } else {
      int i = view.hitTest(p.getX(), p.getY());
      Object item = i < 0 ? null : s.get(i);
      if (e.getClickCount() == 2 && item instanceof Element) {
        // For a Location, its parent element is taken, so a double click on an edge's property or
        // on the edge itself opens the edge dialog.
        Element edge = item instanceof Location ? ((Location)item).parent : (Element)item;
        if (edge instanceof EdgeEvent) {
          new EdgeEditDialog((JFrame)SwingUtilities.getWindowAncestor(this), edge).setVisible(true);
          return;
        }
      }
      // A press on empty space or on a non-draggable item, such as an edge, only changes the
      // selection, and empty space starts a rubber band. Shift adds to the selection instead of
      // replacing it.
      if (item == null || !layers[s.layerOf(i)].isDraggable()) {
        if ((e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == 0) selection.clear();
        if (item != null) selection.add(item);
        banding = item == null;
      } else {
        // Pressing an unselected item selects it, or adds it with shift. Pressing an item that is
        // already selected keeps the whole selection, so all of it moves together.
        if (!selection.contains(item)) {
          if ((e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == 0) selection.clear();
          selection.add(item);
        }
        Vector nodes = new Vector();
        for (Object o : selection) {
          // Edges are not moved themselves. A label with no stored position first gets its drawn
          // position, so the move has coordinates to change.
          if (o instanceof EdgeEvent) continue;
          if (o instanceof Location && !((Location)o).hasValue("x")) {
            int[] at = LabelRenderer.position((Location)o);
            ((Location)o).setValue("x", at[0]);
            ((Location)o).setValue("y", at[1]);
          }
          nodes.add(o);
        }
        drag = new TranslateCommand(document, nodes);
        movedX = movedY = 0;
      }
      markSelection();
      view.repaint();
    }
  }

  private void dragged(MouseEvent e)
  {
    Point2D p = toModel(e);
    if (drag != null && !drag.nodes.isEmpty()) {
      Element first = (Element)drag.nodes.get(0);
      // dx and dy are the total snapped offset of the first node from its start, and only the
      // difference from what was already applied goes to move. E.g. with grid 10 and the node at x
      // 40: 13 right gives snap(53) - 40 = 10. Then at 27 right, with x now 50 and movedX 10,
      // snap(67) - 40 = 30, a move of 20.
      int dx = snap(first.getX() - movedX + p.getX() - start.getX()) - (first.getX() - movedX);
      int dy = snap(first.getY() - movedY + p.getY() - start.getY()) - (first.getY() - movedY);
      drag.move(dx - movedX, dy - movedY);
      movedX = dx;
      movedY = dy;
      moved(drag.nodes);
    } else if (banding) {
      // Normalised so that dragging up or left still gives a positive width and height.
      view.setSelectionRect(Math.min(p.getX(), start.getX()), Math.min(p.getY(), start.getY()),
                            Math.abs(p.getX() - start.getX()), Math.abs(p.getY() - start.getY()));
    }
  }

  /** Updates the bounds of moved nodes, their labels and the edges that follow them. */
  private void moved(Vector nodes)
  {
    final ElementStore s = view.elementsOf(template);
    if (s == null) return;
    for (Object o : nodes) {
      refresh(s, o);
      try {
        // Walks the template so that the canvas can refresh the edges attached to the moved node.
        template.accept(new EdgeFilterListener(new EdgeHandler((Element)o, this)));
      } catch (Exception x) {
        throw new IllegalStateException(x);
      }
      // A nail is not an edge end, so its own edge is refreshed directly.
      if (o instanceof NailNode) edgeChanged((EdgeEvent)((NailNode)o).parent);
    }
    s.computeLayout();
    view.repaint();
  }

  private void refresh(ElementStore s, Object item)
  {
    for (ElementRenderer r : layers) r.refresh(s, item);
    Element e = (Element)item;
    // Property children of a non-Location element are refreshed on the label layer too, so its
    // labels follow it.
    if (e.children != null && !(e instanceof Location)) {
      for (Iterator i = e.children.values().iterator(); i.hasNext();) layers[ElementRenderer.LABELS].refresh(s, i.next());
    }
  }

  /** An edge whose end moved. */
  public final void edgeChanged(EdgeEvent edge)
  {
    ElementStore s = view.elementsOf(template);
    if (s != null) refresh(s, edge);
  }

  private void released(MouseEvent e)
  {
    if (drag != null) {
      // A press and release without movement executes nothing, so no empty step enters the undo
      // history.
      if (movedX != 0 || movedY != 0) document.execute(drag);
      drag = null;
    } else if (move != null) {
      ElementStore s = view.elementsOf(template);
      Point2D p = toModel(e);
      int i = s == null ? -1 : view.hitTestLayer(p.getX(), p.getY(), ElementRenderer.LOCATIONS);
      EdgeEvent edge = (EdgeEvent)move.newElement;
      // The edge is committed only if released on a location other than its source, so this tool
      // cannot draw a loop. Otherwise the pending command is disposed and the canvas rebuilt.
      if (i >= 0 && s.get(i) != edge.source) {
        edge.target = (Element)s.get(i);
        document.execute(move);
      } else {
        move.dispose();
        rebuild();
      }
      move = null;
    } else if (banding) {
      banding = false;
      Point2D p = toModel(e);
      ElementStore s = view.elementsOf(template);
      if (s != null) {
        boolean[] in = new boolean[s.count];
        view.markIntersecting(Math.min(p.getX(), start.getX()), Math.min(p.getY(), start.getY()),
                              Math.abs(p.getX() - start.getX()), Math.abs(p.getY() - start.getY()), in);
        for (int i = 0; i < in.length; i++) {
          // Only draggable items inside the band join the selection, added to whatever the press
          // left, which is empty unless shift was held.
          if (in[i] && layers[s.layerOf(i)].isDraggable()) selection.add(s.get(i));
        }
      }
      view.clearSelection();
      markSelection();
      view.repaint();
    }
  }
}
