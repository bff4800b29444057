/*
 * Text field that edits one property of a model element and offers a popup listing that property's
 * parse errors. bind attaches it to an element and property name, and a listener refreshes the
 * text when the value changes. Edits are written back by commitText as a SetPropertyCommand
 * executed on the document. This happens on Enter, on focus loss and before any rebinding. The
 * error list is read from the property's "errors" value each time the dialog opens.
 */
package unnamed;

import com.talvitec.gui.Main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

public final class ErrorTextField extends JTextField {

  private Document system;
  private Element element;
  private String propertyName;

  private JPopupMenu errorMenu;
  private JMenuItem showErrorsItem;

  public ErrorTextField(int columns) {
    super(columns);
    // Committing on focus loss saves an edit even when the user leaves without pressing Enter.
    addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        commitText();
      }
    });
    errorMenu = new JPopupMenu();
    showErrorsItem = new JMenuItem("Show error(s)");
    showErrorsItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onShowErrors(ErrorTextField.this);
      }
    });
    errorMenu.add(showErrorsItem);
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) {
        maybeShowPopup(e);
      }

      @Override
      public void mousePressed(MouseEvent e) {
        maybeShowPopup(e);
      }

      // Platforms raise the popup trigger on either press or release, so both events are checked.
      private void maybeShowPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
          JPopupMenu menu = getErrorMenu(ErrorTextField.this);
          menu.show(e.getComponent(), e.getX(), e.getY());
        }
      }
    });
    addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        commitText();
      }
    });
  }


  private Vector getErrors() {
    // The "errors" value holds ErrorMarker entries, each with a start, an end and a message.
    return (Vector) element.property(propertyName).getValue("errors");
  }

  /**
   * Replaces the text with the new value whenever the bound property changes.
   */
  public PropertyListener valueListener = new PropertyListener() {
    @Override
    public void propertyChanged(Location loc, Object oldValue, Object newValue) {
      setText(newValue.toString());
    }
  };

  /**
   * Pending text is first committed to the previous binding. valueListener then moves from the old
   * property to the new one, so only one element drives the field. A missing property is created
   * as an empty string so there is a value to show and listen to. Passing null for el leaves the
   * field unbound.
   */
  public void bind(Document system, Element el, String name) {
    commitText();
    if (element != null) {
      element.property(propertyName).removeListener(valueListener);
    }
    this.system = system;
    element = el;
    propertyName = name;
    if (element != null) {
      if (!element.hasValue(propertyName)) {
        element.setValue(propertyName, "");
      }
      element.property(propertyName).addListener(valueListener);
      setText(element.getValue(propertyName).toString());
    }
  }

  public void commitText() {
    if (element != null) {
      String newValue = getText();
      Object oldValue = element.getValue(propertyName);
      // Only changed text is executed as a command, so focus changes on an untouched field leave
      // the document alone.
      if (!newValue.equals(oldValue)) {
        system.execute(new SetPropertyCommand(element, propertyName, newValue));
      }
    }
  }

  /** Commits pending text. */
  public void reset() {
    commitText();
  }

  /**
   * Each marker becomes one line such as "3 - 7:   message".
   */
  private void showErrorDialog() {
    Vector v = getErrors();
    StringBuffer b = new StringBuffer();
    b.append("ParseErrors:\n");
    for (int i = 0;i < v.size();i++) {
      ErrorMarker p = (ErrorMarker)v.get(i);
      b.append(p.start + " - " + p.end + ":   " +
              p.message + "\n");
    }
    Main.showMessage(b.toString());
  }

  public static void onShowErrors(ErrorTextField errorTextField) {
    errorTextField.showErrorDialog();
  }

  public static JPopupMenu getErrorMenu(ErrorTextField errorTextField) {
    return errorTextField.errorMenu;
  }
}
