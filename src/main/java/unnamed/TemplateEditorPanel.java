/*
 * Builds a template editor with a navigation tree side panel, a top panel holding name and
 * parameter fields above the drawing canvas, and an error table below it in a vertical split. Two
 * observed models drive the panel. A document change reloads the canvas and then selects the first
 * template. A selection change swaps the top area between the canvas, for a template, and a
 * scrollable graph view, for a location. Four tool actions set the canvas tool, and an observer on
 * the canvas tool model marks the matching action as selected, so the two stay in step. showErrors
 * maps error records to document elements, stores them as each element's "errors" property and
 * lists them in the table.
 */
package unnamed;

import com.talvitec.gui.Main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumnModel;

public final class TemplateEditorPanel
extends CollapsiblePanel {
    /**
     * Its value is the Document, which getDocument reads with a cast.
     */
    private ModelHolder docModel;
    /**
     * Its value is the selected Element, which may be a Template, a Location, the Document itself
     * or null; updateSelection and getSelectedTemplate both read it.
     */
    private ModelHolder selectionModel;
    private EditorCanvas canvas;
    /**
     * Shown in place of the canvas when a location is selected; graphScroll wraps it so the two
     * can be swapped.
     */
    private GraphView graphView = new GraphView();
    private JScrollPane graphScroll;
    private ErrorTextField nameField;
    private ErrorTextField parameterField;
    private ExportDialog exportDialog;
    private JPanel topPanel;
    private JSplitPane splitPane;
    private ErrorTableModel errorTableModel;
    private JTable errorTable;
    private ToolAction selectToolAction;
    private ToolAction locationToolAction;
    private ToolAction transitionToolAction;
    private ToolAction nailToolAction;

    public TemplateEditorPanel(JFrame frame, ModelHolder documentModel, ModelHolder selectionModel) {
        this.selectionModel = selectionModel;
        this.docModel = documentModel;
        this.graphScroll = new JScrollPane(this.graphView);
        this.docModel.addObserver(new Observer(){

            @Override
            public final void update(Observable o, Object arg) {
                refreshGraph();
            }
        });
        this.selectionModel.addObserver(new Observer(){

            @Override
            public final void update(Observable o, Object arg) {
                updateSelection();
            }
        });
        // Export offers the "eps" type, which exportTemplatePostscript asks for by that key.
        this.exportDialog = new ExportDialog(frame);
        this.exportDialog.addFileType("eps", "Encapsulated PS File", true);
        // The tool actions read the canvas field only when invoked, so creating them before the
        // canvas exists below works, provided none fires during construction.
        this.selectToolAction = new ToolAction(){

            @Override
            public final void actionPerformed(ActionEvent actionEvent) {
                canvas.setTool("select-select-tool", true);
            }
        };
        this.transitionToolAction = new ToolAction(){

            @Override
            public final void actionPerformed(ActionEvent actionEvent) {
                canvas.setTool("select-transition-tool", true);
            }
        };
        this.locationToolAction = new ToolAction(){

            @Override
            public final void actionPerformed(ActionEvent actionEvent) {
                canvas.setTool("select-location-tool", true);
            }
        };
        this.nailToolAction = new ToolAction(){

            @Override
            public final void actionPerformed(ActionEvent actionEvent) {
                canvas.setTool("select-nail-tool", true);
            }
        };
        this.canvas = new EditorCanvas();
        // keeps the tool actions in step with the tool chosen on the canvas
        this.canvas.toolModel.addObserver(new Observer(){

            @Override
            public final void update(Observable o, Object arg) {
                // A tool key outside the four known ones returns early and leaves every action's
                // selected state as it was.
                String actionKey = canvas.getTool();
                ToolAction toolAction = null;
                if ("select-select-tool".equals(actionKey)) {
                    toolAction = selectToolAction;
                } else if ("select-location-tool".equals(actionKey)) {
                    toolAction = locationToolAction;
                } else if ("select-transition-tool".equals(actionKey)) {
                    toolAction = transitionToolAction;
                } else if ("select-nail-tool".equals(actionKey)) {
                    toolAction = nailToolAction;
                } else {
                    return;
                }
                toolAction.setSelected(true);
            }
        });
        // The tree gets both models, so choosing a node there goes through the same selection
        // model that updateSelection observes.
        NavigationTree navTree = new NavigationTree(this.docModel, this.selectionModel);
        JScrollPane scrollableNavTree = new JScrollPane(navTree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollableNavTree.setPreferredSize(new Dimension(180, 300));
        scrollableNavTree.setBorder(null);
        this.addSidePanel(scrollableNavTree, "Navigation Tree");
        FlowLayout settingsFlow = new FlowLayout();
        // A zero vertical gap keeps the name row as short as its fields.
        settingsFlow.setVgap(0);
        this.topPanel = new JPanel(new BorderLayout());
        JPanel namePanel = new JPanel(settingsFlow);
        JPanel parameterPanel = new JPanel(new BorderLayout());
        JPanel headerPanel = new JPanel(new BorderLayout());
        this.nameField = new ErrorTextField(10);
        this.parameterField = new ErrorTextField(15);
        namePanel.add(new JLabel("Name:", SwingConstants.LEFT));
        namePanel.add(this.nameField);
        namePanel.add(new JLabel("Parameters:", SwingConstants.LEFT));
        parameterPanel.add(this.parameterField);
        headerPanel.setBorder(new EmptyBorder(2, 0, 2, 0));
        headerPanel.add(namePanel, "West");
        headerPanel.add(parameterPanel, "Center");
        this.topPanel.add(headerPanel, "North");
        // With no constraint, BorderLayout puts the canvas in the centre, where it takes all space
        // left below the header.
        this.topPanel.add(this.canvas);
        this.errorTableModel = new ErrorTableModel();
        // Reporting the preferred size as the viewport size makes the scroll pane ask for exactly
        // the rows' height rather than JTable's fixed default viewport size.
        this.errorTable = new JTable(this.errorTableModel){

            @Override
            public final Dimension getPreferredScrollableViewportSize() {
                return this.getPreferredSize();
            }
        };
        // One error row at a time.
        this.errorTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.errorTable.setCellSelectionEnabled(false);
        this.errorTable.setColumnSelectionAllowed(false);
        this.errorTable.setRowSelectionAllowed(true);
        // Clicking a row then does not pull keyboard focus away from the editor.
        this.errorTable.setRequestFocusEnabled(false);
        TableColumnModel columnModel = this.errorTable.getColumnModel();
        // Columns 0 and 1 get custom renderers, so the error table model must supply at least two
        // columns.
        columnModel.getColumn(0).setCellRenderer(new NameCellRenderer());
        columnModel.getColumn(1).setCellRenderer(new ParameterCellRenderer());
        JScrollPane errorTableScrollable = new JScrollPane(this.errorTable);
        // The editor on top and the error table below.
        this.splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, this.topPanel, errorTableScrollable);
        this.splitPane.setOneTouchExpandable(true);
        // A weight of 1.0 gives all extra height from resizing to the editor, and the error table
        // keeps its height.
        this.splitPane.setResizeWeight(1.0);
        this.splitPane.setBorder(null);
        this.setMainPanel(this.splitPane);
    }

    /**
     * "ActionCommandKey" is the value of Action.ACTION_COMMAND_KEY, so the key becomes the command
     * string of events the action fires.
     */
    private static void addActionWithKey(Collection mutableActionCollection, String actionKey, Action action) {
        action.putValue("ActionCommandKey", actionKey);
        mutableActionCollection.add(action);
    }

    /**
     * Builds a new list on each call in a fixed order (select, transition, location, nail) and
     * stamps each action's command key again.
     */
    public final Collection getActions() {
        ArrayList actions = new ArrayList();
        TemplateEditorPanel.addActionWithKey(actions, "selectToolAction", this.selectToolAction);
        TemplateEditorPanel.addActionWithKey(actions, "transitionToolAction", this.transitionToolAction);
        TemplateEditorPanel.addActionWithKey(actions, "locationToolAction", this.locationToolAction);
        TemplateEditorPanel.addActionWithKey(actions, "nailToolAction", this.nailToolAction);
        return actions;
    }

    public final void fitToView() {
        this.canvas.fitToView();
    }

    public final void zoomIn() {
        this.canvas.zoomIn();
    }

    public final void zoomOut() {
        this.canvas.zoomOut();
    }

    public final void setZoom(float n) {
        this.canvas.setZoom(n);
    }

    /**
     * Does nothing when neither the selected element nor any of its parents is a template.
     */
    public final void savePostscript() {
        Template currentTemplate = this.getSelectedTemplate();
        if (currentTemplate != null) {
            this.exportTemplatePostscript(currentTemplate);
        }
    }

    /**
     * The steps are: ask for a file and stop if cancelled; measure the template's bounds; open the
     * stream; write EPS; close the stream even when writing fails. Any exception, including one
     * from close, ends up as a single report through Main.infoError.
     */
    private void exportTemplatePostscript(Template template) {
        try {
            if (!this.exportDialog.showSaveDialog("Save Postscript", "eps")) {
                return;
            }
            // The bounds come from the template itself, as the canvas is cleared while a
            // declaration of the template is shown.
            PostscriptWriter bounds = new PostscriptWriter();
            template.accept(bounds);
            Rectangle2D rectangle2D = bounds.getResult();
            OutputStream outputstream = this.exportDialog.openOutputStream();
            try {
                EpsExporter visitor = new EpsExporter(outputstream, this.getDocumentName(), rectangle2D);
                template.accept(visitor);
            }
            finally {
                outputstream.close();
            }
        }
        catch (Exception e) {
            Main.infoError.report("Error Saving Templates as Postscript: " + e.getMessage());
        }
    }

    /**
     * Returns "P" plus the smallest i from 0 upward that no top-level node uses as its name; with
     * P0 and P2 present, i=0 matches, i=1 matches nothing, so it returns "P1". Each candidate
     * rescans the whole list, and every node's "name" must be non-null, or equals throws.
     */
    private String nextTemplateName() {
        boolean nameFound;
        Document document = this.getDocument();
        int i = -1;
        do {
            NodeBase t;
            Object templateName;
            ++i;
            for (t = document.first; t != null; t = t.next) {
                templateName = t.getProperty("name");
                if (templateName.equals("P" + i)) {
                    break;
                }
            }
            // The inner loop breaks with t still on the matching node, so a non-null t means the
            // candidate name is taken.
            nameFound = t != null;
        } while (nameFound);
        return "P" + i;
    }

    public final void addTemplate() {
        String templateName = this.nextTemplateName();
        Document document = this.getDocument();
        Template template = document.createTemplate();
        template.setProperty("name", templateName);
        // The move runs through document.execute rather than changing the tree directly, and
        // selecting the new template afterwards makes updateSelection show it.
        document.execute(new ElementMove(document, document.getContent(), template));
        this.selectionModel.setValue(template);
    }

    /**
     * Walks up the parent chain from the selected element, itself included, and returns the
     * nearest Template; returns null when nothing is selected or no ancestor is a template.
     */
    private Template getSelectedTemplate() {
        for (Element selectedElement = (Element)this.selectionModel.value; selectedElement != null; selectedElement = selectedElement.parent) {
            if (!((selectedElement instanceof Template))) {
                continue;
            }
            return (Template) selectedElement;
        }
        return null;
    }

    public final void deleteSelectedTemplate() {
        Template template = this.getSelectedTemplate();
        if (template != null) {
            Document document = this.getDocument();
            document.execute(new DeleteTemplateEdit(template));
            // Selects the document's first node, which is null once the last template is gone, and
            // null makes updateSelection clear the canvas.
            this.selectionModel.setValue(document.first);
        }
    }

    /**
     * The canvas takes the new document at once. Selecting the first template and moving the
     * divider are queued on the event thread so that they run after the current event; a divider
     * location of 1.0 pushes the divider to the bottom and hides the error table. document.first
     * must be a Template or null, or the cast fails.
     */
    private void refreshGraph() {
        this.canvas.setDocument(this.getDocument());
        SwingUtilities.invokeLater(new Runnable(){

            @Override
            public final void run() {
                selectionModel.setValue((Template)getDocument().first);
                splitPane.setDividerLocation(1.0D);
            }
        });
    }

    private String getDocumentName() {
        Document document = this.getDocument();
        // The "#name" property must be non-null, or toString throws.
        Object documentName = document.getProperty("#name");
        return documentName.toString();
    }

    /**
     * A null selection, or the document itself, only clears the canvas and leaves the layout
     * alone. Otherwise it saves the divider position, removes both canvas and graph scroll from
     * the top panel, adds back the one that fits, and restores the divider, because
     * setTopComponent can move it. The fields are bound only when a template is known, either the
     * selection itself or a location's parent template.
     */
    private void updateSelection() {
        Template lastTemplateSelected = null;
        Element selectedElement = (Element)this.selectionModel.value;
        if (selectedElement == null || selectedElement == this.getDocument()) {
            this.canvas.setTemplate((Template)null);
            return;
        }
        int dividerLocation = this.splitPane.getDividerLocation();
        this.topPanel.remove(this.canvas);
        this.topPanel.remove(this.graphScroll);
        if (selectedElement instanceof Template) {
            this.topPanel.add(this.canvas);
            lastTemplateSelected = (Template)selectedElement;
            this.canvas.setTemplate(lastTemplateSelected);
        } else {
            Location selectedLocation;
            Element validTemplate;
            // Anything other than a template here must be a Location; with assertions disabled,
            // any other type fails at the cast on the next line.
            assert (selectedElement instanceof Location);
            selectedLocation = (Location)selectedElement;
            validTemplate = ((Element)selectedLocation).parent;
            this.canvas.setTemplate((Template)null);
            this.graphView.show(this.getDocument(), validTemplate, selectedLocation.getContent());
            if (validTemplate instanceof Template) {
                this.topPanel.add(this.graphScroll);
                lastTemplateSelected = (Template)validTemplate;
            } else {
                // A location whose parent is not a template shows the graph view alone, without
                // the name and parameter header, and skips binding the fields.
                this.splitPane.setTopComponent(this.graphScroll);
                this.splitPane.setDividerLocation(dividerLocation);
                return;
            }
        }
        this.splitPane.setTopComponent(this.topPanel);
        this.splitPane.setDividerLocation(dividerLocation);
        // The fields edit the template's "name" and "parameter" properties in this document.
        this.nameField.bind(this.getDocument(), lastTemplateSelected, "name");
        this.parameterField.bind(this.getDocument(), lastTemplateSelected, "parameter");
    }

    private Document getDocument() {
        return (Document)this.docModel.value;
    }

    public final void setGridVisible(boolean visible) {
        this.canvas.setGridVisible(visible);
    }

    public final void setSnapToGrid(boolean snap) {
        // Sets the canvas flag directly; nothing else is called, so a repaint, if any, depends on
        // the canvas.
        this.canvas.snapToGrid = snap;
    }

    public final void coarserGrid() {
        this.canvas.coarserGrid();
    }

    public final void finerGrid() {
        this.canvas.finerGrid();
    }

    public final void snapAllToGrid() {
        this.canvas.snapAllToGrid();
    }

    public final void resetViews() {
        this.graphView.reset();
        this.nameField.reset();
        this.parameterField.reset();
    }

    // turns a 1-based line and column into a character offset in the string
    private static int findLineOffset(String string, int line, int column) {
        int length = string.length();
        for (int i = 0; i < length; ++i) {
            if (line == 1) {
                if (column == 1 || string.charAt(i) == '\n') {
                    return i;
                }
                --column;
                continue;
            }
            if (string.charAt(i) != '\n') continue;
            --line;
        }
        return length;
    }

    public final void showErrors(Vector vector) {
        int errorCount = vector.size();
        Document document = this.getDocument();
        // Old markers are stripped from every element first, so each call replaces the previous
        // errors rather than adding to them.
        document.visitAll(new ErrorStripper());
        HashMap<Element, Vector> map = new HashMap();
        for (FileHeader fileHeader : (Vector<FileHeader>) vector) {
            Element element = document.findElement(fileHeader.path);
            // Records whose path matches no element get no marker, but they still count toward
            // errorCount and still reach the error table.
            if (element != null) {
                ErrorMarker error;
                if (element instanceof Location) {
                    String locationExpression = (String)((Location)element).expression;
                    // For a location expression, line/column give the start offset and
                    // width/height are read as the end's line and column. Any other element gets a
                    // marker spanning offset 0 to 0.
                    error = new ErrorMarker(TemplateEditorPanel.findLineOffset(locationExpression, fileHeader.line, fileHeader.column), TemplateEditorPanel.findLineOffset(locationExpression, fileHeader.width, fileHeader.height), fileHeader.label);
                } else {
                    error = new ErrorMarker(0, 0, fileHeader.label);
                }
                Vector errorList = (Vector)map.get(element);
                if (errorList == null) {
                    errorList = new Vector();
                    map.put(element, errorList);
                }
                errorList.add(error);
            }
         }
        for (Map.Entry<Element, Vector> entry : map.entrySet()) {
            // Each element receives all of its markers in one property set.
            entry.getKey().setProperty("errors", entry.getValue());
        }
        this.canvas.repaint();
        this.errorTableModel.setErrors(vector, this.getDocument());
        // The panel resizes only when there are errors and the divider is at or below its maximum
        // position, that is, while the table is collapsed.
        if (errorCount <= 0 || this.splitPane.getDividerLocation() < this.splitPane.getMaximumDividerLocation()) return;

        // Shows min(errors + 1, 7) rows. With 3 errors, a height of 500, a divider size of 10, row
        // height 16 and margin 1, the divider goes to 490 - 4*17 - 1 = 421; with 10 errors the row
        // count stays at 7.
        int maximumDividerLocation = this.splitPane.getHeight() - this.splitPane.getDividerSize();
        int errorRowCount = Math.min(errorCount + 1, 7);
        this.splitPane.setDividerLocation(maximumDividerLocation - errorRowCount * (this.errorTable.getRowHeight() + this.errorTable.getRowMargin()) - 1);
    }
}
