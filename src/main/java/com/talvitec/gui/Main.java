package com.talvitec.gui;

import com.talvitec.util.error.ChoiceError;
import com.talvitec.util.error.InfoError;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.JOptionPane;

import unnamed.MainWindow;
import unnamed.ModelLoader;

/**
 * Starts the program: builds the main window on the event thread, or with "-eps file template"
 * writes one template of a system file as EPS to standard output.
 */
public final class Main
{
  private static final Properties resources = new Properties();

  static {
    try (InputStream in = ClassLoader.getSystemResourceAsStream("com/talvitec/resource/talvitec.properties")) {
      resources.load(in);
    } catch (IOException e) {
      System.err.println("Resources not found: " + e);
    }
  }

  // Reporters; their owner is set to the main window once it exists.
  public static InfoError infoError = new InfoError(null, "Error");
  public static ChoiceError choiceError = new ChoiceError(null, "Question");
  public static InfoError warning = new InfoError(null, "Warning");
  public static InfoError internalError = new InfoError(null, "Internal Error");

  // This build is the full version.
  public static boolean demo = false;
  public static boolean antialias = true;

  // Engine settings, from talvitec.* system properties.
  public static String enginePath = System.getProperty("talvitec.enginePath", "stubs/engine/");
  public static String engineName = System.getProperty("talvitec.engineName", "engine");
  public static String serverHost = System.getProperty("talvitec.serverHost", "localhost");
  public static int serverPort = Integer.getInteger("talvitec.serverPort", 2350);
  public static boolean nativeOnly = Boolean.getBoolean("talvitec.nativeOnly");
  public static boolean serverOnly = Boolean.getBoolean("talvitec.serverOnly");

  public static String getString(String key) {
    return resources.getProperty(key);
  }

  public static URL getResourceUrl(String key) {
    String path = getString(key);
    return path == null ? null : ClassLoader.getSystemResource(path);
  }

  public static String getVersion() {
    return getString("version");
  }

  public static void showMessage(String message) {
    JOptionPane.showMessageDialog(infoError.owner, message);
  }

  /** Shows the resource text under key as a message of the given JOptionPane type. */
  public static void showNotice(Component owner, String key, int type) {
    JOptionPane.showMessageDialog(owner, getString(key), "Notice", type);
  }

  public static void main(String[] args) throws Exception {
    if (args.length == 3 && args[0].equals("-eps")) {
      new ModelLoader().exportEps(new File(args[1]).toURI().toURL(), args[2]);
      System.out.flush();
      return;
    }
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        MainWindow window = new MainWindow();
        infoError.owner = choiceError.owner = warning.owner = internalError.owner = window;
        window.newSystem();
        window.setSize(1000, 750);
        window.setVisible(true);
      }
    });
  }
}
