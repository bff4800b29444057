/*
 * Node that dispatches visitors to visitNail and finds its element as the parent's "#nail" child.
 */
package unnamed;

public final class NailNode
	extends NodeBase
{
	public NailNode(Element element)
	{
		super(element);
	}

	@Override
	public final void accept(NodeVisitor visitor)
		throws Exception
	{
		visitor.visitNail(this);
	}

	@Override
	public final Element findNail(Element parent)
	{
		return (Element)parent.getChild("#nail");
	}
}
