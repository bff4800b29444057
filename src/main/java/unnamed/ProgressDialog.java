/*
 * Builds a dialog with a message, a progress bar and a Cancel button, which a running task drives
 * through setMessage, setMaximum and setValue. Cancel only sends the listener a "cancelled" change
 * from false to true; the dialog never hides itself, and the task hides it when done.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

/**
 * Shows the progress of a task; Cancel, or closing the window, tells the listener, and the task
 * hides the dialog.
 */
public final class ProgressDialog extends JDialog
{
  private final JLabel message = new JLabel("Working...");
  private final JProgressBar bar = new JProgressBar();

  public ProgressDialog(JFrame owner, final PropertyChangeListener cancelListener)
  {
    super(owner, "Progress");
    JPanel panel = new JPanel(new BorderLayout(8, 8));
    panel.setBorder(new EmptyBorder(12, 12, 12, 12));
    panel.add(message, BorderLayout.NORTH);
    panel.add(bar, BorderLayout.CENTER);
    final JButton cancel = new JButton("Cancel");
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The event's source is this dialog, so the listener can tell which dialog was cancelled.
        cancelListener.propertyChange(new PropertyChangeEvent(ProgressDialog.this, "cancelled", false, true));
      }
    });
    JPanel buttons = new JPanel();
    buttons.add(cancel);
    panel.add(buttons, BorderLayout.SOUTH);
    setContentPane(panel);
    // Closing does nothing by itself; the window listener clicks Cancel instead, so closing and
    // Cancel reach the listener the same way and the window stays until the task hides it.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        cancel.doClick();
      }
    });
    setSize(320, 140);
    setLocationRelativeTo(owner);
  }

  public final void setMessage(String text) { message.setText(text); }

  public final void setMaximum(int max) { bar.setMaximum(max); }

  public final void setValue(int value) { bar.setValue(value); }
}
