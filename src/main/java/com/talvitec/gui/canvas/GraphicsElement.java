/*
 * Holds the colours and radii that the canvas renderers draw with as public static fields with
 * their defaults. The static block then replaces them with any values stored under "graphics", and
 * cleanup writes the current values back. Changes made to the fields while running are therefore
 * kept only if cleanup is called.
 */
package com.talvitec.gui.canvas;

import java.awt.Color;

import unnamed.ColorPreferences;

/**
 * Colours and sizes of the drawings, loaded from the preferences under "graphics" and saved back
 * by cleanup().
 */
public final class GraphicsElement
{
  public static int NAIL_RADIUS = 3;
  public static int LOCATION_RADIUS = 10;
  public static Color NAIL_FILL_COL = Color.white;
  public static Color NAIL_COL = Color.black;
  public static Color PROCESS_FILL_COL = Color.white;
  public static Color AREA_SELECT_COL = new Color(49, 101, 255);
  public static Color SELECTED_COL = new Color(130, 170, 255);
  public static Color HIGHLIGHT_COL = Color.red;
  public static Color LOCATION_COL = new Color(0, 0, 128);
  public static Color LOCATION_FILL_COL = new Color(210, 220, 255);
  public static Color EDGE_COL = Color.black;
  public static Color NAME_COL = new Color(128, 0, 128);
  public static Color INVARIANT_COL = new Color(128, 0, 0);
  public static Color SELECT_COL = new Color(200, 150, 0);
  public static Color GUARD_COL = new Color(0, 128, 0);
  public static Color SYNC_COL = new Color(0, 128, 128);
  public static Color ASSIGNMENT_COL = new Color(0, 0, 200);
  public static Color ERROR_COL = Color.red;

  static {
    // Runs once when the class is initialised, after the field initialisers above, so stored
    // preferences override the defaults.
    ColorPreferences.loadFields(GraphicsElement.class, "graphics");
  }

  public static void cleanup()
  {
    ColorPreferences.saveFields(GraphicsElement.class, "graphics");
  }
}
