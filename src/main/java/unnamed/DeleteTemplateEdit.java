/*
 * Detaches a template and, on undo, reinserts it between the neighbours it had.
 */
package unnamed;

/** Removes a template from its document. */
public final class DeleteTemplateEdit extends Command
{
  private final Template template;
  private NodeBase before, after;

  public DeleteTemplateEdit(Template template)
  {
    super(template.getDocument());
    this.template = template;
  }

  @Override
  public final void execute()
  {
    // The neighbours are captured here, before redo detaches the template, so that undo can put it
    // back in the same place.
    before = template.previous;
    after = template.next;
    redo();
  }

  @Override
  public final void redo() { template.detach(); }

  @Override
  public final void undo() { before.insert(template, after); }
}
