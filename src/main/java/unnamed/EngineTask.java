/*
 * Base for jobs run against an EngineClient, with shared error reporting.
 */
package unnamed;

import com.talvitec.gui.Main;

public abstract class EngineTask {
  public abstract void execute(EngineClient engine) throws Exception;

  public static void showError(Exception e) {
    Main.infoError.report(e.getMessage());
  }
}
