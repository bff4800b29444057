/*
 * Combines an optional side component and a main component in a BorderLayout. The setters only
 * record the components, and build rebuilds the whole layout from what was recorded. addSidePanel
 * and setMainPanel record and rebuild in one call, while addSection and setContent need a later
 * build.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/** A main content with a side section on its left that its title button opens and closes. */
public class CollapsiblePanel extends JPanel
{
  private Component section, content;
  private String title;
  /**
   * True after a build that placed a content component; dispose clears it.
   */
  private boolean ready;

  public CollapsiblePanel()
  {
    super(new BorderLayout());
  }

  public final void addSidePanel(Component side, String title)
  {
    addSection(side, title);
    build();
  }

  public final void setMainPanel(Component main)
  {
    setContent(main);
    build();
  }

  public final void addSection(Component side, String title)
  {
    section = side;
    this.title = title;
  }

  public final void setContent(Component main) { content = main; }

  /** Lays out the section and the content given so far. */
  public final void build()
  {
    // Starts empty, so calling build again does not add the same components twice.
    removeAll();
    if (section != null) {
      final JPanel side = new JPanel(new BorderLayout());
      final JButton toggle = new JButton("\u00ab " + title);
      toggle.setFocusable(false);
      toggle.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          section.setVisible(!section.isVisible());
          // While open, the button shows « with the title; while closed, it shows » alone.
          // revalidate is needed because hiding the section changes the width of the west side.
          toggle.setText((section.isVisible() ? "\u00ab " : "\u00bb ") + (section.isVisible() ? title : ""));
          revalidate();
          repaint();
        }
      });
      side.add(toggle, BorderLayout.NORTH);
      side.add(section, BorderLayout.CENTER);
      add(side, BorderLayout.WEST);
    }
    if (content != null) add(content, BorderLayout.CENTER);
    ready = content != null;
    revalidate();
  }

  public final boolean isReady() { return ready; }

  public final void dispose()
  {
    removeAll();
    ready = false;
  }
}
