/*
 * Draws the chart from log.eventModel, whose entries alternate: even indices hold Snapshot states
 * and odd indices the Transition between two states. rowY spaces them so a state and the following
 * transition share one logEventHeight, and columnX gives each process a column COLUMN wide.
 * setSelectedIndex stores and repaints the marked entry, and updateSelection revalidates for a
 * changed size and scrolls that entry into view. Painting goes highlight, time lines, transitions,
 * then state boxes, so the boxes cover the lines beneath them.
 */
package unnamed;

import com.talvitec.gui.simulator.JMSCLog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * The message sequence chart of a trace: a time line per process, a row per transition, a
 * synchronisation as an arrow from the sender's line to the receiver's, the selected entry marked.
 */
public final class MscPanel extends JPanel
{
  public static final int COLUMN = 110;
  private final JMSCLog log;
  /** False once a new system invalidated the chart. */
  public boolean valid = true;
  private int selected = -1;

  public MscPanel(JMSCLog log)
  {
    this.log = log;
    setBackground(Color.white);
  }

  /**
   * Process 0 sits half a column right of the left margin; with a margin of 10, process 2 is at 10
   * + 55 + 220 = 285.
   */
  public static int columnX(int process) { return JMSCLog.logLeftMargin + COLUMN / 2 + process * COLUMN; }

  /**
   * entry/2 counts whole event heights and entry%2 adds half of one, so a transition lies midway
   * between its two states; entry 3 is one and a half heights below the top margin.
   */
  public static int rowY(int entry) { return JMSCLog.logTopMargin + (entry / 2) * JMSCLog.logEventHeight + (entry % 2) * JMSCLog.logEventHeight / 2; }

  @Override
  public final Dimension getPreferredSize()
  {
    ClockSystem s = log.getSystem();
    int n = s == null ? 0 : s.getProcessCount();
    // rowY of the model size is the y just past the last entry, and one more logEventHeight leaves
    // room below it; the width puts the left margin on both sides.
    return new Dimension(JMSCLog.logLeftMargin * 2 + n * COLUMN, rowY(log.eventModel.getSize()) + JMSCLog.logEventHeight);
  }

  public final void setSelectedIndex(int index)
  {
    selected = index;
    repaint();
  }

  public final void updateSelection()
  {
    revalidate();
    // The rectangle reaches one event height above and below the selected row, so the row is
    // scrolled in with some room around it.
    if (selected >= 0) scrollRectToVisible(new Rectangle(0, rowY(selected) - JMSCLog.logEventHeight, 10, 2 * JMSCLog.logEventHeight));
  }

  @Override
  protected final void paintComponent(Graphics g0)
  {
    super.paintComponent(g0);
    Graphics2D g = (Graphics2D)g0;
    ClockSystem s = log.getSystem();
    if (s == null) return;
    int size = log.eventModel.getSize(), bottom = rowY(size);
    // Checking against size stops an index left over from a longer model from being highlighted.
    if (selected >= 0 && selected < size) {
      g.setColor(new Color(220, 230, 255));
      g.fillRoundRect(2, rowY(selected) - JMSCLog.logEventHeight / 4, getWidth() - 4, JMSCLog.logEventHeight / 2,
                      JMSCLog.logRoundCorner, JMSCLog.logRoundCorner);
    }
    g.setColor(Color.gray);
    for (int p = 0; p < s.getProcessCount(); p++) g.drawLine(columnX(p), 0, columnX(p), bottom);
    g.setFont(new Font(JMSCLog.logMessageFontName, JMSCLog.logMessageFontStyle, JMSCLog.logMessageFontSize));
    for (int i = 1; i < size; i += 2) {
      Transition t = (Transition)log.eventModel.getElementAt(i);
      int y = rowY(i);
      g.setColor(Color.black);
      // With two or more edges the transition is a synchronisation, drawn as an arrow between the
      // first two edges' processes; otherwise each edge gets a dot on its process's line.
      if (t.edges.length >= 2) {
        int from = t.edges[0].process.index, to = t.edges[1].process.index;
        // The edge whose synchronisation text ends in "!" is the sender; when the first edge's
        // does not, the ends are swapped so the arrow starts at the second edge's process.
        if (!t.edges[0].templateEdge.text("synchronisation").endsWith("!")) { int k = from; from = to; to = k; }
        // dir is -1 when the arrow points right, so both arrowhead strokes run back from x2 toward
        // the sender.
        int x1 = columnX(from), x2 = columnX(to), dir = x2 > x1 ? -1 : 1;
        g.drawLine(x1, y, x2, y);
        g.drawLine(x2, y, x2 + dir * JMSCLog.logArrowLength, y - JMSCLog.logArrowWidth);
        g.drawLine(x2, y, x2 + dir * JMSCLog.logArrowLength, y + JMSCLog.logArrowWidth);
        // centred in the gap next to the sender, where no time line runs
        String label = t.edges[0].templateEdge.text("synchronisation").replaceAll("[!?]$", "");
        // For a sender in column 0 and a receiver to its right, dir is -1 and the label is centred
        // at columnX(0) + 55.
        g.drawString(label, x1 - dir * COLUMN / 2 - g.getFontMetrics().stringWidth(label) / 2, y - 3);
      } else {
        for (Edge e : t.edges) {
          int x = columnX(e.process.index);
          g.fillOval(x - 3, y - 3, 6, 6);
        }
      }
    }
    g.setFont(new Font(JMSCLog.logStateFontName, JMSCLog.logStateFontStyle, JMSCLog.logStateFontSize));
    // Even indices are the states; they are drawn after everything else so their boxes cover time
    // lines and arrow ends.
    for (int i = 0; i < size; i += 2) {
      Snapshot state = (Snapshot)log.eventModel.getElementAt(i);
      // Bounded by both the entry count and the process count, so a state whose length differs
      // from the system's process count stays within both arrays.
      for (int p = 0; p < state.entries.length && p < s.getProcessCount(); p++) {
        String v = state.entries[p].getValue();
        // A location without a name shows "_id" plus the entry's name, which is the location's
        // index in its template.
        String text = v == null || v.length() == 0 ? "_id" + state.entries[p].name : v;
        int w = g.getFontMetrics().stringWidth(text) + 2 * JMSCLog.logEventMargin;
        // The box is centred on the column and is half an event height tall, starting a quarter
        // height above the row's y.
        int x = columnX(p) - w / 2, y = rowY(i) - JMSCLog.logEventHeight / 4;
        g.setColor(Color.white);
        g.fillRoundRect(x, y, w, JMSCLog.logEventHeight / 2, JMSCLog.logRoundCorner, JMSCLog.logRoundCorner);
        g.setColor(new Color(0, 0, 128));
        g.drawRoundRect(x, y, w, JMSCLog.logEventHeight / 2, JMSCLog.logRoundCorner, JMSCLog.logRoundCorner);
        g.drawString(text, x + JMSCLog.logEventMargin, y + JMSCLog.logEventHeight / 2 - 3);
      }
    }
  }
}
