/*
 * Shows a trace as a scrolling message-sequence chart, with an MscPanel as the viewport and an
 * MscHeader as the column header, both built with a reference back to this pane. Events come from
 * the trace model, which also serves as the list model. Any change to that list repaints the chart
 * and the header. Selection changes pass to the chart as the lowest selected index, and a change
 * of system in the holder marks the chart invalid. The public static fields hold fonts and pixel
 * sizes that are read from and written back to colour preferences.
 */
package com.talvitec.gui.simulator;

import java.awt.Font;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import unnamed.ClockSystem;
import unnamed.ColorPreferences;
import unnamed.ModelHolder;
import unnamed.MscHeader;
import unnamed.MscPanel;
import unnamed.TraceModel;

public class JMSCLog
  extends JScrollPane
  implements ListDataListener, ListSelectionListener
{
  /**
   * Writes the current static field values back under the "msc" prefix, the counterpart of the
   * load in the static block; a failed class lookup is ignored without any message.
   */
  public static void saveSettings() {
    try {
      ColorPreferences.saveFields(Class.forName("com.talvitec.gui.simulator.JMSCLog"), "msc");
    }
    catch (ClassNotFoundException e) {}
  }
  
  /**
   * Holds the same object as traceModel; the constructor registers this pane as its list data
   * listener.
   */
  public ListModel eventModel;
  public ListSelectionModel selectionModel;
  public MscPanel chart;
  public MscHeader header;
  public static String headerFontName = "SansSerif";
  public static int headerFontStyle = Font.BOLD;
  public static int headerFontSize = 12;
  public static int headerHeight = 18;
  
  public static String timeLineFontName = "SansSerif";
  public static int timeLineFontSize = 9;
  public static int timeLineWidth = 16;
  
  public static String logStateFontName = "SansSerif";
  public static int logStateFontStyle = Font.PLAIN;
  public static int logStateFontSize = 12;
  
  public static String logMessageFontName = "SansSerif";
  public static int logMessageFontStyle = Font.PLAIN;
  public static int logMessageFontSize = 10;
  
  public static int logEventHeight = 30;
  public static int logEventMargin = 5;
  public static int logRoundCorner = 5;
  public static int logTopMargin = 10;
  public static int logLeftMargin = 10;
  public static int logEventHorizontalSpacing = 10;
  /**
   * Computed from the default logRoundCorner before the static block loads preferences, so 5 gives
   * 10 here and logArrowWidth is 10 / 3 = 3 by integer division, unless preferences overwrite
   * them.
   */
  public static int logArrowLength = 2 * logRoundCorner;
  public static int logArrowWidth = logArrowLength / 3;

  // The static fields are looked up by name, so this class must keep its name.
  static
  {
    try {
      // Fills the static fields above, after their initializers, from colour preferences under the
      // "msc" prefix. The class is looked up by its full name string, so renaming or moving it
      // breaks the lookup.
      ColorPreferences.loadFields(Class.forName("com.talvitec.gui.simulator.JMSCLog"), "msc");
    } catch (ClassNotFoundException e) {
      System.err.println("Do not obfuscate com.talvitec.gui.simulator.JMSCLog");
    }
  }
  
  private ModelHolder systemSource;
  private TraceModel traceModel;
  
  /**
   * The model is kept twice, as a TraceModel for eventCount and as a ListModel for listening.
   * Listeners are added only after the chart and header exist, because the callbacks repaint them.
   */
  public JMSCLog(ModelHolder systemHolder, TraceModel model, ListSelectionModel selection)
  {
    systemSource = systemHolder;
    traceModel = model;
    eventModel = model;
    selectionModel = selection;
    
    chart = new MscPanel(this);
    header = new MscHeader(this);
    setViewportView(chart);
    setColumnHeaderView(header);
    
    eventModel.addListDataListener(this);
    selectionModel.addListSelectionListener(this);
    
    systemHolder.addObserver(new Observer()
    {
      public final void update(Observable observable, Object arg) {
        // A new system only flags the chart as invalid; no repaint is requested here.
        JMSCLog.this.chart.valid = false;
      }
    });
  }
  
  /**
   * With eventCount 4, indices 0 to 3 are events and 4 or more are after the end.
   */
  public final boolean isAfterEnd(int index)
  {
    return index >= traceModel.eventCount;
  }
  
  /**
   * Casts whatever the holder currently has, so a model of another type throws ClassCastException
   * and an empty holder gives null.
   */
  public final ClockSystem getSystem() {
    return (ClockSystem)systemSource.model;
  }
  
  /**
   * All three list callbacks ignore the event's range and repaint the chart and header in full.
   */
  public final void contentsChanged(ListDataEvent event)
  {
    chart.repaint();
    header.repaint();
  }
  
  public final void intervalAdded(ListDataEvent event) {
    chart.repaint();
    header.repaint();
  }
  
  public final void intervalRemoved(ListDataEvent event) {
    chart.repaint();
    header.repaint();
  }
  
  /**
   * Only the lowest selected index reaches the chart: with rows 2 to 5 selected the chart gets 2.
   * An empty selection passes -1 and skips updateSelection.
   */
  public final void valueChanged(ListSelectionEvent event) {
    if (selectionModel.isSelectionEmpty()) {
      chart.setSelectedIndex(-1);
    } else {
      chart.setSelectedIndex(selectionModel.getMinSelectionIndex());
      chart.updateSelection();
    }
  }
}
