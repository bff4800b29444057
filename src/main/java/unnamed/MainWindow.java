/*
 * Builds the application's main frame: a tab pane with editor, simulator and verifier panels, a
 * toolbar and a menu bar whose items all come from one map of Swing actions keyed by strings, with
 * labels, icons and keys looked up from Main's string and resource tables. The edited model sits
 * in systemHolder. Syntax checks, uploads and most saves run as tasks on a single-thread executor
 * against a copy of that model, and their results go back to the event thread through
 * EventQueue.invokeLater. Three version numbers decide when to ask the user to save or to upload:
 * the model's own version, savedVersion and uploadedVersion.
 */
package unnamed;

import com.talvitec.gui.Main;
import com.talvitec.gui.canvas.GraphicsElement;
import com.talvitec.gui.simulator.JMSCLog;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * Only one instance is expected per run, because exit() ends the JVM and the tab listener reaches
 * back into this object through the static accessors below.
 */
public final class MainWindow extends JFrame
{

    /**
     * Configured in the constructor from Main's settings. After that it is connected and queried
     * from executor tasks, and disconnected from both threads.
     */
    public EngineClient engine;
    private TemplateEditorPanel editor;
    public SimulatorPanel simulator;
    public QueryPanel verifier;
    /**
     * Parses model files into a Document and reports problems through Main.infoError.
     */
    private ModelLoader systemLoader;
    /**
     * The open and import dialogs accept ta, xta and xml. The save dialog offers only xta and xml,
     * the two extensions that writeSystem can write.
     */
    private ExportDialog openChooser;
    private ExportDialog saveChooser;
    private ExportDialog importChooser;
    /**
     * Model version at the last load or save. confirmSave prompts whenever the live model's
     * version differs from it.
     */
    private int savedVersion;
    /**
     * Version of the model the engine last accepted, or -1 when nothing counts as uploaded.
     * Connecting, disconnecting, aborting, loading and creating a new system all reset it to -1,
     * so the next confirmUpload always sees a difference.
     */
    private int uploadedVersion;
    private JTabbedPane tabs;
    private JToolBar toolBar;
    /**
     * Set in the constructor to match the order in which the tabs are added.
     */
    private int editorTabIndex;
    private int simulatorTabIndex;
    /**
     * This runs before the constructor body, so it copies the int default 0. That equals the
     * editor index assigned later, so the first switch to the simulator counts as coming from the
     * editor.
     */
    private int previousTabIndex = editorTabIndex;
    /**
     * Holds the Document being edited. getSystem() casts its model, and most actions fail while it
     * is empty.
     */
    private ModelHolder systemHolder = new ModelHolder();
    private ModelHolder selectionHolder = new ModelHolder();
    /**
     * Holds the ClockSystem returned by the last upload. It is set to null on disconnect or abort,
     * which is what getUploadedSystem reports.
     */
    private ModelHolder verificationHolder = new ModelHolder();
    /**
     * Stays null when the help set cannot be found or built, and the help action is then disabled.
     */
    private HelpBroker helpBroker;
    /**
     * One worker thread, so engine tasks run one at a time in the order submitted. runAfterUploads
     * depends on this ordering.
     */
    public ExecutorService executor;
    /**
     * Maps each action key, such as "undoAction", to its Action. Menus, toolbar buttons and the
     * tab listener all look actions up here.
     */
    private Map actions;
    public static final String appTitle;
    /**
     * Attached by createSystemTemplate to the "#name" property of each loaded model, so the frame
     * title follows the file name. For example, "/p/m.xml" gives "/p/m.xml - " followed by
     * appTitle, while null or "" gives appTitle alone.
     */
    public PropertyListener titleListener = new PropertyListener() {

        public final void propertyChanged(Location node, Object property, Object value)
        {
            String title = (String)value;
            // Casting null to String is legal, so a null value reaches the null test without
            // failing.
            setTitle(value != null && title.length() > 0 ? title + " - " + appTitle : appTitle);
        }

    };

    /**
     * Order matters here. The help broker must exist before createActions decides whether help is
     * enabled. Actions must be registered before createMenuBar and the toolbar look them up. The
     * menu bar must exist before the simulator and verifier add their menus to it.
     */
    public MainWindow()
    {
        super(appTitle);
        actions = new HashMap();
        // Closing the window goes through windowClosing and exit(), where the user can still
        // cancel.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // Any failure to locate or parse the help set is swallowed, leaving helpBroker null.
        URL hsPath = null;
        try
        {
            hsPath = HelpSet.findHelpSet(null, "com/talvitec/resource/help/help.hs");
            HelpSet hs = new HelpSet(null, hsPath);
            helpBroker = hs.createHelpBroker();
        }
        catch(Exception e) { }
        systemLoader = new ModelLoader(Main.infoError);
        createActions();
        JMenuBar menuBar = createMenuBar();
        setJMenuBar(menuBar);
        engine = new EngineClient();
        engine.enginePath = Main.enginePath + Main.engineName;
        engine.port = Main.serverPort;
        engine.host = Main.serverHost;
        // nativeOnly takes precedence over serverOnly. With neither flag set, the engine chooses
        // its own mode.
        engine.mode = Main.nativeOnly ? EngineClient.MODE_PROCESS : Main.serverOnly ? EngineClient.MODE_SOCKET : EngineClient.MODE_AUTO;
        executor = Executors.newSingleThreadExecutor();
        editor = new TemplateEditorPanel(this, systemHolder, selectionHolder);
        // The editor's actions must already carry an ActionCommandKey. This call also gives them
        // the resource labels, and the tool toggle buttons below fetch them by those keys.
        registerActions(editor.getActions());
        simulator = new SimulatorPanel(this, verificationHolder);
        simulator.installMenu(menuBar);
        verifier = new QueryPanel(this);
        verifier.addMenus(menuBar);
        openChooser = new ExportDialog(this);
        openChooser.addFileType("ta,xta,xml", "TALVITEC System", true);
        saveChooser = new ExportDialog(this);
        saveChooser.addFileType("xta,xml", "TALVITEC System", true);
        importChooser = new ExportDialog(this);
        importChooser.addFileType("ta,xta,xml", "TALVITEC System", true);
        toolBar = new JToolBar();
        toolBar.setRollover(true);
        toolBar.add(createToolButton("newSystemAction"));
        toolBar.add(createToolButton("openProjectAction"));
        toolBar.add(createToolButton("saveSystemAction"));
        toolBar.addSeparator();
        toolBar.add(createToolButton("zoomToFitAction"));
        toolBar.add(createToolButton("zoomInAction"));
        toolBar.add(createToolButton("zoomOutAction"));
        toolBar.addSeparator();
        // The group keeps at most one drawing tool selected at a time.
        ButtonGroup group = new ButtonGroup();
        JToggleButton tool = createToggleButton("selectToolAction");
        group.add(tool);
        toolBar.add(tool);
        tool = createToggleButton("locationToolAction");
        group.add(tool);
        toolBar.add(tool);
        tool = createToggleButton("transitionToolAction");
        group.add(tool);
        toolBar.add(tool);
        tool = createToggleButton("nailToolAction");
        group.add(tool);
        toolBar.add(tool);
        getContentPane().setLayout(new BorderLayout());
        tabs = new JTabbedPane();
        tabs.addTab("System Editor ", null, editor, "Edit system description.");
        editorTabIndex = 0;
        tabs.addTab("Simulator     ", null, simulator, "Examine dynamic behavior of system.");
        simulatorTabIndex = 1;
        tabs.addTab("Verifier      ", null, verifier, "Model check and edit system requirements.");
        // The listener is attached after the tabs are added, so it does not see the selection
        // changes caused by adding them.
        tabs.addChangeListener(new TabChangeListener(this));
        getContentPane().add(tabs, "Center");
        getContentPane().add(toolBar, "North");
        addWindowListener(new WindowAdapter() {

            public final void windowClosing(WindowEvent e)
            {
                exit();
            }
        });
        // Starts on the editor, which keeps previousTabIndex and the selected tab in agreement.
        tabs.setSelectedIndex(editorTabIndex);
    }

    /**
     * Called when switching from editor to simulator and after loading. It uploads a copy of the
     * model only when its version differs from uploadedVersion. It asks first only if the engine
     * is already running; otherwise the upload task connects and sends without asking.
     */
    public final void confirmUpload()
    {
        String message = "The model in the editor is different from\nthe model uploaded to the server. Do you\nwant to upload the model now?";
        editor.resetViews();
        // Example: right after a load, uploadedVersion is -1, so any model version differs. If the
        // engine is not running, the upload goes ahead without a prompt.
        if(getSystem().version != uploadedVersion && (!engine.isRunning() || Main.choiceError.show(message)))
        {
            // -1 marks "nothing uploaded" until uploadSystemRemote stores the version it actually
            // sent.
            uploadedVersion = -1;
            uploadSystem();
        }
    }

    /**
     * Returns null until a model has been placed in systemHolder.
     */
    private Document getSystem()
    {
        return (Document)systemHolder.model;
    }

    /**
     * Produces an independent copy for engine work on another thread, so later edits in the editor
     * do not change what is checked, uploaded or saved.
     */
    private Document copySystem()
    {
        try
        {
            Document sys = (Document)getSystem().clone();
            // Gives the copy a fresh LayoutSettings rather than the one created for the live model
            // by createSystemTemplate.
            sys.setLayoutSettings(new LayoutSettings());
            // The editor's error markers stay behind; the engine's answer gives the clone its own.
            sys.visitAll(new ErrorStripper());
            return sys;
        }
        catch(CloneNotSupportedException e)
        {
            assert false;
        }
        // Reached only if the clone fails, which the assert treats as impossible.
        return null;
    }

    /**
     * Looks up the resource string "<actionKey>.<key>", for example "undoAction.Name". If the
     * entry is missing, the action value is left unchanged.
     */
    private static void putTextValue(Action action, String actionKey, String key)
    {
        String textValue;
        if((textValue = Main.getString(actionKey + "." + key)) != null)
            action.putValue(key, textValue);
    }

    /**
     * The resource text is parsed as a KeyStroke description, and only its key code is stored, for
     * example "U" gives VK_U. Text that does not parse leaves the mnemonic unset.
     */
    private static void putMnemonicValue(Action action, String actionKey, String key)
    {
        String textValue;
        if((textValue = Main.getString(actionKey + "." + key)) != null)
        {
            KeyStroke stroke;
            if((stroke = KeyStroke.getKeyStroke(textValue)) != null)
                action.putValue(key, new Integer(stroke.getKeyCode()));
        }
    }

    /**
     * Unlike the mnemonic helper, the parsed KeyStroke is stored without a null check.
     */
    private static void putAcceleratorValue(Action action, String actionKey, String key)
    {
        String textValue;
        if((textValue = Main.getString(actionKey + "." + key)) != null)
            action.putValue(key, KeyStroke.getKeyStroke(textValue));
    }

    /**
     * Icons are resolved as resource URLs under the same "<actionKey>.<key>" naming, for example
     * "undoAction.SmallIcon".
     */
    private static void putIconValue(Action action, String actionKey, String key)
    {
        URL iconUrl;
        if((iconUrl = Main.getResourceUrl(actionKey + "." + key)) != null)
            action.putValue(key, new ImageIcon(iconUrl));
    }

    /**
     * The key strings used here are the values of Swing's Action constants (ACTION_COMMAND_KEY,
     * ACCELERATOR_KEY, NAME and so on), so the attached buttons and menu items pick them up. A
     * second registration under the same key replaces the earlier map entry.
     */
    private void registerAction(final String key, Action action)
    {
        action.putValue("ActionCommandKey", key);
        putAcceleratorValue(action, key, "AcceleratorKey");
        putTextValue(action, key, "Default");
        putTextValue(action, key, "LongDescription");
        putMnemonicValue(action, key, "MnemonicKey");
        putTextValue(action, key, "Name");
        putTextValue(action, key, "ShortDescription");
        putIconValue(action, key, "SmallIcon");
        actions.put(key, action);
    }

    /**
     * Re-registers actions created elsewhere under the key they already carry, so they get the
     * same resource lookups and map entry as the ones built here.
     */
    private void registerActions(Collection actions)
    {
        for(Iterator i = actions.iterator(); i.hasNext();)
        {
            Action action = (Action)i.next();
            registerAction((String)action.getValue("ActionCommandKey"), action);
        }

    }

    /**
     * Each action defined here acts on whatever model getSystem() returns at the time it fires,
     * not on the model that existed when it was created.
     */
    private void createActions()
    {
        registerAction("undoAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                try
                {
                    getSystem().undo();
                }
                catch(CancelException ex)
                {
                    return;
                }
            }
        });
        registerAction("redoAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                try
                {
                    getSystem().redo();
                }
                catch(NotRedoableException ex)
                {
                    return;
                }
            }
        });
        registerAction("convertAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                try
                {
                    // The user must confirm the warning text first. After conversion the syntax
                    // check runs again so the editor shows the errors for the converted model.
                    String warningMessage = Main.getString("convertAction.Warning");
                    if(Main.choiceError.show(warningMessage))
                    {
                        getSystem().execute(new ConvertCommand());
                        checkSyntax();
                    }
                }
                catch(Exception err)
                {
                    Main.infoError.show(err.getMessage());
                }
            }
        });
        registerAction("helpAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                helpBroker.setCurrentID("top");
                helpBroker.setDisplayed(true);
            }
        });
        // Help can fire only when the broker was built, so helpBroker is never null inside the
        // help action.
        getAction("helpAction").setEnabled(helpBroker != null);
        registerAction("aboutAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                showAboutDialog();
            }
        });
        registerAction("openProjectAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                // Both checks must pass: unsaved model changes, then unsaved query changes.
                // Refusing either one leaves everything as it was.
                if(!confirmSave())
                    return;
                if(!verifier.confirmDiscardChanges())
                    return;
                openChooser.setFileName(null);
                if(openChooser.showOpenDialog("Open Project"))
                    try
                    {
                        // The chosen path becomes a file URL by prefixing "file:". loadSystem then
                        // also reconnects, offers an upload and loads the matching query file.
                        URL url = new URL("file:" + openChooser.getFileName());
                        loadSystem(url);
                    }
                    catch(IOException err)
                    {
                        Main.infoError.show(err.getMessage());
                    }
            }
        });
        registerAction("newSystemAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                if(!confirmSave())
                {
                    return;
                } else
                {
                    // Clears the remembered file in the open dialog, so the next open does not
                    // suggest the previous system's file.
                    openChooser.reset();
                    newSystem();
                    return;
                }
            }
        });
        registerAction("openSystemAction", new AbstractAction() {

            // Unlike open project, this replaces only the model. It does not ask about queries,
            // disconnect or load a query file; it checks the new model's syntax.
            public final void actionPerformed(ActionEvent e)
            {
                if(!confirmSave())
                    return;
                openChooser.setFileName(null);
                if(openChooser.showOpenDialog("Open System"))
                    try
                    {
                        URL url = new URL("file:" + openChooser.getFileName());
                        loadSystemFrom(url);
                        checkSyntax();
                    }
                    catch(IOException err)
                    {
                        Main.infoError.show(err.getMessage());
                    }
            }
        });
        registerAction("saveSystemAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                saveSystemDialog(false, false);
            }
        });
        // Demo mode disables both saves, and confirmSave also skips its prompt in that mode.
        getAction("saveSystemAction").setEnabled(!Main.demo);
        registerAction("saveSystemAsAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                saveSystemDialog(true, false);
            }
        });
        getAction("saveSystemAsAction").setEnabled(!Main.demo);
        registerAction("checkSyntaxAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                checkSyntax();
            }
        });
        registerAction("loadFromEditorAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                // Disconnecting resets uploadedVersion to -1, so confirmUpload always treats the
                // editor's model as not uploaded.
                disconnectServer();
                confirmUpload();
            }
        });
        registerAction("exitAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                exit();
            }
        });
        registerAction("addTemplateAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                editor.addTemplate();
            }
        });
        registerAction("deleteTemplateAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                editor.deleteSelectedTemplate();
            }
        });
        registerAction("importTemplateAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                if(importChooser.showOpenDialog("Import From"))
                {
                    URL url;
                    try
                    {
                        url = new URL("file:" + importChooser.getFileName());
                        // The file is parsed into a separate Document with its own template. The
                        // live model changes only through the templates the user then picks in
                        // addTemplates.
                        Document doc = systemLoader.load(url, createSystemTemplate());
                        addTemplates(doc);
                    }
                    catch(IOException err)
                    {
                        Main.infoError.show(err.getMessage());
                    }
                }
            }
        });
        registerAction("saveTemplateToPostScriptAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                editor.savePostscript();
            }
        });
        getAction("saveTemplateToPostScriptAction").setEnabled(!Main.demo);
        registerAction("zoomToFitAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                // Each zoom action applies to whichever tab is selected. While the verifier tab is
                // selected it does nothing.
                if(tabs.getSelectedIndex() == editorTabIndex)
                    editor.fitToView();
            }
        });
        registerAction("zoomTo200Action", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                // Example: on the editor tab this sets zoom 2.0; on the simulator tab it sets the
                // process scale to 2.0.
                if(tabs.getSelectedIndex() == editorTabIndex)
                    editor.setZoom(2.0F);
                if(tabs.getSelectedIndex() == simulatorTabIndex)
                    simulator.setProcessScale(2.0F);
            }
        });
        registerAction("zoomTo150Action", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                if(tabs.getSelectedIndex() == editorTabIndex)
                    editor.setZoom(1.5F);
                if(tabs.getSelectedIndex() == simulatorTabIndex)
                    simulator.setProcessScale(1.5F);
            }
        });
        registerAction("zoomTo100Action", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                if(tabs.getSelectedIndex() == editorTabIndex)
                    editor.setZoom(1.0F);
                if(tabs.getSelectedIndex() == simulatorTabIndex)
                    simulator.setProcessScale(1.0F);
            }
        });
        registerAction("zoomTo75Action", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                if(tabs.getSelectedIndex() == editorTabIndex)
                    editor.setZoom(0.75F);
                if(tabs.getSelectedIndex() == simulatorTabIndex)
                    simulator.setProcessScale(0.75F);
            }
        });
        registerAction("zoomTo63Action", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                if(tabs.getSelectedIndex() == editorTabIndex)
                    editor.setZoom(0.63F);
                if(tabs.getSelectedIndex() == simulatorTabIndex)
                    simulator.setProcessScale(0.63F);
            }
        });
        registerAction("zoomTo50Action", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                if(tabs.getSelectedIndex() == editorTabIndex)
                    editor.setZoom(0.5F);
                if(tabs.getSelectedIndex() == simulatorTabIndex)
                    simulator.setProcessScale(0.5F);
            }
        });
        registerAction("zoomTo25Action", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                if(tabs.getSelectedIndex() == editorTabIndex)
                    editor.setZoom(0.25F);
                if(tabs.getSelectedIndex() == simulatorTabIndex)
                    simulator.setProcessScale(0.25F);
            }
        });
        registerAction("zoomInAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                if(tabs.getSelectedIndex() == editorTabIndex)
                    editor.zoomIn();
                if(tabs.getSelectedIndex() == simulatorTabIndex)
                    simulator.refreshProcesses();
            }
        });
        registerAction("zoomOutAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                if(tabs.getSelectedIndex() == editorTabIndex)
                    editor.zoomOut();
                if(tabs.getSelectedIndex() == simulatorTabIndex)
                    simulator.updateProcesses();
            }
        });
        registerAction("gridOnAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                // The event source must be the check box item built by createCheckMenuItem,
                // because its state is read directly. A source of another type would throw
                // ClassCastException.
                editor.setGridVisible(((JCheckBoxMenuItem)e.getSource()).getState());
            }
        });
        registerAction("snapAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                editor.setSnapToGrid(((JCheckBoxMenuItem)e.getSource()).getState());
            }
        });
        registerAction("coarserAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                editor.coarserGrid();
            }
        });
        registerAction("tighterAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                editor.finerGrid();
            }
        });
        registerAction("snapifyAction", new AbstractAction() {

            public final void actionPerformed(ActionEvent e)
            {
                editor.snapAllToGrid();
            }
        });
    }

    /**
     * Returns null for a key that was never registered.
     */
    private Action getAction(String key)
    {
        return (Action)actions.get(key);
    }

    private JButton createToolButton(String key)
    {
        // A toolbar-specific icon, when present, replaces the action's small icon. Turning off
        // focus keeps keyboard focus where it was when the button is clicked.
        JButton button = new JButton(getAction(key));
        URL url;
        if((url = Main.getResourceUrl(key + ".ToolBarIcon")) != null)
            button.setIcon(new ImageIcon(url));
        button.setFocusable(false);
        return button;
    }

    private JToggleButton createToggleButton(String key)
    {
        // Returns the ToolToggleButton wrapper rather than a plain JToggleButton, and uses the
        // same icon lookup and focus rule as createToolButton.
        JToggleButton button = new ToolToggleButton(getAction(key));
        URL url;
        if((url = Main.getResourceUrl(key + ".ToolBarIcon")) != null)
            button.setIcon(new ImageIcon(url));
        button.setFocusable(false);
        return button;
    }

    private JMenuItem createMenuItem(String key)
    {
        JMenuItem item = new JMenuItem(getAction(key));
        // Menu text comes from "<key>.Menu" and overrides the action's Name. A separate
        // "<key>.MenuMnemonicKey" entry replaces the action's mnemonic for the menu item only.
        item.setText(Main.getString(key + "." + "Menu"));
        URL url;
        if((url = Main.getResourceUrl(key + ".MenuIcon")) != null)
            item.setIcon(new ImageIcon(url));
        String mnemonic;
        KeyStroke stroke;
        if((mnemonic = Main.getString(key + ".MenuMnemonicKey")) != null && (stroke = KeyStroke.getKeyStroke(mnemonic)) != null)
            item.setMnemonic(stroke.getKeyCode());
        return item;
    }

    private JCheckBoxMenuItem createCheckMenuItem(String key, boolean selected)
    {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(getAction(key));
        item.setText(Main.getString(key + "." + "Menu"));
        // The initial tick is set here, not read from the editor. For example, grid starts
        // unticked and snap starts ticked.
        item.setState(selected);
        URL url;
        if((url = Main.getResourceUrl(key + ".MenuIcon")) != null)
            item.setIcon(new ImageIcon(url));
        String mnemonic;
        KeyStroke stroke;
        if((mnemonic = Main.getString(key + ".MenuMnemonicKey")) != null && (stroke = KeyStroke.getKeyStroke(mnemonic)) != null)
            item.setMnemonic(stroke.getKeyCode());
        return item;
    }

    /**
     * Queries and Options are added empty here. The verifier and simulator receive the finished
     * bar in the constructor.
     */
    private JMenuBar createMenuBar()
    {
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic('F');
        fileMenu.add(createMenuItem("openProjectAction"));
        fileMenu.add(new JSeparator());
        fileMenu.add(createMenuItem("newSystemAction"));
        fileMenu.add(createMenuItem("openSystemAction"));
        fileMenu.add(createMenuItem("saveSystemAction"));
        fileMenu.add(createMenuItem("saveSystemAsAction"));
        fileMenu.add(new JSeparator());
        fileMenu.add(createMenuItem("checkSyntaxAction"));
        fileMenu.add(createMenuItem("loadFromEditorAction"));
        fileMenu.add(new JSeparator());
        fileMenu.add(createMenuItem("exitAction"));
        menuBar.add(fileMenu);
        JMenu editMenu = new JMenu("Edit");
        editMenu.setMnemonic('E');
        editMenu.add(createMenuItem("undoAction"));
        editMenu.add(createMenuItem("redoAction"));
        editMenu.add(new JSeparator());
        editMenu.add(createMenuItem("convertAction"));
        menuBar.add(editMenu);
        JMenu templatesMenu = new JMenu("Templates");
        templatesMenu.setMnemonic('T');
        templatesMenu.add(createMenuItem("addTemplateAction"));
        templatesMenu.add(createMenuItem("deleteTemplateAction"));
        templatesMenu.add(createMenuItem("importTemplateAction"));
        templatesMenu.addSeparator();
        templatesMenu.add(createMenuItem("saveTemplateToPostScriptAction"));
        menuBar.add(templatesMenu);
        JMenu viewMenu = new JMenu("View");
        viewMenu.setMnemonic('V');
        // JMenu.add returns the menu it was given, so the cast yields the new Zoom submenu.
        JMenu zoomMenu = (JMenu)viewMenu.add(new JMenu("Zoom"));
        zoomMenu.add(createMenuItem("zoomToFitAction"));
        zoomMenu.add(new JSeparator());
        zoomMenu.add(createMenuItem("zoomTo200Action"));
        zoomMenu.add(createMenuItem("zoomTo150Action"));
        zoomMenu.add(createMenuItem("zoomTo100Action"));
        zoomMenu.add(createMenuItem("zoomTo75Action"));
        zoomMenu.add(createMenuItem("zoomTo63Action"));
        zoomMenu.add(createMenuItem("zoomTo50Action"));
        zoomMenu.add(createMenuItem("zoomTo25Action"));
        zoomMenu.add(new JSeparator());
        zoomMenu.add(createMenuItem("zoomInAction"));
        zoomMenu.add(createMenuItem("zoomOutAction"));
        viewMenu.add(new JSeparator());
        viewMenu.add(createCheckMenuItem("gridOnAction", false));
        viewMenu.add(createCheckMenuItem("snapAction", true));
        viewMenu.add(createMenuItem("coarserAction"));
        viewMenu.add(createMenuItem("tighterAction"));
        viewMenu.add(createMenuItem("snapifyAction"));
        menuBar.add(viewMenu);
        JMenu queriesMenu = new JMenu("Queries");
        queriesMenu.setMnemonic('Q');
        menuBar.add(queriesMenu);
        JMenu optionsMenu = new JMenu("Options");
        optionsMenu.setMnemonic('O');
        menuBar.add(optionsMenu);
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic('H');
        helpMenu.add(createMenuItem("helpAction"));
        helpMenu.add(createMenuItem("aboutAction"));
        menuBar.add(helpMenu);
        return menuBar;
    }

    private void showAboutDialog()
    {
	String title = "About " + appTitle;
	// The extra paragraph appears only when Main.demo is set.
	String demoText = Main.demo ?
	    "This is a restricted demo version of TALVITEC.<br>"+
	    "All save operations are disabled in this version<br>"+
	    "The full version of TALVITEC is available at the web<br>"+
	    "site <font color=\"blue\">http://www.product.example</font>.<br><br>" : "";
	String fullText = "Example Institute and Sample College.<br>"+
	    "Copyright (c) 1995-2005. All rights reserved.<br><br>"+
	    "Information about TALVITEC can be found at<br>"+
	    "<font color=\"blue\">http://www.product.example/</font>. Contact us by emailing<br>"+
	    "<font color=\"blue\">contact@mail.example</font>. Please report bugs via the<br>"+
	    "tracking system at <font color=\"blue\">http://bugs.example/</font>.";

        // The message is HTML.
        JOptionPane.showMessageDialog(this,
				      "<html><b>" + Main.getVersion() + "</b><br><hr>" + demoText + fullText + "</html>",
				      title,
				      JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The copy and file name are taken now on the event thread. The write then runs on the engine
     * thread, because saving to .xta needs an engine syntax check.
     */
    private void saveSystemTo(ExportDialog chooser)
    {
        editor.resetViews();
        final Document doc = copySystem();
        final String fileName = chooser.getFileName();
        runOnEngine(new EngineTask() {

            public final void execute(EngineClient engine)
                throws Exception
            {
                writeSystem(fileName, doc);
            }
        });
    }

    private void writeSystem(String fileName, Document doc)
        throws Exception
    {
        // Only .xta output is syntax-checked. Any other name counts as valid, so .xml is saved
        // without contacting the engine.
        boolean valid = !StringUtil.endsWith(fileName, ".xta") || checkSyntaxRemote(doc);
        // The name is tested before the file is opened, so a name that cannot be written leaves the
        // file untouched.
        if(!StringUtil.endsWith(fileName, ".xml") && !StringUtil.endsWith(fileName, ".xta"))
            throw new IOException("The file extension was not recognised" + "(Only .xml and .xta are supported).");
        FileOutputStream os = new FileOutputStream(fileName);
        try
        {
            if(StringUtil.endsWith(fileName, ".xml"))
            {
                doc.write(new XmlWriter(os));
            }
            else if(StringUtil.endsWith(fileName, ".xta"))
            {
                // Example: "/p/m.xta" also produces "/p/m.ugi", written from the same document
                // through a writer derived from the main XtaWriter.
                String ugiName = fileName.substring(0, fileName.length() - ".xta".length()) + ".ugi";
                FileOutputStream ugiStream = new FileOutputStream(ugiName);
                try
                {
                    XtaWriter writer = new XtaWriter(os);
                    doc.write(writer);
                    XtaUgiWriter ugiWriter = writer.createUgiWriter(ugiStream);
                    doc.write(ugiWriter);
                }
                finally
                {
                    ugiStream.close();
                }
            }
        }
        finally
        {
            os.close();
        }
        // State updates go back to the event thread when this method runs on the engine thread;
        // on the event thread they happen now, before the caller goes on.
        Runnable saved = new Runnable() {

            public final void run()
            {
                setSystemName(fileName);
                // savedVersion only moves up. If the model was edited to version 7 while version 5
                // was being written, it stays at 5, so confirmSave still reports unsaved changes.
                if(savedVersion < doc.version)
                    savedVersion = doc.version;
                // An .xta file with errors is still written. The user is warned after the fact.
                if(!valid)
                    Main.warning.show("The current system specification has syntax errors.\n" + "The system has been saved, but files with syntax\n" + "errors are not guaranteed to be readable in the\n" + "XTA format. Please use the XML format.");
            }
        };
        if(EventQueue.isDispatchThread())
            saved.run();
        else
            EventQueue.invokeLater(saved);
    }

    /**
     * After the new model is in place, the engine connection is dropped and an upload offered.
     * Then "<base>.q" is tried for queries; for example "file:/p/m.xml" gives "file:/p/m.q".
     */
    public final void loadSystem(URL url)
        throws IOException
    {
        loadSystemFrom(url);
        disconnectServer();
        confirmUpload();
        String urlString = url.toString();
        try
        {
            // A missing query file, or a URL with no dot (where substring gets a negative index),
            // ends up in the empty catch and is ignored.
            verifier.loadQueries(new URL(urlString.substring(0, urlString.lastIndexOf(".")) + ".q"));
        }
        catch(Exception e) { }
    }

    /**
     * Returns false when the user cancels the file dialog or writing fails, and true otherwise.
     * With copy false, true means only that the write was queued; a later failure surfaces through
     * EngineTaskRunner.
     */
    private boolean saveSystemDialog(boolean alwaysAsk, boolean copy)
    {
        try
        {
            saveChooser.setFileName(getSystemName());
            // The dialog is skipped only for a plain save when both the model and the chooser hold
            // a usable file name.
            if(alwaysAsk || !hasSystemName() || !saveChooser.hasFileName() || !saveChooser.isFileNameValid())
            {
                saveChooser.setFileName(null);
                if(!saveChooser.showSaveDialog("Save System As", "xml"))
                    return false;
            }
            // With copy set, the write happens now on the calling thread, so the file exists
            // before the caller goes on. confirmSave needs this, since exit may end the process
            // right after it returns.
            if(copy)
            {
                editor.resetViews();
                writeSystem(saveChooser.getFileName(), copySystem());
            } else
            {
                saveSystemTo(saveChooser);
            }
            return true;
        }
        catch(Exception e)
        {
            Main.infoError.show(e.toString());
        }
        return false;
    }

    /**
     * Returns true when it is fine to discard the current model: demo mode, no model, no unsaved
     * changes, "Don't save", or a successful save. It returns false on Cancel, on closing the
     * dialog, or when the save does not happen.
     */
    private boolean confirmSave()
    {
        editor.resetViews();
        Document system = getSystem();
        if(!Main.demo && system != null && savedVersion != system.version)
        {
            String message = "The current system was not saved. " + "Save it now?";
            int result = JOptionPane.showOptionDialog(this,
						      message,
						      "Save system",
						      JOptionPane.YES_NO_CANCEL_OPTION,
						      JOptionPane.QUESTION_MESSAGE,
						      null,
						      new Object[] { "Save", "Don't save", "Cancel" },
						      null);
            // 0 is Save, 1 is "Don't save" (it falls through to return true) and 2 is Cancel.
            // Cancel and closing the dialog both abort the caller.
            switch(result)
            {
            default:
                break;

            case 0:
                return saveSystemDialog(false, true);

            case 2:
            case JOptionPane.CLOSED_OPTION:
                return false;
            }
        }
        return true;
    }

    private void setSystemName(String name)
    {
        // Setting "#name" also fires titleListener through the listener that createSystemTemplate
        // attached.
        getSystem().setProperty("#name", name);
    }

    private String getSystemName()
    {
        // Callers check hasSystemName() first where the property may be absent.
        return getSystem().getProperty("#name").toString();
    }

    private boolean hasSystemName()
    {
        return getSystem().hasProperty("#name");
    }

    /**
     * Nothing shuts down unless both the model and the queries may be discarded. After that, the
     * cleanup steps run in a fixed order before System.exit(0) ends the JVM.
     */
    private void exit()
    {
        if(!confirmSave())
            return;
        if(!verifier.confirmDiscardChanges())
        {
            return;
        } else
        {
            GraphicsElement.cleanup();
            JMSCLog.saveSettings();
            engine.disconnect();
            if(simulator != null)
                simulator.isReady();
            if(editor != null)
                editor.dispose();
            System.exit(0);
            return;
        }
    }

    private void loadSystemFrom(URL url)
        throws IOException
    {
        // Each load builds a new template, so every loaded model carries its own title listener.
        Document system = systemLoader.load(url, createSystemTemplate());
        systemHolder.setModel(system);
        setSystemName(url.getFile());
        // A model just loaded counts as saved but not uploaded.
        savedVersion = system.version;
        uploadedVersion = -1;
        editor.fitToView();
    }

    /**
     * Loads the bundled default model, then clears the name so the title falls back to appTitle
     * alone. Its savedVersion matches, so an untouched new system needs no save prompt.
     */
    public final void newSystem()
    {
        try
        {
            loadSystemFrom(ClassLoader.getSystemResource("com/talvitec/resource/default.xml"));
        }
        catch(IOException err)
        {
            // If the default cannot be read, the error is reported, and the lines below still run
            // against the previous model.
            Main.internalError.showException(err, ".");
        }
        setSystemName(null);
        // The fresh default model is not uploaded yet, so the next confirmUpload sends it in place
        // of the engine's model.
        uploadedVersion = -1;
        editor.fitToView();
    }

    /**
     * Collects every template in the given document, lets the user tick which ones to copy, and
     * adds all the chosen copies to the current model with one addInstances call.
     */
    public final void addTemplates(Document document)
    {
        final Vector templates = new Vector();
        final Vector names = new Vector();
        document.accept(new ElementVisitor() {

            public final void visitTemplate(Template template)
            {
                templates.add(template);
                names.add(template.getProperty("name"));
            }
        });
        // All boxes start unticked; CheckboxDialog.choose fills the array in place. The array
        // indexes match the templates and names vectors, which are filled in the same visit order.
        boolean selection[] = new boolean[templates.size()];
        String name[] = (String[])names.toArray(new String[templates.size()]);
        try
        {
            if(CheckboxDialog.choose(this, "Choose Templates", name, selection))
            {
                Vector moves = new Vector();
                for(int i = 0; i < selection.length; i++)
                    if(selection[i])
                    {
                        // Cloning and reparenting keep the imported document's objects out of the
                        // live model.
                        Template copy = (Template)((Template)templates.get(i)).clone();
                        copy.setParent(getSystem());
                        moves.add(new ElementMove(getSystem(),
						  getSystem().getContent(),
						  copy));
                    }

                getSystem().addInstances((Instance[])moves.toArray(new Instance[moves.size()]));
            }
        }
        catch(CloneNotSupportedException e)
        {
            assert false;
        }
    }

    private void showErrors(Vector errors)
    {
        editor.showErrors(errors);
    }

    /**
     * Runs on the engine thread and connects only when the engine is not running, resetting
     * uploadedVersion first. The version and options strings are fetched here, and the status
     * display is updated later on the event thread.
     */
    private void connectToServer()
        throws ModelException, IOException
    {
        if(!engine.isRunning())
        {
            uploadedVersion = -1;
            engine.connect();
            final String version = engine.getVersion();
            final String options = engine.getOptions();
            EventQueue.invokeLater(new Runnable() {

                public final void run()
                {
                    String text = engine.hasSocket() ? "Established connection to server at " + engine.host + " on port " + engine.connectedPort + "." : "Established direct connection to local server.";
                    verifier.resetStatuses();
                    verifier.addStatus(text);
                    verifier.addStatus(version);
                    verifier.reportResult(options);
                }
            });
        }
    }

    /**
     * Used for an orderly disconnect. abortConnection below does the same with closeQuietly, for
     * use after a failed task.
     */
    public final void disconnectServer()
    {
        uploadedVersion = -1;
        engine.disconnect();
        EventQueue.invokeLater(new Runnable() {

            public final void run()
            {
                // Clearing the holder makes getUploadedSystem return null, and both disconnect
                // paths post this status line.
                verificationHolder.setModel(null);
                verifier.addStatus("Disconnected.");
            }
        });
    }

    public final void abortConnection()
    {
        uploadedVersion = -1;
        engine.closeQuietly();
        EventQueue.invokeLater(new Runnable() {

            public final void run()
            {
                verificationHolder.setModel(null);
                verifier.addStatus("Disconnected.");
            }
        });
    }

    /**
     * The copy is taken on the event thread before queuing, so the upload reflects the model at
     * the moment of the request.
     */
    private void uploadSystem()
    {
        final Document system = copySystem();
        runOnEngine(new EngineTask() {

            public final void execute(EngineClient engine)
                throws ModelException, IOException
            {
                uploadSystemRemote(system);
            }
        });
    }

    private void uploadSystemRemote(Document doc)
        throws ModelException, IOException
    {
        connectToServer();
        // The version is read from the copy that was sent, not from the live model. Edits made
        // during the upload therefore still count as not uploaded.
        final int version = doc.version;
        final Vector messages = new Vector();
        final ClockSystem result = engine.newXmlSystem(doc, messages);
        EventQueue.invokeLater(new Runnable() {

            public final void run()
            {
                showErrors(messages);
                verifier.resetStatuses();
                verificationHolder.setModel(result);
                // uploadedVersion changes only on the event thread, after the engine has returned
                // its system.
                uploadedVersion = version;
            }
        });
    }

    private void checkSyntax()
    {
        editor.resetViews();
        final Document system = copySystem();
        runOnEngine(new EngineTask() {

            public final void execute(EngineClient engine)
                throws ModelException, IOException
            {
                checkSyntaxRemote(system);
            }
        });
    }

    /**
     * Blocks on the engine and returns true when the check produced a system, meaning no fatal
     * errors. The messages are shown later only if the live model still has the version that was
     * checked; otherwise they would point at elements that have since changed.
     */
    private boolean checkSyntaxRemote(Document document)
        throws ModelException, IOException
    {
        connectToServer();
        final Vector messages = new Vector();
        final ClockSystem result = engine.syntaxCheck(document, messages);
        EventQueue.invokeLater(new Runnable() {

            public final void run()
            {
                if(getSystem().version == document.version)
                    showErrors(messages);
            }
        });
        return result != null;
    }

    /**
     * The template from which each model is loaded. The array alternates names and values, for
     * example "#name" followed by "<Untitled>", which is the title shown before a file name is
     * set.
     */
    public final Element createSystemTemplate()
    {
        Element element = new LayoutSettings();
        element.setAttributes(new Object[] {
            "#tree.label", "#tree.caption", "#tree.caption", "Project", "declaration:#tree.label", "#tree.caption", "declaration:#tree.caption", "Declarations", "#name", "<Untitled>", "instantiation:#tree.label", "#tree.caption", "instantiation:#tree.caption", "Process assignment", "system:#tree.label", "#tree.caption", 
            "system:#tree.caption", "System declaration", "#template/#tree.label", "name", "#template/declaration:#tree.label", "#tree.caption", "#template/declaration:#tree.caption", "Declarations"
        });
        element.property("#name").addListener(titleListener);
        return element;
    }

    /**
     * Queues the task behind any engine tasks already submitted. Failures are handled by
     * EngineTaskRunner.
     */
    public final void runOnEngine(EngineTask task)
    {
        executor.execute(new EngineTaskRunner(task));
    }

    /**
     * Runs the task on the engine after the uploads queued before it have been taken in on the
     * event thread, and after the engine work that taking them in queues (the simulator's reset).
     */
    public final void runAfterUploads(final EngineTask task)
    {
        runOnEngine(new EngineTask() {

            public final void execute(EngineClient engine)
            {
                // The outer task starts only after earlier engine tasks have finished. Its
                // invokeLater runnable then runs after any runnables those tasks posted, such as
                // upload results. Submitting again from there places the real task after any
                // engine work those runnables queued.
                EventQueue.invokeLater(new Runnable() {

                    public final void run()
                    {
                        runOnEngine(task);
                    }
                });
            }
        });
    }

    /**
     * Null until an upload succeeds, and again after any disconnect or abort.
     */
    public final ClockSystem getUploadedSystem()
    {
        return (ClockSystem)verificationHolder.model;
    }

    /**
     * These static accessors and the setter exist for TabChangeListener, which reads the tab
     * indices and the zoom-to-fit action and records the last selected tab.
     */
    public static JTabbedPane getTabs(MainWindow window)
    {
        return window.tabs;
    }

    public static int getEditorTabIndex(MainWindow window)
    {
        return window.editorTabIndex;
    }

    public static Action getActionNamed(MainWindow window, String key)
    {
        return window.getAction(key);
    }

    public static int getSimulatorTabIndex(MainWindow window)
    {
        return window.simulatorTabIndex;
    }

    public static int getPreviousTabIndex(MainWindow window)
    {
        return window.previousTabIndex;
    }

    /**
     * Returns the index it stored.
     */
    public static int setPreviousTabIndex(MainWindow window, int index)
    {
        window.previousTabIndex = index;
        return index;
    }

    static
    {
        // The title depends on Main.demo, so Main's settings must be readable when this class is
        // initialised.
        appTitle = Main.demo ? "TALVITEC - Demo Version" : "TALVITEC";
    }

    // Runs a task on the engine thread; on failure shows the error and drops the connection.
    private final class EngineTaskRunner
        implements Runnable
    {
        private final EngineTask task;

        EngineTaskRunner(EngineTask task)
        {
            this.task = task;
        }

        public final void run()
        {
            try
            {
                // Any exception from the task is caught here, so the single executor thread
                // survives and goes on to the next queued task.
                task.execute(engine);
            }
            catch(Exception e)
            {
                EventQueue.invokeLater(new Runnable() {

                    public final void run()
                    {
                        EngineTask.showError(e);
                    }
                });
                // Runs on the engine thread. It closes the connection and resets uploadedVersion
                // at once, so the next upload reconnects and sends the model again.
                abortConnection();
            }
        }
    }

}
