/*
 * Serializes a Document to the XML tags XmlReader reads. It writes the global declaration, then
 * for each template its labels, locations, init reference and transitions with labels and nails,
 * and finally instantiation and system. Location ids are numbered across the whole document, and
 * edges refer to their endpoints by recomputing those ids.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/** Writes a system in the timed-automata XML layout; the writer is flushed, not closed. */
public final class XmlWriter
{
  private final Writer out;

  public XmlWriter(Writer out) { this.out = out; }

  public XmlWriter(OutputStream out) { this(new OutputStreamWriter(out, StandardCharsets.UTF_8)); }

  public final void write(Document doc) throws IOException
  {
    out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<nta>\n");
    label(doc, "declaration", "declaration", null);
    // i runs over every location of every template, so ids are unique in the document: two
    // templates of three locations each get id0 to id2 and id3 to id5.
    int i = 0;
    for (NodeBase t = doc.first; t != null; t = t.next) {
      out.write("<template>\n");
      label(t, "name", "name", null);
      label(t, "parameter", "parameter", null);
      label(t, "declaration", "declaration", null);
      String init = null;
      // An endpoint's id is first plus Document.indexOf of that location. This matches the loop's
      // numbering only while that index counts the template's locations in chain order.
      int first = i;
      for (NodeBase l = t.first; l != null; l = l.next) {
        if (!(l instanceof ProcessHighlight)) continue;
        String id = "id" + i++;
        if (l.getFlag("init")) init = id;
        out.write("<location id=\"" + id + "\"" + pos(l) + ">\n");
        label(l, "name", "name", null);
        label(l, "invariant", "label", "invariant");
        out.write("</location>\n");
      }
      // Written after all locations so a reader can resolve it; if several locations carry the
      // init flag, the last one is named.
      if (init != null) out.write("<init ref=\"" + init + "\"/>\n");
      for (NodeBase e = t.first; e != null; e = e.next) {
        if (!(e instanceof EdgeEvent)) continue;
        EdgeEvent edge = (EdgeEvent)e;
        // The controllable attribute is written only when the edge has that value at all.
        out.write("<transition" + (edge.hasValue("controllable") ? " controllable=\"" + edge.getFlag("controllable") + "\"" : "") + ">\n");
        out.write("<source ref=\"id" + (first + Document.indexOf((NodeBase)edge.source)) + "\"/>\n");
        out.write("<target ref=\"id" + (first + Document.indexOf((NodeBase)edge.target)) + "\"/>\n");
        for (String kind : new String[] { "select", "guard", "synchronisation", "assignment" }) {
          label(edge, kind, "label", kind);
        }
        for (NodeBase n = edge.first; n != null; n = n.next) {
          out.write("<nail" + pos(n) + "/>\n");
        }
        out.write("</transition>\n");
      }
      out.write("</template>\n");
    }
    label(doc, "instantiation", "instantiation", null);
    label(doc, "system", "system", null);
    out.write("</nta>\n");
    out.flush();
  }

  private static String pos(Element e)
  {
    return e.hasValue("x") ? " x=\"" + e.getX() + "\" y=\"" + e.getY() + "\"" : "";
  }

  private void label(Element e, String property, String tag, String kind) throws IOException
  {
    String text = e.text(property);
    // Empty labels are left out, so a missing tag and an empty one read back alike.
    if (text.length() == 0) return;
    out.write("<" + tag + (kind == null ? "" : " kind=\"" + kind + "\"") + pos(e.property(property)) + ">"
      + escape(text) + "</" + tag + ">\n");
  }

  public static String escape(String s)
  {
    // & is replaced first so the entities made by the later replacements are not escaped again:
    // a<b becomes a&lt;b, not a&amp;lt;b.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
