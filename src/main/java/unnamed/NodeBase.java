package unnamed;

import java.util.Map;

/**
 * An element with a chain of child nodes: first is the first child, next the following sibling,
 * and previous the sibling before, or the owner for the first child.
 */
public class NodeBase extends Element
{
  public NodeBase first, next, previous;

  public NodeBase() { }

  public NodeBase(Element element)
  {
    parent = element;
  }

  @Override
  public void accept(NodeVisitor visitor) throws Exception
  {
    visitor.visitChain(this);
  }

  public Element findNail(Element parent) { return null; }

  @Override
  public NodeBase getContent() { return first; }

  public final Document getSystem()
  {
    Element e = this;
    while (e != null && !(e instanceof Document)) e = e.parent;
    return (Document)e;
  }

  /** Links node in after this node (or first under it, when this is its owner) before target. */
  public final void insert(NodeBase node, NodeBase target)
  {
    if (node.parent == this) {
      first = node;
    } else {
      next = node;
      node.parent = parent;
    }
    node.previous = this;
    node.next = target;
    if (target != null) target.previous = node;
  }

  /** Links node in as the last child of this node. */
  public final void append(NodeBase node)
  {
    NodeBase end = this;
    if (first != null) for (end = first; end.next != null;) end = end.next;
    node.parent = this;
    end.insert(node, null);
  }

  public final void detach()
  {
    if (previous == parent) ((NodeBase)parent).first = next; else previous.next = next;
    if (next != null) next.previous = previous;
  }

  @Override
  Element copy(Map copies) throws CloneNotSupportedException
  {
    NodeBase c = (NodeBase)super.copy(copies);
    c.first = null;
    for (NodeBase n = first; n != null; n = n.next) c.append((NodeBase)n.copy(copies));
    return c;
  }
}
