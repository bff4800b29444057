/*
 * Shows one process as a bordered panel: a title of name and parameters above a ViewPanel that
 * draws the template through the layers from ElementRenderer.createLayers. showLocation writes the
 * current location straight into the location layer's renderer, and highlightEdge passes the
 * edge's index in the edge layer to the canvas; both repaint. Zooming multiplies or divides the
 * scale by STEP, and the popup's items call back into the SimulatorPanel.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * A process of the simulated system: its template drawn with the editor's renderers, its current
 * location and the selected transition's edge highlighted; its popup hides it or saves it as EPS.
 */
public final class ProcessView extends JPanel
{
  private static final float STEP = 1.25f;
  private final ElementRenderer[] layers = ElementRenderer.createLayers();
  public final ViewPanel canvas = new ViewPanel(layers);
  /** The template drawn. */
  public final Template drawing;
  /** The current location, marked in an export too. */
  public Element options;
  private float scale = 1;

  public ProcessView(final SimulatorPanel panel, final String name, Template template, String parameters)
  {
    super(new BorderLayout());
    drawing = template;
    setBorder(BorderFactory.createLineBorder(Color.gray));
    // Parentheses appear only for non-empty parameters, e.g. " P(1)" against " P".
    add(new JLabel(" " + name + (parameters == null || parameters.length() == 0 ? "" : "(" + parameters + ")")), BorderLayout.NORTH);
    add(canvas, BorderLayout.CENTER);
    canvas.setDocument(template.getDocument());
    canvas.setSelectedOwner(template);
    final JPopupMenu popup = new JPopupMenu();
    JMenuItem hide = popup.add(new JMenuItem("Hide"));
    hide.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { panel.hideProcess(name); }
    });
    JMenuItem save = popup.add(new JMenuItem("Export as EPS..."));
    save.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { panel.savePostscript(ProcessView.this); }
    });
    canvas.addMouseListener(new MouseAdapter() {
      // Both press and release are checked because the popup trigger comes on one or the other
      // depending on the platform.
      public void mousePressed(MouseEvent e) { if (e.isPopupTrigger()) popup.show(canvas, e.getX(), e.getY()); }
      public void mouseReleased(MouseEvent e) { if (e.isPopupTrigger()) popup.show(canvas, e.getX(), e.getY()); }
    });
  }

  @Override
  public final void addNotify()
  {
    super.addNotify();
    // Runs after super.addNotify, so the canvas is rebuilt each time the view joins a displayable
    // hierarchy.
    canvas.rebuild();
  }

  /** Zooms in. */
  public final void refresh() { setScale(scale * STEP); }

  /** Zooms out. */
  public final void updateView() { setScale(scale / STEP); }

  public final void resetView() { setScale(1); }

  /**
   * refresh and updateView feed this with scale times or divided by 1.25, e.g. 1, 1.25, 1.5625;
   * resetView returns to 1.
   */
  public final void setScale(float scale)
  {
    this.scale = scale;
    canvas.setZoom(scale);
    // Revalidates so the container lays the view out again after the zoom changes.
    revalidate();
  }

  public final void showLocation(Element location)
  {
    options = location;
    ((LocationRenderer)layers[ElementRenderer.LOCATIONS]).current = location;
    canvas.repaint();
  }

  public final void highlightEdge(EdgeEvent edge)
  {
    // A null edge passes -1 to clear the highlight.
    canvas.setHighlighted(edge == null ? -1 : canvas.findIndex(edge, ElementRenderer.EDGES));
    canvas.repaint();
  }
}
