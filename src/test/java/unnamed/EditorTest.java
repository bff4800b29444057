/*
 * Drives a freshly started editor window through its actions, tool buttons and synthetic mouse
 * events given in model coordinates. It then checks the document model, the views and undo and
 * redo. Each test gets its own window from start and closes it in close. Locations snap to the
 * grid, and new nodes go to the front of their owner's chain, which the asserted indices and
 * coordinates depend on.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 10-16: navigation tree, template fields, drawing tools, Templates menu, zoom, grid, syntax. */
class EditorTest
{
  MainWindow w;
  ViewPanel view;
  Document d;

  @BeforeEach
  void start() throws Exception
  {
    w = Gui.start();
    Gui.settle(w);
    view = (ViewPanel)Gui.find(w.getContentPane(), ViewPanel.class, null);
    d = Gui.system(w);
  }

  @AfterEach
  void close() throws Exception
  {
    Gui.close(w);
  }

  void tool(String name) throws Exception
  {
    // Tool buttons are found by their name and clicked as a user would.
    Gui.run(() -> ((ToolToggleButton)Gui.find(w.getContentPane(), ToolToggleButton.class, name)).doClick());
  }

  /** A mouse event at a point of the model. */
  void mouse(int id, double x, double y, int clicks, int modifiers) throws Exception
  {
    Gui.run(() -> {
      // Model coordinates are mapped to pixels through the view's current transform and rounded,
      // so the points hold at any zoom. The button-down mask is set on every event, release
      // included.
      Point2D p = view.transform.transform(new Point2D.Double(x, y), null);
      view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(), modifiers | InputEvent.BUTTON1_DOWN_MASK,
                                        (int)Math.round(p.getX()), (int)Math.round(p.getY()), clicks, false, MouseEvent.BUTTON1));
    });
  }

  void click(double x, double y) throws Exception
  {
    mouse(MouseEvent.MOUSE_PRESSED, x, y, 1, 0);
    mouse(MouseEvent.MOUSE_RELEASED, x, y, 1, 0);
  }

  void drag(double x1, double y1, double x2, double y2) throws Exception
  {
    mouse(MouseEvent.MOUSE_PRESSED, x1, y1, 1, 0);
    // A drag to the midpoint comes before the final position, so the view sees movement before
    // reaching the end point.
    mouse(MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, 0, 0);
    mouse(MouseEvent.MOUSE_DRAGGED, x2, y2, 0, 0);
    mouse(MouseEvent.MOUSE_RELEASED, x2, y2, 0, 0);
  }

  int count(NodeBase owner, String kind)
  {
    // Counts children of a kind by asking for the nth one until there is none.
    int n = 0;
    while (Document.nth(owner, kind, n) != null) n++;
    return n;
  }

  @Test
  void navigationTreeShowsTemplatesAndEditsDeclarations() throws Exception
  {
    JTree tree = (JTree)Gui.find(w.getContentPane(), JTree.class, null);
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
    // The tree lists global declarations, each template, then process assignment and system
    // declaration.
    assertEquals("[Declarations, Template, Process assignment, System declaration]", java.util.Collections.list(root.children()).toString());
    DefaultMutableTreeNode decl = (DefaultMutableTreeNode)root.getChildAt(0);
    Gui.run(() -> tree.setSelectionPath(new TreePath(decl.getPath())));
    GraphView text = (GraphView)Gui.find(w.getContentPane(), GraphView.class, null);
    assertTrue(text.isShowing());
    Gui.run(() -> {
      text.setText("int n;");
      // After reset the edited text is in the document; one undo brings back the default comment
      // text.
      text.reset();
    });
    assertEquals("int n;", d.text("declaration"));
    Gui.act(w, "undoAction");
    assertEquals("// Place global declarations here.", text.getText());
    DefaultMutableTreeNode template = (DefaultMutableTreeNode)root.getChildAt(1);
    Gui.run(() -> tree.setSelectionPath(new TreePath(template.getPath())));
    assertTrue(view.isShowing());
  }

  @Test
  void nameAndParameterFieldsEditTheTemplate() throws Exception
  {
    ErrorTextField name = (ErrorTextField)Gui.find(w.getContentPane(), ErrorTextField.class, null);
    Gui.run(() -> {
      name.setText("Train");
      // postActionEvent commits the field; the tree node takes the new name, and undo restores
      // Template.
      name.postActionEvent();
    });
    assertEquals("Train", d.first.text("name"));
    JTree tree = (JTree)Gui.find(w.getContentPane(), JTree.class, null);
    assertEquals("Train", ((DefaultMutableTreeNode)tree.getModel().getRoot()).getChildAt(1).toString());
    Gui.act(w, "undoAction");
    assertEquals("Template", name.getText());
  }

  @Test
  void drawingToolsAddLocationsEdgesAndNailsAndMoveWithEdges() throws Exception
  {
    Template t = (Template)d.first;
    assertTrue(((ToolToggleButton)Gui.find(w.getContentPane(), ToolToggleButton.class, "Select")).isSelected());
    tool("Location");
    // Clicks snap to the 32 grid: (100, 10) becomes (96, 0) and (200, 100) becomes (192, 96).
    // Since new locations go to the front, c is index 0, b is index 1 and the initial location is
    // index 2.
    click(100, 10);
    click(200, 100);
    assertEquals(3, count(t, "location"));
    NodeBase b = Document.nth(t, "location", 1), c = Document.nth(t, "location", 0);
    assertEquals(96, b.getX());
    tool("Edge");
    // The drags from initial to b and from b to c make edges, but the drag ending on empty space
    // at (300, 300) does not, hence two. The newest edge, b to c, is transition 0.
    drag(0, 0, b.getX(), b.getY());
    drag(b.getX(), b.getY(), c.getX(), c.getY());
    drag(c.getX(), c.getY(), 300, 300);
    assertEquals(2, count(t, "transition"));
    EdgeEvent e = (EdgeEvent)Document.nth(t, "transition", 0);
    assertEquals(b, e.source);
    tool("Nail");
    // The nail is clicked at the midpoint of b and c, on the b-to-c edge.
    click((b.getX() + c.getX()) / 2.0, (b.getY() + c.getY()) / 2.0);
    assertNotNull(e.first);
    tool("Select");
    int index = view.findIndex(e, ElementRenderer.EDGES);
    double before = view.getContentBounds().getMaxY();
    drag(c.getX(), c.getY(), c.getX(), c.getY() + 200);
    // Moving c down by 200 reaches 296 and snaps to 288, which is 9 × 32.
    assertEquals(288, c.getY());
    ElementStore s = view.elementsOf(t);
    assertTrue(s.bounds[index * 4 + 3] > 270, "the edge follows its target");
    assertTrue(view.getContentBounds().getMaxY() > before);
    // The rubber band from (60, -40) to (250, 320) encloses b at (96, 0) and c at (192, 288) but
    // not the initial location at (0, 0). Moving b by 32 therefore moves c from 192 to 224 as
    // well.
    drag(60, -40, 250, 320);
    drag(b.getX(), b.getY(), b.getX() + 32, b.getY());
    assertEquals(128, b.getX());
    assertEquals(224, c.getX(), "the rubber band selected both");
    assertEquals(0, Document.nth(t, "location", 2).getX(), "the initial location stays");
    // The first undo takes back the group move and the second takes back the drag of c, to 96, so
    // selecting is no undo step.
    Gui.act(w, "undoAction");
    Gui.act(w, "undoAction");
    assertEquals(96, c.getY());
    // Five undos remove the nail, two edges and two locations. Seven redos replay those five plus
    // the drag and the group move.
    for (int i = 0; i < 5; i++) Gui.act(w, "undoAction");
    assertEquals(1, count(t, "location"));
    for (int i = 0; i < 7; i++) Gui.act(w, "redoAction");
    assertEquals(288, c.getY());
    assertEquals(224, c.getX());
  }

  @Test
  void edgeDialogChangesLabelsInOneStepAndCancelChangesNothing() throws Exception
  {
    Template t = (Template)d.first;
    tool("Location");
    click(200, 0);
    tool("Edge");
    // The location snaps to (192, 0), so the edge from (0, 0) has its midpoint at (96, 0), where
    // the double click opens the edge dialog.
    drag(0, 0, 192, 0);
    EdgeEvent e = (EdgeEvent)Document.nth(t, "transition", 0);
    tool("Select");
    // The dialog is modal, so a helper thread fills the second to fourth text areas and answers OK
    // while the dialog is open.
    Thread ok = Gui.helper(() -> {
      JTextArea guard = (JTextArea)Gui.await(JTextArea.class, null);
      Gui.run(() -> {
        java.util.List<Component> areas = all(guard.getTopLevelAncestor(), JTextArea.class);
        ((JTextArea)areas.get(1)).setText(" x > 2 ");
        ((JTextArea)areas.get(2)).setText("go!");
        ((JTextArea)areas.get(3)).setText("x = 0");
      });
      Gui.answer("OK").join();
    });
    doubleClickLater(96, 0);
    ok.join();
    Gui.settle(w);
    // The guard's surrounding spaces are trimmed, and its label sits 60 left of the edge midpoint,
    // at x 36.
    assertEquals("x > 2", e.text("guard"));
    assertEquals("go!", e.text("synchronisation"));
    assertEquals(96 - 60, e.property("guard").getX());
    Thread cancel = Gui.answer("Cancel");
    doubleClickLater(96, 0);
    cancel.join();
    Gui.settle(w);
    assertEquals("x > 2", e.text("guard"));
    // One undo clears guard and assignment together, so the dialog's changes form a single step.
    Gui.act(w, "undoAction");
    assertEquals("", e.text("guard"));
    assertEquals("", e.text("assignment"));
  }

  /** A double click, from the event thread later, for what opens a modal dialog. */
  void doubleClickLater(double x, double y)
  {
    // The press comes from a later event-queue task so this thread can go on to join the helper
    // that answers the modal dialog.
    java.awt.EventQueue.invokeLater(() -> {
      try {
        mouse(MouseEvent.MOUSE_PRESSED, x, y, 2, 0);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
  }

  /** The components of that type inside c, in order. */
  static java.util.List<Component> all(java.awt.Container c, Class type)
  {
    java.util.List<Component> out = new java.util.ArrayList<>();
    for (Component k : c.getComponents()) {
      if (type.isInstance(k)) out.add(k);
      // Recursion gives depth-first order, which the tests' indices into text areas and fields
      // rely on.
      if (k instanceof java.awt.Container) out.addAll(all((java.awt.Container)k, type));
    }
    return out;
  }

  @Test
  void templatesMenuAddsDeletesAndImportsTemplates() throws Exception
  {
    Gui.act(w, "addTemplateAction");
    Gui.act(w, "addTemplateAction");
    // The second template added comes first in the chain, so P1 comes before P0.
    assertEquals("P1", d.first.text("name"));
    assertEquals("P0", d.first.next.text("name"));
    assertNotNull(Document.nth(d.first, "location", 0));
    Gui.settle(w);
    // Delete removes the first template, P1, and the next add is named P1 again.
    Gui.act(w, "deleteTemplateAction");
    assertEquals("P0", d.first.text("name"));
    Gui.act(w, "addTemplateAction");
    assertEquals("P1", d.first.text("name"));
    // Both helper threads are started before the import action and joined after it. The imported
    // Receiver then comes first, and its first transition starts at its first location.
    Thread t = Gui.choose(new File("examples/handshake.xml"));
    Thread pick = Gui.tick("Receiver");
    Gui.act(w, "importTemplateAction");
    t.join();
    pick.join();
    assertEquals("Receiver", d.first.text("name"));
    assertEquals(d.first.first, ((EdgeEvent)Document.nth(d.first, "transition", 0)).source);
    // The first undo removes the import and the second removes the last add, leaving P0 in the
    // name field.
    Gui.act(w, "undoAction");
    assertEquals("P1", d.first.text("name"));
    Gui.act(w, "undoAction");
    assertEquals("P0", ((ErrorTextField)Gui.find(w.getContentPane(), ErrorTextField.class, null)).getText(),
                 "undo of Add shows a template of the system");
  }

  @Test
  void zoomActionsScaleTheCanvas() throws Exception
  {
    Gui.act(w, "zoomTo50Action");
    assertEquals(0.5, view.zoom, 1e-6);
    Gui.act(w, "zoomInAction");
    assertTrue(view.zoom > 0.5);
    Gui.act(w, "zoomOutAction");
    // Starting from exactly 0.5, one zoom in and two zoom outs end below 0.5.
    Gui.act(w, "zoomOutAction");
    assertTrue(view.zoom < 0.5);
    Gui.act(w, "zoomToFitAction");
    Gui.settle(w);
    assertTrue(view.zoom >= 1);
  }

  @Test
  void gridSnapsCoarserFinerAndSnapsAllInOneStep() throws Exception
  {
    Template t = (Template)d.first;
    tool("Location");
    click(40, 40);
    NodeBase l = t.first;
    // (40, 40) snaps to 32 on the 32 grid; on the 64 grid, x 40 snaps to 64.
    assertEquals(32, l.getX());
    Gui.act(w, "coarserAction");
    assertEquals(64, view.gridSpacing);
    click(40, 100);
    assertEquals(64, t.first.getX());
    Gui.act(w, "tighterAction");
    assertEquals(32, view.gridSpacing);
    // Off-grid values are set directly: location x 45 and the newer location's name label at (17,
    // 40). Snapify moves both x values to 32, and one undo restores both.
    Gui.run(() -> l.setValue("x", 45));
    Gui.run(() -> {
      t.first.property("name").setValue("x", 17);
      t.first.property("name").setValue("y", 40);
    });
    Gui.act(w, "snapifyAction");
    assertEquals(32, l.getX());
    assertEquals(32, t.first.property("name").getX());
    Gui.act(w, "undoAction");
    assertEquals(45, l.getX());
    assertEquals(17, t.first.property("name").getX());
  }

  @Test
  void checkSyntaxFillsErrorTableAndMarksElements() throws Exception
  {
    Gui.run(() -> {
      // Name and parameter are set to their defaults so the only error is at z in the declaration,
      // covering offsets 15 to 16.
      d.execute(new SetPropertyCommand(d, "declaration", "clock x;\nint y z;"));
      d.execute(new SetPropertyCommand(d.first, "name", "Template"));
      d.execute(new SetPropertyCommand(d.first, "parameter", ""));
    });
    Gui.act(w, "checkSyntaxAction");
    Gui.settle(w);
    JTable table = (JTable)Gui.find(w.getContentPane(), JTable.class, null);
    assertEquals(1, table.getRowCount());
    assertEquals("declaration", table.getValueAt(0, 0));
    Vector errors = (Vector)d.property("declaration").getValue("errors");
    ErrorMarker m = (ErrorMarker)errors.get(0);
    assertEquals("clock x;\nint y ".length(), m.start);
    assertEquals("clock x;\nint y z".length(), m.end);
    // Once the declaration is correct, checking empties the table and removes the errors value.
    Gui.run(() -> d.execute(new SetPropertyCommand(d, "declaration", "clock x;")));
    Gui.act(w, "checkSyntaxAction");
    Gui.settle(w);
    assertEquals(0, table.getRowCount());
    assertNull(d.property("declaration").getValue("errors"));
  }

  @Test
  void fieldWithErrorsShowsThemOnRightClick() throws Exception
  {
    Gui.run(() -> d.execute(new SetPropertyCommand(d.first, "parameter", "int i")));
    Gui.run(() -> d.execute(new SetPropertyCommand(d, "instantiation", "")));
    // The template takes int i but the system line gives no argument, and the message checked
    // below is expected to mention template parameters.
    Gui.run(() -> d.execute(new SetPropertyCommand(d, "system", "system Template;")));
    Gui.act(w, "checkSyntaxAction");
    Gui.settle(w);
    // In depth-first order the parameter field is the second ErrorTextField, after the name field.
    ErrorTextField parameters = Gui.call(() -> (ErrorTextField)all(w.getContentPane(), ErrorTextField.class).get(1));
    // onShowErrors runs from a later event task, and the message it shows is read through
    // Gui.message.
    java.awt.EventQueue.invokeLater(() -> ErrorTextField.onShowErrors(parameters));
    assertTrue(Gui.message().contains("template parameters"));
  }
}
