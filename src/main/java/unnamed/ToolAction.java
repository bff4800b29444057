package unnamed;

import javax.swing.AbstractAction;
import javax.swing.Action;

/** The action of a tool; its toggle button shows it as pressed while it is selected. */
public abstract class ToolAction extends AbstractAction
{
  public final void setSelected(boolean selected)
  {
    putValue(Action.SELECTED_KEY, selected);
  }
}
