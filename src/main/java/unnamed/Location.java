package unnamed;

import java.util.Map;
import java.util.Vector;

/**
 * A named property node: its value is in expression, its label position in its own x/y, and it
 * tells its listeners of each change of value.
 */
public final class Location extends Element
{
  public final String name;
  public Object expression;
  private Vector listeners;

  public Location(Element owner, String name)
  {
    parent = owner;
    this.name = name;
  }

  @Override
  public final String path() { return parent.path() + name + ":"; }

  public final void setExpression(Object value)
  {
    Object old = expression;
    expression = value;
    if (listeners != null) {
      for (Object l : new Vector(listeners)) ((PropertyListener)l).propertyChanged(this, old, value);
    }
  }

  public final void addListener(PropertyListener l)
  {
    if (listeners == null) listeners = new Vector();
    listeners.add(l);
  }

  public final void removeListener(PropertyListener l)
  {
    if (listeners != null) listeners.remove(l);
  }

  @Override
  public final Object getContent() { return this; }

  @Override
  public final void accept(NodeVisitor visitor) throws Exception
  {
    visitor.visitLabel(this);
  }

  @Override
  final Element copy(Map copies) throws CloneNotSupportedException
  {
    Location c = (Location)super.copy(copies);
    c.listeners = null;
    return c;
  }
}
