/*
 * Forwards an edge event to the owner's outer handler, but only when the edge starts or ends at
 * the owner's node.
 */
package unnamed;

public final class EdgeFilterListener
extends ElementVisitor {
    public final EdgeHandler owner;

    public EdgeFilterListener(EdgeHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void visitEdge(EdgeEvent edge) {
        if (edge.source == this.owner.node || edge.target == this.owner.node) {
            this.owner.outer.edgeChanged(edge);
        }
    }
}
