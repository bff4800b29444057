package unnamed;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An element of a system. Its named properties are Location nodes kept in children, so they can
 * carry listeners, label positions and errors; a property without a value falls back to the
 * attribute of the same name in the document's layout settings.
 */
public class Element implements Cloneable
{
  public Map children;
  public Element parent;
  /** Flat attribute pairs, set on the layout settings only. */
  public Map attributes;

  /** Kind path used for attribute lookup, e.g. "#template/" for a template. */
  public String path()
  {
    String p = parent == null ? "" : parent.path();
    if (this instanceof Template) return p + "#template/";
    if (this instanceof ProcessHighlight) return p + "#location/";
    if (this instanceof EdgeEvent) return p + "#edge/";
    if (this instanceof NailNode) return p + "#nail/";
    return p;
  }

  public LayoutSettings layout()
  {
    return parent == null ? null : parent.layout();
  }

  public final String attribute(String key)
  {
    LayoutSettings l = layout();
    return l == null || l.attributes == null ? null : (String)l.attributes.get(path() + key);
  }

  public final void setAttributes(Object[] pairs)
  {
    attributes = new HashMap();
    for (int i = 0; i + 1 < pairs.length; i += 2) {
      attributes.put(pairs[i], pairs[i + 1]);
    }
  }

  /** The property node of that name, or null. */
  public Location node(String name)
  {
    return children == null ? null : (Location)children.get(name);
  }

  /** The property node of that name, created when missing. */
  public Location property(String name)
  {
    Location l = node(name);
    if (l == null) {
      if (children == null) children = new LinkedHashMap();
      l = new Location(this, name);
      children.put(name, l);
    }
    return l;
  }

  public final Object getValue(String name)
  {
    Location l = node(name);
    return l != null && l.expression != null ? l.expression : attribute(name);
  }

  public final Object getProperty(String name) { return getValue(name); }

  public final Object get(String name) { return getValue(name); }

  public final boolean hasValue(String name)
  {
    Location l = node(name);
    return l != null && l.expression != null;
  }

  public final boolean hasProperty(String name) { return hasValue(name); }

  public final void setValue(String name, Object value)
  {
    if (value != null || node(name) != null) property(name).setExpression(value);
  }

  public final void setProperty(String name, Object value) { setValue(name, value); }

  public final void put(String name, Object value) { setValue(name, value); }

  /** The property's text, "" when it has none. */
  public final String text(String name)
  {
    Object v = hasValue(name) ? getValue(name) : null;
    return v == null ? "" : v.toString();
  }

  public final boolean getFlag(String name) { return Boolean.TRUE.equals(getValue(name)); }

  public final int getX() { Object v = getValue("x"); return v instanceof Integer ? (Integer)v : 0; }

  public final int getY() { Object v = getValue("y"); return v instanceof Integer ? (Integer)v : 0; }

  public final Element getChild(String name) { return node(name); }

  public Object getContent() { return null; }

  public final void setParent(Element parent) { this.parent = parent; }

  public void accept(NodeVisitor visitor) throws Exception
  {
    visitor.visitScope(this);
  }

  /** A deep copy: properties, chained children, and edge ends pointing into the copy. */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    IdentityHashMap copies = new IdentityHashMap();
    Element copy = copy(copies);
    for (Iterator i = copies.values().iterator(); i.hasNext();) {
      Object o = i.next();
      if (o instanceof EdgeEvent) {
        EdgeEvent e = (EdgeEvent)o;
        if (copies.containsKey(e.source)) e.source = (Element)copies.get(e.source);
        if (copies.containsKey(e.target)) e.target = (Element)copies.get(e.target);
      }
    }
    return copy;
  }

  Element copy(Map copies) throws CloneNotSupportedException
  {
    Element c = (Element)super.clone();
    copies.put(this, c);
    if (children != null) {
      c.children = new LinkedHashMap();
      for (Iterator i = children.values().iterator(); i.hasNext();) {
        Location l = (Location)((Location)i.next()).copy(copies);
        l.parent = c;
        c.children.put(l.name, l);
      }
    }
    return c;
  }
}
