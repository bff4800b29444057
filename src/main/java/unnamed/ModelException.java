/*
 * Checked exception for model errors, with or without a message.
 */
package unnamed;

public class ModelException extends Exception
{
  public ModelException()
  {
  }
  
  public ModelException(String s)
  {
    super(s);
  }
}
