/*
 * Drives the simulator of a main window with the handshake example loaded. Before each test, the
 * system is uploaded and waitForTransitions polls until the trace holds a state and autoSelect is
 * set. key runs a named action from the simulator's action map on the event thread and then waits
 * the same way, so the assertions after it see the updated trace. The tests cover upload and
 * reconnection, stepping, random runs, the variable list, the message chart and the process views.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JList;
import javax.swing.ListModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 14 (simulator) and 18-23: upload, simulation, trace, variables, chart, processes. */
class SimulatorTest
{
  MainWindow w;
  SimulatorPanel sim;
  TraceListPanel trace;

  @BeforeEach
  void start() throws Exception
  {
    w = Gui.start();
    sim = w.simulator;
    // The trace view is the list that steps append to; the tests read its model and current index.
    trace = SimulatorPanel.getTraceViewOf(sim);
    Gui.load(w, new File("examples/handshake.xml"));
    // Without this wait a test could read an empty trace, since the upload and the first
    // successors are computed off the event thread.
    waitForTransitions();
  }

  @AfterEach
  void close() throws Exception
  {
    Gui.close(w);
  }

  /** Waits until the successors of the selected state are shown. */
  void waitForTransitions() throws Exception
  {
    // Gives up quietly after 100 rounds of settle plus 50 ms; a test that depends on the state
    // then fails at its own assertion.
    for (int i = 0; i < 100; i++) {
      Gui.settle(w);
      // The check runs on the event thread, so it reads the models in step with their Swing
      // updates; autoSelect is read through reflection.
      if (Gui.call(() -> trace.traceModel.getSize() > 0 && (Boolean)Gui.field(sim, "autoSelect"))) return;
      Thread.sleep(50);
    }
  }

  void key(String action) throws Exception
  {
    Gui.run(() -> sim.getActionMap().get(action).actionPerformed(new ActionEvent(sim, 0, action)));
    waitForTransitions();
  }

  JList list(java.awt.Container c) { return (JList)Gui.find(c, JList.class, null); }

  @Test
  void loadFromEditorGivesSimulatorAndVerifierTheSystem() throws Exception
  {
    // Closing the engine first makes the upload open a new connection, which the last three status
    // lines record: the disconnect, the direct connection, then one more line from the engine.
    Gui.run(() -> w.engine.closeQuietly());
    Gui.act(w, "loadFromEditorAction");
    Gui.settle(w);
    assertEquals(2, w.getUploadedSystem().getProcessCount());
    int n = w.verifier.statusModel.size();
    assertEquals("Disconnected.", w.verifier.statusModel.get(n - 3));
    assertEquals("Established direct connection to local server.", w.verifier.statusModel.get(n - 2));
    assertTrue(((String)w.verifier.statusModel.lastElement()).contains("stand-in"));
    // The process is killed under the engine's lock, so no request is in progress; the next syntax
    // check must then fail with an error dialog, and the check after it must reconnect.
    synchronized (w.engine) {
      ((Process)Gui.field(w.engine, "engineProcess")).destroyForcibly().waitFor();
    }
    Gui.actLater(w, "checkSyntaxAction");
    assertFalse(Gui.message().isEmpty(), "the dropped connection gives an error dialog");
    Gui.settle(w);
    Gui.act(w, "checkSyntaxAction");
    Gui.settle(w);
    assertTrue(w.engine.isRunning(), "the next request reconnects");
    Gui.act(w, "newSystemAction");
    // The Yes answer is started before confirmUpload, which shows a modal question; afterwards the
    // uploaded system has the single process of the new system.
    Thread t = Gui.answer("Yes");
    Gui.run(w::confirmUpload);
    t.join();
    Gui.settle(w);
    assertEquals(1, w.getUploadedSystem().getProcessCount(), "a new system is uploaded in place of the opened one");
  }

  @Test
  void stepResetAndKeysFollowEnabledTransitions() throws Exception
  {
    // The initial state has exactly one enabled transition, and it is preselected.
    assertEquals(1, SimulatorPanel.getTransitionsModel(sim).getSize());
    assertEquals(0, SimulatorPanel.getEnabledList(sim).getSelectedIndex());
    key("step");
    // One step grows the trace from 1 to 3 entries, and the reached state is the entry at index 2.
    assertEquals(3, trace.traceModel.getSize());
    assertEquals("(wait, ready)", ((Snapshot)trace.traceModel.getElementAt(2)).describe());
    // The enabled transition carries two edges.
    Transition sync = SimulatorPanel.getTransitionsModel(sim).getTransition(0);
    assertEquals(2, sync.edges.length);
    key("step");
    key("first");
    assertEquals(0, trace.getCurrentIndex());
    key("step");
    // Stepping from the first entry of a longer trace cuts it back to 3 entries.
    assertEquals(3, trace.traceModel.getSize(), "stepping from the middle cuts the trace there");
    key("prev");
    key("prev");
    assertEquals(0, trace.getCurrentIndex());
    key("last");
    assertEquals(2, trace.getCurrentIndex());
  }

  @Test
  void randomStepsOnlyTransitionsWithSuccessorUntilDeadlock() throws Exception
  {
    // Random steps repeat at most 40 times, stopping once chooseRandomTransition returns false;
    // the last state must hold 3 in values[0], and a further call must still return false.
    for (int i = 0; i < 40 && Gui.call(() -> sim.chooseRandomTransition()); i++) waitForTransitions();
    assertEquals(3, ((Snapshot)trace.traceModel.getElementAt(trace.traceModel.getSize() - 1)).values[0]);
    assertFalse(Gui.call(() -> sim.chooseRandomTransition()));
    Gui.run(() -> {
      java.util.Vector v = new java.util.Vector();
      // A list whose only transition has no edges must also be refused by the random choice.
      v.add(new Transition(null, new Edge[0], null));
      sim.setTransitions(v);
    });
    assertFalse(Gui.call(() -> sim.chooseRandomTransition()));
  }

  @Test
  void variablesShowValuesAndConstraintsAndFullDbm() throws Exception
  {
    // x is reset while y is in [2,3] and then cannot delay: the zone is a box, whose difference
    // only the full view lists
    Document d = Gui.system(w);
    // All three come from the first template; the invariants are set on the first two and the
    // guard on the third.
    NodeBase idle = d.first.first, wait = idle.next, edge = wait.next;
    // The edits go through d.execute on the event thread, as the editor makes them; the system is
    // then uploaded so the simulator starts from it.
    Gui.run(() -> {
      d.execute(new SetPropertyCommand(d, "declaration", "clock x, y; chan go; int[0,5] n = 0;"));
      d.execute(new SetPropertyCommand(idle, "invariant", "y <= 3"));
      d.execute(new SetPropertyCommand(edge, "guard", "y >= 2"));
      d.execute(new SetPropertyCommand(wait, "invariant", "x <= 0"));
    });
    Gui.act(w, "loadFromEditorAction");
    waitForTransitions();
    VariableListPanel vars = (VariableListPanel)Gui.find(sim, VariableListPanel.class, null);
    ListModel m = list(vars).getModel();
    // Reduced view: one line for each of n, x and y; y in [2,3] follows from the guard y >= 2 and
    // the invariant y <= 3, and x is 0.
    assertEquals(3, m.getSize());
    assertEquals("n = 0", m.getElementAt(0));
    assertEquals("x = 0", m.getElementAt(1));
    assertEquals("y in [2,3]", m.getElementAt(2));
    // The last item of the View menu is the Full DBM toggle; the item before it opens the checkbox
    // dialog that tick answers below.
    javax.swing.JCheckBoxMenuItem full = (javax.swing.JCheckBoxMenuItem)w.getJMenuBar().getMenu(3).getMenuComponent(w.getJMenuBar().getMenu(3).getMenuComponentCount() - 1);
    assertEquals("Full DBM", full.getText());
    Gui.run(full::doClick);
    // With x = 0 and y in [2,3], y - x also lies in [2,3]; only the full view lists it, at index
    // 3.
    assertEquals("y - x in [2,3]", list(vars).getModel().getElementAt(3));
    Thread t = Gui.tick("n");
    Gui.run(((javax.swing.JMenuItem)w.getJMenuBar().getMenu(3).getMenuComponent(w.getJMenuBar().getMenu(3).getMenuComponentCount() - 2))::doClick);
    t.join();
    // Clicking the n box hides n, so x = 0 moves to the top of the list.
    assertEquals("x = 0", list(vars).getModel().getElementAt(0));
  }

  @Test
  void chartFollowsTraceSelection() throws Exception
  {
    key("step");
    com.talvitec.gui.simulator.JMSCLog log = (com.talvitec.gui.simulator.JMSCLog)Gui.find(sim, com.talvitec.gui.simulator.JMSCLog.class, null);
    // The chart's private selected index follows the trace selection: 2 after a step, 0 after
    // first.
    assertEquals(2, Gui.field(log.chart, "selected"));
    key("first");
    assertEquals(0, Gui.field(log.chart, "selected"));
    // at the next start, the chart's settings come from the preferences
    java.util.prefs.Preferences p = java.util.prefs.Preferences.userRoot().node("/com/talvitec/gui");
    p.putInt("msc.logEventHeight", 44);
    try (java.net.URLClassLoader l = new java.net.URLClassLoader(new java.net.URL[] { log.getClass().getProtectionDomain().getCodeSource().getLocation() }, null)) {
      assertEquals(44, Class.forName(log.getClass().getName(), true, l).getField("logEventHeight").getInt(null));
    } finally {
      p.remove("msc.logEventHeight");
    }
  }

  @Test
  void processesCanBeChosenHiddenZoomedAndSavedAsEps() throws Exception
  {
    // views[0] is process S and views[1] is R, as the filter and hideProcess calls below show.
    ProcessView[] views = (ProcessView[])Gui.field(sim, "processViews");
    Gui.run(() -> MainWindow.getTabs(w).setSelectedIndex(1));
    Gui.settle(w);
    // Zoom to 50% sets 0.5; zoom in then gives 0.625, which is 0.5 × 1.25, and it applies to the
    // second view as well.
    Gui.act(w, "zoomTo50Action");
    assertEquals(0.5, views[0].canvas.zoom, 1e-6);
    Gui.act(w, "zoomInAction");
    assertEquals(0.625, views[1].canvas.zoom, 1e-6);
    // Clicking S in the filter dialog hides that process; hideProcess then hides R by name without
    // a dialog.
    Thread t = Gui.tick("S");
    Gui.run(sim::showProcessFilter);
    t.join();
    assertFalse(views[0].isVisible());
    Gui.run(() -> sim.hideProcess("R"));
    assertFalse(views[1].isVisible());
    File eps = Gui.temp("S.eps");
    t = Gui.choose(eps);
    Gui.run(() -> sim.savePostscript(views[0]));
    t.join();
    String text = Files.readString(eps.toPath());
    assertTrue(text.startsWith("%!PS-Adobe-3.0 EPSF-3.0"));
    assertTrue(text.contains("1.000 0.000 0.000 setrgbcolor"), "the current location is filled red");
  }
}
