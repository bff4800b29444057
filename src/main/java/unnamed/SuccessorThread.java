/*
 * Background thread that computes the transitions enabled in the simulator's selected state. wake
 * sets a flag and notifies; run waits for that flag, clears it, reads the panel's state, then
 * under the engine's lock requests the transitions and posts them to the event thread. There they
 * are applied only if the same state is still selected. A failed request aborts the engine
 * connection and reports the message on the event thread; an interrupt ends the loop.
 */
package unnamed;

import com.talvitec.gui.Main;

import java.awt.EventQueue;
import java.util.Vector;

import javax.swing.SwingUtilities;

public final class SuccessorThread
  extends Thread
{
  private boolean running = false;
  private EngineClient engine;
  public final SimulatorPanel panel;
  
  public SuccessorThread(SimulatorPanel simulatorPanel, EngineClient ec)
  {
    panel = simulatorPanel;
    engine = ec;
    start();
  }
  
  @Override
  public final void run()
  {
    try
    {
      for (;;)
      {
        Snapshot stateSnapshot;
        synchronized (this)
        {
          // The loop guards against spurious wakeups.
          while (!running) {
            wait();
          }
          // Cleared before the request, so several wakes during one computation lead to just one
          // more pass, using whatever state is selected then.
          running = false;
          stateSnapshot = SimulatorPanel.getStateOf(panel);
        }
        // Holds the engine's monitor for the whole request, so other code locking the same engine
        // object waits until it finishes.
        synchronized (engine)
        {
          try
          {
            if (engine.isRunning())
            {
            	final Vector successors = engine.getTransitions(SimulatorPanel.getSystemOf(panel), stateSnapshot);
              
              SwingUtilities.invokeLater(new Runnable() {
                public final void run()
                {
                  // drop results computed for a state that is no longer selected
                  if (SimulatorPanel.getStateOf(panel) == stateSnapshot)
                  {
                    panel.setTransitions(successors);
                    SimulatorPanel.selectRandomTransitionOf(panel);
                  }
                }
              });
            }
          }
          catch (final Exception e)
          {
            SimulatorPanel.getMainWindowOf(panel).abortConnection();
            EventQueue.invokeLater(new Runnable() {
              public final void run() {
                Main.infoError.report(e.getMessage());
              }
            });
          }
        }
      }
    }
    catch (InterruptedException e) {}
  }
  
  public final synchronized void wake()
  {
    running = true;
    notify();
  }
}
