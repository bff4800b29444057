/*
 * Bundles entry locations, integer values and a Polyhedron zone; serialize writes a
 * period-terminated text form, describe gives a parenthesized summary of entry values, and equals
 * compares all three parts.
 */
package unnamed;

import java.util.Arrays;

/**
 A state given by a list of entries, a list of integer values and a zone.
 */
public final class Snapshot {
  public ProcessLocation[] entries;
  public int[] values;
  public Polyhedron dbm;



  public Snapshot(ProcessLocation[] entries,int[] values, Polyhedron dbm)
  {
    this.entries = entries;
    this.values = values;
    this.dbm = dbm;
  }



  public final String serialize()
  {
    StringBuffer result = new StringBuffer();

    for (ProcessLocation entry: entries) {
      result.append(String.valueOf(entry.name));
      result.append('\n');
    }
    // A lone period closes the entry names, then come the zone's own period-terminated bounds, the
    // values one per line, and a final period with no newline.
    result.append(".\n");
    result.append(dbm.serialize());
    for (int value: values) {
      result.append(value).append('\n');
    }
    result.append('.');

    return result.toString();
  }

  public final String serializeWithNewline()
  {
    return serialize()+"\n";
  }



  public final String describe()
  {
    StringBuffer result = new StringBuffer("(");

    boolean first = true;
    for (ProcessLocation entry: entries) {
      if (first) first = false; else result.append(", ");
      String v = entry.getValue();
      // Null or empty entry values print as a dash, so values "a" and "" give "(a, -)".
      result.append((v==null||v.length()==0) ? "-" : v);
    }
    result.append(")");

    return result.toString();
  }



  @Override
  public final boolean equals(Object obj)
  {
    if (obj==null) return false;

    final Snapshot s = (Snapshot)obj;
    return Arrays.equals(entries,s.entries) && Arrays.equals(values,s.values) && dbm.equals(s.dbm);
  }


}
