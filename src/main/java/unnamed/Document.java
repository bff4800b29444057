package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * A system: its templates are chained under it. Every change is a Command executed here, and
 * version changes with each execute, undo and redo.
 */
public final class Document extends NodeBase
{
  public int version;
  private LayoutSettings layout;
  private Vector history = new Vector();
  private int done;
  /** Runnables run after each change. */
  public Vector listeners = new Vector();

  public Document(LayoutSettings layout)
  {
    this.layout = layout;
  }

  public final void setLayoutSettings(LayoutSettings layout) { this.layout = layout; }

  @Override
  public final LayoutSettings layout() { return layout; }

  // "#" properties belong to the layout settings.
  @Override
  public final Location node(String name)
  {
    return name.startsWith("#") ? layout.node(name) : super.node(name);
  }

  @Override
  public final Location property(String name)
  {
    return name.startsWith("#") ? layout.property(name) : super.property(name);
  }

  /** A new template, not yet in the document, with one initial location. */
  public final Template createTemplate()
  {
    Template t = new Template();
    t.parent = this;
    ProcessHighlight l = new ProcessHighlight();
    l.parent = t;
    l.setValue("x", 0);
    l.setValue("y", 0);
    l.setValue("init", Boolean.TRUE);
    t.insert(l, null);
    return t;
  }

  public final Template getFirstTemplate() { return (Template)first; }

  public final void execute(Command command)
  {
    if (command.document == null) command.document = this;
    command.execute();
    command.committed = true;
    history.setSize(done);
    history.add(command);
    done++;
    changed();
  }

  public final void undo() throws CancelException
  {
    if (done == 0) throw new CancelException();
    ((Command)history.get(--done)).undo();
    changed();
  }

  public final void redo() throws NotRedoableException
  {
    if (done == history.size()) throw new NotRedoableException();
    ((Command)history.get(done++)).redo();
    changed();
  }

  /** Counts a change and tells the listeners. */
  public final void changed()
  {
    version++;
    for (Object l : new Vector(listeners)) ((Runnable)l).run();
  }

  /** Several instances as one undoable step. */
  public final void addInstances(final Instance[] parts)
  {
    execute(new Command(this) {
      @Override
      public void execute() { for (Instance i : parts) i.execute(); }
      @Override
      public void undo() { for (int i = parts.length; --i >= 0;) parts[i].undo(); }
      @Override
      public void redo() { for (Instance i : parts) i.redo(); }
    });
  }

  @Override
  public final void accept(NodeVisitor visitor) throws Exception
  {
    visitor.visitSystem(this);
  }

  /** Visits without checked exceptions; the visitors given here throw none. */
  public final void accept(ElementVisitor visitor)
  {
    try {
      visitor.visitSystem(this);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public final void visitAll(ElementVisitor visitor) { accept(visitor); }

  /**
   * The element at a path such as "template[1]/transition[0]/guard": chained children by kind
   * (template, location, transition, nail) and index, then a property name.
   */
  public final Element findElement(String path)
  {
    Element e = this;
    for (String part : path.split("/")) {
      if (e == null || part.length() == 0) continue;
      int b = part.indexOf('[');
      if (b < 0) {
        e = e.node(part);
      } else {
        e = nth((NodeBase)e, part.substring(0, b), Integer.parseInt(part.substring(b + 1, part.length() - 1)));
      }
    }
    return e;
  }

  /** The index-th child of owner of the given kind, or null. */
  public static NodeBase nth(NodeBase owner, String kind, int index)
  {
    for (NodeBase n = owner.first; n != null; n = n.next) {
      if (kindOf(n).equals(kind) && index-- == 0) return n;
    }
    return null;
  }

  /** The index of node among its owner's children of its kind. */
  public static int indexOf(NodeBase node)
  {
    int i = 0;
    for (NodeBase n = ((NodeBase)node.parent).first; n != node; n = n.next) {
      if (kindOf(n).equals(kindOf(node))) i++;
    }
    return i;
  }

  public static String kindOf(NodeBase n)
  {
    return n instanceof Template ? "template" : n instanceof ProcessHighlight ? "location"
      : n instanceof EdgeEvent ? "transition" : "nail";
  }

  public final void write(XmlWriter writer) throws IOException { writer.write(this); }

  public final void writeXml(XmlWriter writer) throws IOException { writer.write(this); }

  public final void write(XtaWriter writer) throws IOException { writer.write(this); }

  public final void write(XtaUgiWriter writer) throws IOException { writer.write(this); }

  @Override
  public final Object clone() throws CloneNotSupportedException
  {
    Document d = (Document)super.clone();
    d.history = new Vector();
    d.done = 0;
    d.listeners = new Vector();
    return d;
  }
}
