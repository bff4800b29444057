package unnamed;

import java.util.Vector;

import javax.swing.AbstractListModel;

/** A trace: states and transitions alternately, starting and ending with a state. */
public final class TraceModel extends AbstractListModel
{
  private final Vector entries = new Vector();
  /** The number of transitions. */
  public int eventCount;

  public final int getSize() { return entries.size(); }

  public final Object getElementAt(int i) { return entries.get(i); }

  public static boolean isTransitionIndex(int i) { return i % 2 == 1; }

  public static boolean isStateIndex(int i) { return i % 2 == 0; }

  public final Transition getTransitionAt(int i) { return (Transition)entries.get(i); }

  /** Whether no transition of the trace follows the entry, so any enabled one may be taken. */
  public final boolean isRandomStep(int i) { return (i | 1) >= entries.size(); }

  /** Starts the trace anew with one state, or empty. */
  public final void reset(Snapshot initial)
  {
    int size = entries.size();
    entries.clear();
    eventCount = 0;
    if (size > 0) fireIntervalRemoved(this, 0, size - 1);
    if (initial != null) {
      entries.add(initial);
      fireIntervalAdded(this, 0, 0);
    }
  }

  /** Cuts the trace after the state at index state and appends the transition and its successor. */
  public final void append(int state, Transition t)
  {
    int size = entries.size();
    if (state + 1 < size) {
      entries.setSize(state + 1);
      fireIntervalRemoved(this, state + 1, size - 1);
    }
    entries.add(t);
    entries.add(t.successor);
    eventCount = entries.size() / 2;
    fireIntervalAdded(this, entries.size() - 2, entries.size() - 1);
  }
}
