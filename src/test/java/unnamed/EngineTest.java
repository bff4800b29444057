package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Jobs 16-18 through EngineClient with the stand-in answering, and the client's rules. */
class EngineTest
{
  static Document example() throws Exception
  {
    return new ModelLoader().load(new File("examples/handshake.xml").toURI().toURL(), new LayoutSettings());
  }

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
  void processModeUploadsSystemAndAnswersStates() throws Exception
  {
    EngineClient c = client(EngineClient.MODE_PROCESS, 0);
    try {
      assertTrue(c.getVersion().contains("stand-in"));
      Vector errors = new Vector();
      ClockSystem s = c.newXmlSystem(example(), errors);
      assertTrue(errors.isEmpty());
      assertEquals("x", s.name(1));
      assertEquals("n", s.clockName(0));
      assertEquals(1, s.indexOf("R"));
      Snapshot init = c.getInitialState(s);
      assertEquals("(idle, ready)", init.describe());
      Vector steps = c.getTransitions(s, init);
      assertEquals(1, steps.size());
      Snapshot wait = ((Transition)steps.get(0)).successor;
      Vector lines = new Vector();
      wait.dbm.listReduced(lines);
      assertEquals("[x in [0,5]]", lines.toString());
      Transition sync = (Transition)c.getTransitions(s, wait).get(0);
      assertEquals(2, sync.edges.length);
      assertEquals(1, sync.successor.indices[0]);
    } finally {
      c.disconnect();
    }
  }

  @Test
  void serverModeAndAutomaticMode() throws Exception
  {
    int port = 23000 + (int)(ProcessHandle.current().pid() % 1000);
    Process server = new ProcessBuilder("stubs/engine/engine", String.valueOf(port)).inheritIO().start();
    try {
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
      EngineClient auto = client(EngineClient.MODE_AUTO, port + 1);
      assertTrue(auto.isRunning() && !auto.hasSocket());
      auto.disconnect();
      assertThrows(ModelException.class, () -> client(EngineClient.MODE_SOCKET, port + 1));
    } finally {
      server.destroy();
    }
  }

  @Test
  void syntaxErrorsGivePathAndPosition() throws Exception
  {
    Document d = example();
    NodeBase guard = Document.nth(d.first, "transition", 1);
    guard.setValue("guard", "x >= 2 && m > 1");
    d.first.setValue("declaration", "int k\nclock y;");
    EngineClient c = client(EngineClient.MODE_PROCESS, 0);
    try {
      Vector errors = new Vector();
      assertNull(c.syntaxCheck(d, errors));
      assertEquals(2, errors.size());
      FileHeader decl = (FileHeader)errors.get(0), name = (FileHeader)errors.get(1);
      assertEquals("template[0]/declaration", decl.path);
      assertEquals(2, decl.line);
      assertEquals("template[0]/transition[1]/guard", name.path);
      assertEquals(11, name.column);
      assertTrue(name.label.contains("'m'"));
      assertTrue(d.findElement(name.path) == guard.node("guard"));
    } finally {
      c.disconnect();
    }
  }

  @Test
  void errorAnswerBecomesTheErrorShown() throws Exception
  {
    EngineClient c = client(EngineClient.MODE_PROCESS, 0);
    try {
      ClockSystem s = c.newXmlSystem(example(), new Vector());
      ModelException e = assertThrows(ModelException.class, () -> c.modelCheck(s, "E[] true", null));
      assertTrue(e.getMessage().contains("only E<> p and A[] p"));
      assertEquals('T', c.modelCheck(s, "E<> R.got", null));
    } finally {
      c.disconnect();
    }
  }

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
    assertEquals("[x in (2,5], y in [2,5), y - x in [-3,0)]", reduced.toString());
    state.dbm.listConstraints(full);
    assertEquals("[x in (2,5], y in [2,5), x - y in (0,3]]", full.toString());
  }
}
