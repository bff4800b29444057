package unnamed;

import java.util.Arrays;

/** A step: the edges taken from the source state, and the successor state (null if none). */
public final class Transition
{
  public final Edge[] edges;
  public final Snapshot successor;

  public Transition(Snapshot source, Edge[] edges, Snapshot successor)
  {
    this.edges = edges;
    this.successor = successor;
  }

  /** Whether both take the same edges. */
  public final boolean sameEdges(Transition t)
  {
    return t != null && Arrays.equals(edges, t.edges);
  }

  @Override
  public final String toString()
  {
    if (edges == null) return "";
    StringBuilder b = new StringBuilder();
    for (Edge e : edges) b.append(b.length() > 0 ? "  " : "").append(e);
    return b.toString();
  }
}
