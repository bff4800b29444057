package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Reads the engine's answers, one item a line. Any line "ERR message" is an error answer. The
 * answers:
 * - OK: the line "OK" (also the greeting on connect).
 * - string: its lines, then a line ".".
 * - errors: a count, then for each the element path, line, column, end line, end column, message.
 * - system: clock count and names (index 0 the reference clock), variable count and names,
 *   process count and for each its name, template name and parameters.
 * - state: each process's location index, a line "."; each bound as clock i, clock j, value with
 *   the strictness bit flipped (1 = strict), a line "."; a line "."; the integers; a line ".",
 *   which is exactly what Snapshot.serialize writes.
 * - edges: a count, then lines "process edge" (edge = index among its template's edges).
 * - transitions: a count, then for each its edges and "1" with the successor state, or "0".
 */
public final class ResponseReader
{
  private final BufferedReader in;

  public ResponseReader(InputStream is)
  {
    in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
  }

  private String line() throws IOException, ModelException
  {
    String l = in.readLine();
    if (l == null) throw new IOException("The connection to the engine was closed.");
    if (l.startsWith("ERR ")) throw new ModelException(l.substring(4));
    return l;
  }

  public final void readOk() throws IOException, ModelException
  {
    String l = line();
    if (!l.equals("OK")) throw new ModelException("Unexpected answer from the engine: " + l);
  }

  public final String readString() throws IOException, ModelException
  {
    StringBuilder b = new StringBuilder();
    for (String l; !(l = line()).equals(".");) b.append(b.length() > 0 ? "\n" : "").append(l);
    return b.toString();
  }

  public final int readInt() throws IOException, ModelException
  {
    try {
      return Integer.parseInt(line().trim());
    } catch (NumberFormatException e) {
      throw new ModelException("Unexpected answer from the engine: " + e.getMessage());
    }
  }

  public final char readChar() throws IOException, ModelException
  {
    String l = line();
    return l.length() > 0 ? l.charAt(0) : ' ';
  }

  public final void readEnd() throws IOException, ModelException
  {
    String l = line();
    if (!l.equals(".")) throw new ModelException("Unexpected answer from the engine: " + l);
  }

  public final void readErrors(Vector errors) throws IOException, ModelException
  {
    for (int n = readInt(); n > 0; n--) {
      String path = line();
      int line = readInt(), column = readInt(), endLine = readInt(), endColumn = readInt();
      errors.add(new FileHeader("error", path, line, column, endLine, endColumn, line()));
    }
  }

  public final ClockSystem readSystem(Document doc) throws IOException, ModelException
  {
    String[] clocks = names(), variables = names();
    ProcessInfo[] processes = new ProcessInfo[readInt()];
    for (int i = 0; i < processes.length; i++) {
      String name = line(), template = line(), parameters = line();
      Template t = null;
      for (NodeBase n = doc.first; n != null && t == null; n = n.next) {
        if (n.text("name").equals(template)) t = (Template)n;
      }
      processes[i] = new ProcessInfo(name, t, parameters, i);
    }
    return new ClockSystem(clocks, variables, processes);
  }

  private String[] names() throws IOException, ModelException
  {
    String[] names = new String[readInt()];
    for (int i = 0; i < names.length; i++) names[i] = line();
    return names;
  }

  public final Snapshot readState(ClockSystem system) throws IOException, ModelException
  {
    Vector entries = new Vector();
    for (String l; !(l = line()).equals(".");) {
      Template t = system.getProcess(entries.size()).template;
      entries.add(new ProcessLocation(l, Document.nth(t, "location", Integer.parseInt(l))));
    }
    Polyhedron zone = new Polyhedron(system);
    for (String l; !(l = line()).equals(".");) {
      int i = Integer.parseInt(l), j = readInt(), v = readInt();
      zone.addBound(i, j, v ^ 1);
      readEnd();
    }
    Vector ints = new Vector();
    for (String l; !(l = line()).equals(".");) ints.add(Integer.valueOf(l));
    int[] values = new int[ints.size()];
    for (int i = 0; i < values.length; i++) values[i] = (Integer)ints.get(i);
    zone.trim();
    return new Snapshot((ProcessLocation[])entries.toArray(new ProcessLocation[entries.size()]), values, zone);
  }

  public final Snapshot readInitialState(ClockSystem system) throws IOException, ModelException
  {
    return readState(system);
  }

  public final Edge[] readEdges(ClockSystem system) throws IOException, ModelException
  {
    Edge[] edges = new Edge[readInt()];
    for (int k = 0; k < edges.length; k++) {
      String[] f = line().split(" ");
      ProcessInfo p = system.getProcess(Integer.parseInt(f[0]));
      edges[k] = new Edge(p, (EdgeEvent)Document.nth(p.template, "transition", Integer.parseInt(f[1])));
    }
    return edges;
  }

  public final Vector readTransitions(ClockSystem system) throws IOException, ModelException
  {
    Vector transitions = new Vector();
    for (int n = readInt(); n > 0; n--) {
      Edge[] edges = readEdges(system);
      transitions.add(new Transition(null, edges, readInt() == 1 ? readState(system) : null));
    }
    return transitions;
  }
}
