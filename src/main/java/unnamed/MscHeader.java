/*
 * Paints the process names of the log's current system in a strip above the chart, each name
 * centred on the x that MscPanel.columnX gives its time line, so header and chart columns line up;
 * with no system only the background is painted.
 */
package unnamed;

import com.talvitec.gui.simulator.JMSCLog;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JPanel;

/** The process names above the columns of the message sequence chart. */
public final class MscHeader extends JPanel
{
  private final JMSCLog log;

  public MscHeader(JMSCLog log) { this.log = log; }

  @Override
  public final Dimension getPreferredSize()
  {
    // The width follows the chart's preferred width, so the header spans exactly the chart's
    // columns.
    return new Dimension(log.chart.getPreferredSize().width, JMSCLog.headerHeight);
  }

  @Override
  protected final void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    ClockSystem s = log.getSystem();
    if (s == null) return;
    g.setFont(new Font(JMSCLog.headerFontName, JMSCLog.headerFontStyle, JMSCLog.headerFontSize));
    for (int p = 0; p < s.getProcessCount(); p++) {
      String name = s.getProcess(p).name;
      // Subtracting half the string width centres the name on its column; the baseline sits 4
      // pixels above the header's bottom.
      g.drawString(name, MscPanel.columnX(p) - g.getFontMetrics().stringWidth(name) / 2, JMSCLog.headerHeight - 4);
    }
  }
}
