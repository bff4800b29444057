/*
 * Walks the element tree depth first, calling accept on each child so that the child picks its own
 * visit method. Labels visit only their keyed children. Every other kind goes through visitChain,
 * which visits the keyed children first and then the linked children from first along next.
 */
package unnamed;

import java.util.Iterator;

public class ElementVisitor
  implements NodeVisitor
{
  public void visitScope(Element element)
    throws Exception
  {
    if (element.children != null)
    {
      Iterator it = element.children.values().iterator();
      while (it.hasNext()) {
        // Each keyed child is cast to Location, so a child of any other type throws
        // ClassCastException.
        Location child = (Location)it.next();
        child.accept(this);
      }
    }
  }
  
  public void visitChain(NodeBase node)
    throws Exception
  {
    visitScope((Element)node);
    
    for (NodeBase child = node.first; child != null; child = child.next) {
      child.accept(this);
    }
  }
  
  public void visitLabel(Location location) throws Exception
  {
    visitScope((Element)location);
  }
  
  public void visitSystem(Document document)
    throws Exception
  {
    visitChain(document);
  }
  
  public void visitTemplate(Template template) throws Exception
  {
    visitChain(template);
  }
  
  public void visitLocation(ProcessHighlight location) throws Exception
  {
    visitChain(location);
  }
  
  public void visitEdge(EdgeEvent edge) throws Exception
  {
    visitChain(edge);
  }
  
  public void visitNail(NailNode node) throws Exception
  {
    visitChain(node);
  }
}
