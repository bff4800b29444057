/*
 * Engine task that asks the engine for the initial state of the panel's system, then passes that
 * snapshot to a ViewUpdateTask run on the Swing event thread.
 */
package unnamed;

import java.io.IOException;

import javax.swing.SwingUtilities;

public final class SelectionVisitor
  extends EngineTask
{
  public final SimulatorPanel panel;
  
  public SelectionVisitor(SimulatorPanel simulatorPanel)
  {
    panel = simulatorPanel;
  }
  
  @Override
  public final void execute(EngineClient ec)
    throws ModelException, IOException
  {
    final Snapshot state = ec.getInitialState(SimulatorPanel.getSystemOf(panel));
    SwingUtilities.invokeLater(new ViewUpdateTask(this, state));
  }
}
