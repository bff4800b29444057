/*
 * Checks EPS output, once through Main.main with the -eps option and once through the GUI save
 * action. commandLine swaps System.out and System.err for one in-memory stream, runs Main,
 * restores both in finally and returns everything printed. The EPS text and any error message
 * therefore end up in the same string. The bounding box test then checks each drawn coordinate
 * against the box.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.talvitec.gui.Main;

/** Jobs 13 (Save as PostScript) and 28 (EPS from the command line), and the bounding box. */
class EpsTest
{
  static String commandLine(String template) throws Exception
  {
    // The original streams are kept so finally can restore them even if Main throws; otherwise
    // later tests would print into this buffer.
    PrintStream out = System.out, err = System.err;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    PrintStream capture = new PrintStream(b, true);
    System.setOut(capture);
    System.setErr(capture);
    try {
      Main.main(new String[] { "-eps", "examples/handshake.xml", template });
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return b.toString();
  }

  @Test
  void commandLineWritesTemplateAndBoundingBoxCoversDrawing() throws Exception
  {
    String eps = commandLine("Sender");
    assertTrue(eps.startsWith("%!PS-Adobe-3.0 EPSF-3.0"));
    assertTrue(eps.contains("(x >= 2) show"));
    Matcher box = Pattern.compile("%%BoundingBox: 0 0 (\\d+) (\\d+)").matcher(eps);
    assertTrue(box.find());
    int w = Integer.parseInt(box.group(1)), h = Integer.parseInt(box.group(2));
    // Matches the x y pair before each full-circle arc, moveto or lineto; every such point must
    // lie within 0..w and 0..h, and more than ten must be found so the check is not empty.
    Matcher at = Pattern.compile("(-?[\\d.]+) (-?[\\d.]+) (\\d+ 0 360 arc|moveto|lineto)").matcher(eps);
    int points = 0;
    while (at.find()) {
      double x = Double.parseDouble(at.group(1)), y = Double.parseDouble(at.group(2));
      assertTrue(x >= 0 && y >= 0 && x <= w && y <= h, at.group());
      points++;
    }
    assertTrue(points > 10);
    // An unknown template name is reported on the captured output instead of being written as EPS.
    assertTrue(commandLine("Nobody").contains("Template Nobody not found"));
  }

  @Test
  void saveAsPostScriptWritesShownTemplate() throws Exception
  {
    MainWindow w = Gui.start();
    try {
      Gui.load(w, new File("examples/handshake.xml"));
      File f = Gui.temp("t.eps");
      // The chooser thread is started before the action because the save dialog is modal; join
      // waits until it has approved the file.
      Thread t = Gui.choose(f);
      Gui.act(w, "saveTemplateToPostScriptAction");
      t.join();
      String eps = Files.readString(f.toPath());
      assertTrue(eps.contains("%%Title: /"));
      assertTrue(eps.contains("(idle) show"));
      assertTrue(eps.contains("%%EOF"));
    } finally {
      Gui.close(w);
    }
  }
}
