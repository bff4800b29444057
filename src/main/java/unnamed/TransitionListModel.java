package unnamed;

import java.util.Vector;

import javax.swing.AbstractListModel;

/** The transitions enabled in a state. */
public final class TransitionListModel extends AbstractListModel
{
  private final Vector transitions;

  public TransitionListModel(Vector transitions) { this.transitions = transitions; }

  public final int getSize() { return transitions.size(); }

  public final Object getElementAt(int i) { return transitions.get(i); }

  public final Transition getTransition(int i) { return (Transition)transitions.get(i); }

  /** The index of the transition taking the same edges as t, -1 if none. */
  public final int indexOf(Object t)
  {
    for (int i = 0; i < transitions.size(); i++) if (getTransition(i).sameEdges((Transition)t)) return i;
    return -1;
  }
}
