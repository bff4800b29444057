/*
 * Renders a table cell as the default renderer does for the value, then switches to the bold
 * variant of that font and returns itself.
 */
package unnamed;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** Shows where an error is, in bold. */
public final class NameCellRenderer extends DefaultTableCellRenderer
{
  @Override
  public final Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column)
  {
    super.getTableCellRendererComponent(table, value, selected, focus, row, column);
    setFont(getFont().deriveFont(Font.BOLD));
    return this;
  }
}
