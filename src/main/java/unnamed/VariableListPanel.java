/*
 * Lists the current state's variables as "name = value" lines, followed by the constraints of its
 * DBM in full or reduced form. Two holders drive the panel: a system change updates the menu and
 * resets which variables are visible, and a state change rebuilds the list. installMenu adds a
 * Variables item, which opens a checkbox dialog for visibility, and a Full DBM toggle to the View
 * menu; both are disabled while there is no system. Width is fixed at 100 pixels, and height
 * follows the layout.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public final class VariableListPanel extends JPanel
{
  private JList variableList;
  private ModelHolder systemSource;
  private ModelHolder stateSource;
  private JMenuBar menuBar;
  private JMenu viewMenu;
  private JMenuItem variablesItem;
  private JCheckBoxMenuItem fullDbmItem;
  /**
   * Selects listConstraints over listReduced in refreshList and is flipped by the Full DBM item.
   */
  private boolean fullDbm = false;
  
  /**
   * Holds one flag per variable index, or null when there is no system; refreshList shows every
   * variable while it is null.
   */
  private boolean[] visibleVariables;
  private boolean highlighted = false;
  
  public VariableListPanel(ModelHolder systemHolder, ModelHolder stateHolder)
  {
    super(new BorderLayout());
    setBorder(null);
    
    variableList = new JList<>();
    JScrollPane scrollPane = new JScrollPane(variableList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    
    scrollPane.setBorder(null);
    add(scrollPane, "Center");
    
    systemSource = systemHolder;
    // updateMenuState uses the menu items, so installMenu must run before the system holder first
    // notifies.
    systemSource.addObserver(new Observer()
    {
      public final void update(Observable observable, Object arg) {
        VariableListPanel.this.updateMenuState();
        VariableListPanel.this.resetVisibility();
      }
    });
    stateSource = stateHolder;
    
    stateSource.addObserver(new Observer()
    {
      public final void update(Observable observable, Object arg) {
        VariableListPanel.this.refreshList();
      }
    });
    // Sets the initial flags for any system already in the holder; the list stays empty until the
    // state holder notifies.
    resetVisibility();
  }
  
  private ClockSystem getSystem() {
    return (ClockSystem)systemSource.model;
  }
  
  public final void installMenu(JMenuBar bar) {
    menuBar = bar;
    // Assumes the View menu is the fourth entry of the bar.
    viewMenu = ((JMenu)menuBar.getSubElements()[3]);
    // Starts disabled; updateMenuState enables it once a system is present.
    variablesItem = viewMenu.add(new JMenuItem("Variables..."));
    variablesItem.setEnabled(false);
    variablesItem.addActionListener(new ActionListener()
    {
      public final void actionPerformed(ActionEvent event) {
        VariableListPanel.this.chooseVisibleVariables();
      }
    });
    fullDbmItem = ((JCheckBoxMenuItem)viewMenu.add(new JCheckBoxMenuItem("Full DBM")));
    
    fullDbmItem.setMnemonic('D');
    fullDbmItem.setState(fullDbm);
    fullDbmItem.setEnabled(false);
    fullDbmItem.addActionListener(new ActionListener()
    {
      public final void actionPerformed(ActionEvent event) {
        // Flips the field instead of reading the checkbox; the two stay in step because setState
        // copied fullDbm above.
        VariableListPanel.this.fullDbm = (!VariableListPanel.this.fullDbm);
        VariableListPanel.this.refreshList();
      }
    });
    updateMenuState();
  }
  
  @Override
  public final Dimension getPreferredSize() {
    // Both preferred and minimum width are 100 pixels; only the height comes from the layout.
    return new Dimension(100, super.getPreferredSize().height);
  }
  
  @Override
  public final Dimension getMinimumSize() {
    return new Dimension(100, super.getMinimumSize().height);
  }
  
  private void refreshList() {
    // With no state this empty vector is set, which clears the list.
    Vector lines = new Vector();
    if (getState() != null) {
      int[] values = getState().values;
      // Value index i is also the variable index. A null visibleVariables shows every value;
      // otherwise its length must cover values.
      for (int i = 0; i < values.length; i++) {
        if ((visibleVariables == null) || visibleVariables[i]) {
          lines.add(getSystem().variableName(i) + " = " + values[i]);
        }
      }
      Polyhedron dbm = getState().dbm;
      if (fullDbm) {
        dbm.listConstraints(lines);
      } else {
        dbm.listReduced(lines);
      }
    }
    variableList.setListData(lines);
  }
  
  private void chooseVisibleVariables() {
    // Offers every variable, including hidden ones. The dialog is owned by the window that
    // contains the menu bar, so installMenu must have run.
    String[] names = new String[getSystem().variableCount()];
    for (int i = 0; i < names.length; i++)
      names[i] = getSystem().variableName(i);
    // The list is rebuilt only when choose returns true.
    if (CheckboxDialog.choose((JFrame)menuBar.getTopLevelAncestor(), "Visible Variables", names, visibleVariables))
    {
      refreshList();
    }
  }
  
  private void updateMenuState() {
    // Both items follow the same test, so they are enabled and disabled together.
    variablesItem.setEnabled(getSystem() != null);
    fullDbmItem.setEnabled(getSystem() != null);
  }
  
  private void resetVisibility() {
    if (getSystem() != null) {
      int count = getSystem().variableCount();
      // Keeps earlier choices while the variable count is unchanged. A change, say from 3 to 5
      // variables, resets all 5 to visible.
      if ((visibleVariables == null) || (count != visibleVariables.length)) {
        visibleVariables = new boolean[count];
        // Counts down from count - 1 to 0, marking every variable visible.
        while (count-- > 0)
          visibleVariables[count] = true;
      }
    } else {
      visibleVariables = null;
    }
  }
  
  private Snapshot getState() {
    return (Snapshot)stateSource.model;
  }
  
  public final void setHighlighted(boolean highlight)
  {
    // Changes the colour only when the flag really changes: blue when highlighted, black
    // otherwise.
    if (highlight != highlighted) {
      highlighted = highlight;
      variableList.setForeground(highlight ? new Color(49, 101, 255) : Color.BLACK);
    }
  }
}
