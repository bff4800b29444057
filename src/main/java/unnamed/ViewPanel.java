package unnamed;

import com.talvitec.gui.Main;
import com.talvitec.gui.canvas.GraphicsElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

/** Paints the elements of the selected template through a set of drawable
 * layers, with optional grid, zoom and a selection rectangle.
 *
 * Each element is identified by an integer index and belongs to one layer,
 * which paints it, hit tests it and shows its highlight.
 */
public final class ViewPanel extends JPanel
{
  //
  //  --  Settings
  //

  private double originX, originY; // x,y position of current scrolling center point
  private Color gridColor = Color.gray;
  /**
   * Spacing is in model units; setGridSpacing ignores values below 32.
   */
  public int gridSpacing = 32;
  private boolean gridVisible = false;
  public double zoom = 1;



  /** Visuals layers. */
  private Drawable[] drawables;

  /** The element currently highlighted, -1 if none. */
  private int highlighted = -1;

  /** All visual elements. */
  private ElementStore elements;
  
  /** Current document, if any. */
  private Document document = null;

  /** Currently selected owner. */
  private Template selectedOwner = null;

  /** Flag indicating whether the state of visuals corresponds to current document. */
  private boolean valid = true;

  /** Current bounds of selection, null iff. none. */
  private Rectangle2D selection;

  /** Current transform from model to screen coordinates (zoom and scroll). */
  public AffineTransform transform = new AffineTransform();



  // --------------------------------------------------------------------------
  
  /** Creates a new ViewPanel on top of the specified drawables. */
  public ViewPanel(Drawable[] drawables)
  {
    elements = new ElementStore();
    this.drawables = drawables;

    setBackground(GraphicsElement.PROCESS_FILL_COL);

    // Update the panel whenever the size changes.
    addComponentListener(new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
          updateTransform();
          repaint();
        }
    });
  }

  // --------------------------------------------------------------------------

  @Override
  public final Dimension getPreferredSize() {
    // An empty store asks for no space at all; otherwise the content size is scaled by zoom.
    if (elements.empty) return new Dimension(0, 0);
    return new Dimension((int)(elements.width*zoom), (int)(elements.height*zoom));
  }



  /** Revalidates the layout and updates the transform after the content or zoom level changed. */
  public final void refresh()
  {
    revalidate(); // discard internal caches and layout
    updateTransform();
  }

  // --------------------------------------------------------------------------

  public final ElementStore elementsOf(Template owner)
  {
    // Returns null unless the owner is the selected one and its elements are current.
    return selectedOwner == owner && valid ? elements : null;
  }

  
  
  // --------------------------------------------------------------------------

  public final void setDocument(Document document)
  {
    if (document != this.document) {
      if (this.document != null) {
        // Layers are detached from the old document before any of them attaches to the new one.
        for (Drawable l: drawables) l.detach(this.document);
      }

      this.document = document;
      selectedOwner = null;
      // Drops the old document's elements and highlight.
      rebuild();

      if (this.document != null) {
        int i=0;
        // Each layer gets its position in drawables, the same index layerOf returns for its
        // elements.
        for (Drawable l: drawables) l.attach(this,i++,this.document);
      }

      repaint();
    }
  }

  // --------------------------------------------------------------------------

  /** Discard visual objects. */
  public final void rebuild()
  {
    // Remove old data before rebuilding; the highlight index referred to it
    elements = new ElementStore();
    highlighted = -1;

    if (selectedOwner == null) {
      valid = true;
    } else if (getGraphics() == null) {
      valid = false;
    } else {
      recompute();
    }
  }

  /** Gather new data for the selected owner, then compute their layout and size. */
  private void recompute()
  {
    assert selectedOwner != null;
    assert getGraphics() != null;
    assert elements.empty;

    valid = true;

    for (Drawable l: drawables) l.update(selectedOwner);
    elements.computeLayout();

    refresh();
  }

  public final void setSelectedOwner(Template owner)
  {
    assert owner == null || owner.getDocument() == document;

    if (owner != selectedOwner) {
      // The highlight is cleared first, because its index refers to the store rebuild is about to
      // replace.
      setHighlighted(-1);
      selectedOwner = owner;

      rebuild();

      // Center the view on the new content
      if (valid) centerView();

      repaint();
    }
  }



  // --------------------------------------------------------------------------


  /** Computes the translation for the current size, origin and zoom. */
  private Dimension computeScrollBounds()
  {
    Dimension result = getSize();

    // Content bounds in model coordinates.
    double clipX = elements.minX;
    double clipY = elements.minY;
    double clipW = elements.width;
    double clipH = elements.height;

    // Center on the origin, limited by the content bounds
    result.width = (int)Math.max(-clipX,Math.min(result.width/zoom/2-originX,result.width/zoom-(clipX+clipW)));
    result.height = (int)Math.max(-clipY,Math.min(result.height/zoom/2-originY,result.height/zoom-(clipY+clipH)));

    return result;
  }

  /** Centers the view on the content. */
  private void centerView()
  {
    assert valid;
    originX = elements.minX+elements.width/2.0;
    originY = elements.minY+elements.height/2.0;
    updateTransform();
  }

  /** Update transformation to match current scroll and zoom. */
  private void updateTransform()
  {
    Dimension result = computeScrollBounds();

    transform.setToIdentity();
    // Scaling first means the translation below is given in model units.
    transform.scale(zoom, zoom);
    transform.translate(result.width, result.height);
  }

  // --------------------------------------------------------------------------

  /** Updates zoom level. */
  public final void setZoom(double zoom)
  {
    if (this.zoom != zoom) {
      this.zoom = zoom;
      rebuild(); // invalidate cache
      refresh();
      repaint();
    }
  }



  /** Updates whether or not to show grid. */
  public final void setGridVisible(boolean b)
  {
    if (b != gridVisible) {
      gridVisible = b;
      repaint();
    }
  }



  /** Updates grid spacing. */
  public final void setGridSpacing(int spacing)
  {
    // Values below 32 are ignored, and so are unchanged ones.
    if (spacing != gridSpacing && spacing >= 32) {
      gridSpacing = spacing;

      // Repaint if grid is displayed
      if (gridVisible) repaint();
    }
  }

  // --------------------------------------------------------------------------

  /** Updates the region used for drawing a selection area. */
  public final void setSelectionRect(double x, double y, double width, double height)
  {
    // Commit if bounds is changed
    if (selection==null || selection.getX() != x || selection.getY() != y || selection.getWidth() != width || selection.getHeight() != height) {
      // Transform to screen space.
      Point2D a = new Point2D.Double(x,y);
      Point2D b = new Point2D.Double(x+width,y+height);

      transform.transform(a,a);
      transform.transform(b,b);

      // Bound the damaged regions
      if (selection != null) {
        // The old rectangle is damaged before it is replaced.
        repaint((int)selection.getX(),
                (int)selection.getY(),
                (int)(selection.getWidth()+selection.getX())+1,
                (int)(selection.getHeight()+selection.getY())+1);
      } else {
        selection = new Rectangle2D.Double();
      }

      // Update area rect
      int x1 = (int)Math.floor(a.getX());
      int y1 = (int)Math.floor(a.getY());
      int x2 = (int)Math.ceil(b.getX());
      int y2 = (int)Math.ceil(b.getY());
      selection.setRect(x1,y1,x2-x1,y2-y1);

      // Set repaint region with some extra room
      repaint(x1,y1,x2-x1+1,y2-y1+1);
    }
  }



  /** Clears the selection area. */
  public final void clearSelection()
  {
    if (selection != null) {
      // Cover the damaged regions
      repaint((int)selection.getX(),
              (int)selection.getY(),
              (int)selection.getWidth()+1,
              (int)selection.getHeight()+1);

      selection = null;
    }
  }

  // --------------------------------------------------------------------------

  /** Rounds val down to a multiple of spacing. */
  private static double snapDown(double val, double spacing)
  {
    return Math.floor(val/spacing)*spacing;
  }

  /** Rounds val up to a multiple of spacing. */
  private static double snapUp(double val, double spacing)
  {
    return Math.ceil(val/spacing)*spacing;
  }







  // --------------------------------------------------------------------------
  //  -- Paint
  // --------------------------------------------------------------------------

  /** Draws the grid as dotted lines within the clip rectangle. */
  private void drawGrid(Graphics2D g,Rectangle clip)
  {
    // Retrieve clip-bounds
    Point2D a = new Point2D.Double(clip.getX(),clip.getY());
    Point2D b = new Point2D.Double(clip.getX()+clip.getWidth(),clip.getY()+clip.getHeight());

    // Convert to grid coordinates
    try {
      transform.inverseTransform(a,a);
      transform.inverseTransform(b,b);
    } catch (NoninvertibleTransformException e) {
      // Only a zero zoom makes the transform singular; it is reported as an illegal state.
      throw new IllegalStateException(e);
    }

    // Find the two snap points that completely cover the area
    a.setLocation(snapDown(a.getX(),gridSpacing),snapDown(a.getY(),gridSpacing));
    b.setLocation(snapUp(b.getX(),gridSpacing),snapUp(b.getY(),gridSpacing));

    // Back to screen view coordinates
    transform.transform(a,a);
    transform.transform(b,b);

    // Line spacing in screen pixels; paintComponent only calls this when it is at least 2, so the
    // loops always advance.
    final double dx = gridSpacing * zoom, dy = dx;

    g.setColor(gridColor);

    // Draw vertical lines, a dot every 4 pixels
    for (double h=a.getX(); h <= b.getX(); h+=dx) {
      for (double v=a.getY(); v <= b.getY(); v+=4) {
        g.drawLine((int)h,(int)v,(int)h,(int)v);
      }
    }
    
    // Draw horizontal lines
    for (double v=a.getY(); v <= b.getY(); v+=dy) {
      for (double h=a.getX(); h < b.getX(); h+=4) {
        g.drawLine((int)h,(int)v,(int)h,(int)v);
      }
    }
  }



  /** Paints the panel, display grid, selection and all visual representations of a current document. */
  @Override
  public final void paintComponent(Graphics g)
  {
    // Repopulate, if invalidated by rebuild() while the panel had no graphics.
    if (!valid) {
      recompute();
      centerView();
    }

    Graphics2D g2d = (Graphics2D)g;

    g2d.setColor(getBackground());
    // The clip is cleared with the background before anything is drawn over it.
    g2d.fill(g2d.getClipBounds());

    // Draw grid first, below the elements.
    if (gridVisible && (zoom*gridSpacing) >= 2) {
      // The grid is drawn in screen coordinates, before the model transform is applied.
      drawGrid(g2d, g2d.getClipBounds());
    }

    AffineTransform prevTransform = g2d.getTransform();
    g2d.transform(transform);

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                         Main.antialias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);

    g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

    // After the transform, the clip bounds are in model coordinates, like the element bounds.
    Rectangle2D clip = g2d.getClipBounds();
    double clipX = clip.getX();
    double clipY = clip.getY();
    double clipMaxX = clipX + clip.getWidth();
    double clipMaxY = clipY + clip.getHeight();

    if (elements!=null) {
      elements.prepareOrder();
      final double[] bounds = elements.bounds;
      for (int i=0; i<elements.count; i++) {
        // Bounds are stored as minX, minY, maxX, maxY at idx*4; order gives paint order, later
        // elements on top.
        final int idx = elements.order[i], eb=idx*4;

        // Not hidden?
        if (elements.isVisible(idx)) {
          // Element within valid clipping region?
          if (clipMaxX>=bounds[eb] && clipMaxY>=bounds[eb+1] && clipX<=bounds[eb+2] && clipY<=bounds[eb+3]) {
            // Paint
            drawables[elements.layerOf(idx)].draw(elements,idx,g2d);
          }
        }
      }
    }

    // Restored before the selection, which is kept in screen coordinates.
    g2d.setTransform(prevTransform);

    if (selection!=null) {
      g2d.setColor(GraphicsElement.AREA_SELECT_COL);
      g2d.draw(selection);
      
      // With antialiasing, also fill the selection with a translucent color
      if (Main.antialias) {
        // The fill's alpha is 60 out of 255, so the elements stay visible beneath it.
        g2d.setPaint(selectionFill);
        g2d.fill(selection);
      }
    }
  }



  /** Scrolls so that the given model-space region is visible. */
  public final void scrollToRegion(double x, double y, double w, double h)
  {
    Point2D a = new Point2D.Double(x,y);
    Point2D b = new Point2D.Double(x+w,y+h);
    transform.transform(a,a);
    transform.transform(b,b);
    // Floor and ceil round outward so the whole region is covered.
    scrollRectToVisible(new Rectangle((int)Math.floor(a.getX()),
                                      (int)Math.floor(a.getY()),
                                      (int)Math.ceil(b.getX()-a.getX()),
                                      (int)Math.ceil(b.getY()-a.getY())));
  }



  /** Notifies that a model-space area was updated. */
  private void repaintArea(double x, double y, double w, double h)
  {
    Point2D a = new Point2D.Double(x,y);
    Point2D b = new Point2D.Double(x+w,y+h);

    transform.transform(a,a);
    transform.transform(b,b);

    double x0 = Math.floor(a.getX());
    double y0 = Math.floor(a.getY());
    // x1 and y1 hold width and height, measured from the rounded corner; for a from 10.4 to 20.2,
    // x0 = 10 and x1 = ceil(10.2) = 11.
    double x1 = Math.ceil(b.getX()-x0);
    double y1 = Math.ceil(b.getY()-y0);
    repaint((int)x0,(int)y0,(int)x1,(int)y1);
  }



  /** Notifies that a particular element needs a repaint. */
  public final void repaintElement(int idx)
  {
    assert idx<elements.count;

    // Model coordinates
    double[] bounds = elements.bounds;
    int eb = idx*4;
    // Bounds hold corners, so width and height are max minus min.
    repaintArea(bounds[eb],bounds[eb+1],bounds[eb+2]-bounds[eb],bounds[eb+3]-bounds[eb+1]);
  }

  // --------------------------------------------------------------------------

  /** Returns the required size of the contents, without zoom. */
  public final Dimension getContentSize()
  {
    // The layout is computed first so the size reflects the current elements.
    elements.computeLayout();
    return new Dimension((int)Math.ceil(elements.width),(int)Math.ceil(elements.height));
  }

  // --------------------------------------------------------------------------

  /** Returns index of visual component at the given address, if any.  Iterates the components in reverse paint order. */
  public final int hitTest(double x, double y)
  {
    elements.prepareOrder();

    // Find visible component element below the mouse pointer
    double[] bounds = elements.bounds;
    // Reverse paint order, so the element painted on top is hit first.
    for (int i=elements.count-1; i>=0; i--) {
      final int idx = elements.order[i];

      int ei = idx*4;
      // The cheap bounding-box test runs first; the layer then does the exact test.
      if (x >= bounds[ei] && y >= bounds[ei+1] && x <= bounds[ei+2] && y <= bounds[ei+3]) {
        if (drawables[elements.layerOf(idx)].hit(elements,idx,x,y)) {
          return idx;
        }
      }
    }

    return -1;
  }



  /** Hit tests against a particular layer. */
  public final int hitTestLayer(double x, double y,int layer)
  {
    elements.prepareOrder();

    // Find visible component element below the mouse pointer
    double[] bounds = elements.bounds;
    for (int i=elements.count-1; i>=0; i--) {
      // Retrieve what layer the element belongs to
      final int idx = elements.order[i];
      
      // Belong to current layer?
      if (elements.layerOf(idx)==layer) {
        // Fast bounding-box test with a 3px margin
        int ei = idx*4;

        // The 3 unit margin is in the same coordinates as the bounds.
        if (x >= bounds[ei]-3 && y >= bounds[ei+1]-3 && x <= bounds[ei+2]+3 && y <= bounds[ei+3]+3) {
          // Precise test, exit on success
          if (drawables[layer].hit(elements,idx,x,y)) return idx;
        }
      }
    }

    return -1;
  }



  /** Search for visual index matching user object and layer. */
  public final int findIndex(Object o,int layer)
  {
    return elements.indexOf(o,layer);
  }

  // --------------------------------------------------------------------------

  /** Sets <code>true</code> for each visual index whose boundary rectangle is contained by the specified rectangle. */
  public final void markIntersecting(double x,double y,double w,double h,boolean[] out)
  {
    double[] bounds = elements.bounds;
    for (int i=elements.count-1; i>=0; i--) {
      // Same as i*4, the offset of the element's bounds.
      int ei = i<<2;
      out[i] = x <= bounds[ei] && y <= bounds[ei+1] && x+w >= bounds[ei+2] && y+h >= bounds[ei+3];
    }
  }

  // --------------------------------------------------------------------------
  
  // Element fields

  /** Total number of elements held within this panel. */
  public final int getElementCount()
  {
    return elements.count;
  }

  public final Object getElement(int idx) {
    return elements.items[idx];
  }

  /** Returns the layer index of the given element. */
  public final int getComponentIndex(int idx)
  {
    return elements.layerOf(idx);
  }

  // --------------------------------------------------------------------------

  public final boolean isElementEnabled(int idx) {
    return elements.isEnabled(idx);
  }



  public final void setElementEnabled(int idx,boolean b)
  {
    if (elements.isEnabled(idx) != b) {
      elements.setEnabled(idx,b);
      repaintElement(idx);
    }
  }

  // --------------------------------------------------------------------------

  /** Highlights the current object, given its element index, if any. */
  public final void setHighlighted(int i)
  {
    // -1 means no highlight; only the layer owning an element changes how it is highlighted.
    if (highlighted != i) {
      // Remove current highlight, if any
      if (highlighted > -1) {
        drawables[elements.layerOf(highlighted)].highlight(elements,highlighted,false);
      }

      highlighted = i;

      // Apply new highlight, if any
      if (highlighted > -1) {
        drawables[elements.layerOf(highlighted)].highlight(elements,highlighted,true);
      }
    }
  }
  
  // --------------------------------------------------------------------------
  //  -- Selection effects
  // --------------------------------------------------------------------------

  private Color selectionFill = new Color(GraphicsElement.AREA_SELECT_COL.getRed(),
                                          GraphicsElement.AREA_SELECT_COL.getGreen(),
                                          GraphicsElement.AREA_SELECT_COL.getBlue(),60);

  // --------------------------------------------------------------------------

  /** Returns bounds of all content elements of this panel, in model coordinates. */
  public final Rectangle2D getContentBounds()
  {
    elements.computeLayout();
    return new Rectangle2D.Double(elements.minX,elements.minY,elements.width,elements.height);
  }

  // --------------------------------------------------------------------------
}
