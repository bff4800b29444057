/*
 * Keeps GUI settings in the Java Preferences store by reflecting over the public static fields of
 * a given class. It also converts colors to and from text for that store. A table built once from
 * the Color constants lets formatColor write known colors by name and lets parseColor read those
 * names back. Every other color travels as hexadecimal RGB. loadFields and saveFields build keys
 * the same way, so a value written by one is found by the other.
 */
package unnamed;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

public abstract class ColorPreferences {

  // Maps color names to colors, and hexadecimal RGB strings to color names
  private static final Map colorsByName = new HashMap();

  static {
    try {
      // Every public field declared as Color is entered, such as both red and RED. When several
      // names share one RGB value, the hex key keeps whichever name was put last. A reflection
      // failure only leaves the table partial, so affected colors format as hex.
      Field[] fields = Class.forName("java.awt.Color").getFields();
      for (int i = 0, l = fields.length; i < l; i++) {
        Field f = fields[i];
        if (f.getType().getName().equals("java.awt.Color")) {
          try {
            Color c = (Color) f.get(null);
            String name = f.getName();
            colorsByName.put(name, c);
            // Masking drops alpha and toHexString drops leading zeros, so blue is keyed as "ff"
            // and black as "0".
            colorsByName.put(Integer.toHexString(c.getRGB() & 0xffffff), name);
          } catch (Exception ignored) {
          }
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Values are stored under the user preferences node /com/talvitec/gui.
   */
  private static Preferences prefs = Preferences.userRoot().node("/com/talvitec/gui");

  /**
   * Overwrites each public static non-final field of clazz whose type is boolean, int, float,
   * double, Color or String with the value stored under baseKey + '.' + field name. The field's
   * current value is the default, so a missing key leaves the field unchanged. For example,
   * baseKey "grid" and field size give the key "grid.size". A field that fails to read or convert
   * is skipped silently, and the remaining fields still load.
   */
  public static void loadFields(Class clazz, String baseKey) {
    Field[] fields = clazz.getFields();
    for (int i = 0, len = fields.length; i < len; i++) {
      Field f = fields[i];
      String type = f.getType().getName();
      int mod = f.getModifiers();
      if (Modifier.isFinal(mod)
          || !Modifier.isPublic(mod)
          || !Modifier.isStatic(mod)) {
        // Only fields settable without an instance are handled: final fields cannot be assigned,
        // and instance fields have no null target.
        continue;
      }
      try {
        String key = baseKey + '.' + f.getName();
        if (type.equals("boolean")) {
          f.setBoolean(null, prefs.getBoolean(key, f.getBoolean(null)));
        } else if (type.equals("int")) {
          f.setInt(null, prefs.getInt(key, f.getInt(null)));
        } else if (type.equals("float")) {
          f.setFloat(null, prefs.getFloat(key, f.getFloat(null)));
        } else if (type.equals("double")) {
          f.setDouble(null, prefs.getDouble(key, f.getDouble(null)));
        } else if (type.equals("java.awt.Color")) {
          Color c = (Color) f.get(null);
          // The current color, formatted, serves as the default, so a missing key round-trips
          // through formatColor and parseColor. Stored text that parseColor cannot read sets the
          // field to null.
          String s = prefs.get(key, formatColor(c));
          f.set(null, parseColor(s));
        } else if (type.equals("java.lang.String")) {
          f.set(null, prefs.get(key, (String) f.get(null)));
        }
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Writes the same field kinds under the same keys as loadFields, so a later loadFields call with
   * the same class and baseKey restores them. A null Color is stored as "black". A null String
   * makes Preferences.put throw, which the catch skips, leaving that key as it was.
   */
  public static void saveFields(Class clazz, String baseKey) {
    Field[] fields = clazz.getFields();
    for (int i = 0, len = fields.length; i < len; i++) {
      Field f = fields[i];
      String type = f.getType().getName();
      int mod = f.getModifiers();
      try {
        if (Modifier.isFinal(mod) || !Modifier.isPublic(mod)
                || !Modifier.isStatic(mod)) {
          continue;
        }
        String key = baseKey + '.' + f.getName();
        if (type.equals("boolean")) {
          prefs.putBoolean(key, f.getBoolean(null));
        } else if (type.equals("int")) {
          prefs.putInt(key, f.getInt(null));
        } else if (type.equals("float")) {
          prefs.putFloat(key, f.getFloat(null));
        } else if (type.equals("double")) {
          prefs.putDouble(key, f.getDouble(null));
        } else if (type.equals("java.awt.Color")) {
          Color c = (Color) f.get(null);
          prefs.put(key, formatColor(c));
        } else if (type.equals("java.lang.String")) {
          prefs.put(key, (String) f.get(null));
        }
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Tries the name table first, then reads the text after any '#' as hexadecimal RGB. Returns null
   * for null input or for text that is not valid hex.
   */
  public static Color parseColor(String name) {
    if (name == null) {
      return null;
    }
    // First, check if known color name
    Object color = colorsByName.get(name);
    if (color != null) {
      return (Color) color;
    }
    // May have a leading hash character
    int hash;
    // With no '#', indexOf gives -1, so substring(0) keeps the whole text. A lone "#" is left as
    // is, fails to parse and gives null.
    if ((hash = name.indexOf('#')) + 1 < name.length()) {
      name = name.substring(hash + 1);
    }
    // Parse as hexadecimal RGB
    try {
      return new Color(Integer.parseInt(name, 16));
    } catch (Exception e) {
      return null;
    }
  }

  public static String formatColor(Color color) {
    if (color == null) {
      return "black";
    } else {
      // Alpha is dropped and leading zeros vanish. Named colours such as blue give their name;
      // others get a '#' prefix, so dark blue gives "#80", which parses back to 0x000080.
      String hex = Integer.toHexString(color.getRGB() & 0xffffff);
      Object name = colorsByName.get(hex);
      return (name == null ? '#' + hex : name.toString());
    }
  }

}
