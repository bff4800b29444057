package unnamed;

/** The visits an element makes on accept; ElementVisitor gives the default traversal. */
public interface NodeVisitor
{
  void visitScope(Element element) throws Exception;
  void visitChain(NodeBase node) throws Exception;
  void visitLabel(Location label) throws Exception;
  void visitSystem(Document document) throws Exception;
  void visitTemplate(Template template) throws Exception;
  void visitLocation(ProcessHighlight location) throws Exception;
  void visitEdge(EdgeEvent edge) throws Exception;
  void visitNail(NailNode node) throws Exception;
}
