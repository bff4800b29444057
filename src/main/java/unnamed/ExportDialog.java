package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

/** A file chooser that remembers the chosen file name, with extension filters. */
public final class ExportDialog
{
  private final JFrame owner;
  private final JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
  private final Vector extensions = new Vector();
  private String fileName;

  public ExportDialog(JFrame owner) { this.owner = owner; }

  /** Adds a filter of comma-separated extensions; a default one is selected. */
  public final void addFileType(String list, String description, boolean selected)
  {
    String[] exts = list.split(",");
    FileNameExtensionFilter f = new FileNameExtensionFilter(description + " (" + list + ")", exts);
    chooser.addChoosableFileFilter(f);
    if (selected) chooser.setFileFilter(f);
    for (String e : exts) extensions.add("." + e);
  }

  /** Asks for a file to write; a name without extension gets the default one. */
  public final boolean showSaveDialog(String title, String extension)
  {
    chooser.setDialogTitle(title);
    chooser.setSelectedFile(fileName == null ? new File("") : new File(fileName));
    if (chooser.showSaveDialog(owner) != JFileChooser.APPROVE_OPTION) return false;
    String name = chooser.getSelectedFile().getPath();
    fileName = chooser.getSelectedFile().getName().contains(".") ? name : name + "." + extension;
    return true;
  }

  public final boolean showOpenDialog(String title)
  {
    chooser.setDialogTitle(title);
    chooser.setSelectedFile(fileName == null ? new File("") : new File(fileName));
    if (chooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) return false;
    fileName = chooser.getSelectedFile().getPath();
    return true;
  }

  public final OutputStream openOutputStream() throws IOException { return new FileOutputStream(fileName); }

  public final void setFileName(String name) { fileName = name; }

  public final String getFileName() { return fileName; }

  public final boolean hasFileName() { return fileName != null; }

  /** Whether the name ends with one of the filters' extensions. */
  public final boolean isFileNameValid()
  {
    for (Object e : extensions) if (fileName != null && StringUtil.endsWith(fileName, (String)e)) return true;
    return false;
  }

  public final void reset() { fileName = null; }
}
