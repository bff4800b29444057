/*
 * Tree node linked through parent and sibling references, holding an index range, a count and a
 * display label.
 */
package unnamed;

public final class TreeNode {
  public int fromIndex;
  public int toIndex;
  public int count;
  public String label;
  public TreeNode parent;
  public TreeNode sibling;

  /**
   * Only fromIndex is set; the other fields start at zero or null.
   */
  public static final TreeNode createNode(int fromIndex) {
    TreeNode root = new TreeNode();
    root.fromIndex = fromIndex;
    return root;
  }

  @Override
  public String toString() {
    return label;
  }
}
