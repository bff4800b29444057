/*
 * GUI tests of start, help and exit, each on a fresh main window that Gui.start builds before the
 * test and Gui.close shuts after it. They check the title, menu names and item texts, the toolbar,
 * the project tree, the help window found by polling all windows, and the About message. The exit
 * test confirms that cancelling the save prompt keeps the window.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.help.JHelp;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 1-3: start, help, exit. */
class MainWindowTest
{
  /**
   * Recreated for each test by start, so no test sees another's edits.
   */
  MainWindow w;

  @BeforeEach
  void start() throws Exception { w = Gui.start(); }

  @AfterEach
  void close() throws Exception { Gui.close(w); }

  @Test
  void startShowsWindowMenusToolbarAndDefaultSystem() throws Exception
  {
    Gui.settle(w);
    assertEquals("TALVITEC", w.getTitle());
    JMenuBar bar = w.getJMenuBar();
    List<String> menus = new ArrayList<>();
    for (int i = 0; i < bar.getMenuCount(); i++) menus.add(bar.getMenu(i).getText());
    assertEquals(List.of("File", "Edit", "Templates", "View", "Queries", "Options", "Help"), menus);
    for (int i = 0; i < bar.getMenuCount(); i++) {
      JMenu m = bar.getMenu(i);
      for (int k = 0; k < m.getItemCount(); k++) {
        JMenuItem item = m.getItem(k);
        // Submenus are skipped and null entries, which getItem returns for separators, are passed
        // over; every other item must have text.
        if (item != null && !(item instanceof JMenu)) assertNotNull(item.getText(), m.getText() + " item " + k);
      }
    }
    assertEquals(KeyStroke.getKeyStroke("ctrl S"), bar.getMenu(0).getItem(4).getAccelerator());
    JToolBar tools = (JToolBar)Gui.find(w.getContentPane(), JToolBar.class, null);
    // The count minus 2 is compared with 10, so the toolbar holds twelve components in all.
    assertEquals(10, tools.getComponentCount() - 2);
    JTree tree = (JTree)Gui.find(w.getContentPane(), JTree.class, null);
    assertEquals("Project", tree.getModel().getRoot().toString());
    // Child 1 of the root is checked, so the default system's template is the second entry under
    // Project.
    assertEquals("Template", tree.getModel().getChild(tree.getModel().getRoot(), 1).toString());
  }

  @Test
  void helpOpensAtTopAndAboutShowsVersion() throws Exception
  {
    Gui.act(w, "helpAction");
    JHelp help = null;
    // Help opens asynchronously, so the windows are searched every 50 ms for up to 100 tries; if
    // none appears, help stays null and the next line fails.
    for (int i = 0; i < 100 && help == null; i++) {
      Thread.sleep(50);
      help = Gui.call(() -> {
        for (Window k : Window.getWindows()) {
          if (k.isShowing() && Gui.find(k, JHelp.class, null) != null) return (JHelp)Gui.find(k, JHelp.class, null);
        }
        return null;
      });
    }
    assertEquals("top", help.getModel().getCurrentID().id);
    Window shown = SwingUtilities.getWindowAncestor(help);
    Gui.run(shown::dispose);
    // actLater because the About dialog is modal; Gui.message reads it and closes it with OK.
    Gui.actLater(w, "aboutAction");
    assertTrue(Gui.message().contains("TALVITEC 1.0"));
  }

  @Test
  void exitAskedToSaveAndCancelledKeepsProgram() throws Exception
  {
    // Adding a template makes the system modified, so exit asks to save; Cancel on that prompt
    // must leave the window displayable.
    Gui.act(w, "addTemplateAction");
    Gui.actLater(w, "exitAction");
    Gui.answer("Cancel").join();
    Gui.settle(w);
    assertTrue(w.isDisplayable());
  }
}
