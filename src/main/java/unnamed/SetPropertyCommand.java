/*
 * Changes one property's value and, when x is given, its label's x and y. execute records the old
 * values before the first redo, so undo can restore them; redo and undo both write the position
 * before the value.
 */
package unnamed;

/** Sets one property of an element, and optionally its label position. */
public final class SetPropertyCommand extends Command
{
  private final Element element;
  private final String name;
  private final Object value;
  private Object oldValue;
  private final Integer x, y;
  private Object oldX, oldY;

  public SetPropertyCommand(Element element, String name, String value)
  {
    this(element, name, (Object)value, null, null);
  }

  public SetPropertyCommand(Element element, String name, Object value, Integer x, Integer y)
  {
    super(null);
    this.element = element;
    this.name = name;
    this.value = value;
    this.x = x;
    this.y = y;
  }

  @Override
  public final void execute()
  {
    // A property the element lacks is recorded as null, and undo writes null back.
    oldValue = element.hasValue(name) ? element.getValue(name) : null;
    // The old position is captured only when x is given; y is read with it without its own check.
    if (x != null) {
      Location l = element.property(name);
      oldX = l.getValue("x");
      oldY = l.getValue("y");
    }
    redo();
  }

  @Override
  public final void redo()
  {
    if (x != null) {
      element.property(name).setValue("x", x);
      element.property(name).setValue("y", y);
    }
    element.setValue(name, value);
  }

  @Override
  public final void undo()
  {
    if (x != null) {
      element.property(name).setValue("x", oldX);
      element.property(name).setValue("y", oldY);
    }
    element.setValue(name, oldValue);
  }
}
