package unnamed;

/** Clears the errors property of every visited element. */
public final class ErrorStripper extends ElementVisitor
{
  @Override
  public final void visitScope(Element e) throws Exception
  {
    assert e!=null;

    // Clears the errors, then hands the element on to the base visitor.
    e.put("errors", null);
    super.visitScope(e);
  }
}
