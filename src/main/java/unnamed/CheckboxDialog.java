package unnamed;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** Lets the user tick some of a list of names. */
public final class CheckboxDialog
{
  /** Shows a box per name, ticked as in selection; on OK selection gets the ticks and true is returned. */
  public static boolean choose(JFrame owner, String title, String[] names, boolean[] selection)
  {
    JPanel panel = new JPanel(new GridLayout(0, 1));
    JCheckBox[] boxes = new JCheckBox[names.length];
    for (int i = 0; i < names.length; i++) {
      boxes[i] = new JCheckBox(names[i], selection[i]);
      panel.add(boxes[i]);
    }
    JScrollPane scroll = new JScrollPane(panel);
    scroll.setPreferredSize(new Dimension(250, Math.min(300, 30 + 25 * names.length)));
    if (JOptionPane.showConfirmDialog(owner, scroll, title, JOptionPane.OK_CANCEL_OPTION,
                                      JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return false;
    for (int i = 0; i < names.length; i++) selection[i] = boxes[i].isSelected();
    return true;
  }
}
