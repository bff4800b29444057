/*
 * Tests of the File and Edit actions on systems, each on a fresh window. open and saveAs start a
 * helper thread that answers the modal file chooser, run the action, join the thread and settle.
 * The loaded document and the title are therefore updated before the test reads them. Files are
 * written in new temporary directories, and the example is copied there whenever a test writes
 * under its name.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 4-9: new, open, open project, save, undo and redo, convert. */
class SystemFilesTest
{
  static final File EXAMPLE = new File("examples/handshake.xml");
  MainWindow w;

  @BeforeEach
  void start() throws Exception { w = Gui.start(); }

  @AfterEach
  void close() throws Exception
  {
    Gui.close(w);
  }

  /**
   * actLater because the open dialog is modal and would block the test thread; the chooser thread
   * is started first so it is already waiting for the dialog.
   */
  void open(File f) throws Exception
  {
    Thread t = Gui.choose(f);
    Gui.actLater(w, "openSystemAction");
    t.join();
    Gui.settle(w);
  }

  /**
   * act returns only after the action, which can end only once the chooser thread has approved the
   * file in the modal dialog.
   */
  void saveAs(File f) throws Exception
  {
    Thread t = Gui.choose(f);
    Gui.act(w, "saveSystemAsAction");
    t.join();
    Gui.settle(w);
  }

  @Test
  void newSystemHasNoNameAndFirstSaveAsksForOne() throws Exception
  {
    File old = Gui.temp("old.xml");
    Files.copy(EXAMPLE.toPath(), old.toPath());
    open(old);
    Document d = Gui.system(w);
    // Editing the opened copy makes New ask to save; answering Save writes the edit into old.xml
    // before the new system replaces it, which the last assertion checks.
    Gui.run(() -> d.execute(new SetPropertyCommand(d.first, "name", "Edited")));
    Thread save = Gui.answer("Save");
    Gui.act(w, "newSystemAction");
    save.join();
    assertEquals("TALVITEC", w.getTitle());
    File f = Gui.temp("first.xml");
    Thread t = Gui.choose(f);
    Gui.act(w, "saveSystemAction");
    t.join();
    Gui.settle(w);
    assertTrue(f.exists());
    // A new system has no file name, so Save asks for one; the title then becomes the path
    // followed by the program name.
    assertEquals(f.getPath() + " - TALVITEC", w.getTitle());
    assertTrue(Files.readString(old.toPath()).contains("Edited"), "the old file keeps what was saved");
  }

  @Test
  void openAndSaveEachFormatReadsBackTheSameSystem() throws Exception
  {
    open(EXAMPLE);
    assertTrue(w.getTitle().startsWith("examples/handshake.xml - "));
    String original = Gui.xml(Gui.system(w));
    File xta = Gui.temp("copy.xta");
    // Saving as .xta also writes a .ugi file of the same base name beside it.
    saveAs(xta);
    assertTrue(new File(xta.getParent(), "copy.ugi").exists());
    File xml = Gui.temp("copy.xml");
    saveAs(xml);
    open(xml);
    // Reopening the .xml copy and the .xta with its .ugi must both give XML identical to the
    // original.
    assertEquals(original, Gui.xml(Gui.system(w)));
    open(xta);
    assertEquals(original, Gui.xml(Gui.system(w)));
    assertEquals(xta.getPath() + " - TALVITEC", w.getTitle());
    File ta = Gui.temp("copy.ta");
    // The .ta copy has the .xta's content; opening it must still show Receiver as the second
    // template, and Save must ask for a new name, leaving the .ta file the same size as the .xta.
    Files.copy(xta.toPath(), ta.toPath());
    open(ta);
    assertEquals("Receiver", Gui.system(w).first.next.text("name"));
    File named = Gui.temp("named.xml");
    Thread t = Gui.choose(named);
    Gui.act(w, "saveSystemAction");
    t.join();
    Gui.settle(w);
    assertTrue(named.exists(), "Save of a .ta system asks for a name it can write");
    assertEquals(Files.size(xta.toPath()), Files.size(ta.toPath()));
  }

  @Test
  void xtaWithoutLayoutGetsNoticeAndGridLayout() throws Exception
  {
    open(EXAMPLE);
    File xta = Gui.temp("plain.xta");
    saveAs(xta);
    // With the .ugi deleted, opening the .xta shows a notice that mentions .ugi and lays the nodes
    // out on a grid, which puts the second node at x = 150.
    new File(xta.getParent(), "plain.ugi").delete();
    Thread t = Gui.choose(xta);
    Gui.actLater(w, "openSystemAction");
    t.join();
    assertTrue(Gui.message().contains(".ugi"));
    Gui.settle(w);
    assertEquals(150, Gui.system(w).first.first.next.getX());
  }

  @Test
  void otherExtensionAndBrokenFileGiveErrors() throws Exception
  {
    File txt = Gui.temp("system.txt");
    Files.copy(EXAMPLE.toPath(), txt.toPath());
    Thread t = Gui.choose(txt);
    Gui.actLater(w, "openSystemAction");
    t.join();
    // An unknown extension is refused with a message; a truncated XML file gives an error and
    // leaves the title as it is for an unnamed system.
    assertTrue(Gui.message().contains("not recognised"));
    File broken = Gui.temp("broken.xml");
    Files.writeString(broken.toPath(), "<nta><template><name>A");
    t = Gui.choose(broken);
    Gui.actLater(w, "openSystemAction");
    t.join();
    assertFalse(Gui.message().isEmpty());
    assertEquals("TALVITEC", w.getTitle());
    File out = Gui.temp("out.txt");
    t = Gui.choose(out);
    Gui.actLater(w, "saveSystemAsAction");
    t.join();
    // Save As to .txt is refused as well, and no file is written.
    assertTrue(Gui.message().contains("not recognised"));
    assertFalse(out.exists());
  }

  @Test
  void openProjectReadsSystemAndQueries() throws Exception
  {
    // Gui.temp makes a fresh directory, and its parent is used so that handshake.xml and
    // handshake.q sit together; Open Project then reads the queries from the .q file.
    File dir = Gui.temp("p").getParentFile();
    File xml = new File(dir, "handshake.xml");
    Files.copy(EXAMPLE.toPath(), xml.toPath(), StandardCopyOption.REPLACE_EXISTING);
    Files.copy(new File("examples/handshake.q").toPath(), new File(dir, "handshake.q").toPath());
    Thread t = Gui.choose(xml);
    Gui.actLater(w, "openProjectAction");
    t.join();
    Gui.settle(w);
    assertEquals(3, w.verifier.queryModel.size());
    // The third query keeps the line break it has in the .q file.
    assertEquals("A[] not \ndeadlock", ((Property)w.verifier.queryModel.get(2)).getQuery());
    assertEquals(2, w.getUploadedSystem().getProcessCount());
  }

  @Test
  void undoAndRedoEveryEditInOrder() throws Exception
  {
    Document d = Gui.system(w);
    // The version counter is recorded so that the count of changes can be checked at the end.
    int v = d.version;
    Gui.act(w, "addTemplateAction");
    Gui.run(() -> d.execute(new SetPropertyCommand(d.first, "parameter", "int i")));
    // Add Template puts the new template first and names it P0, and the parameter edit is made on
    // it.
    assertEquals("P0", d.first.text("name"));
    Gui.act(w, "undoAction");
    assertEquals("", d.first.text("parameter"));
    Gui.act(w, "undoAction");
    assertEquals("Template", d.first.text("name"));
    Gui.act(w, "undoAction");
    assertEquals("Template", d.first.text("name"));
    Gui.act(w, "redoAction");
    Gui.act(w, "redoAction");
    Gui.act(w, "redoAction");
    assertEquals("int i", d.first.text("parameter"));
    // Across these edits, undos and redos the version must have grown by exactly 6.
    assertEquals(v + 6, d.version);
  }

  @Test
  void convertChangesOldAssignmentsInOneStep() throws Exception
  {
    open(EXAMPLE);
    Document d = Gui.system(w);
    // The third node of the first template takes the assignment written in the := form.
    NodeBase edge = d.first.first.next.next;
    Gui.run(() -> d.execute(new SetPropertyCommand(edge, "assignment", "x := 0, n := n + 1")));
    // Convert asks before changing anything; the Yes answer comes from a helper thread started
    // first.
    Thread t = Gui.answer("Yes");
    Gui.act(w, "convertAction");
    t.join();
    assertEquals("x = 0, n = n + 1", edge.text("assignment"));
    // A single undo restores the whole assignment, so the conversion was one command.
    Gui.act(w, "undoAction");
    assertEquals("x := 0, n := n + 1", edge.text("assignment"));
  }
}
