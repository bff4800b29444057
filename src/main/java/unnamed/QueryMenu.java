/*
 * Rebuilds a JMenu from the engine's options text, with one radio-button submenu per option and a
 * Single Selection check box. Choices are kept in an Options object that outlives each rebuild,
 * and getOptionString serialises them for the engine. The check box notifies the QueryListener set
 * through setQueryPanel.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * The Options menu: the engine's options, from its options information (lines
 * "key|title|choice|choice..."), and single selection of queries.
 */
public final class QueryMenu
{
  private final JMenu menu;
  public final Options options = new Options();
  private QueryListener listener;

  public QueryMenu(JMenu menu)
  {
    this.menu = menu;
    // With "" the split yields one empty line, which is skipped, so only Single Selection shows
    // until options arrive.
    showResult("");
  }

  public final void setQueryPanel(QueryPanel panel) { listener = panel; }

  /** Fills the menu from the options information. */
  public final void showResult(String info)
  {
    menu.removeAll();
    for (String line : info.split("\n")) {
      final String[] f = line.split("\\|");
      // A line needs a key, a title and at least one choice.
      if (f.length < 3) continue;
      JMenu sub = new JMenu(f[1]);
      ButtonGroup group = new ButtonGroup();
      Integer chosen = (Integer)options.choices.get(f[0]);
      // A kept choice survives a rebuild while still in range; a stored 3 with two choices
      // (f.length 4) resets to 0.
      if (chosen == null || chosen >= f.length - 2) options.choices.put(f[0], chosen = 0);
      for (int i = 2; i < f.length; i++) {
        final int choice = i - 2;
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(f[i], choice == chosen);
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) { options.choices.put(f[0], choice); }
        });
        group.add(item);
        sub.add(item);
      }
      menu.add(sub);
    }
    // The separator appears only when at least one option submenu was added.
    if (menu.getItemCount() > 0) menu.addSeparator();
    final JCheckBoxMenuItem single = new JCheckBoxMenuItem("Single Selection", options.singleSelection.isEnabled());
    single.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        options.singleSelection.setEnabled(single.isSelected());
        if (listener != null) listener.updateSelectionMode(options);
      }
    });
    menu.add(single);
  }

  /** The chosen options, a line "key=index" each. */
  public final String getOptionString()
  {
    StringBuilder b = new StringBuilder();
    for (Iterator i = options.choices.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry)i.next();
      // Entries follow LinkedHashMap insertion order, e.g. "a=0\nb=2"; keys no longer in the info
      // keep their last choice and are still written.
      b.append(b.length() > 0 ? "\n" : "").append(e.getKey()).append('=').append(e.getValue());
    }
    return b.toString();
  }
}
