package unnamed;

/** One change of a document, done, undone and redone. */
public interface Instance
{
  void execute();
  void undo();
  void redo();
}
