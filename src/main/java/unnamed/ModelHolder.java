package unnamed;

import java.util.Observable;

/** Holds one shared value and tells its observers of each new value. */
public final class ModelHolder extends Observable
{
  // Both names hold the same value.
  public Object model;
  public Object value;

  public final void setModel(Object model)
  {
    this.model = value = model;
    setChanged();
    notifyObservers(model);
  }

  public final void setValue(Object value) { setModel(value); }
}
