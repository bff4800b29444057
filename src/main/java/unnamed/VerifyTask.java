/*
 * Runs a list of queries through the engine one at a time and shows their progress and results in
 * the GUI. execute blocks on each modelCheck call and hands GUI work to the event thread with
 * invokeLater. modelCheck calls back into startProgress, setProgress and showTrace while it reads
 * a trace. A one-second Swing timer copies tracePosition into the progress dialog. The listener
 * given to the dialog closes the engine connection and logs a cancel status.
 */
package unnamed;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Vector;

import javax.swing.Timer;

public final class VerifyTask extends EngineTask {
  public MainWindow owner;
  public Vector properties;
  public ProgressDialog progressDialog;
  public SimulatorPanel simulator;
  public QueryPanel verifier;
  
  /**
   * Written by the engine thread through setProgress and read by the timer on the event thread.
   */
  private volatile int tracePosition;
  private Timer elapsedTimer;

  public VerifyTask(MainWindow owner, Vector properties) {
    this.owner = owner;
    this.verifier = owner.verifier;
    this.simulator = owner.simulator;
    this.properties = properties;
    progressDialog = new ProgressDialog(owner,
      new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
          owner.engine.closeQuietly();
          verifier.addStatus("Operation cancelled!");
        }
      });
    elapsedTimer = new Timer(1000, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          progressDialog.setValue(tracePosition);
        }
    });
  }
  
  @Override
  public void execute(EngineClient engine) throws ModelException, IOException, InterruptedException {
    // Options are sent once before the loop, so every query runs under the same settings.
    try {
      ClockSystem system = owner.getUploadedSystem();

      engine.setOptions(verifier.queryMenu.getOptionString());
      for (int i = 0; i < properties.size(); i++) {
        final int index = i;
        final Property property = (Property) properties.get(index);
        EventQueue.invokeLater(new Runnable() {
          public void run() {
            verifyProperty(index);
          }
        });
        // Blocks until the engine answers. Both runnables go through the same event queue, so a
        // property's running mark is always applied before its result.
        final char result = engine.modelCheck(system, property.getQuery(),
                this );
        EventQueue.invokeLater(new Runnable() {
          public void run() {
            setResult(property, result);
          }
        });
      }
    }
    finally {
      // Runs even when a check throws, so the timer stops and the dialog is hidden on errors as
      // well.
      elapsedTimer.stop();
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          hideDialog();
        }
      });
    }
  }

  /**
   * The modal setVisible blocks until hideDialog closes the dialog; the dialog is then disposed
   * and dropped.
   */
  public void showDialog() {
    progressDialog.setModal(true);
    progressDialog.setVisible(true);
    progressDialog.dispose();
    progressDialog = null;
  }

  private void hideDialog() {
    progressDialog.setVisible(false);
  }

  private void verifyProperty(int index) {
    Property p = (Property) properties.get(index);
    verifier.addStatus(p.getQuery());
    // Status 4 is also what setResult assigns for an unrecognised answer.
    p.status = 4;
    progressDialog.setMessage("Verifying property " + (index + 1) + " of "
            + properties.size() + ".");
    progressDialog.setMaximum(properties.size());
    progressDialog.setValue(index);
  }

  private void setResult(Property property, char result) {
    int r;
    // T, F and M map to statuses 1, 2 and 3, each with a status line. Any other character gives 4
    // and no status line.
    switch (result) {
      case 'T':
        verifier.addStatus("Property is satisfied.");
        r = 1;
        break;
      case 'F':
        verifier.addStatus("Property is not satisfied.");
        r = 2;
        break;
      case 'M':
        verifier.addStatus("Property is maybe satisfied.");
        r = 3;
        break;
      default:
        r = 4;
    }
    property.status = r;
  }

  public void startProgress(final int total) {
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        progressDialog.setMaximum(total);
        progressDialog.setMessage("Loading trace...");
      }
    });
    // The dialog updates run later on the event thread, while the counter reset and timer start
    // happen here on the calling thread.
    tracePosition = 0;
    elapsedTimer.start();
  }

  public void setProgress(int index) {
    tracePosition = index;
  }

  public void showTrace(final Vector trace, final int loopState) {
    elapsedTimer.stop();
    if (trace != null) {
      try {
        // invokeAndWait holds the engine thread, and with it the rest of modelCheck, until
        // confirmLoadTrace has been answered. Exceptions from it are ignored.
        EventQueue.invokeAndWait(new Runnable() {
          public void run() {
            owner.setEnabled(true);
            if (simulator.confirmLoadTrace()) {
              simulator.setTrace(trace, loopState);
            }
          }
        });
      } catch (Exception e) {
      }
    }
  }
}
