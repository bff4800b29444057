/*
 * Runs the verifier's query panel of a real main window under JUnit. Every test gets a new window
 * from Gui.start and closes it afterwards. Actions on Swing components go through Gui helpers, and
 * the tests then check the query list model, query statuses and status messages. Helper threads
 * returned by Gui are joined before any assertion, so the dialogs they handle are done by then.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.ListSelectionModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 24-27: queries, check, options, query files. */
class VerifierTest
{
  /**
   * The window under test and its verifier panel. Both are replaced before every test, and the
   * window is closed after it.
   */
  MainWindow w;
  QueryPanel q;

  @BeforeEach
  void start() throws Exception
  {
    w = Gui.start();
    q = w.verifier;
  }

  @AfterEach
  void close() throws Exception
  {
    Gui.close(w);
  }

  /**
   * Casts the list model's i-th entry. An entry that is not a Property would throw
   * ClassCastException.
   */
  Property query(int i) { return (Property)q.queryModel.get(i); }

  @Test
  void insertRemoveEditAndCommentsToggle() throws Exception
  {
    Gui.run(() -> {
      q.insertButton.doClick();
      q.queryEditor.setText("E<> S.wait");
      q.commentEditor.setText("reachable");
    });
    // One insert gives two entries, and the edited one sits at index 0, so the panel starts with a
    // single query. Removing the edited entry leaves that blank query.
    assertEquals(2, q.queryModel.size());
    assertEquals("E<> S.wait", query(0).getQuery());
    assertEquals("reachable", query(0).getComment());
    Gui.run(q.commentsButton::doClick);
    assertEquals("Queries", q.commentsButton.getText());
    Gui.run(q.removeButton::doClick);
    assertEquals(1, q.queryModel.size());
    assertEquals("", query(0).getQuery());
  }

  @Test
  void checkSetsStatusesFromTheEngine() throws Exception
  {
    Gui.load(w, new File("examples/handshake.xml"));
    Gui.run(() -> {
      q.insertButton.doClick();
      q.queryEditor.setText("A[] R.got imply n > 0");
      // The selection 0..3 spans four entries, so the loaded example plus the inserted query must
      // give at least four. The asserts below expect status 1 for the first three and status 2 for
      // the fourth.
      q.queryList.setSelectionInterval(0, 3);
    });
    Gui.run(q.checkButton::doClick);
    Gui.settle(w);
    assertEquals(1, query(0).status);
    assertEquals(1, query(1).status);
    assertEquals(1, query(2).status);
    assertEquals(2, query(3).status);
    assertTrue(q.statusModel.contains("Property is not satisfied."));
    // after an edit the check uploads first, and the trace comes from the uploaded system
    Document d = Gui.system(w);
    Gui.run(() -> {
      d.execute(new SetPropertyCommand(d, "declaration", d.text("declaration") + "\nint k;"));
      // showResult is given a line in the engine's option-info format, name|title|choices. Choice
      // 1 of trace is then picked so that checking query 1 asks for a diagnostic trace.
      q.queryMenu.showResult("trace|Diagnostic Trace|None|Some");
      q.queryMenu.options.choices.put("trace", 1);
      q.queryList.setSelectedIndex(1);
    });
    Thread upload = Gui.answer("Yes");
    // checkQueries is queued with invokeLater rather than run through Gui.run, and the answer
    // thread was started before it.
    java.awt.EventQueue.invokeLater(q::checkQueries);
    upload.join();
    Gui.run(() -> { });
    Gui.answer("Yes").join();
    Gui.settle(w);
    TraceModel trace = SimulatorPanel.getTraceViewOf(w.simulator).traceModel;
    // The simulator must now hold a five-entry trace whose entry 1 carries edges.
    assertEquals(5, trace.getSize());
    assertNotNull(trace.getTransitionAt(1).edges);
  }

  @Test
  void cancelStopsTheCheck() throws Exception
  {
    File slow = Gui.temp("slow.xml");
    // Each counter cycles through 2000 values, giving 2000 × 2000 = 4,000,000 combinations, and a
    // < 0 never holds in [0,2000]. The search therefore runs long enough for the Cancel dialog to
    // appear.
    Files.writeString(slow.toPath(), "<nta><declaration>int[0,2000] a, b;</declaration><template><name>P</name>"
      + "<location id=\"id0\"/><init ref=\"id0\"/>"
      + "<transition><source ref=\"id0\"/><target ref=\"id0\"/><label kind=\"assignment\">a = (a + 1) % 2000</label></transition>"
      + "<transition><source ref=\"id0\"/><target ref=\"id0\"/><label kind=\"assignment\">b = (b + 1) % 2000</label></transition>"
      + "</template><system>system P;</system></nta>");
    Gui.load(w, slow);
    Gui.run(() -> {
      query(0).setQuery("E<> a < 0");
      q.queryList.setSelectedIndex(0);
    });
    // the close box does what Cancel does
    Thread t = Gui.helper(() -> {
      java.awt.Window d = javax.swing.SwingUtilities.getWindowAncestor(Gui.await(javax.swing.AbstractButton.class, "Cancel"));
      java.awt.EventQueue.invokeLater(() -> d.dispatchEvent(new java.awt.event.WindowEvent(d, java.awt.event.WindowEvent.WINDOW_CLOSING)));
    });
    Gui.run(q.checkButton::doClick);
    t.join();
    Gui.settle(w);
    assertTrue(q.statusModel.contains("Operation cancelled!"));
  }

  @Test
  void optionsMenuHoldsEngineOptionsAndSingleSelection() throws Exception
  {
    Gui.act(w, "loadFromEditorAction");
    Gui.settle(w);
    // Menu 5 is taken as the options menu. Its first item is the Search Order submenu, and radio
    // item 1 is choice 1.
    JMenu options = w.getJMenuBar().getMenu(5);
    JMenu order = (JMenu)options.getMenuComponent(0);
    assertEquals("Search Order", order.getText());
    Gui.run(((JRadioButtonMenuItem)order.getMenuComponent(1))::doClick);
    // Choice 1 of order gives order=1, while trace keeps 0, one name=value per line.
    assertEquals("order=1\ntrace=0", q.queryMenu.getOptionString());
    // The last item of the options menu toggles single selection. Two clicks check both
    // directions.
    JCheckBoxMenuItem single = (JCheckBoxMenuItem)options.getMenuComponent(options.getMenuComponentCount() - 1);
    Gui.run(single::doClick);
    assertEquals(ListSelectionModel.SINGLE_SELECTION, q.queryList.getSelectionModel().getSelectionMode());
    Gui.run(single::doClick);
    assertEquals(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, q.queryList.getSelectionModel().getSelectionMode());
  }

  @Test
  void queryFilesKeepCommentsAndMultiLineQueries() throws Exception
  {
    Gui.call(() -> {
      q.loadQueries(new File("examples/handshake.q").toURI().toURL());
      return null;
    });
    Gui.run(() -> {
      // The comment holds a slash, a backslash and a newline, and query 1 spans two lines, so
      // saving must keep them apart from the file's own line structure.
      query(0).setComment("a/b\\c\nsecond line");
      query(1).setQuery("A[] n <= 3 or\nn >= 0");
    });
    File f = Gui.temp("saved.q");
    Thread t = Gui.choose(f);
    JMenu queries = w.getJMenuBar().getMenu(4);
    // Item 3 of the Queries menu saves to the file picked through Gui.choose, item 0 clears to one
    // query, and item 1 loads the chosen file.
    Gui.run(((javax.swing.JMenuItem)queries.getMenuComponent(3))::doClick);
    t.join();
    // A line break inside a query is written as a backslash at the end of the line.
    assertTrue(Files.readString(f.toPath()).contains("A[] n <= 3 or\\\nn >= 0"));
    Gui.run(((javax.swing.JMenuItem)queries.getMenuComponent(0))::doClick);
    assertEquals(1, q.queryModel.size());
    t = Gui.choose(f);
    Gui.run(((javax.swing.JMenuItem)queries.getMenuComponent(1))::doClick);
    t.join();
    assertEquals(3, q.queryModel.size());
    assertEquals("a/b\\c\nsecond line", query(0).getComment());
    assertEquals("A[] n <= 3 or\nn >= 0", query(1).getQuery());
    Gui.run(() -> {
      query(2).setQuery("E<> true");
      // A file name in a folder that does not exist makes the save fail. The helper answers Save,
      // then OK, and the three queries must stay.
      q.fileManager.setFileName(new File(f.getParentFile(), "missing/x.q").getPath());
    });
    t = Gui.helper(() -> { Gui.answer("Save").join(); Gui.answer("OK").join(); });
    Gui.run(((javax.swing.JMenuItem)queries.getMenuComponent(0))::doClick);
    t.join();
    assertEquals(3, q.queryModel.size(), "queries that could not be saved are kept");
    // Answering Don't save discards the edits, leaving the one blank query.
    t = Gui.answer("Don't save");
    Gui.run(((javax.swing.JMenuItem)queries.getMenuComponent(0))::doClick);
    t.join();
    assertEquals(1, q.queryModel.size());
  }
}
