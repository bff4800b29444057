package unnamed;

/**
 * A system as the engine describes it after an upload: its clocks (index 0 is the reference
 * clock), its integer variables and its processes.
 */
public final class ClockSystem
{
  private final String[] clocks, variables;
  private final ProcessInfo[] processes;

  public ClockSystem(String[] clocks, String[] variables, ProcessInfo[] processes)
  {
    this.clocks = clocks;
    this.variables = variables;
    this.processes = processes;
  }

  /** Name of clock i. */
  public final String name(int i) { return clocks[i]; }

  /** Number of clocks, the reference clock included. */
  public final int count() { return clocks.length; }

  /** Name of integer variable i. */
  public final String variableName(int i) { return variables[i]; }

  /** Number of integer variables. */
  public final int variableCount() { return variables.length; }

  public final int getProcessCount() { return processes.length; }

  public final ProcessInfo getProcess(int i) { return processes[i]; }

  /** Index of the process of that name, -1 if none. */
  public final int indexOf(String name)
  {
    for (int i = 0; i < processes.length; i++) if (processes[i].name.equals(name)) return i;
    return -1;
  }
}
