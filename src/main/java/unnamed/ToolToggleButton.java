package unnamed;

import javax.swing.Action;
import javax.swing.JToggleButton;

/** A toolbar toggle that follows its tool action's selected state. */
public final class ToolToggleButton extends JToggleButton
{
  public ToolToggleButton(Action action)
  {
    super(action);
  }
}
