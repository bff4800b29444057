package unnamed;

/** A process of an uploaded system: its name, template, parameters and index. */
public final class ProcessInfo
{
  public final String name;
  public final Template template;
  public final String parameters;
  public final int index;

  public ProcessInfo(String name, Template template, String parameters, int index)
  {
    this.name = name;
    this.template = template;
    this.parameters = parameters;
    this.index = index;
  }
}
