/*
 * Writes one line per positioned node or label while walking the document depth first. For each
 * node it writes the node's own position, then its named property children, then its chained child
 * nodes, whose paths are built from kind and index. All nails of an edge share the path of that
 * edge plus nail, so they are told apart only by order.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;

/**
 * Writes the positions of a system as lines "path x y", the path as Document.findElement reads
 * it; a nail is "path-of-its-edge/nail x y".
 */
public final class XtaUgiWriter
{
  private final Writer out;

  public XtaUgiWriter(OutputStream os) { out = new OutputStreamWriter(os); }

  public final void write(Document doc) throws IOException
  {
    write(doc, "");
    out.flush();
  }

  private void write(NodeBase node, String path) throws IOException
  {
    if (node instanceof NailNode) {
      // The nail's own last step is cut off after the final slash and replaced by nail.
      position(path.substring(0, path.lastIndexOf('/') + 1) + "nail", node);
      return;
    }
    position(path, node);
    if (node.children != null) {
      for (Iterator i = node.children.values().iterator(); i.hasNext();) {
        Location l = (Location)i.next();
        position(path + (path.length() > 0 ? "/" : "") + l.name, l);
      }
    }
    for (NodeBase n = node.first; n != null; n = n.next) {
      // The document's path is empty, so the paths of its children get no leading slash.
      write(n, path + (path.length() > 0 ? "/" : "") + Document.kindOf(n) + "[" + Document.indexOf(n) + "]");
    }
  }

  private void position(String path, Element e) throws IOException
  {
    if (e.hasValue("x") && e.hasValue("y")) out.write(path + " " + e.getX() + " " + e.getY() + "\n");
  }
}
