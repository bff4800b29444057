/*
 * Holds one int value with a plain getter and setter.
 */
package unnamed;

public abstract class IntValueElement
  implements Instance
{
  public int value;
  
  public final void setValue(int value)
  {
    this.value = value;
  }
  
  public final int getValue() {
    return value;
  }
}
