/*
 * Shows one property Location as editable monospaced text and keeps the two in step. A listener
 * copies each new value of the property into the area. reset() runs on focus loss and before
 * switching to another property; when the text differs from the property's value, it executes a
 * SetPropertyCommand through the document.
 */
package unnamed;

import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextArea;

/** The text of a selected declaration; reset() commits an edit as one command. */
public final class GraphView extends JTextArea
{
  private Document document;
  private Location property;
  private final PropertyListener listener = new PropertyListener() {
    public void propertyChanged(Location l, Object oldValue, Object newValue) {
      String text = newValue == null ? "" : newValue.toString();
      // Equal text is skipped, so an echo of the area's own content does not reset the text and
      // move the caret.
      if (!text.equals(getText())) setText(text);
    }
  };

  public GraphView()
  {
    setFont(new Font("Monospaced", Font.PLAIN, 12));
    addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) { reset(); }
    });
  }

  public final void show(Document document, Element owner, Object content)
  {
    // The edit of the previous property is committed before the fields switch to the new one.
    reset();
    if (property != null) property.removeListener(listener);
    this.document = document;
    property = (Location)content;
    property.addListener(listener);
    setText(property.expression == null ? "" : property.expression.toString());
    setCaretPosition(0);
  }

  public final void reset()
  {
    // A property whose parent is null is never committed.
    if (property != null && property.parent != null && !getText().equals(property.parent.text(property.name))) {
      document.execute(new SetPropertyCommand(property.parent, property.name, getText()));
    }
  }
}
