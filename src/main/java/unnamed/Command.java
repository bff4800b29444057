package unnamed;

/**
 * A change executed on a document. A command shows its change when made, unless it overrides
 * execute; revert and dispose cancel one that is not executed.
 */
public class Command implements Instance
{
  public Document document;
  public boolean committed;

  public Command(Document document)
  {
    this.document = document;
  }

  public void execute() { }

  public void undo() { }

  public void redo() { }

  public void revert() { undo(); }

  public void dispose() { }
}
