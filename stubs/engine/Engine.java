// Stand-in for the verification engine, which is a separate server program that can't be had
// here. It speaks the line protocol of EngineClient/ResponseReader: on stdin/stdout, or on a
// loopback port given as its argument. It reads the system XML that XmlWriter writes, checks its
// syntax, computes states (locations, integers, a clock zone as a difference-bound matrix) and
// successors, and checks E<> and A[] queries by a search of the reachable zones.

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Engine
{
  public static void main(String[] args) throws Exception
  {
    if (args.length == 0) {
      new Session(java.lang.System.in, java.lang.System.out).run();
      return;
    }
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
    while (true) {
      final Socket s = server.accept();
      new Thread(() -> {
        try (s) {
          new Session(s.getInputStream(), s.getOutputStream()).run();
        } catch (IOException e) {
          // the client went away
        }
      }).start();
    }
  }

  static final int INF = Integer.MAX_VALUE, LE_ZERO = 1;
  static final int STATE_LIMIT = 200000;

  /** Bound encoding: constant shifted left, bit 0 set for <=. */
  static int enc(int c, boolean le) { return (c << 1) | (le ? 1 : 0); }

  static int add(int a, int b) { return a == INF || b == INF ? INF : ((a & ~1) + (b & ~1)) | (a & b & 1); }

  /** A syntax error at a text's offsets. */
  static final class Err extends Exception
  {
    final int start, end;

    Err(String message, int start, int end)
    {
      super(message);
      this.start = start;
      this.end = end;
    }
  }

  // ---------------------------------------------------------------- lexer and expressions

  static final class Tok
  {
    final String text;
    final int start, end;
    final boolean number, name;

    Tok(String text, int start, int end, boolean number, boolean name)
    {
      this.text = text;
      this.start = start;
      this.end = end;
      this.number = number;
      this.name = name;
    }
  }

  static final String[] OPS = { "E<>", "A[]", "A<>", "E[]", "-->", "&&", "||", "==", "!=", "<=", ">=", ":=", "++", "--", "+=", "-=",
                                "->", "<", ">", "+", "-", "*", "/", "%", "!", "?", "(", ")", ",", ";", "=", "[", "]", ".", "{", "}", ":" };

  static List<Tok> lex(String s) throws Err
  {
    List<Tok> out = new ArrayList<>();
    int i = 0;
    while (i < s.length()) {
      char c = s.charAt(i);
      if (Character.isWhitespace(c)) { i++; continue; }
      if (s.startsWith("//", i)) { int e = s.indexOf('\n', i); i = e < 0 ? s.length() : e; continue; }
      if (s.startsWith("/*", i)) { int e = s.indexOf("*/", i); if (e < 0) throw new Err("Unterminated comment", i, s.length()); i = e + 2; continue; }
      int st = i;
      if (Character.isDigit(c)) {
        while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
        out.add(new Tok(s.substring(st, i), st, i, true, false));
      } else if (Character.isJavaIdentifierStart(c)) {
        while (i < s.length() && Character.isJavaIdentifierPart(s.charAt(i))) i++;
        out.add(new Tok(s.substring(st, i), st, i, false, true));
      } else {
        String op = null;
        for (String o : OPS) if (s.startsWith(o, i)) { op = o; break; }
        if (op == null) throw new Err("Unexpected character '" + c + "'", i, i + 1);
        i += op.length();
        out.add(new Tok(op, st, i, false, false));
      }
    }
    return out;
  }

  static final int NUM = 0, VAR = 1, CLOCK = 2, LOC = 3, DEADLOCK = 4, NEG = 5, NOT = 6, BIN = 7;

  static final class Ex
  {
    int kind, value, proc;
    String op;
    Ex a, b;
    int start, end;
  }

  /** A name's meaning: a clock, an integer variable, a constant or a channel. */
  static final class Sym
  {
    final char type; // c clock, i int, k const, h chan
    final int index;

    Sym(char type, int index)
    {
      this.type = type;
      this.index = index;
    }
  }

  /** Recursive descent over tokens, names resolved in a scope. */
  static final class Parser
  {
    final List<Tok> toks;
    final Map<String, Sym> scope;
    final Net sys; // for Proc.loc in queries, else null
    int p;

    Parser(String text, Map<String, Sym> scope, Net sys) throws Err
    {
      toks = lex(text);
      this.scope = scope;
      this.sys = sys;
    }

    boolean at(String t) { return p < toks.size() && toks.get(p).text.equals(t); }

    boolean eat(String t) { if (at(t)) { p++; return true; } return false; }

    Tok next() throws Err
    {
      if (p >= toks.size()) throw new Err("Unexpected end of text", end(), end());
      return toks.get(p++);
    }

    int end() { return toks.isEmpty() ? 0 : toks.get(toks.size() - 1).end; }

    Err error(String m)
    {
      Tok t = p < toks.size() ? toks.get(p) : null;
      return t == null ? new Err(m, end(), end()) : new Err(m, t.start, t.end);
    }

    void expect(String t) throws Err { if (!eat(t)) throw error("'" + t + "' expected"); }

    boolean done() { return p >= toks.size(); }

    Ex bin(String op, Ex a, Ex b)
    {
      Ex e = new Ex();
      e.kind = BIN;
      e.op = op;
      e.a = a;
      e.b = b;
      e.start = a.start;
      e.end = b.end;
      return e;
    }

    Ex expr() throws Err
    {
      Ex e = or();
      while (eat("imply")) e = bin("imply", e, or());
      return e;
    }

    Ex or() throws Err
    {
      Ex e = and();
      while (at("||") || at("or")) { p++; e = bin("||", e, and()); }
      return e;
    }

    Ex and() throws Err
    {
      Ex e = not();
      while (at("&&") || at("and")) { p++; e = bin("&&", e, not()); }
      return e;
    }

    Ex not() throws Err
    {
      if (at("not")) {
        int s = toks.get(p++).start;
        Ex e = new Ex();
        e.kind = NOT;
        e.a = not();
        e.start = s;
        e.end = e.a.end;
        return e;
      }
      return cmp();
    }

    Ex cmp() throws Err
    {
      Ex e = sum();
      for (String op : new String[] { "<=", ">=", "==", "!=", "<", ">" }) {
        if (eat(op)) return bin(op, e, sum());
      }
      return e;
    }

    Ex sum() throws Err
    {
      Ex e = prod();
      while (at("+") || at("-")) e = bin(next().text, e, prod());
      return e;
    }

    Ex prod() throws Err
    {
      Ex e = unary();
      while (at("*") || at("/") || at("%")) e = bin(next().text, e, unary());
      return e;
    }

    Ex unary() throws Err
    {
      if (at("-") || at("!")) {
        Tok t = next();
        Ex e = new Ex();
        e.kind = t.text.equals("-") ? NEG : NOT;
        e.a = unary();
        e.start = t.start;
        e.end = e.a.end;
        return e;
      }
      return primary();
    }

    Ex primary() throws Err
    {
      if (eat("(")) {
        Ex e = expr();
        expect(")");
        return e;
      }
      if (done()) throw error("Expression expected");
      Tok t = next();
      Ex e = new Ex();
      e.start = t.start;
      e.end = t.end;
      if (t.number) {
        e.kind = NUM;
        e.value = Integer.parseInt(t.text);
      } else if (t.text.equals("true") || t.text.equals("false")) {
        e.kind = NUM;
        e.value = t.text.equals("true") ? 1 : 0;
      } else if (t.text.equals("deadlock") && sys != null) {
        e.kind = DEADLOCK;
      } else if (t.name && sys != null && at(".")) {
        p++;
        Tok l = next();
        e.end = l.end;
        e.kind = LOC;
        e.proc = sys.procIndex(t.text);
        if (e.proc < 0) throw new Err("Unknown process '" + t.text + "'", t.start, t.end);
        e.value = sys.procs.get(e.proc).locIndex(l.text);
        if (e.value < 0 && (e.value = sys.vars.indexOf(t.text + "." + l.text)) >= 0) e.kind = VAR;
        if (e.value < 0) throw new Err("Unknown location or variable '" + l.text + "'", l.start, l.end);
      } else if (t.name) {
        Sym s = scope.get(t.text);
        if (s == null || s.type == 'h') throw new Err((s == null ? "Unknown name '" : "Channel used as a value: '") + t.text + "'", t.start, t.end);
        if (s.type == 'c' && sys != null) throw new Err("Clocks are not supported in queries by the stand-in", t.start, t.end);
        e.kind = s.type == 'c' ? CLOCK : s.type == 'k' ? NUM : VAR;
        e.value = s.index;
      } else {
        throw new Err("Unexpected '" + t.text + "'", t.start, t.end);
      }
      return e;
    }
  }

  static boolean hasClock(Ex e) { return e != null && (e.kind == CLOCK || hasClock(e.a) || hasClock(e.b)); }

  static int eval(Ex e, int[] v, State s, Net sys)
  {
    switch (e.kind) {
      case NUM: return e.value;
      case VAR: return v[e.value];
      case LOC: return s.locs[e.proc] == e.value ? 1 : 0;
      case DEADLOCK: return sys.transitions(s).stream().noneMatch(t -> t.target != null) ? 1 : 0;
      case NEG: return -eval(e.a, v, s, sys);
      case NOT: return eval(e.a, v, s, sys) == 0 ? 1 : 0;
      default:
    }
    int a = eval(e.a, v, s, sys);
    switch (e.op) {
      case "&&": return a != 0 && eval(e.b, v, s, sys) != 0 ? 1 : 0;
      case "||": return a != 0 || eval(e.b, v, s, sys) != 0 ? 1 : 0;
      case "imply": return a == 0 || eval(e.b, v, s, sys) != 0 ? 1 : 0;
      default:
    }
    int b = eval(e.b, v, s, sys);
    switch (e.op) {
      case "+": return a + b;
      case "-": return a - b;
      case "*": return a * b;
      case "/": return b == 0 ? 0 : a / b;
      case "%": return b == 0 ? 0 : a % b;
      case "<": return a < b ? 1 : 0;
      case "<=": return a <= b ? 1 : 0;
      case ">": return a > b ? 1 : 0;
      case ">=": return a >= b ? 1 : 0;
      case "==": return a == b ? 1 : 0;
      default: return a != b ? 1 : 0;
    }
  }

  /** A constant expression's value. */
  static int constant(Ex e) throws Err
  {
    if (hasVar(e)) throw new Err("Constant expression expected", e.start, e.end);
    return eval(e, new int[0], null, null);
  }

  static boolean hasVar(Ex e) { return e != null && (e.kind == VAR || e.kind == CLOCK || e.kind == LOC || e.kind == DEADLOCK || hasVar(e.a) || hasVar(e.b)); }

  // ---------------------------------------------------------------- labels

  /** A guard or invariant: clock bounds (i, j, encoded bound) and integer conditions. */
  static final class Conj
  {
    final List<int[]> bounds = new ArrayList<>();
    final List<Ex> conds = new ArrayList<>();
    int max;
  }

  static Conj conj(String text, Map<String, Sym> scope) throws Err
  {
    Conj c = new Conj();
    if (text == null || text.trim().isEmpty()) return c;
    Parser p = new Parser(text, scope, null);
    Ex e = p.expr();
    if (!p.done()) throw p.error("Unexpected text");
    atoms(e, c);
    return c;
  }

  static void atoms(Ex e, Conj c) throws Err
  {
    if (e.kind == BIN && e.op.equals("&&")) {
      atoms(e.a, c);
      atoms(e.b, c);
    } else if (!hasClock(e)) {
      c.conds.add(e);
    } else {
      if (e.kind != BIN || !Arrays.asList("<", "<=", ">", ">=", "==").contains(e.op)) {
        throw new Err("Clock constraints must be x ~ c or x - y ~ c joined by &&", e.start, e.end);
      }
      String op = e.op;
      Ex l = e.a, r = e.b;
      if (!hasClock(l)) {
        Ex t = l; l = r; r = t;
        op = op.equals("<") ? ">" : op.equals("<=") ? ">=" : op.equals(">") ? "<" : op.equals(">=") ? "<=" : op;
      }
      int x, y = 0;
      if (l.kind == CLOCK) {
        x = l.value;
      } else if (l.kind == BIN && l.op.equals("-") && l.a.kind == CLOCK && l.b.kind == CLOCK) {
        x = l.a.value;
        y = l.b.value;
      } else {
        throw new Err("Clock constraints must be x ~ c or x - y ~ c", e.start, e.end);
      }
      int k = constant(r);
      c.max = Math.max(c.max, Math.abs(k));
      if (op.equals("<") || op.equals("<=") || op.equals("==")) c.bounds.add(new int[] { x, y, enc(k, !op.equals("<")) });
      if (op.equals(">") || op.equals(">=") || op.equals("==")) c.bounds.add(new int[] { y, x, enc(-k, !op.equals(">")) });
    }
  }

  /** An update: a clock reset (clock >= 0) or an assignment to variable var. */
  static final class Upd
  {
    int clock = -1, var = -1, value;
    Ex e;
    String op;
  }

  static List<Upd> updates(String text, Map<String, Sym> scope) throws Err
  {
    List<Upd> list = new ArrayList<>();
    if (text == null || text.trim().isEmpty()) return list;
    Parser p = new Parser(text, scope, null);
    do {
      Tok t = p.next();
      Sym s = scope.get(t.text);
      if (!t.name || s == null || s.type == 'h' || s.type == 'k') throw new Err(s == null ? "Unknown name '" + t.text + "'" : "Not assignable: '" + t.text + "'", t.start, t.end);
      Upd u = new Upd();
      if (p.eat("++") || p.eat("--")) {
        u.op = p.toks.get(p.p - 1).text.equals("++") ? "+=" : "-=";
        u.e = new Ex();
        u.e.value = 1;
      } else {
        Tok op = p.next();
        if (!Arrays.asList("=", ":=", "+=", "-=").contains(op.text)) throw new Err("Assignment expected", op.start, op.end);
        u.op = op.text.equals(":=") ? "=" : op.text;
        u.e = p.or();
      }
      if (s.type == 'c') {
        if (!u.op.equals("=")) throw new Err("A clock can only be reset", t.start, t.end);
        u.clock = s.index;
        u.value = constant(u.e);
        if (u.value < 0) throw new Err("A clock cannot be negative", u.e.start, u.e.end);
      } else {
        if (hasClock(u.e)) throw new Err("Clocks cannot be assigned to integers", u.e.start, u.e.end);
        u.var = s.index;
      }
      list.add(u);
    } while (p.eat(","));
    if (!p.done()) throw p.error("Unexpected text");
    return list;
  }

  // ---------------------------------------------------------------- system

  static final class Loc
  {
    String name;
    Conj inv;
  }

  static final class Edge
  {
    int index, src, dst, chan = -1;
    boolean send;
    Conj guard;
    List<Upd> upd;
  }

  static final class Proc
  {
    String name, template;
    List<Loc> locs = new ArrayList<>();
    List<Edge> edges = new ArrayList<>();
    int init;

    int locIndex(String n)
    {
      for (int i = 0; i < locs.size(); i++) if (n.equals(locs.get(i).name)) return i;
      return -1;
    }
  }

  static final class State
  {
    final int[] locs, vars;
    final int[][] dbm;
    State parent;
    int[][] via; // edges taken from parent: {process, edge}

    State(int[] locs, int[] vars, int[][] dbm)
    {
      this.locs = locs;
      this.vars = vars;
      this.dbm = dbm;
    }

    String key() { return Arrays.toString(locs) + Arrays.toString(vars); }
  }

  /** A step: the edges taken, and the successor (null when the target violates an invariant). */
  static final class Step
  {
    final int[][] edges;
    final State target;

    Step(int[][] edges, State target)
    {
      this.edges = edges;
      this.target = target;
    }
  }

  static final class Net
  {
    final List<String> clocks = new ArrayList<>(List.of("t(0)"));
    final List<String> vars = new ArrayList<>();
    final List<int[]> ranges = new ArrayList<>();
    final List<Integer> inits = new ArrayList<>();
    final List<Proc> procs = new ArrayList<>();
    Map<String, Sym> globals;
    int max;

    int procIndex(String n)
    {
      for (int i = 0; i < procs.size(); i++) if (procs.get(i).name.equals(n)) return i;
      return -1;
    }

    int dim() { return clocks.size(); }

    State initial()
    {
      int n = dim();
      int[][] d = new int[n][n];
      for (int[] row : d) Arrays.fill(row, LE_ZERO);
      int[] locs = new int[procs.size()];
      for (int i = 0; i < locs.length; i++) locs[i] = procs.get(i).init;
      int[] v = new int[vars.size()];
      for (int i = 0; i < v.length; i++) v[i] = inits.get(i);
      return delay(new State(locs, v, d));
    }

    boolean invariantsHold(int[] locs, int[] v, int[][] d)
    {
      for (int p = 0; p < locs.length; p++) {
        Conj inv = procs.get(p).locs.get(locs[p]).inv;
        if (!holds(inv, v) || !constrain(d, inv)) return false;
      }
      return true;
    }

    State delay(State s)
    {
      for (int i = 1; i < dim(); i++) s.dbm[i][0] = INF;
      return invariantsHold(s.locs, s.vars, s.dbm) ? s : null;
    }

    boolean holds(Conj c, int[] v)
    {
      for (Ex e : c.conds) if (eval(e, v, null, this) == 0) return false;
      return true;
    }

    /** Whether the guards hold somewhere in the zone. */
    boolean enabled(State s, Edge... edges)
    {
      int[][] d = copy(s.dbm);
      for (Edge e : edges) if (!holds(e.guard, s.vars) || !constrain(d, e.guard)) return false;
      return true;
    }

    Step step(State s, int[][] taken)
    {
      int[][] d = copy(s.dbm);
      int[] v = s.vars.clone(), locs = s.locs.clone();
      for (int[] t : taken) constrain(d, procs.get(t[0]).edges.get(t[1]).guard);
      for (int[] t : taken) {
        Edge e = procs.get(t[0]).edges.get(t[1]);
        for (Upd u : e.upd) {
          if (u.clock >= 0) {
            reset(d, u.clock, u.value);
          } else {
            int x = eval(u.e, v, null, this);
            v[u.var] = u.op.equals("=") ? x : u.op.equals("+=") ? v[u.var] + x : v[u.var] - x;
            int[] r = ranges.get(u.var);
            if (v[u.var] < r[0] || v[u.var] > r[1]) return new Step(taken, null);
          }
        }
        locs[t[0]] = e.dst;
      }
      State n = new State(locs, v, d);
      if (!invariantsHold(locs, v, d)) return new Step(taken, null);
      n = delay(n);
      if (n != null) {
        n.parent = s;
        n.via = taken;
      }
      return new Step(taken, n);
    }

    List<Step> transitions(State s)
    {
      List<Step> out = new ArrayList<>();
      for (int p = 0; p < procs.size(); p++) {
        for (Edge e : procs.get(p).edges) {
          if (e.src != s.locs[p]) continue;
          if (e.chan < 0) {
            if (enabled(s, e)) out.add(step(s, new int[][] { { p, e.index } }));
          } else if (e.send) {
            for (int q = 0; q < procs.size(); q++) {
              if (q == p) continue;
              for (Edge f : procs.get(q).edges) {
                if (f.src == s.locs[q] && f.chan == e.chan && !f.send && enabled(s, e, f)) {
                  out.add(step(s, new int[][] { { p, e.index }, { q, f.index } }));
                }
              }
            }
          }
        }
      }
      return out;
    }

    static int[][] copy(int[][] d)
    {
      int[][] c = new int[d.length][];
      for (int i = 0; i < d.length; i++) c[i] = d[i].clone();
      return c;
    }

    static boolean constrain(int[][] d, Conj c)
    {
      boolean changed = false;
      for (int[] b : c.bounds) {
        if (b[2] < d[b[0]][b[1]]) {
          d[b[0]][b[1]] = b[2];
          changed = true;
        }
      }
      if (changed) close(d);
      for (int i = 0; i < d.length; i++) if (d[i][i] < LE_ZERO) return false;
      return true;
    }

    static void close(int[][] d)
    {
      int n = d.length;
      for (int k = 0; k < n; k++) {
        for (int i = 0; i < n; i++) {
          if (d[i][k] == INF) continue;
          for (int j = 0; j < n; j++) {
            int via = add(d[i][k], d[k][j]);
            if (via < d[i][j]) d[i][j] = via;
          }
        }
      }
    }

    static void reset(int[][] d, int x, int v)
    {
      for (int j = 0; j < d.length; j++) {
        d[x][j] = add(enc(v, true), d[0][j]);
        d[j][x] = add(d[j][0], enc(-v, true));
      }
      d[x][x] = LE_ZERO;
    }

    /** Forgets bounds beyond the largest constant, so that the search ends. */
    void extrapolate(int[][] d)
    {
      for (int i = 0; i < d.length; i++) {
        for (int j = 0; j < d.length; j++) {
          if (i == j || d[i][j] == INF) continue;
          if ((d[i][j] >> 1) > max) d[i][j] = INF;
          else if ((d[i][j] >> 1) < -max) d[i][j] = enc(-max, false);
        }
      }
      close(d);
    }

    static boolean included(int[][] a, int[][] b)
    {
      for (int i = 0; i < a.length; i++) for (int j = 0; j < a.length; j++) if (a[i][j] > b[i][j]) return false;
      return true;
    }
  }

  // ---------------------------------------------------------------- reading the XML

  static final class Label
  {
    final String path, text;

    Label(String path, String text)
    {
      this.path = path;
      this.text = text;
    }
  }

  /** The system of an XML document; syntax errors go to errors as protocol records. */
  static Net build(String xml, List<String> errors)
  {
    Element nta;
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      nta = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    } catch (Exception e) {
      error(errors, "", "", 0, 0, "The system is not well-formed XML: " + e.getMessage());
      return null;
    }
    Net sys = new Net();
    Map<String, Sym> globals = sys.globals = new HashMap<>();
    declarations(sys, globals, new Label("declaration", text(nta, "declaration")), "", errors);
    List<Element> templates = children(nta, "template");
    Map<String, Integer> byName = new HashMap<>();
    for (int t = 0; t < templates.size(); t++) {
      byName.put(text(templates.get(t), "name"), t);
      // checks the template once, with its own local names
      Net scratch = new Net();
      scratch.clocks.addAll(sys.clocks.subList(1, sys.clocks.size()));
      scratch.vars.addAll(sys.vars);
      scratch.ranges.addAll(sys.ranges);
      scratch.inits.addAll(sys.inits);
      compile(scratch, new HashMap<>(globals), templates.get(t), "template[" + t + "]", "", errors);
    }
    // instantiations P = T(); and the system line
    Map<String, String> instances = new LinkedHashMap<>();
    String inst = text(nta, "instantiation");
    try {
      Parser p = new Parser(inst, globals, null);
      while (!p.done()) instance(p, byName, instances);
    } catch (Err e) {
      error(errors, "instantiation", inst, e.start, e.end, e.getMessage());
    }
    List<String[]> procs = new ArrayList<>();
    String system = text(nta, "system");
    try {
      Parser p = new Parser(system, globals, null);
      // process assignments may also stand in the system declaration
      while (!p.done() && !p.at("system")) instance(p, byName, instances);
      p.expect("system");
      do {
        Tok t = p.next();
        String template = instances.containsKey(t.text) ? instances.get(t.text) : byName.containsKey(t.text) ? t.text : null;
        if (template == null) throw new Err("Unknown process '" + t.text + "'", t.start, t.end);
        procs.add(new String[] { t.text, template });
      } while (p.eat(","));
      p.expect(";");
      if (!p.done()) throw p.error("Unexpected text after the system line");
    } catch (Err e) {
      error(errors, "system", system, e.start, e.end, e.getMessage());
    }
    if (!errors.isEmpty()) return null;
    for (String[] pr : procs) {
      int t = byName.get(pr[1]);
      if (!text(templates.get(t), "parameter").trim().isEmpty()) {
        error(errors, "template[" + t + "]/parameter", "", 0, 0, "The stand-in engine supports no template parameters");
        return null;
      }
      sys.procs.add(compile(sys, new HashMap<>(globals), templates.get(t), "template[" + t + "]", pr[0], errors));
    }
    for (int i = 0; i < procs.size(); i++) sys.procs.get(i).name = procs.get(i)[0];
    return errors.isEmpty() ? sys : null;
  }

  /** A process assignment "P = T();". */
  static void instance(Parser p, Map<String, Integer> byName, Map<String, String> instances) throws Err
  {
    Tok name = p.next();
    if (!p.eat("=")) p.expect(":=");
    Tok t = p.next();
    if (!byName.containsKey(t.text)) throw new Err("Unknown template '" + t.text + "'", t.start, t.end);
    p.expect("(");
    if (!p.at(")")) throw p.error("The stand-in engine supports no template arguments");
    p.expect(")");
    p.expect(";");
    instances.put(name.text, t.text);
  }

  static Proc compile(Net sys, Map<String, Sym> scope, Element tmpl, String path, String prefix, List<String> errors)
  {
    Proc proc = new Proc();
    proc.template = text(tmpl, "name");
    declarations(sys, scope, new Label(path + "/declaration", text(tmpl, "declaration")), prefix.isEmpty() ? proc.template + "." : prefix + ".", errors);
    List<Element> locs = children(tmpl, "location");
    Map<String, Integer> ids = new HashMap<>();
    for (int j = 0; j < locs.size(); j++) {
      Loc l = new Loc();
      l.name = text(locs.get(j), "name");
      ids.put(locs.get(j).getAttribute("id"), j);
      l.inv = conj(sys, label(locs.get(j), "invariant", path + "/location[" + j + "]/invariant"), scope, errors);
      proc.locs.add(l);
    }
    List<Element> init = children(tmpl, "init");
    if (init.isEmpty() || !ids.containsKey(init.get(0).getAttribute("ref"))) {
      error(errors, path, "", 0, 0, "Template " + proc.template + " has no initial location");
    } else {
      proc.init = ids.get(init.get(0).getAttribute("ref"));
    }
    List<Element> edges = children(tmpl, "transition");
    for (int k = 0; k < edges.size(); k++) {
      Element x = edges.get(k);
      Edge e = new Edge();
      e.index = k;
      e.src = ids.getOrDefault(((Element)children(x, "source").get(0)).getAttribute("ref"), 0);
      e.dst = ids.getOrDefault(((Element)children(x, "target").get(0)).getAttribute("ref"), 0);
      String at = path + "/transition[" + k + "]/";
      Label l = label(x, "select", at + "select");
      if (!l.text.trim().isEmpty()) error(errors, l.path, l.text, 0, l.text.length(), "The stand-in engine supports no select labels");
      e.guard = conj(sys, label(x, "guard", at + "guard"), scope, errors);
      l = label(x, "synchronisation", at + "synchronisation");
      try {
        if (!l.text.trim().isEmpty()) {
          Parser p = new Parser(l.text, scope, null);
          Tok c = p.next();
          Sym s = scope.get(c.text);
          if (s == null || s.type != 'h') throw new Err(s == null ? "Unknown name '" + c.text + "'" : "Not a channel: '" + c.text + "'", c.start, c.end);
          e.chan = s.index;
          e.send = p.eat("!");
          if (!e.send) p.expect("?");
          if (!p.done()) throw p.error("Unexpected text");
        }
      } catch (Err r) {
        error(errors, l.path, l.text, r.start, r.end, r.getMessage());
      }
      l = label(x, "assignment", at + "assignment");
      try {
        e.upd = updates(l.text, scope);
        for (Upd u : e.upd) if (u.clock >= 0) sys.max = Math.max(sys.max, u.value);
      } catch (Err r) {
        error(errors, l.path, l.text, r.start, r.end, r.getMessage());
        e.upd = new ArrayList<>();
      }
      proc.edges.add(e);
    }
    return proc;
  }

  /** A guard or invariant label; an error in it is recorded and it holds nothing. */
  static Conj conj(Net sys, Label l, Map<String, Sym> scope, List<String> errors)
  {
    try {
      Conj c = conj(l.text, scope);
      sys.max = Math.max(sys.max, c.max);
      return c;
    } catch (Err e) {
      error(errors, l.path, l.text, e.start, e.end, e.getMessage());
      return new Conj();
    }
  }

  /** Reads declarations into the system and the scope; local names get the prefix. */
  static void declarations(Net sys, Map<String, Sym> scope, Label decl, String prefix, List<String> errors)
  {
    try {
      Parser p = new Parser(decl.text, scope, null);
      while (!p.done()) {
        boolean isConst = p.eat("const");
        p.eat("urgent");
        p.eat("broadcast");
        Tok type = p.next();
        if (!Arrays.asList("int", "bool", "clock", "chan").contains(type.text) || isConst && !type.text.equals("int")) {
          throw new Err("Cannot parse this declaration", type.start, type.end);
        }
        int lo = type.text.equals("bool") ? 0 : -32768, hi = type.text.equals("bool") ? 1 : 32767;
        if (p.eat("[")) {
          lo = constant(p.or());
          p.expect(",");
          hi = constant(p.or());
          p.expect("]");
        }
        do {
          Tok name = p.next();
          if (!name.name) throw new Err("Name expected", name.start, name.end);
          if (prefix.isEmpty() && scope.containsKey(name.text)) throw new Err("'" + name.text + "' is declared twice", name.start, name.end);
          int init = 0;
          if (p.eat("=")) {
            if (type.text.equals("clock") || type.text.equals("chan")) throw p.error("No initialiser allowed here");
            init = constant(p.or());
          } else if (isConst) {
            throw p.error("A constant needs a value");
          }
          if (isConst) {
            scope.put(name.text, new Sym('k', init));
          } else if (type.text.equals("clock")) {
            scope.put(name.text, new Sym('c', sys.clocks.size()));
            sys.clocks.add(prefix + name.text);
          } else if (type.text.equals("chan")) {
            scope.put(name.text, new Sym('h', (prefix + name.text).hashCode()));
          } else {
            if (init < lo || init > hi) throw new Err("Initial value out of range", name.start, name.end);
            scope.put(name.text, new Sym('i', sys.vars.size()));
            sys.vars.add(prefix + name.text);
            sys.ranges.add(new int[] { lo, hi });
            sys.inits.add(init);
          }
        } while (p.eat(","));
        p.expect(";");
      }
    } catch (Err e) {
      error(errors, decl.path, decl.text, e.start, e.end, e.getMessage());
    }
  }

  static void error(List<String> errors, String path, String text, int start, int end, String message)
  {
    errors.add(path + "\n" + lineCol(text, start) + "\n" + lineCol(text, end) + "\n" + message.replace('\n', ' '));
  }

  /** "line\ncolumn" of an offset, both from 1. */
  static String lineCol(String text, int offset)
  {
    int line = 1, col = 1;
    for (int i = 0; i < offset && i < text.length(); i++) {
      if (text.charAt(i) == '\n') { line++; col = 1; } else col++;
    }
    return line + "\n" + col;
  }

  static List<Element> children(Element e, String tag)
  {
    List<Element> out = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && ((Element)n).getTagName().equals(tag)) out.add((Element)n);
    }
    return out;
  }

  static String text(Element e, String tag)
  {
    List<Element> c = children(e, tag);
    return c.isEmpty() ? "" : c.get(0).getTextContent();
  }

  static Label label(Element e, String kind, String path)
  {
    for (Element l : children(e, "label")) if (kind.equals(l.getAttribute("kind"))) return new Label(path, l.getTextContent());
    return new Label(path, "");
  }

  // ---------------------------------------------------------------- the session

  static final class Session
  {
    final BufferedReader in;
    final PrintWriter out;
    Net sys;
    int order, trace;

    Session(InputStream is, OutputStream os)
    {
      in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
      out = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
    }

    String block() throws IOException
    {
      StringBuilder b = new StringBuilder();
      for (String l; (l = in.readLine()) != null && !l.equals(".");) b.append(l).append('\n');
      return b.toString();
    }

    void run() throws IOException
    {
      out.print("OK\n");
      out.flush();
      for (String cmd; (cmd = in.readLine()) != null;) {
        try {
          switch (cmd) {
            case "quit": out.flush(); return;
            case "version": out.print("TALVITEC engine stand-in 1.0\n.\n"); break;
            case "getOptionsInfo": out.print("order|Search Order|Breadth First|Depth First\ntrace|Diagnostic Trace|None|Some\n.\n"); break;
            case "setOptions":
              for (String l : block().split("\n")) {
                String[] kv = l.split("=");
                if (kv.length == 2 && kv[0].equals("order")) order = Integer.parseInt(kv[1]);
                if (kv.length == 2 && kv[0].equals("trace")) trace = Integer.parseInt(kv[1]);
              }
              out.print("OK\n");
              break;
            case "syntaxCheck":
            case "newXMLSystem2": {
              List<String> errors = new ArrayList<>();
              Net s = build(block(), errors);
              if (cmd.equals("newXMLSystem2")) sys = s;
              out.print(errors.size() + "\n");
              for (String e : errors) out.print(e + "\n");
              if (s == null) {
                out.print("0\n");
              } else {
                out.print("1\n" + s.clocks.size() + "\n");
                for (String c : s.clocks) out.print(c + "\n");
                out.print(s.vars.size() + "\n");
                for (String v : s.vars) out.print(v + "\n");
                out.print(s.procs.size() + "\n");
                for (Proc p : s.procs) out.print(p.name + "\n" + p.template + "\n\n");
              }
              break;
            }
            case "getInitialState": {
              State s = system().initial();
              if (s == null) throw new IllegalStateException("The initial state violates an invariant");
              write(s);
              break;
            }
            case "getTransitions": {
              List<Step> steps = system().transitions(read());
              out.print(steps.size() + "\n");
              for (Step st : steps) {
                edges(st.edges);
                if (st.target == null) out.print("0\n"); else { out.print("1\n"); write(st.target); }
              }
              break;
            }
            case "modelCheck": check(block().trim()); break;
            default: out.print("ERR Unknown command: " + cmd + "\n");
          }
        } catch (RuntimeException | Err e) {
          out.print("ERR " + String.valueOf(e.getMessage()).replace('\n', ' ') + "\n");
        }
        out.flush();
      }
    }

    Net system()
    {
      if (sys == null) throw new IllegalStateException("No system is loaded");
      return sys;
    }

    void edges(int[][] edges)
    {
      out.print(edges.length + "\n");
      for (int[] e : edges) out.print(e[0] + " " + e[1] + "\n");
    }

    void write(State s)
    {
      for (int l : s.locs) out.print(l + "\n");
      out.print(".\n");
      // The zone goes as its bounds that no two others kept imply, the clock differences tested
      // first, so that the implied differences are left out.
      int n = s.dbm.length;
      boolean[][] kept = new boolean[n][n];
      for (int i = 0; i < n; i++) for (int j = 0; j < n; j++) kept[i][j] = i != j && s.dbm[i][j] != INF;
      for (int pass = 0; pass < 2; pass++) {
        for (int i = 0; i < n; i++) {
          for (int j = 0; j < n; j++) {
            if ((i > 0 && j > 0) != (pass == 0)) continue;
            for (int k = 0; kept[i][j] && k < n; k++) {
              if (k != i && k != j && kept[i][k] && kept[k][j] && add(s.dbm[i][k], s.dbm[k][j]) <= s.dbm[i][j]) kept[i][j] = false;
            }
          }
        }
      }
      for (int i = 0; i < n; i++) {
        for (int j = 0; j < n; j++) {
          if (kept[i][j] && !(i == 0 && s.dbm[i][j] == LE_ZERO)) out.print(i + "\n" + j + "\n" + (s.dbm[i][j] ^ 1) + "\n.\n");
        }
      }
      out.print(".\n");
      for (int v : s.vars) out.print(v + "\n");
      out.print(".\n");
    }

    /** A state as Snapshot.serialize writes it. */
    State read() throws IOException
    {
      Net s = system();
      List<Integer> locs = new ArrayList<>(), vars = new ArrayList<>();
      for (String l; !(l = in.readLine()).equals(".");) locs.add(Integer.parseInt(l));
      int n = s.dim();
      int[][] d = new int[n][n];
      for (int i = 0; i < n; i++) for (int j = 0; j < n; j++) d[i][j] = i == 0 || i == j ? LE_ZERO : INF;
      for (String l; !(l = in.readLine()).equals(".");) {
        int i = Integer.parseInt(l), j = Integer.parseInt(in.readLine());
        d[i][j] = Integer.parseInt(in.readLine()) ^ 1;
        in.readLine();
      }
      Net.close(d);
      for (String l; !(l = in.readLine()).equals(".");) vars.add(Integer.parseInt(l));
      return new State(locs.stream().mapToInt(Integer::intValue).toArray(), vars.stream().mapToInt(Integer::intValue).toArray(), d);
    }

    /** E<> p or A[] p by a search of the reachable zones. */
    void check(String query) throws Err
    {
      Net s = system();
      boolean exists = query.startsWith("E<>");
      if (!exists && !query.startsWith("A[]")) throw new Err("The stand-in engine checks only E<> p and A[] p queries", 0, 0);
      Parser p = new Parser(query.substring(3), s.globals, s);
      Ex goal = p.expr();
      if (!p.done()) throw p.error("Unexpected text in the query");
      Deque<State> waiting = new ArrayDeque<>();
      Map<String, List<int[][]>> passed = new HashMap<>();
      State init = s.initial();
      if (init == null) throw new Err("The initial state violates an invariant", 0, 0);
      waiting.add(init);
      int explored = 0;
      State found = null;
      boolean cut = false;
      while (!waiting.isEmpty()) {
        State st = order == 0 ? waiting.pollFirst() : waiting.pollLast();
        boolean sat = eval(goal, st.vars, st, s) != 0;
        if (sat == exists) { found = st; break; }
        if (++explored > STATE_LIMIT) { cut = true; break; }
        for (Step step : s.transitions(st)) {
          State n = step.target;
          if (n == null) continue;
          s.extrapolate(n.dbm);
          List<int[][]> zones = passed.computeIfAbsent(n.key(), k -> new ArrayList<>());
          boolean seen = false;
          for (int[][] z : zones) if (Net.included(n.dbm, z)) { seen = true; break; }
          if (seen) continue;
          zones.add(n.dbm);
          waiting.add(n);
        }
      }
      char result = found != null ? (exists ? 'T' : 'F') : cut ? 'M' : (exists ? 'F' : 'T');
      out.print(result + "\n");
      if (found == null || trace == 0) {
        out.print("-1\n-1\n");
        return;
      }
      List<State> path = new ArrayList<>();
      for (State st = found; st != null; st = st.parent) path.add(0, st);
      out.print((path.size() - 1) + "\n-1\n");
      write(path.get(0));
      for (int i = 1; i < path.size(); i++) {
        edges(path.get(i).via);
        write(path.get(i));
      }
      out.print(".\n");
    }
  }
}
