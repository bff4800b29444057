package unnamed;

/** A process's location in a state: name is the location's index in its template. */
public final class ProcessLocation
{
  public final String name;
  public final Element location;

  public ProcessLocation(String name, Element location)
  {
    this.name = name;
    this.location = location;
  }

  /** The location's name, "" when it has none; null without a location. */
  public final String getValue() { return location == null ? null : location.text("name"); }

  @Override
  public final boolean equals(Object o) { return o instanceof ProcessLocation && ((ProcessLocation)o).name.equals(name); }

  @Override
  public final int hashCode() { return name.hashCode(); }
}
