/*
 * Exercises the engine client and the reader of engine answers against the example model in
 * examples/handshake.xml. The first test starts the engine executable as a server process on a
 * port derived from the test's own process id, then connects to it in socket mode and automatic
 * mode. The second drives the GUI verifier and reads the error dialog it shows. The third parses a
 * fixed state text through ResponseReader and checks its round trip and both constraint listings.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.Socket;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Job 17's connection modes, the engine's error answer as the user sees it, and the client's state rules. */
class EngineTest
{
  static Document example() throws Exception
  {
    return new ModelLoader().load(new File("examples/handshake.xml").toURI().toURL(), new LayoutSettings());
  }

  /**
   * Mode, port and engine path must be set before connect(), which reads them; a failing connect
   * propagates out of this helper, which the socket-mode assertThrows relies on.
   */
  static EngineClient client(int mode, int port) throws Exception
  {
    EngineClient c = new EngineClient();
    c.mode = mode;
    c.port = port;
    c.enginePath = "stubs/engine/engine";
    c.connect();
    return c;
  }

  @Test
  void serverModeAndAutomaticMode() throws Exception
  {
    // The port lies in 23000..23999 and is spread by pid, so parallel test runs pick different
    // ports; e.g. pid 41234 gives 23234.
    int port = 23000 + (int)(ProcessHandle.current().pid() % 1000);
    Process server = new ProcessBuilder("stubs/engine/engine", String.valueOf(port)).inheritIO().start();
    try {
      // Polls up to 100 times, 100 ms apart, until the server accepts; if it never does, the loop
      // just ends and the socket-mode connect below fails the test.
      for (int i = 0; i < 100; i++) {
        try (Socket probe = new Socket("localhost", port)) {
          break;
        } catch (java.io.IOException e) {
          Thread.sleep(100);
        }
      }
      EngineClient c = client(EngineClient.MODE_SOCKET, port);
      assertTrue(c.hasSocket());
      assertEquals(2, c.newXmlSystem(example(), new Vector()).getProcessCount());
      c.disconnect();
      // Nothing listens on port + 1, yet automatic mode still ends with a running engine and no
      // socket, while plain socket mode on that port must throw ModelException.
      EngineClient auto = client(EngineClient.MODE_AUTO, port + 1);
      assertTrue(auto.isRunning() && !auto.hasSocket());
      auto.disconnect();
      assertThrows(ModelException.class, () -> client(EngineClient.MODE_SOCKET, port + 1));
    } finally {
      server.destroy();
    }
  }

  @Test
  void errorAnswerOfTheEngineReachesTheUser() throws Exception
  {
    MainWindow w = Gui.start();
    try {
      Gui.load(w, new File("examples/handshake.xml"));
      // The query is edited and selected on the event thread; the unbalanced parenthesis makes the
      // engine answer with a syntax error.
      Gui.run(() -> {
        ((Property)w.verifier.queryModel.get(0)).setQuery("E<> (R.got");
        w.verifier.queryList.setSelectedIndex(0);
      });
      // checkQueries is queued rather than run through Gui.run, because the error dialog it shows
      // is modal and would block this thread; Gui.message then finds the dialog, reads it and
      // presses OK.
      java.awt.EventQueue.invokeLater(w.verifier::checkQueries);
      assertEquals("')' expected", Gui.message());
    } finally {
      Gui.close(w);
    }
  }

  /**
   * Fixed text in the layout readState reads; the test checks that serialize reproduces it
   * character for character.
   */
  static final String STATE = "1\n0\n.\n1\n0\n10\n.\n0\n2\n-4\n.\n2\n1\n1\n.\n.\n3\n.";

  @Test
  void stateIsSentBackAsReadAndItsBoundsListed() throws Exception
  {
    ClockSystem s = new ClockSystem(new String[] { "t(0)", "x", "y" }, new String[] { "n" },
                                    new ProcessInfo[] { new ProcessInfo("S", (Template)example().first, "", 0),
                                                        new ProcessInfo("R", (Template)example().first.next, "", 1) });
    Snapshot state = new ResponseReader(new ByteArrayInputStream(STATE.getBytes())).readState(s);
    assertEquals(STATE, state.serialize());
    assertEquals("(wait, ready)", state.describe());
    Vector reduced = new Vector(), full = new Vector();
    state.dbm.listReduced(reduced);
    // Both listings describe the same zone and differ in the difference bound: y - x in [-3,0) in
    // the reduced list is the same constraint as x - y in (0,3] in the full one, negated.
    assertEquals("[x in (2,5], y in [2,5), y - x in [-3,0)]", reduced.toString());
    state.dbm.listConstraints(full);
    assertEquals("[x in (2,5], y in [2,5), x - y in (0,3]]", full.toString());
  }
}
