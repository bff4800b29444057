/*
 * Builds a modal dialog for one element with an OK button that calls commit() and a Cancel button
 * that only disposes it. The helper methods read the element's text properties and create
 * SetPropertyCommand instances, placing label commands relative to the element's middle as given
 * by getMidX and getMidY. commit(), getMidX and getMidY are overridable. As written here, commit()
 * only closes the dialog.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/** A modal dialog editing the properties of one element; OK commits, Cancel changes nothing. */
public class ElementDialog extends JDialog
{
  public final Element element;
  public final JPanel contentPane = new JPanel(new BorderLayout());

  public ElementDialog(JFrame owner, Element element, String title)
  {
    // The third argument true makes the dialog modal, so it blocks input to the owner frame until
    // it is disposed.
    super(owner, title, true);
    this.element = element;
    contentPane.setBorder(new EmptyBorder(8, 8, 8, 8));
    JPanel buttons = new JPanel();
    JButton ok = new JButton("OK"), cancel = new JButton("Cancel");
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { commit(); }
    });
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { dispose(); }
    });
    buttons.add(ok);
    buttons.add(cancel);
    contentPane.add(buttons, BorderLayout.SOUTH);
    setContentPane(contentPane);
    // Pressing Enter in the dialog triggers OK, and so commit(), rather than Cancel.
    getRootPane().setDefaultButton(ok);
  }

  public final String getString(String key) { return element.text(key); }

  /** Tab and shift-Tab leave the text area instead of typing a tab. */
  public final void addComponent(JTextArea area)
  {
    // Passing null makes the area inherit the traversal keys from its parent, so Tab moves focus
    // instead of inserting a tab character.
    area.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
    area.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
  }

  /**
   * The cast requires the element to be a NodeBase; any other Element kind throws
   * ClassCastException here.
   */
  public final Document getDocument() { return ((NodeBase)element).getSystem(); }

  /** Sets a label's text and places it at the offset from the element's middle. */
  public final Instance createInstance(String key, String value, int dx, int dy)
  {
    // Example: with the element at (100, 50), dx 10 and dy -20 place the label at (110, 30).
    return new SetPropertyCommand(element, key, value, getMidX() + dx, getMidY() + dy);
  }

  public final Instance createInstance(String key, boolean value)
  {
    // The flag is stored as a Boolean, which Element.getFlag compares with Boolean.TRUE; no
    // position is passed.
    return new SetPropertyCommand(element, key, Boolean.valueOf(value), null, null);
  }

  /**
   * The middle is taken from the element's x property, which reads as 0 when it is not an Integer.
   */
  public int getMidX() { return element.getX(); }

  public int getMidY() { return element.getY(); }

  /**
   * Here this only closes the dialog, so OK and Cancel act alike unless this method is overridden.
   */
  public void commit() { dispose(); }
}
