/*
 * Reads lines of the form "path x y", looks up each path in the document and sets that element's x
 * and y properties. A path ending in /nail instead appends a new nail to the edge named by the
 * rest of the path. Lines without three fields and unknown paths are skipped.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Reads the positions that XtaUgiWriter writes and applies them to a system. */
public final class LayoutReader
{
  private final BufferedReader in;

  public LayoutReader(InputStream is) { in = new BufferedReader(new InputStreamReader(is)); }

  public final void applyTo(Document doc) throws IOException
  {
    for (String line; (line = in.readLine()) != null;) {
      // The line is split on single spaces, so two spaces between fields make an extra empty field
      // and the line is skipped.
      String[] f = line.trim().split(" ");
      if (f.length != 3) continue;
      // A non-numeric coordinate throws NumberFormatException and stops the whole read.
      int x = Integer.parseInt(f[1]), y = Integer.parseInt(f[2]);
      Element e;
      if (f[0].endsWith("/nail")) {
        // Strips the five characters of "/nail"; each such line adds one more nail, in file order.
        NodeBase edge = (NodeBase)doc.findElement(f[0].substring(0, f[0].length() - 5));
        if (edge == null) continue;
        e = new NailNode(edge);
        edge.append((NodeBase)e);
      } else if ((e = doc.findElement(f[0])) == null) {
        continue;
      }
      e.setValue("x", x);
      e.setValue("y", y);
    }
  }
}
