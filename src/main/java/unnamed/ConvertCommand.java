/*
 * When executed, collects one property change for each edge whose update text contains ":=" and
 * then runs them in order. undo reverts them from last to first, and redo replays them from first
 * to last.
 */
package unnamed;

import java.util.Vector;

/** Converts the old-style ":=" assignments of every edge's update label to "=". */
public final class ConvertCommand extends Command
{
  private final Vector changes = new Vector();

  public ConvertCommand()
  {
    // No document yet; Document.execute fills it in before calling execute.
    super(null);
  }

  @Override
  public final void execute()
  {
    document.visitAll(new ElementVisitor() {
      @Override
      public void visitEdge(EdgeEvent edge)
      {
        String update = edge.text("assignment");
        if (update.contains(":=")) {
          changes.add(new SetPropertyCommand(edge, "assignment", update.replace(":=", "=")));
        }
      }
    });
    for (Object c : changes) ((Command)c).execute();
  }

  @Override
  public final void undo()
  {
    for (int i = changes.size(); --i >= 0;) ((Command)changes.get(i)).undo();
  }

  @Override
  public final void redo()
  {
    for (Object c : changes) ((Command)c).redo();
  }
}
