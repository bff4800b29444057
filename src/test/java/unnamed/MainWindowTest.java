package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.help.HelpSet;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 1-3: start, help, exit. */
class MainWindowTest
{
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
        if (item != null && !(item instanceof JMenu)) assertNotNull(item.getText(), m.getText() + " item " + k);
      }
    }
    assertEquals(KeyStroke.getKeyStroke("ctrl S"), bar.getMenu(0).getItem(4).getAccelerator());
    JToolBar tools = (JToolBar)Gui.find(w.getContentPane(), JToolBar.class, null);
    assertEquals(10, tools.getComponentCount() - 2);
    JTree tree = (JTree)Gui.find(w.getContentPane(), JTree.class, null);
    assertEquals("Project", tree.getModel().getRoot().toString());
    assertEquals("Template", tree.getModel().getChild(tree.getModel().getRoot(), 1).toString());
  }

  @Test
  void helpOpensAtTopAndAboutShowsVersion() throws Exception
  {
    assertTrue(MainWindow.getActionNamed(w, "helpAction").isEnabled());
    HelpSet hs = new HelpSet(null, HelpSet.findHelpSet(null, "com/talvitec/resource/help/help.hs"));
    assertTrue(hs.getCombinedMap().isValidID("top", hs));
    Gui.actLater(w, "aboutAction");
    assertTrue(Gui.message().contains("TALVITEC 1.0"));
  }

  @Test
  void exitAskedToSaveAndCancelledKeepsProgram() throws Exception
  {
    Gui.act(w, "addTemplateAction");
    Gui.actLater(w, "exitAction");
    Gui.answer("Cancel").join();
    Gui.settle(w);
    assertTrue(w.isDisplayable());
  }
}
