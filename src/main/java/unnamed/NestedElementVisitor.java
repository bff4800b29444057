/*
 * Before the usual scope walk, visits the children stored under four fixed names, in the order
 * template, location, edge, nail.
 */
package unnamed;

public class NestedElementVisitor
  extends ElementVisitor
{
  private void visitChild(Element element, String name)
    throws Exception
  {
    Element child = (Element)element.getChild(name);
    // A missing name gives null and is skipped.
    if (child != null) {
      child.accept(this);
    }
  }
  
  @Override
  public void visitScope(Element element) throws Exception
  {
    visitChild(element, "#template");
    visitChild(element, "#location");
    visitChild(element, "#edge");
    visitChild(element, "#nail");
    super.visitScope(element);
  }
}
