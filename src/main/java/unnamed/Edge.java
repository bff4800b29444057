/*
 * Pairs a process with one of its template edges. It compares by process index and by edge
 * identity, and prints the source and target names qualified by the process, followed by the
 * non-empty labels.
 */
package unnamed;

/** The edge of one process that a transition takes. */
public final class Edge
{
  public final ProcessInfo process;
  public final EdgeEvent templateEdge;

  public Edge(ProcessInfo process, EdgeEvent templateEdge)
  {
    this.process = process;
    this.templateEdge = templateEdge;
  }

  @Override
  public final boolean equals(Object o)
  {
    return o instanceof Edge && ((Edge)o).process.index == process.index && ((Edge)o).templateEdge == templateEdge;
  }

  @Override
  public final int hashCode() { return process.index; }

  @Override
  public final String toString()
  {
    EdgeEvent e = templateEdge;
    StringBuilder b = new StringBuilder(process.name + "." + XtaWriter.nameOf((NodeBase)e.source) + " \u2192 " + process.name + "." + XtaWriter.nameOf((NodeBase)e.target) + " {");
    // Labels appear in this fixed order, each followed by ";", and empty ones are skipped, e.g.
    // "P.a → P.b { x > 1; x = 0; }".
    for (String k : new String[] { "select", "guard", "synchronisation", "assignment" }) {
      if (e.text(k).length() > 0) b.append(" ").append(e.text(k)).append(";");
    }
    return b.append(" }").toString();
  }
}
