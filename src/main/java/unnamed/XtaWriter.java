/*
 * Writes a Document in the textual format XtaReader parses. It writes the global declaration, then
 * one process block per template with local declaration, state list, init line and trans list, and
 * finally instantiation and system. Edge labels use the short keywords sync and assign, which the
 * reader maps back to the long names.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/** Writes a system in the textual format; positions go to the .ugi file of createUgiWriter. */
public final class XtaWriter
{
  private final Writer out;

  public XtaWriter(OutputStream os) { out = new OutputStreamWriter(os, StandardCharsets.UTF_8); }

  public final XtaUgiWriter createUgiWriter(OutputStream os) { return new XtaUgiWriter(os); }

  /** The name a location has in the text; unnamed ones get "_id" and their index. */
  public static String nameOf(NodeBase location)
  {
    String name = location.text("name");
    // An unnamed location becomes _id plus its Document.indexOf; XtaReader does not store such
    // names, so the location stays unnamed after a round trip.
    return name.length() > 0 ? name : "_id" + Document.indexOf(location);
  }

  public final void write(Document doc) throws IOException
  {
    line(doc.text("declaration"));
    for (NodeBase t = doc.first; t != null; t = t.next) {
      out.write("\nprocess " + t.text("name") + "(" + t.text("parameter") + ")\n{\n");
      line(t.text("declaration"));
      // sep starts as the list header and becomes a comma after the first entry. A template
      // without locations therefore writes no state keyword, and the closing semicolon is written
      // only once sep has changed.
      String sep = "state\n    ", init = null;
      for (NodeBase l = t.first; l != null; l = l.next) {
        if (!(l instanceof ProcessHighlight)) continue;
        String inv = l.text("invariant");
        out.write(sep + nameOf(l) + (inv.length() > 0 ? " { " + inv + " }" : ""));
        sep = ",\n    ";
        if (l.getFlag("init")) init = nameOf(l);
      }
      if (sep.startsWith(",")) out.write(";\n");
      if (init != null) out.write("init " + init + ";\n");
      sep = "trans\n    ";
      for (NodeBase n = t.first; n != null; n = n.next) {
        if (!(n instanceof EdgeEvent)) continue;
        EdgeEvent e = (EdgeEvent)n;
        // Both endpoints are named through nameOf, so they match the names in the state list.
        out.write(sep + nameOf((NodeBase)e.source) + " -> " + nameOf((NodeBase)e.target) + " { ");
        String[] keys = { "select", "guard", "synchronisation", "assignment" };
        String[] words = { "select", "guard", "sync", "assign" };
        for (int i = 0; i < keys.length; i++) {
          // Empty labels are left out, giving for example "a -> b { guard x > 2; sync go!; }".
          if (e.text(keys[i]).length() > 0) out.write(words[i] + " " + e.text(keys[i]) + "; ");
        }
        out.write("}");
        sep = ",\n    ";
      }
      if (sep.startsWith(",")) out.write(";\n");
      out.write("}\n");
    }
    out.write("\n");
    line(doc.text("instantiation"));
    line(doc.text("system"));
    out.flush();
  }

  private void line(String text) throws IOException
  {
    if (text.length() > 0) out.write(text + "\n");
  }
}
