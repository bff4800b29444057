package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** The verifier's options: the engine's choices, and single selection of queries. */
public final class Options
{
  /** An on/off option. */
  public static final class Flag
  {
    private boolean on;

    public final boolean isEnabled() { return on; }

    public final void setEnabled(boolean on) { this.on = on; }
  }

  public final Flag singleSelection = new Flag();
  /** The chosen index of each engine option, by key. */
  public final Map choices = new LinkedHashMap();
}
