/*
 * Records a move as an undoable command. The constructor inserts the new element at once, moveTo
 * updates its x and y until commit, undo detaches it and redo inserts it again, and dispose
 * detaches it and drops the reference.
 */
package unnamed;

public final class ElementMove extends Command
{
    public NodeBase source;
    public NodeBase newElement;
    public NodeBase target;
    
    public ElementMove(NodeBase element, NodeBase target, NodeBase newElement)
    {
        super(element.getSystem());
        // The constructor expects element to be the node just before target.
        assert element == target.previous;
        source = element;
        this.target = target;
        this.newElement = newElement;
        element.insert(newElement, target);
    }
    
    public final void moveTo(int x, int y)
    {
        assert !committed : "Cannot move committed element";
        assert newElement != null : "Cannot move canceled element";
        newElement.setProperty("x", Integer.valueOf(x));
        newElement.setProperty("y", Integer.valueOf(y));
    }
    
    @Override
    public final void dispose()
    {
        newElement.detach();
        // After this, moveTo's assertion reports the move as canceled.
        newElement = null;
    }
    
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
