/*
 * Swing panel for stepping through a simulation: a list of enabled transitions, a trace list, one
 * view per process, a variables panel and an MSC log. Choosing a trace entry runs updateSelection,
 * which stores that entry's state, empties the transition list and wakes SuccessorThread. That
 * thread computes the successors off the event thread and hands them back through setTransitions
 * and selectRandomTransition. Selecting a transition puts its successor into stateHolder, whose
 * observer redraws process locations, and stepping appends the transition to the trace. A change
 * in simulatorModel runs refreshFromSystem, which rebuilds the process views and queues a
 * SelectionVisitor on the engine.
 */
package unnamed;

import com.talvitec.gui.Main;
import com.talvitec.gui.canvas.GraphicsElement;
import com.talvitec.gui.simulator.JMSCLog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.OutputStream;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class SimulatorPanel
  extends JPanel
  implements ComponentListener
{
  /**
   * Message of the yes/no dialog shown by confirmLoadTrace.
   */
  private static String overwriteWarning = 
    "Storing the new trace in the simulator will\ndestroy the old one. Continue?";
  private MainWindow mainWindow;
  private JMenuItem processesItem;
  private ProcessView[] processViews;
  private VariableListPanel variablesPanel;
  private JPanel processesContainer;
  private JMSCLog mscLog;
  private JSplitPane splitPane;
  private CollapsiblePanel simulationPanel;
  private CollapsiblePanel variablesContainer;
  private JPanel controlPanel;
  private ExportDialog exportDialog;
  private JPanel transitionsPanel;
  /**
   * Transitions enabled in selectedState; they are replaced as a whole by setTransitions whenever
   * new successors arrive.
   */
  private JList enabledList = null;
  /**
   * Number of entries in processViews, set to 0 when there is no system, so every loop bounded by
   * it does nothing while processViews is null.
   */
  private int processCount;
  private ModelHolder simulatorModel;
  /**
   * State of the current trace entry, the one successors are computed for; stateHolder instead
   * holds the state on display, which is a transition's successor while that transition is
   * selected.
   */
  private Snapshot selectedState;
  private ModelHolder stateHolder = new ModelHolder();
  private TraceListPanel traceView;
  private TransitionListModel transitionsModel;
  /**
   * Started by its own constructor; it stays idle until updateSelection calls wake.
   */
  private SuccessorThread workerThread;
  /**
   * Cleared when a new successor request starts and set again by setTransitions; while it is false
   * chooseRandomTransition appends nothing but still returns true.
   */
  private boolean autoSelect = true;
  
  /**
   * The button takes its action from this panel's ActionMap, so disabling that action (for example
   * "step") also greys out the button; the text given here replaces the action's name.
   */
  private JButton createButton(String text, String tooltip, String action)
  {
    JButton but = new JButton(getActionMap().get(action));
    but.setText(text);
    but.setToolTipText(tooltip);
    but.setFocusable(false);
    return but;
  }
  
  private static JLabel createLabel(String text)
  {
    JLabel label = new JLabel(text);
    label.setAlignmentX(Component.CENTER_ALIGNMENT);
    return label;
  }
  
  /**
   * Names with no action in the map are ignored.
   */
  private void setActionEnabled(String action, boolean enabled)
  {
    Action act = getActionMap().get(action);
    if (act != null) {
      act.setEnabled(enabled);
    }
  }
  
  public SimulatorPanel(MainWindow mainWindow, ModelHolder holder)
  {
    super(new BorderLayout());
    this.mainWindow = mainWindow;
    simulatorModel = holder;
    
    // Built first because the prev/next/first/last/replay/random actions are taken from its
    // ActionMap further down.
    traceView = new TraceListPanel(this, null);
    
    transitionsModel = new TransitionListModel(new Vector());
    
    // The thread is running and waiting from here on, but it reads the panel's state only after
    // wake is called.
    workerThread = new SuccessorThread(this, this.mainWindow.engine);
    
    // Any change of the trace selection recomputes the selected state and its transitions.
    traceView.getTraceList().addListSelectionListener(
      new ListSelectionListener()
      {
        public final void valueChanged(ListSelectionEvent e)
        {
        	SimulatorPanel.this.updateSelection();
        }
      });
    

    ActionMap map = getActionMap();
    
    map.put("selectPrev", new AbstractAction()
    {
      public final void actionPerformed(ActionEvent e)
      {
        // Moves the selection up one row and stops at row 0; with nothing selected (i == -1) it
        // jumps to the last row, e.g. with 5 transitions row 4 is selected.
        int i = enabledList.getSelectedIndex();
        if ((i > 0) && (i < transitionsModel.getSize())) {
          enabledList.setSelectedIndex(i - 1);
        }
        if ((transitionsModel.getSize() > 0) && ((i == -1) || (i > transitionsModel.getSize()))) {
          enabledList.setSelectedIndex(transitionsModel.getSize() - 1);
        }
      }
    });
    map.put("selectNext", new AbstractAction()
    {
      public final void actionPerformed(ActionEvent e)
      {
        // Moves the selection down one row and stops at the last row; with nothing selected it
        // picks row 0, e.g. with 3 transitions and row 2 selected nothing changes.
        int i = enabledList.getSelectedIndex();
        if ((i >= 0) && (i < transitionsModel.getSize() - 1)) {
          enabledList.setSelectedIndex(i + 1);
        }
        if ((transitionsModel.getSize() > 0) && ((i == -1) || (i > transitionsModel.getSize()))) {
          enabledList.setSelectedIndex(0);
        }
      }
    });
    map.put("step", new AbstractAction()
    {
      public final void actionPerformed(ActionEvent e)
      {
        SimulatorPanel.this.stepSelected();
      }
    });
    // SPACE clears an existing selection; with none, it reselects the lead index (the row last
    // touched) if that is still inside the list.
    map.put("toggle", new AbstractAction()
    {
      public final void actionPerformed(ActionEvent e)
      {
        if (transitionsModel.getSize() > 0)
        {
          int i = enabledList.getSelectedIndex();
          if (i == -1)
          {
            i = enabledList.getLeadSelectionIndex();
            if ((i >= 0) && (i < transitionsModel.getSize())) {
              enabledList.setSelectedIndex(i);
            }
          }
          else
          {
            enabledList.clearSelection();
          }
        }
      }
    });
    // These share the trace panel's action objects, so enabling or disabling them there also
    // applies to these key bindings.
    map.put("prev", traceView.getActionMap().get("prev"));
    map.put("next", traceView.getActionMap().get("next"));
    map.put("first", traceView.getActionMap().get("first"));
    map.put("last", traceView.getActionMap().get("last"));
    map.put("replay", traceView.getActionMap().get("replay"));
    map.put("random", traceView.getActionMap().get("random"));
    

    // These single-letter keys fire whenever the window has focus, not only this panel.
    InputMap in = getInputMap(WHEN_IN_FOCUSED_WINDOW);
    in.put(KeyStroke.getKeyStroke("Z"), "selectPrev");
    in.put(KeyStroke.getKeyStroke("X"), "selectNext");
    
    in.put(KeyStroke.getKeyStroke("Q"), "prev");
    in.put(KeyStroke.getKeyStroke("A"), "next");
    in.put(KeyStroke.getKeyStroke("P"), "replay");
    in.put(KeyStroke.getKeyStroke("R"), "random");
    in.put(KeyStroke.getKeyStroke("F"), "first");
    in.put(KeyStroke.getKeyStroke("L"), "last");
    
    in.put(KeyStroke.getKeyStroke("ENTER"), "step");
    in.put(KeyStroke.getKeyStroke("SPACE"), "toggle");
    

    // "Next" runs the step action and "Reset" runs the trace panel's first action.
    JPanel step = new JPanel(new GridLayout(1, 0));
    step.add(createButton("Next", "Perform selected transition.", "step"));
    step.add(createButton("Reset", "Reset system to inital state.", "first"));
    JPanel func = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    func.add(step);
    variablesPanel = new VariableListPanel(simulatorModel, stateHolder);
    
    enabledList = new JList(transitionsModel);
    // getSelectedIndex names the one transition to step.
    enabledList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    enabledList.setVisibleRowCount(2);
    // Selecting a transition shows its successor through stateHolder and enables stepping;
    // clearing the selection shows the trace state again and disables it. Edge highlights are
    // redone in both cases.
    enabledList.addListSelectionListener(new ListSelectionListener()
    {
      public final void valueChanged(ListSelectionEvent e)
      {
        int index = enabledList.getSelectedIndex();
        boolean enable;
        if ((index >= 0) && (index < transitionsModel.getSize()))
        {
          setSelectedState(transitionsModel.getTransition(index).successor);
          enable = true;
        }
        else
        {
          setSelectedState(selectedState);
          enable = false;
        }
        setActionEnabled("step", enable);
        updateEnabledSelection();
      }
    });
    // A double-click steps only while the step action is enabled, so it follows the same rule as
    // ENTER and the Next button.
    enabledList.addMouseListener(new MouseAdapter()
    {
      @Override
      public final void mouseClicked(MouseEvent e)
      {
        if (e.getClickCount() == 2)
        {
          Action step = getActionMap().get("step");
          if (step.isEnabled()) {
            step.actionPerformed(null);
          }
        }
      }
    });
    JScrollPane transScroller = new JScrollPane(enabledList);
    transScroller.setPreferredSize(new Dimension(40, 42));
    
    Box funcBox = new Box(BoxLayout.Y_AXIS);
    funcBox.add(Box.createVerticalStrut(5));
    funcBox.add(func);
    transitionsPanel = new JPanel();
    transitionsPanel.setLayout(new BorderLayout());
    transitionsPanel.add(transScroller, "Center");
    transitionsPanel.add(funcBox, "South");
    
    // Must run after transitionsPanel and enabledList exist, because createControlPanel places the
    // first and attaches the label to the second.
    controlPanel = createControlPanel();
    
    // Uses the same trace model and list as traceView, so the chart follows the same trace and
    // selection.
    mscLog = new JMSCLog(simulatorModel, traceView.traceModel, traceView.getTraceList());
    processesContainer = new JPanel();
    processesContainer.setBorder(new EmptyBorder(10, 10, 10, 10));
    processesContainer.setBackground(GraphicsElement.PROCESS_FILL_COL);
    processesContainer.setLayout(new WrapLayout(FlowLayout.LEFT, 5, 5));
    
    exportDialog = new ExportDialog(this.mainWindow);
    exportDialog.addFileType("eps", "Encapsulated PS File", true);
    JScrollPane processesScroller = new JScrollPane(processesContainer, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    // Asks the viewport to scroll by copying pixels rather than repainting everything.
    processesScroller.getViewport().putClientProperty("EnableWindowBlit", Boolean.TRUE);
    
    processesScroller.getVerticalScrollBar().setUnitIncrement(32);
    processesScroller.getHorizontalScrollBar().setUnitIncrement(32);
    
    // The processes sit above the log. A weight of 1.0 gives all extra height to the processes
    // when resizing.
    splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, processesScroller, mscLog);
    splitPane.setOneTouchExpandable(true);
    splitPane.setResizeWeight(1.0D);
    splitPane.setBorder(null);
    

    // Two nested collapsible panels: the outer one has the control section around
    // variablesContainer, which has the variables section around the split pane; build is called
    // after each panel's sections and content are set.
    variablesContainer = new CollapsiblePanel();
    variablesContainer.addSection(variablesPanel, "Variables");
    variablesContainer.setContent(splitPane);
    variablesContainer.build();
    
    simulationPanel = new CollapsiblePanel();
    simulationPanel.addComponentListener(this);
    simulationPanel.addSection(controlPanel, "Simulation Control");
    simulationPanel.setContent(variablesContainer);
    simulationPanel.build();
    
    add(simulationPanel, "Center");
    
    // Stays disabled until refreshFromSystem finds at least one process.
    processesItem = new JMenuItem("Processes...");
    processesItem.setEnabled(false);
    processesItem.addActionListener(new ActionListener()
    {
      public final void actionPerformed(ActionEvent e)
      {
        SimulatorPanel.this.showProcessFilter();
      }
    });
    // Each change of the system model rebuilds the process views and the initial selection.
    simulatorModel.addObserver(new Observer()
    {
      public final void update(Observable observable, Object obj) {
        SimulatorPanel.this.refreshFromSystem();
      }
    });
    // Run once now so the panel matches whatever the holder already contains.
    refreshFromSystem();
    
    // Each setSelectedState call therefore redraws the locations shown in every process view.
    stateHolder.addObserver(new Observer()
    {
      public final void update(Observable observable, Object obj) {
    	  updateProcessStates();
      }
    });
  }
  
  /**
   * Expects the fourth top-level menu (index 3) to be a JMenu; a menu bar with fewer menus throws
   * ArrayIndexOutOfBoundsException here.
   */
  public final void installMenu(JMenuBar menu)
  {
    JMenu view = (JMenu)menu.getSubElements()[3];
    view.addSeparator();
    view.add(processesItem);
    variablesPanel.installMenu(menu);
  }
  
  private ClockSystem getSimulatorSystem()
  {
    // Null while no system is loaded, which refreshFromSystem checks before building views.
    return (ClockSystem)simulatorModel.value;
  }
  
  private JPanel createControlPanel()
  {
    JLabel funcTxt = createLabel("Enabled Transitions");
    Box left = new Box(BoxLayout.Y_AXIS);
    left.add(funcTxt);
    left.add(Box.createVerticalStrut(6));
    left.add(transitionsPanel);
    funcTxt.setLabelFor(enabledList);
    funcTxt.setDisplayedMnemonic('E');
    
    Box right = new Box(BoxLayout.Y_AXIS);
    right.add(Box.createVerticalStrut(11));
    right.add(createLabel("Simulation Trace"));
    right.add(Box.createVerticalStrut(6));
    right.add(traceView);
    
    // Enabled transitions sit above the trace and split the extra height 30/70.
    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(12, 12, 11, 11));
    GridBagConstraints gc = new GridBagConstraints();
    gc.gridx = 0;
    gc.gridy = 0;
    gc.gridwidth = 1;
    gc.gridheight = 1;
    gc.fill = GridBagConstraints.BOTH;
    gc.anchor = GridBagConstraints.CENTER;
    gc.weightx = 1.0D;
    gc.weighty = 0.3D;
    p.add(left, gc);
    gc.gridy = 1;
    gc.weighty = 0.7D;
    p.add(right, gc);
    
    return p;
  }
  
  /**
   * A name with no match (index -1) is ignored; otherwise the index picks the view, which is
   * hidden and the container laid out again.
   */
  public final void hideProcess(String name)
  {
    int i = getSimulatorSystem().indexOf(name);
    if (i > -1)
    {
      processViews[i].setVisible(false);
      processesContainer.revalidate();
      processesContainer.repaint();
    }
  }
  
  /**
   * Calls updateSelection after the trace is replaced so the selected state follows the new trace
   * position.
   */
  public final void setTrace(Vector trace, int mode)
  {
    traceView.setTrace(trace, mode);
    updateSelection();
  }
  
  public final boolean confirmLoadTrace()
  {
    return JOptionPane.showConfirmDialog(mainWindow, overwriteWarning, "Load Trace", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
  }
  
  /**
   * Step stays disabled even when b is true unless a transition is currently selected.
   */
  public final void setControlsEnabled(boolean b)
  {
    setActionEnabled("step", (b) && (getSelectedTransition() != null));
    mainWindow.verifier.setEnabled(b);
  }
  
  /**
   * refresh, updateProcesses, updateProcessViews and setProcessScale all apply one call to every
   * process view and then revalidate the container so size changes take effect.
   */
  public final void refreshProcesses() {
    for (int i = 0; i < processCount; i++) {
      processViews[i].refresh();
    }
    processesContainer.revalidate();
  }
  
  public final void updateProcesses() {
    for (int i = 0; i < processCount; i++) {
      processViews[i].updateView();
    }
    processesContainer.revalidate();
  }
  
  private void updateProcessViews()
  {
    for (int i = 0; i < processCount; i++) {
      processViews[i].resetView();
    }
    processesContainer.revalidate();
  }
  
  public final void setProcessScale(float scale)
  {
    for (int i = 0; i < processCount; i++) {
      processViews[i].setScale(scale);
    }
    processesContainer.revalidate();
  }
  
  public final boolean isReady()
  {
    return (simulationPanel.isReady()) && (variablesContainer.isReady());
  }
  
  public final void componentResized(ComponentEvent event) {}
  
  /**
   * Builds parallel arrays of names and current visibility for the dialog; pvis is read back
   * afterwards, so the views change only when choose returns true.
   */
  public final void showProcessFilter()
  {
    String[] pnames = new String[processCount];
    boolean[] pvis = new boolean[processCount];
    for (int i = 0; i < processCount; i++)
    {
      ProcessInfo p = getSimulatorSystem().getProcess(i);
      pnames[i] = p.name;
      pvis[i] = processViews[i].isVisible();
    }
    if (CheckboxDialog.choose(mainWindow, "Visible Processes", pnames, pvis))
    {
      for (int i = 0; i < processCount; i++) {
        processViews[i].setVisible(pvis[i]);
      }
      processesContainer.revalidate();
      processesContainer.repaint();
    }
  }
  
  /**
   * Creates views in process order, so processViews[i] belongs to process i; updateProcessStates
   * (entries[i]) and updateEnabledSelection (edge.process.index) index the array that way.
   */
  public final void refreshFromSystem()
  {
    ClockSystem model = getSimulatorSystem();
    traceView.setSource(null, null);
    processesContainer.removeAll();
    if (getSimulatorSystem() != null)
    {
      processCount = model.getProcessCount();
      processViews = new ProcessView[processCount];
      for (int i = 0; i < processCount; i++)
      {
        ProcessInfo p = model.getProcess(i);
        processViews[i] = new ProcessView(this, p.name, p.template, p.parameters);
        
        processesContainer.add(processViews[i]);
      }
      // The initial state is fetched on the engine side, not here, so the trace fills in later.
      mainWindow.runOnEngine(new SelectionVisitor(this));
    }
    else
    {
      processCount = 0;
      processViews = null;
    }
    // The Processes menu item is enabled only when there is at least one process to filter.
    processesItem.setEnabled(processCount > 0);
    updateProcessViews();
    repaint();
  }
  
  /**
   * Returns null when nothing is selected or the index is outside the current model.
   */
  private Transition getSelectedTransition()
  {
    int i = enabledList.getSelectedIndex();
    if ((i >= 0) && (i < transitionsModel.getSize())) {
      return transitionsModel.getTransition(i);
    }
    return null;
  }
  
  private Snapshot getSelectedState()
  {
    return (Snapshot)stateHolder.value;
  }
  
  private void setSelectedState(Snapshot state)
  {
    stateHolder.setValue(state);
  }
  
  /**
   * Picks the state for the trace position: a transition entry uses the state just before it, e.g.
   * a transition at index 3 uses the state at index 2.
   */
  private void updateSelection()
  {
    int index = traceView.getCurrentIndex();
    TraceModel model = traceView.traceModel;
    if ((index >= 0) && (index < model.getSize()))
    {
      // a transition entry shows the state before it
      if (TraceModel.isTransitionIndex(index)) {
        index--;
      }
      Snapshot state = (Snapshot)model.getElementAt(index);
      // The same state means its successors are already in the list, so only the list selection is
      // matched to the trace.
      if (state.equals(selectedState))
      {
        selectRandomTransition();
      }
      else
      {
        // Empties the list at once so no transition of the old state can be stepped while the new
        // successors are pending.
        enabledList.clearSelection();
        setTransitions(new Vector());
        selectedState = state;
        setSelectedState(selectedState);
        // Keeps chooseRandomTransition from acting until setTransitions delivers this state's
        // successors.
        autoSelect = false;
        // The worker reads selectedState when it wakes, so the field must be assigned before this
        // call.
        workerThread.wake();
      }
    }
    else
    {
      // No valid trace position: nothing to show and nothing to step.
      selectedState = null;
      setSelectedState(null);
      enabledList.clearSelection();
      setTransitions(new Vector());
    }
  }
  
  /**
   * Matches the list selection to the trace: random steps pick any row, other steps select the
   * transition recorded in the trace.
   */
  private void selectRandomTransition()
  {
    int index = traceView.getCurrentIndex();
    TraceModel model = traceView.traceModel;
    if ((index >= 0) && (index < model.getSize()))
    {
      int idx;
      int nt;
      if (model.isRandomStep(index))
      {
        // Scales Math.random by the list size, e.g. 4 transitions and 0.6 give row 2.
        idx = (int)(transitionsModel.getSize() * Math.random());
        enabledList.setSelectedIndex(idx);
        enabledList.ensureIndexIsVisible(idx);
        enabledList.revalidate();
      }
      else
      {
        // a state entry is followed by the transition taken from it
        if (TraceModel.isStateIndex(index)) {
          index++;
        }
        // indexOf returns -1 when the recorded transition is not among the current successors, and
        // the selection is then left unchanged.
        if (((nt = transitionsModel.indexOf(model.getTransitionAt(index))) >= 0) && (nt < transitionsModel.getSize()))
        {
          enabledList.setSelectedIndex(nt);
          enabledList.ensureIndexIsVisible(nt);
          enabledList.revalidate();
        }
      }
    }
    else {
      enabledList.clearSelection();
    }
  }
  
  /**
   * State entries follow process order, so entries[i] belongs to processViews[i]; with no state
   * every view shows no location.
   */
  private void updateProcessStates()
  {
    Snapshot state = getSelectedState();
    if (state != null)
    {
      ProcessLocation[] entries = state.entries;
      for (int i = 0; i < processCount; i++) {
        processViews[i].showLocation(entries[i].location);
      }
    }
    else
    {
      for (int i = 0; i < processCount; i++) {
        processViews[i].showLocation(null);
      }
    }
  }
  
  /**
   * Clears every highlight first so the edges of a previous transition do not stay marked, then
   * marks each edge of the selected transition in its own process view.
   */
  private void updateEnabledSelection() {
    for (int i = 0; i < processCount; i++) {
      processViews[i].highlightEdge(null);
    }
    int index = enabledList.getSelectedIndex();
    boolean highlight;
    if ((index >= 0) && (index < transitionsModel.getSize()))
    {
      Transition trans = transitionsModel.getTransition(index);
      for (int i = 0; i < trans.edges.length; i++)
      {
        Edge edge = trans.edges[i];
        processViews[edge.process.index].highlightEdge(edge.templateEdge);
      }
      highlight = true;
    }
    else
    {
      highlight = false;
    }
    // The variables panel is highlighted only while a transition is selected.
    variablesPanel.setHighlighted(highlight);
  }
  
  /**
   * The stream is closed in finally even when export fails; any error is reported as a message and
   * not thrown.
   */
  public final void savePostscript(ProcessView p)
  {
    if (exportDialog.showSaveDialog("Save Postscript", "eps")) {
      try
      {
        Rectangle2D bounds = p.canvas.getContentBounds();
        OutputStream os = exportDialog.openOutputStream();
        try
        {
          p.drawing.export(new EpsExporter(os, "", bounds, p.options));
        }
        finally
        {
          os.close();
        }
      }
      catch (Exception err)
      {
        Main.infoError.report("Error Saving Templates as Postscript: " + err.getMessage());
      }
    }
  }
  
  /**
   * Swaps in a new model object rather than changing the old one, so other code must read
   * transitionsModel again after this call; it also marks the list as current for
   * chooseRandomTransition.
   */
  public final void setTransitions(Vector transitions)
  {
    transitionsModel = new TransitionListModel(transitions);
    enabledList.setModel(transitionsModel);
    autoSelect = true;
  }
  
  /**
   * Transitions without edges are ignored, and one with no successor shows a notice instead of
   * extending the trace.
   */
  public final void stepSelected()
  {
    if ((transitionsModel.getSize() > 0) && (getSelectedTransition().edges.length > 0)) {
      if (getSelectedTransition().successor == null) {
        Main.showNotice(mainWindow, "badSuccessorNotice", JOptionPane.INFORMATION_MESSAGE);
      } else {
        traceView.appendTransition(getSelectedTransition());
      }
    }
  }
  
  /**
   * Chooses only among transitions that have a successor, e.g. 3 transitions with one null
   * successor leave 2, and 0.7 picks the second. Returns false when none qualify; returns true
   * without appending while successors are still pending.
   */
  public final boolean chooseRandomTransition()
  {
    if (autoSelect)
    {
      Vector full = new Vector();
      for (int i = 0; i < transitionsModel.getSize(); i++)
      {
        Transition trans = transitionsModel.getTransition(i);
        if (trans.successor != null) {
          full.add(trans);
        }
      }
      if (full.size() == 0) {
        return false;
      }
      int idx = (int)(full.size() * Math.random());
      traceView.appendTransition((Transition)full.get(idx));
    }
    return true;
  }
  
  public final void componentHidden(ComponentEvent event) {}
  
  public final void componentMoved(ComponentEvent event) {}
  
  public final void componentShown(ComponentEvent event) {}
  
  // Accessors used by the helper classes.
  public static JList getEnabledList(SimulatorPanel panel)
  {
    return panel.enabledList;
  }
  
  public static TransitionListModel getTransitionsModel(SimulatorPanel panel)
  {
    return panel.transitionsModel;
  }
  
  public static ClockSystem getSystemOf(SimulatorPanel panel)
  {
    return panel.getSimulatorSystem();
  }
  
  public static TraceListPanel getTraceViewOf(SimulatorPanel panel)
  {
    return panel.traceView;
  }
  
  public static Snapshot getStateOf(SimulatorPanel panel)
  {
    return panel.selectedState;
  }
  
  public static void selectRandomTransitionOf(SimulatorPanel panel)
  {
    panel.selectRandomTransition();
  }
  
  public static MainWindow getMainWindowOf(SimulatorPanel panel)
  {
    return panel.mainWindow;
  }
}
