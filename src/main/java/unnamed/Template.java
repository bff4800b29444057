package unnamed;

/** A template: its locations and edges are chained under it. */
public final class Template extends NodeBase
{
  public final Document getDocument() { return (Document)parent; }

  /** Writes the template as EPS. */
  public final void export(EpsExporter exporter) throws Exception
  {
    accept(exporter);
  }

  @Override
  public final void accept(NodeVisitor visitor) throws Exception
  {
    visitor.visitTemplate(this);
  }
}
