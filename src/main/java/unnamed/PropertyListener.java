package unnamed;

/** Told of each change of a property's value. */
public interface PropertyListener
{
  void propertyChanged(Location property, Object oldValue, Object newValue);
}
