/*
 * Builds a Document from the timed-automata XML by streaming over start tags only. Each template,
 * location, transition and nail becomes a node chained under its owner, and text tags set a
 * property, with its position, on the element opened last. Locations are kept by id so that init,
 * source and target can name them, which means a reference must come after the location it names.
 */
package unnamed;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** Reads a system in the timed-automata XML layout. */
public final class XmlReader
{
  private final XMLStreamReader in;

  public XmlReader(InputStream is) throws XMLStreamException
  {
    XMLInputFactory f = XMLInputFactory.newInstance();
    // With DTD support off, a DOCTYPE is not used to resolve entities or to validate.
    f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    in = f.createXMLStreamReader(is);
  }

  /** The document, made from the given layout settings. */
  public final Document read(Element factory) throws XMLStreamException
  {
    Document doc = new Document((LayoutSettings)factory);
    NodeBase template = null;
    Element current = doc;
    EdgeEvent edge = null;
    // Location ids are only looked up, never checked: a repeated id maps to the later location.
    Map ids = new HashMap();
    boolean root = false;
    while (in.hasNext()) {
      // Tags are matched by local name wherever they are nested; end tags and text between
      // elements are skipped.
      if (in.next() != XMLStreamConstants.START_ELEMENT) continue;
      String tag = in.getLocalName();
      if (!root) {
        if (!tag.equals("nta")) throw new XMLStreamException("Not a system file: <" + tag + ">");
        root = true;
      } else if (tag.equals("template")) {
        template = new Template();
        doc.append(template);
        current = template;
      } else if (tag.equals("location")) {
        ProcessHighlight l = new ProcessHighlight();
        template.append(l);
        position(l);
        ids.put(in.getAttributeValue(null, "id"), l);
        current = l;
      } else if (tag.equals("transition")) {
        edge = new EdgeEvent();
        template.append(edge);
        String c = in.getAttributeValue(null, "controllable");
        if (c != null) edge.setValue("controllable", Boolean.valueOf(c));
        current = edge;
      } else if (tag.equals("init") || tag.equals("source") || tag.equals("target")) {
        Element l = (Element)ids.get(in.getAttributeValue(null, "ref"));
        if (l == null) throw new XMLStreamException("Unknown location " + in.getAttributeValue(null, "ref"));
        // init flags the location itself, while source and target set the endpoints of the
        // transition read last.
        if (tag.equals("init")) l.setValue("init", Boolean.TRUE); else if (tag.equals("source")) edge.source = l; else edge.target = l;
      } else if (tag.equals("nail")) {
        NailNode n = new NailNode(edge);
        position(n);
        edge.append(n);
      } else if (tag.equals("label")) {
        text(current, in.getAttributeValue(null, "kind"));
      } else if (tag.equals("name") || tag.equals("parameter") || tag.equals("declaration")
                 || tag.equals("instantiation") || tag.equals("system")) {
        // Instantiation and system always go to the document. Name, parameter and declaration go
        // to the element opened last, which is the document before the first template, so a global
        // declaration lands there.
        text(tag.equals("instantiation") || tag.equals("system") ? doc : current, tag);
      }
    }
    if (!root) throw new XMLStreamException("Empty system file");
    return doc;
  }

  private void position(Element e)
  {
    String x = in.getAttributeValue(null, "x"), y = in.getAttributeValue(null, "y");
    if (x != null && y != null) {
      // Coordinates are parsed as doubles and truncated, so "12.7" becomes 12.
      e.setValue("x", (int)Double.parseDouble(x));
      e.setValue("y", (int)Double.parseDouble(y));
    }
  }

  private void text(Element owner, String property) throws XMLStreamException
  {
    Location l = owner.property(property);
    position(l);
    // getElementText reads up to the matching end tag, so the cursor ends after this label.
    l.setExpression(in.getElementText());
  }
}
