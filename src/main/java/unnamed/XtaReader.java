/*
 * Parses the textual system format by hand with one cursor, pos, over the whole text. Each process
 * keyword at top level starts a template whose name, parameters, local declarations and body are
 * cut out by position. The body's states, init and transitions are then read token by token
 * through peek, expect and word, which skip whitespace and comments first. Text before the first
 * process is the global declaration, and text after the last is split at the system line into
 * instantiations and system.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a system in the textual format (.xta, and the old .ta): global declarations, processes
 * with their states, init and transitions, then the instantiations and the system line.
 * Locations get a default grid layout.
 */
public final class XtaReader
{
  private final String text;
  private int pos;

  public XtaReader(InputStream is) throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // The whole stream is read into memory and decoded as UTF-8, since the parser moves around by
    // character index.
    is.transferTo(b);
    text = b.toString("UTF-8");
  }

  public final Document parse(Element factory) throws ModelException
  {
    Document doc = new Document((LayoutSettings)factory);
    int start = 0;
    // start moves past each process body, so the next search never finds a keyword inside one
    // already read.
    for (int p; (p = findTop("process", start)) >= 0;) {
      if (doc.first == null) doc.setValue("declaration", text.substring(0, p).trim());
      pos = p + "process".length();
      Template t = new Template();
      doc.append(t);
      t.setValue("name", word());
      expect("(");
      // Parameters run up to the first closing parenthesis after the name.
      int close = text.indexOf(')', pos);
      t.setValue("parameter", text.substring(pos, close).trim());
      pos = close + 1;
      expect("{");
      // body is just after the opening brace, and match from that brace gives its closing brace as
      // end.
      int body = pos, end = match(body - 1);
      // Depth is counted from body, so depth 0 is the top level inside the process braces, and a
      // state word nested in a block of the local declarations is not taken. The text in front of
      // it is the template's declaration.
      int state = findTop("state", body);
      if (state < 0 || state > end) throw new ModelException("Missing state list in process " + t.text("name"));
      t.setValue("declaration", text.substring(body, state).trim());
      pos = state + "state".length();
      process(t);
      start = end + 1;
    }
    String rest = text.substring(start);
    Matcher m = Pattern.compile("(?m)^[ \\t]*system\\b").matcher(rest);
    // The system part starts at the line of the first system word at a line start, together with
    // any comment lines right above it.
    int split = m.find() ? lineStart(rest, m.start()) : rest.length();
    // With no process at all, everything before that line is the global declaration and the
    // instantiation stays empty.
    if (doc.first == null) {
      doc.setValue("declaration", rest.substring(0, split).trim());
      rest = rest.substring(split);
      split = 0;
    }
    doc.setValue("instantiation", rest.substring(0, split).trim());
    doc.setValue("system", rest.substring(split).trim());
    return doc;
  }

  private void process(Template t) throws ModelException
  {
    Map byName = new HashMap();
    int i = 0;
    do {
      ProcessHighlight l = new ProcessHighlight();
      t.append(l);
      String name = word();
      // Names beginning with _id are how XtaWriter writes unnamed locations, so they are used only
      // for lookup.
      if (!name.startsWith("_id")) l.setValue("name", name);
      // Four locations per row, 150 apart: the sixth state (i = 5) is placed at x 150, y 150.
      l.setValue("x", 150 * (i % 4));
      l.setValue("y", 150 * (i++ / 4));
      if (peek("{")) l.setValue("invariant", block());
      byName.put(name, l);
    } while (peek(","));
    expect(";");
    while (peek("commit") || peek("urgent")) skipTo(';');
    if (peek("init")) {
      Element init = (Element)byName.get(word());
      if (init == null) throw new ModelException("Unknown initial state in process " + t.text("name"));
      init.setValue("init", Boolean.TRUE);
      expect(";");
    }
    if (peek("trans")) {
      Element from = null;
      do {
        EdgeEvent e = new EdgeEvent();
        // An edge written as -> target reuses the source of the edge before it.
        if (!peek("->")) {
          from = (Element)byName.get(word());
          expect("->");
        }
        e.source = from;
        e.target = (Element)byName.get(word());
        if (e.source == null || e.target == null) throw new ModelException("Unknown state in a transition of " + t.text("name"));
        expect("{");
        int end = match(pos - 1);
        while (true) {
          skipSpace();
          if (pos >= end) break;
          String key = word();
          int semi = text.indexOf(';', pos);
          // Each entry is a key and a value up to the next semicolon, or up to the closing brace
          // for a last entry without one. "guard x > 2; sync go!" gives guard "x > 2" and
          // synchronisation "go!", with assign likewise stored as assignment.
          String value = text.substring(pos, semi < 0 || semi > end ? end : semi).trim();
          pos = semi < 0 || semi > end ? end : semi + 1;
          e.setValue(key.equals("sync") ? "synchronisation" : key.equals("assign") ? "assignment" : key, value);
        }
        pos = end + 1;
        t.append(e);
      } while (peek(","));
      expect(";");
    }
    skipSpace();
    expect("}");
  }

  /** Position of the keyword at brace depth 0, outside comments, from start; -1 if none. */
  private int findTop(String word, int start)
  {
    int depth = 0;
    for (int i = start; i < text.length(); i++) {
      char c = text.charAt(i);
      if (text.startsWith("//", i)) {
        i = text.indexOf('\n', i);
        if (i < 0) return -1;
      } else if (text.startsWith("/*", i)) {
        i = text.indexOf("*/", i);
        if (i < 0) return -1;
      } else if (c == '{') depth++;
      else if (c == '}') depth--;
      else if (depth == 0 && text.startsWith(word, i) && (i == 0 || !Character.isJavaIdentifierPart(text.charAt(i - 1)))
               && (i + word.length() >= text.length() || !Character.isJavaIdentifierPart(text.charAt(i + word.length())))) return i;
    }
    return -1;
  }

  /** Start of the line holding position p, with the comment lines right above it. */
  private static int lineStart(String s, int p)
  {
    // l is the start of p's line; each step takes the line above and keeps it only if it begins
    // with //. For "a;\n// go\nsystem P;" with p at system, the result is the start of "// go".
    int l = s.lastIndexOf('\n', p - 1) + 1;
    while (l > 0) {
      int prev = s.lastIndexOf('\n', l - 2) + 1;
      if (!s.substring(prev, l).trim().startsWith("//")) break;
      l = prev;
    }
    return l;
  }

  private int match(int open)
  {
    // open must point at the opening brace; braces in comments are counted too, and an unclosed
    // block returns the text length.
    int depth = 0;
    for (int i = open; i < text.length(); i++) {
      if (text.charAt(i) == '{') depth++;
      if (text.charAt(i) == '}' && --depth == 0) return i;
    }
    return text.length();
  }

  private String block() throws ModelException
  {
    int end = match(pos - 1);
    String s = text.substring(pos, end).trim();
    pos = end + 1;
    return s;
  }

  private void skipSpace()
  {
    while (pos < text.length()) {
      if (Character.isWhitespace(text.charAt(pos))) pos++;
      else if (text.startsWith("//", pos)) pos = text.indexOf('\n', pos) < 0 ? text.length() : text.indexOf('\n', pos);
      else if (text.startsWith("/*", pos)) pos = text.indexOf("*/", pos) + 2;
      else break;
    }
  }

  private boolean peek(String token)
  {
    skipSpace();
    if (!text.startsWith(token, pos)) return false;
    pos += token.length();
    return true;
  }

  private void expect(String token) throws ModelException
  {
    // The reported position is where the cursor stands after skipping whitespace and comments.
    if (!peek(token)) throw new ModelException("Syntax error: '" + token + "' expected at character " + pos);
  }

  private void skipTo(char c) { pos = text.indexOf(c, pos) + 1; }

  private String word() throws ModelException
  {
    skipSpace();
    int s = pos;
    while (pos < text.length() && Character.isJavaIdentifierPart(text.charAt(pos))) pos++;
    if (s == pos) throw new ModelException("Syntax error: name expected at character " + pos);
    return text.substring(s, pos);
  }
}
