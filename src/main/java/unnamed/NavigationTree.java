/*
 * Mirrors the document in one ModelHolder as a tree and keeps the tree's selection in step with a
 * second holder both ways. A new document moves the change listener from the old document to the
 * new one and rebuilds; any document change also rebuilds. Selecting a node writes its element to
 * the selection holder, and a holder change selects the matching node. The updating flag mutes the
 * tree's own selection events while the code itself sets the model or selection, so those updates
 * don't loop back into the holder.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The shown document as a tree: the project, its declarations, each template with its own, and
 * the process assignment and system declaration. Labels come from the "#tree.label" attributes.
 */
public final class NavigationTree extends JTree
{
  /**
   * Children appear in this order: declaration, then a document's templates, then instantiation
   * and system.
   */
  private static final String[] PROPERTIES = { "declaration", "instantiation", "system" };
  private final ModelHolder selection;
  private Document document;
  private boolean updating;
  /**
   * Kept in a field so the very same instance can later be removed from the old document's
   * listeners.
   */
  private final Runnable changeListener = new Runnable() {
    public void run() { rebuild(); }
  };

  public NavigationTree(ModelHolder documentHolder, ModelHolder selectionHolder)
  {
    super(new DefaultTreeModel(null));
    selection = selectionHolder;
    documentHolder.addObserver(new Observer() {
      public void update(Observable o, Object arg) {
        if (document != null) document.listeners.remove(changeListener);
        document = (Document)arg;
        if (document != null) document.listeners.add(changeListener);
        rebuild();
      }
    });
    selectionHolder.addObserver(new Observer() {
      public void update(Observable o, Object arg) { select(arg); }
    });
    addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e) {
        if (updating || e.getNewLeadSelectionPath() == null) return;
        Object element = ((DefaultMutableTreeNode)e.getNewLeadSelectionPath().getLastPathComponent()).getUserObject();
        // The identity check skips writing a value the holder already has.
        if (element != selection.value) selection.setValue(element);
      }
    });
  }

  /** The label of an element: the value of the property its "#tree.label" names. */
  public static String label(Element e)
  {
    String key = e.attribute("#tree.label");
    Object v = key == null ? null : e.getValue(key);
    return v == null ? "" : v.toString();
  }

  private static DefaultMutableTreeNode node(final Element e)
  {
    DefaultMutableTreeNode n = new DefaultMutableTreeNode(e) {
      public String toString() { return label(e); }
    };
    for (String p : PROPERTIES) {
      // A property becomes a child only when the element gives it a label through its
      // "p:#tree.label" attribute.
      if (e.attribute(p + ":#tree.label") != null) n.add(node(e.property(p)));
      if (p.equals("declaration") && e instanceof Document) {
        // Templates are walked along the document's first/next chain, each built recursively.
        for (NodeBase t = ((Document)e).first; t != null; t = t.next) n.add(node(t));
      }
    }
    return n;
  }

  private void rebuild()
  {
    updating = true;
    ((DefaultTreeModel)getModel()).setRoot(document == null ? null : node(document));
    // getRowCount grows as rows expand, so the loop also reaches rows revealed by earlier
    // expansions and opens the whole tree.
    for (int i = 0; i < getRowCount(); i++) expandRow(i);
    updating = false;
    // a selection that left the system (an undone Add Template) gives way to the first template
    if (!select(selection.value) && document != null) selection.setValue(document.first);
  }

  private boolean select(Object element)
  {
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)getModel().getRoot();
    if (root == null) return false;
    // Matching is by identity, and the first match in depth-first order is selected; false means
    // no root or no node for the element.
    for (Enumeration en = root.depthFirstEnumeration(); en.hasMoreElements();) {
      DefaultMutableTreeNode n = (DefaultMutableTreeNode)en.nextElement();
      if (n.getUserObject() == element) {
        updating = true;
        setSelectionPath(new TreePath(n.getPath()));
        updating = false;
        return true;
      }
    }
    return false;
  }
}
