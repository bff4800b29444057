package unnamed;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import com.talvitec.gui.Main;

/** Test helpers: running on the event thread, and answering the program's dialogs. */
final class Gui
{
  static <T> T call(Callable<T> c) throws Exception
  {
    if (EventQueue.isDispatchThread()) return c.call();
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> error = new AtomicReference<>();
    EventQueue.invokeAndWait(() -> {
      try {
        result.set(c.call());
      } catch (Exception e) {
        error.set(e);
      }
    });
    if (error.get() != null) throw error.get();
    return result.get();
  }

  static void run(Runnable r) throws Exception
  {
    call(() -> { r.run(); return null; });
  }

  /** Waits until queued work of the event thread and the engine thread is done. */
  static void settle(MainWindow w) throws Exception
  {
    for (int i = 0; i < 3; i++) {
      w.executor.submit(() -> { }).get();
      run(() -> { });
    }
  }

  /** A main window with the bundled default system, as Main builds it. */
  static MainWindow start() throws Exception
  {
    return call(() -> {
      // dialogs left by an earlier test's engine thread
      for (Window old : Window.getWindows()) if (old instanceof JDialog) old.dispose();
      MainWindow w = new MainWindow();
      Main.infoError.owner = Main.choiceError.owner = Main.warning.owner = Main.internalError.owner = w;
      w.newSystem();
      w.setSize(1000, 750);
      w.setVisible(true);
      return w;
    });
  }

  /** Opens the project on the event thread, as Open Project does, and waits for its upload. */
  static void load(MainWindow w, File f) throws Exception
  {
    call(() -> {
      w.loadSystem(f.toURI().toURL());
      return null;
    });
    settle(w);
  }

  /** Closes the engine between requests, then the window. */
  static void close(MainWindow w) throws Exception
  {
    settle(w);
    synchronized (w.engine) {
      w.engine.closeQuietly();
    }
    settle(w);
    run(w::dispose);
  }

  static Component find(Container c, Class type, String text)
  {
    for (Component k : c.getComponents()) {
      if (type.isInstance(k) && (text == null || k instanceof AbstractButton && text.equals(((AbstractButton)k).getText()))) return k;
      if (k instanceof Container) {
        Component f = find((Container)k, type, text);
        if (f != null) return f;
      }
    }
    return null;
  }

  /** The next visible dialog holding a component of the type (and button text). */
  static Component await(Class type, String text) throws Exception
  {
    for (int i = 0; i < 200; i++) {
      Component found = call(() -> {
        for (Window w : Window.getWindows()) {
          if (w instanceof JDialog && w.isShowing()) {
            Component k = find((Container)w, type, text);
            if (k != null) return k;
          }
        }
        return null;
      });
      if (found != null) return found;
      Thread.sleep(50);
    }
    fail("No dialog with " + type.getSimpleName() + " " + text);
    return null;
  }

  /** A step that may throw, for a helper thread. */
  interface Step { void run() throws Exception; }

  /** Runs the step on a helper thread, for what waits on a modal dialog. */
  static Thread helper(Step step)
  {
    Thread t = new Thread(() -> {
      try {
        step.run();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    t.start();
    return t;
  }

  /** Clicks the button with this text in the next dialog, from a helper thread. */
  static Thread answer(String button)
  {
    return helper(() -> {
      AbstractButton b = (AbstractButton)await(AbstractButton.class, button);
      EventQueue.invokeLater(b::doClick);
    });
  }

  /** Ticks the box of that name in the next checkbox dialog and presses OK, from a helper thread. */
  static Thread tick(String name)
  {
    return helper(() -> {
      run(((javax.swing.JCheckBox)await(javax.swing.JCheckBox.class, name))::doClick);
      answer("OK").join();
    });
  }

  /** Chooses the file in the next file dialog, from a helper thread. */
  static Thread choose(File file)
  {
    return helper(() -> {
      JFileChooser fc = (JFileChooser)await(JFileChooser.class, null);
      EventQueue.invokeLater(() -> {
        fc.setSelectedFile(file);
        fc.approveSelection();
      });
    });
  }

  /** Runs the window's action of that key, as its menu item does. */
  static void act(MainWindow w, String key) throws Exception
  {
    run(() -> MainWindow.getActionNamed(w, key).actionPerformed(new java.awt.event.ActionEvent(w, 0, key)));
  }

  /** Runs the action later on the event thread, for actions that show a modal dialog. */
  static void actLater(MainWindow w, String key)
  {
    EventQueue.invokeLater(() -> MainWindow.getActionNamed(w, key).actionPerformed(new java.awt.event.ActionEvent(w, 0, key)));
  }

  /** The text of a dialog's message that is shown now, closed with OK. */
  static String message() throws Exception
  {
    javax.swing.JOptionPane p = (javax.swing.JOptionPane)await(javax.swing.JOptionPane.class, null);
    String m = String.valueOf(p.getMessage());
    answer("OK").join();
    return m;
  }

  /** A private field's value. */
  static Object field(Object o, String name) throws Exception
  {
    java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /** The document shown in the editor. */
  static Document system(MainWindow w) throws Exception
  {
    return (Document)((ModelHolder)field(w, "systemHolder")).value;
  }

  /** The system as XML text. */
  static String xml(Document d) throws Exception
  {
    java.io.StringWriter s = new java.io.StringWriter();
    d.write(new XmlWriter(s));
    return s.toString();
  }

  static File temp(String name) throws Exception
  {
    File d = java.nio.file.Files.createTempDirectory("talvitec").toFile();
    return new File(d, name);
  }
}
