/*
 * Renders a FileHeader value, which the cast requires, as "line:column  label" through the default
 * renderer, painting it red except on selected rows, which keep the selection's colour.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** Shows an error's line and column and its message, in red. */
public final class ParameterCellRenderer extends DefaultTableCellRenderer
{
  @Override
  public final Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column)
  {
    FileHeader h = (FileHeader)value;
    super.getTableCellRendererComponent(table, h.line + ":" + h.column + "  " + h.label, selected, focus, row, column);
    if (!selected) setForeground(Color.red);
    return this;
  }
}
