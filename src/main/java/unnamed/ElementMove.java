package unnamed;

public final class ElementMove extends Command
{
    /**
     * True when assertions are off for this class, so the checks below are skipped entirely.
     */
    public static final boolean assertionsDisabled = !ElementMove.class.desiredAssertionStatus();
    
    public NodeBase source;
    public NodeBase newElement;
    public NodeBase target;
    
    /**
     * Inserts newElement at once, so the move shows before commit. element must be the node
     * directly before target.
     */
    public ElementMove(NodeBase element, NodeBase target, NodeBase newElement)
    {
        super(element.getSystem());
        if(!assertionsDisabled && element != target.previous)
            throw new AssertionError();
        source = element;
        this.target = target;
        this.newElement = newElement;
        element.insert(newElement, target);
    }
    
    /**
     * Only valid before commit and before dispose, which clears newElement.
     */
    public final void moveTo(int x, int y)
    {
        if(!assertionsDisabled && committed)
            throw new AssertionError("Cannot move committed element");
        if(!assertionsDisabled && newElement == null)
            throw new AssertionError("Cannot move canceled element");
        newElement.setProperty("x", Integer.valueOf(x));
        newElement.setProperty("y", Integer.valueOf(y));
    }
    
    @Override
    public final void dispose()
    {
        newElement.detach();
        newElement = null;
    }
    
    /**
     * Redo re-inserts the same node object that undo detached.
     */
    @Override
    public final void redo()
    {
        source.insert(newElement, target);
    }
    
    @Override
    public final void undo()
    {
        newElement.detach();
    }
}
