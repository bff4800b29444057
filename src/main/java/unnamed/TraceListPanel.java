package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;

/**
 * The simulation trace, with its actions prev, next, first, last, replay and random (which steps
 * on a timer until no transition has a successor or it is pressed again).
 */
public final class TraceListPanel extends JPanel
{
  public final TraceModel traceModel = new TraceModel();
  private final JList list = new JList(traceModel);
  private final SimulatorPanel panel;
  private final Timer replayTimer, randomTimer;

  public TraceListPanel(SimulatorPanel panel, Object source)
  {
    super(new BorderLayout());
    this.panel = panel;
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setCellRenderer(new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(JList l, Object v, int i, boolean s, boolean f) {
        return super.getListCellRendererComponent(l, v instanceof Snapshot ? ((Snapshot)v).describe() : "    " + v, i, s, f);
      }
    });
    replayTimer = new Timer(500, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (getCurrentIndex() + 1 < traceModel.getSize()) select(getCurrentIndex() + 1); else replayTimer.stop();
      }
    });
    randomTimer = new Timer(300, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (!TraceListPanel.this.panel.chooseRandomTransition()) randomTimer.stop();
      }
    });
    ActionMap map = getActionMap();
    map.put("prev", action("Prev", new Runnable() { public void run() { select(getCurrentIndex() - 1); } }));
    map.put("next", action("Next", new Runnable() { public void run() { select(getCurrentIndex() + 1); } }));
    map.put("first", action("First", new Runnable() { public void run() { select(0); } }));
    map.put("last", action("Last", new Runnable() { public void run() { select(traceModel.getSize() - 1); } }));
    map.put("replay", action("Replay", new Runnable() { public void run() { replayTimer.start(); } }));
    map.put("random", action("Random", new Runnable() {
      public void run() { if (randomTimer.isRunning()) randomTimer.stop(); else randomTimer.start(); }
    }));
    JScrollPane scroller = new JScrollPane(list);
    // as the enabled list's, so the longest entry does not widen the control panel
    scroller.setPreferredSize(new Dimension(40, 42));
    add(scroller, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new GridLayout(0, 3));
    for (String key : new String[] { "prev", "next", "first", "last", "replay", "random" }) {
      JButton b = new JButton(map.get(key));
      b.setFocusable(false);
      buttons.add(b);
    }
    add(buttons, BorderLayout.SOUTH);
  }

  private static AbstractAction action(String name, final Runnable r)
  {
    return new AbstractAction(name) {
      public void actionPerformed(ActionEvent e) { r.run(); }
    };
  }

  private void select(int i)
  {
    if (i >= 0 && i < traceModel.getSize()) {
      list.setSelectedIndex(i);
      list.ensureIndexIsVisible(i);
    }
  }

  public final ListSelectionModel getTraceList() { return list.getSelectionModel(); }

  public final int getCurrentIndex() { return list.getSelectedIndex(); }

  /** A new system: the trace is emptied until its initial state is shown. */
  public final void setSource(Object system, Object state)
  {
    replayTimer.stop();
    randomTimer.stop();
    traceModel.reset(null);
  }

  /** Starts the trace at the initial state of the system. */
  public final void show(ClockSystem system, Snapshot initial)
  {
    traceModel.reset(initial);
    select(0);
  }

  /** A trace from the verifier: the first transition holds only the initial state. */
  public final void setTrace(Vector trace, int loop)
  {
    traceModel.reset(((Transition)trace.get(0)).successor);
    for (int i = 1; i < trace.size(); i++) traceModel.append(2 * i - 2, (Transition)trace.get(i));
    select(0);
  }

  /** Takes the transition from the current state; a later part of the trace is cut off. */
  public final void appendTransition(Transition t)
  {
    int i = getCurrentIndex();
    if (i < 0) return;
    traceModel.append(i - i % 2, t);
    select(traceModel.getSize() - 1);
  }
}
