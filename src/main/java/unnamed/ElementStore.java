/*
 * Keeps parallel arrays indexed by element number. add() appends an item with its layer, renderers
 * fill in its bounds through setBounds, computeLayout() unites all bounds into minX, minY, width
 * and height, and prepareOrder() fills order with the indices grouped by layer. Selection and
 * enabled flags are kept beside them, and indexOf() finds an item by identity within a layer.
 */
package unnamed;

import java.util.Arrays;

/**
 * The visual elements of a view: for each index its item, layer, bounds (minX, minY, maxX, maxY
 * at index*4) and flags.
 */
public final class ElementStore
{
  public boolean empty = true;
  public double minX, minY, width, height;
  /**
   * Holds four doubles per element, so its length stays four times that of the other arrays.
   */
  public double[] bounds = new double[64];
  public int count;
  public int[] order = new int[16];
  public Object[] items = new Object[16];
  private int[] layers = new int[16];
  private boolean[] disabled = new boolean[16], selected = new boolean[16];

  /** Adds an item in a layer and returns its index. */
  public final int add(Object item, int layer)
  {
    // When full, every array grows at once: at 16 items each goes to 32 entries and bounds goes to
    // 128, keeping the lengths in step.
    if (count == items.length) {
      int n = count * 2;
      items = Arrays.copyOf(items, n);
      layers = Arrays.copyOf(layers, n);
      order = Arrays.copyOf(order, n);
      disabled = Arrays.copyOf(disabled, n);
      selected = Arrays.copyOf(selected, n);
      bounds = Arrays.copyOf(bounds, n * 4);
    }
    items[count] = item;
    layers[count] = layer;
    empty = false;
    return count++;
  }

  /** The bounds of all elements together. */
  public final void computeLayout()
  {
    // An empty store reports a zero-size area at the origin instead of the MAX_VALUE starting
    // values.
    if (count == 0) {
      minX = minY = width = height = 0;
      return;
    }
    // Starting from the extreme doubles means the first element's bounds always replace them.
    double x1 = Double.MAX_VALUE, y1 = Double.MAX_VALUE, x2 = -Double.MAX_VALUE, y2 = -Double.MAX_VALUE;
    for (int i = 0; i < count * 4; i += 4) {
      x1 = Math.min(x1, bounds[i]);
      y1 = Math.min(y1, bounds[i + 1]);
      x2 = Math.max(x2, bounds[i + 2]);
      y2 = Math.max(y2, bounds[i + 3]);
    }
    minX = x1;
    minY = y1;
    // Example: bounds (0,0,10,10) and (20,5,30,40) give a minimum of (0,0), width 30 and height
    // 40.
    width = x2 - x1;
    height = y2 - y1;
  }

  /** Paint order: by layer, then by index. */
  public final void prepareOrder()
  {
    int k = 0;
    int maxLayer = 0;
    // Layers are scanned from 0 upward, so an item in a negative layer never reaches order.
    for (int i = 0; i < count; i++) maxLayer = Math.max(maxLayer, layers[i]);
    for (int l = 0; l <= maxLayer; l++) {
      // Example: layers [1,0,1] give order [1,0,2]; entries past count keep their old values.
      for (int i = 0; i < count; i++) if (layers[i] == l) order[k++] = i;
    }
  }

  /** Nothing hides an element. */
  public final boolean isVisible(int i) { return true; }

  public final int layerOf(int i) { return layers[i]; }

  public final int indexOf(Object item, int layer)
  {
    for (int i = 0; i < count; i++) if (items[i] == item && layers[i] == layer) return i;
    return -1;
  }

  public final boolean isEnabled(int i) { return !disabled[i]; }

  public final void setEnabled(int i, boolean b) { disabled[i] = !b; }

  public final void setBounds(int i, double x1, double y1, double x2, double y2)
  {
    bounds[i * 4] = x1;
    bounds[i * 4 + 1] = y1;
    bounds[i * 4 + 2] = x2;
    bounds[i * 4 + 3] = y2;
  }

  public final Object get(int i) { return items[i]; }

  public final void markSelected(int i, boolean b) { selected[i] = b; }

  public final boolean isSelected(int i) { return selected[i]; }
}
