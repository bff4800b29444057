package unnamed;

/** The visits an element makes on accept; ElementVisitor gives the default traversal. */
public interface NodeVisitor
{
  void visitScope(Element element) throws Exception;
  void visitChain(NodeBase node) throws Exception;
  void visitDeclaration(Location location) throws Exception;
  void visitSystem(Document document) throws Exception;
  void visitProcess(Template template) throws Exception;
  void visitBranch(ProcessHighlight branch) throws Exception;
  void visitEdge(EdgeEvent edge) throws Exception;
  void visitLocation(NailNode node) throws Exception;

  default void visit(NailNode node) throws Exception
  {
    visitLocation(node);
  }
}
