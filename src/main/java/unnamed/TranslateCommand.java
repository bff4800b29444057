/*
 * Moves a set of elements by a running offset. Each move is applied at once and added to offsetX
 * and offsetY. undo and revert shift back by the total, and redo shifts forward by it again.
 */
package unnamed;

import java.util.Iterator;
import java.util.Vector;

/**
   Command that moves a set of elements by an offset.
*/

public final class TranslateCommand extends Command {

  public Vector nodes;
  public int offsetX, offsetY;

  public TranslateCommand(Document system, Vector nodes) {
    super(system);
    this.nodes = nodes;
    offsetX = offsetY = 0;
  }


  private void shiftNodes(int dx, int dy) {
    for (Iterator it = nodes.iterator(); it.hasNext();) {
      Element el = (Element) it.next();
      el.setValue("x", Integer.valueOf(el.getX() + dx));
      el.setValue("y", Integer.valueOf(el.getY() + dy));
    }
  }

  /**
   * For example, move(3, 0) then move(2, -1) leaves the offset at (5, -1), and undo then shifts
   * every element by (-5, 1). The assertion is checked only when assertions are enabled.
   */
  public void move(int dx, int dy) {
    assert !committed :
            "Cannot move a committed translation";
    shiftNodes(dx,dy);
    offsetX += dx;
    offsetY += dy;
  }

  @Override
  public void undo() {
    shiftNodes(-offsetX, -offsetY);
  }

  @Override
  public void redo() {
    shiftNodes(offsetX, offsetY);
  }

  @Override
  public void revert() {
    // Like undo, this keeps the stored offset.
    shiftNodes(-offsetX, -offsetY);
  }

}
