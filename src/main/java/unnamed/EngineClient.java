/*
 * Talks to a verification engine over a line-based text protocol, through either a TCP socket or
 * the standard streams of a launched process. connect opens the channel and consumes the engine's
 * first OK reply. After that, each request writes a command word and any payload lines (often
 * ending with a "." line), flushes, and parses the reply through a ResponseReader. The socket,
 * process, writer and reader are shared state: connect sets them, and disconnect or closeQuietly
 * clears the channel. The request methods are synchronized so their exchanges do not interleave.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Vector;

public final class EngineClient {

  /**
   * These modes and defaults are mutable statics. MODE_AUTO tries the socket first and falls back
   * to launching enginePath.
   */
  public static int MODE_PROCESS = 0;
  public static int MODE_SOCKET = 1;
  public static int MODE_AUTO = 2;

  public static String DEFAULT_HOST = "localhost";
  public static int DEFAULT_PORT = 2350;

  public int mode;
  public int port;
  public String host;
  public String enginePath;


  private Socket socket;
  private Process engineProcess;
  private BufferedWriter writer;
  private ResponseReader reader;

  /**
   * Set when a socket connects and set to -1 by disconnect. A process connection leaves it
   * untouched.
   */
  public int connectedPort;

  /**
   * Uses socket mode, so a failed connection is reported rather than falling back to a process.
   */
  public EngineClient() {
    this(MODE_SOCKET, DEFAULT_PORT, DEFAULT_HOST, null);
  }

  private EngineClient(
          int mode, int port, String host, String enginePath) {
    this.mode = mode;
    this.port = port;
    this.host = host;
    this.enginePath = enginePath;
  }

  /**
   * True while either channel is held; disconnect uses it to skip everything on an unconnected
   * client.
   */
  public boolean isRunning() {
    return (socket != null || engineProcess != null);
  }

  public boolean hasSocket() {
    return socket != null;
  }

  private void setWriter(OutputStream os) {
    writer = new BufferedWriter(new OutputStreamWriter(os));
  }

  private void setReader(InputStream is) {
    reader = new ResponseReader(is);
  }

  /**
   * Launches enginePath with no arguments and attaches the writer and reader to the process's
   * input and output streams. A launch failure is rethrown as a ModelException.
   */
  private void startProcess() throws ModelException {
    try {
      String[] cmd = new String[] { enginePath };
      engineProcess = Runtime.getRuntime().exec(cmd);
      setWriter(engineProcess.getOutputStream());
      setReader(engineProcess.getInputStream());
    } catch (IOException e) {
      throw new ModelException(e.getMessage());
    }
  }

  private void connectSocket() throws ModelException {
    try {
      socket = new Socket(host, port);
      connectedPort = port;
      setWriter(socket.getOutputStream());
      setReader(socket.getInputStream());
    } catch (IOException e) {
      // Only MODE_AUTO reaches the fallback, since MODE_PROCESS never calls connectSocket.
      if (mode == MODE_SOCKET) {
        throw new ModelException(e.getMessage());
      }
      startProcess();      
    }
  }

  /**
   * Must run before any request, because the writer and reader exist only once a channel opens.
   * Reading the first OK here keeps later replies aligned with their commands.
   */
  public synchronized void connect() throws ModelException, IOException {       
    
    if (mode != MODE_PROCESS) {
      connectSocket();
    } else {
      startProcess();
    }
    
    readResponse();
  }

  public synchronized void disconnect() {
    try {
      if (!isRunning()) {
        return;
      }

      // quit is sent before anything is closed. If sending or flushing fails, the catch falls back
      // to closeQuietly.
      send("quit");
      flush();

      connectedPort = -1;
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException ignored) {}
        socket = null;
      }
      if (engineProcess == null) {
        return;
      }

      // The monitor is locked before the helper thread starts, and the thread needs that lock to
      // notify. Its notify therefore cannot fire before wait releases the lock. The process gets
      // at most 2000 ms to exit and is destroyed either way.
      final Object monitor = new Object();
      synchronized (monitor) {
        Thread waitThread = new Thread() {
          @Override
          public void run() {
            try {
              engineProcess.waitFor();
            } catch (InterruptedException ignored) {}
            synchronized (monitor) {
              monitor.notify();
            }
          }
        };
        waitThread.start();
        try {
          monitor.wait(2000);
        } catch (InterruptedException ignored) {}
        engineProcess.destroy();
        engineProcess = null;
      }
    } catch (IOException e) {

      closeQuietly();

    }
  }

  /**
   * Closes the socket and destroys the process without sending quit or waiting. It is not
   * synchronized, so another thread can call it while a request is blocked.
   */
  public void closeQuietly() {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException ignored) {}
      socket = null;
    }
    if (engineProcess != null) {
      engineProcess.destroy();
      engineProcess = null;
    }
  }


  /**
   * Each message is one line, and nothing reaches the engine until flush.
   */
  private void send(String msg) throws IOException {
    writer.write(msg);
    writer.write('\n');
  }

  private void flush() throws IOException {
    writer.flush();
  }

  private synchronized void readResponse() throws IOException, ModelException {
    reader.readOk();
  }


  public synchronized String getVersion() throws IOException, ModelException {
    send("version");
    flush();
    return reader.readString();
  }

  public synchronized String getOptions() throws ModelException, IOException {
    send("getOptionsInfo");
    flush();
    return reader.readString();
  }

  /**
   * The options text is followed by a "." terminator line, and the engine must answer OK.
   */
  public synchronized void setOptions(String options)
          throws ModelException, IOException {
    send("setOptions");
    send(options);
    send(".");
    flush();
    reader.readOk();
  }


  public synchronized Snapshot getInitialState(ClockSystem system)
          throws ModelException, IOException {
    send("getInitialState");
    flush();
    return reader.readInitialState(system);
  }

  /**
   * The state goes as its serialized text on the line after the command, and the reply is parsed
   * against system.
   */
  public synchronized Vector getTransitions(
          ClockSystem system, Snapshot state) throws ModelException, IOException {
    send("getTransitions");
    send(state.serialize());
    flush();
    return reader.readTransitions(system);
  }


  /**
   * Sends the document as XML followed by a "." terminator line, collects reported errors into
   * errors, then reads a flag. Only the value 1 means a parsed system follows; any other value
   * returns null. Exceptions other than ModelException and IOException are wrapped as
   * ModelException.
   */
  public synchronized ClockSystem syntaxCheck(Document doc, Vector errors) throws ModelException, IOException {
    try {
    	send("syntaxCheck");
    	doc.writeXml(new XmlWriter(writer));
    	send("\n");
    	send(".");
    	flush();

    	reader.readErrors(errors);
    	if (reader.readInt() != 1) {
    		return null;
    	}
    	return reader.readSystem(doc);
	} catch (ModelException e) {
		throw e;
	} catch (IOException e) {
		throw e;
	} catch (Exception e) {
		throw new ModelException(e.toString());
	}
  }

  /**
   * Same exchange as syntaxCheck, under the newXMLSystem2 command.
   */
  public synchronized ClockSystem newXmlSystem(Document doc, Vector errors)
          throws ModelException, IOException {
    try {
      send("newXMLSystem2");
      doc.writeXml(new XmlWriter(writer));
      send("\n");
      send(".");
      flush();

      reader.readErrors(errors);
      if (reader.readInt() != 1) {
            return null;
      }
      return reader.readSystem(doc);
    } catch (ModelException e) {
      throw e;
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new ModelException(e.toString());
    }
  }

  /**
   * Sends the query, then reads the result character, a trace length and a loop start. A negative
   * length means no trace. Otherwise one initial state is followed by that many pairs of edges and
   * state, so a length of 2 yields 3 transitions, the first with no source and no edges. The trace
   * reaches task before the end marker is read.
   */
  public synchronized char modelCheck(ClockSystem system, String query,
                                      VerifyTask task)
          throws ModelException, IOException {
    send("modelCheck");
    send(query);
    send(".");
    flush();
    char result = reader.readChar();

    int traceLength = reader.readInt();
    int loopStart = reader.readInt();

    if (traceLength >= 0) {
      task.startProgress(traceLength);
      Vector transitions = new Vector();

      Snapshot prev = reader.readState(system);
      transitions.add(new Transition(null, null, prev));

      for (int i = 0; i < traceLength; i++) {
        Edge[] edges = reader.readEdges(system);
        Snapshot next = reader.readState(system);
        transitions.add(new Transition(prev, edges, next));
        prev = next;
        task.setProgress(i);
      }
      task.showTrace(transitions, loopStart);
      reader.readEnd();
    }

    return result;
  }

}
