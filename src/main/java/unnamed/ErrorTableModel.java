package unnamed;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/** The syntax errors: where each one is, and its message. */
public final class ErrorTableModel extends AbstractTableModel
{
  private Vector errors = new Vector();
  private Document document;

  public final void setErrors(Vector errors, Document document)
  {
    this.errors = new Vector(errors);
    this.document = document;
    fireTableDataChanged();
  }

  /** A readable place of an error: the template's name, then the element and the label. */
  public static String place(Document document, String path)
  {
    StringBuilder b = new StringBuilder();
    String prefix = "";
    for (String part : path.split("/")) {
      if (part.length() == 0) continue;
      prefix += "/" + part;
      Element e = document.findElement(prefix);
      b.append(b.length() > 0 ? " / " : "").append(e instanceof Template ? e.text("name") : part);
    }
    return b.toString();
  }

  public final int getRowCount() { return errors.size(); }

  public final int getColumnCount() { return 2; }

  @Override
  public final String getColumnName(int column) { return column == 0 ? "Element" : "Message"; }

  public final Object getValueAt(int row, int column)
  {
    FileHeader h = (FileHeader)errors.get(row);
    return column == 0 ? place(document, h.path) : h;
  }
}
