/*
 * Holds a name, a path, four integers and a label in public mutable fields set by the constructor;
 * toString renders them as three newline-terminated lines.
 */
package unnamed;

/**
 A name and a path together with four integer values and a label.
 */
public final class FileHeader
{
  public String name, path;
  public int line,column,width,height;

  public String label;



  public FileHeader(String name, String path,int line,int column,int width,int height,String label)
  {
    this.name = name;
    this.path = path;
    this.line = line;
    this.column = column;
    this.width = width;
    this.height = height;
    this.label = label;
  }



  @Override
  public final String toString()
  {
    StringBuilder result = new StringBuilder();
    result.append(name).append("\n");
    result.append(path).append("\n");
    // The third line joins the four integers and the label with single spaces, so a null label
    // prints as "null".
    result.append(line).append(" ").append(column).append(" ").append(width).append(" ").append(height).append(" ").append(label).append("\n");
    return result.toString();
  }
}
