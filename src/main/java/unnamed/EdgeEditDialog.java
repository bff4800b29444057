/*
 * Builds a dialog with four three-row text areas, filled from the element's select, guard,
 * synchronisation and update strings and laid out as label and area pairs in a grid. A
 * controllable checkbox is added when the system property is set. On commit, the trimmed texts are
 * stored on the document as instances with fixed offsets, and the dialog is then disposed. The
 * mid-point methods give the integer point halfway between the edge's source and target.
 */
package unnamed;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * Edits an edge's select, guard, synchronisation and update labels, plus a controllable flag when
 * the talvitec.tiga property is set.
 */
public final class EdgeEditDialog extends ElementDialog {
    /**
     * Only this area is created at its declaration; the other three are made in the constructor
     * with the same 3 rows by 30 columns.
     */
    private JTextArea selectText = new JTextArea(3, 30);
    private JTextArea guardText;
    private JTextArea syncText;
    private JTextArea assignmentText;
    /**
     * Stays null unless the system property was set when the constructor ran.
     */
    private JCheckBox controllableBox;

    public EdgeEditDialog(JFrame parent, Element elem) {
        super(parent, elem, "Edit Edge");

        selectText.setCaretColor(Color.black);
        selectText.setText(getString("select"));
        addComponent(selectText);

        guardText = new JTextArea(3, 30);
        guardText.setCaretColor(Color.black);
        guardText.setText(getString("guard"));
        addComponent(guardText);

        syncText = new JTextArea(3, 30);
        syncText.setCaretColor(Color.black);
        syncText.setText(getString("synchronisation"));
        addComponent(syncText);

        assignmentText = new JTextArea(3, 30);
        assignmentText.setCaretColor(Color.black);
        assignmentText.setText(getString("assignment"));
        addComponent(assignmentText);

        // The two arrays are parallel: labelNames[i] labels areas[i] on grid row i. Each label's
        // first character becomes its mnemonic, so Select and Sync both get S.
        String[] labelNames = {"Select:", "Guard:", "Sync:", "Update: "};
        JComponent[] areas = {selectText, guardText, syncText, assignmentText};
        GridBagLayout gb = new GridBagLayout();
        JPanel area = new JPanel(gb);

        GridBagConstraints c = new GridBagConstraints();
        JComponent comp;
        c.anchor = GridBagConstraints.NORTHWEST;
        for (int i = 0; i < labelNames.length; i++) {
            JLabel label = new JLabel(labelNames[i], SwingConstants.LEFT);
            label.setDisplayedMnemonic(labelNames[i].charAt(0));
            label.setLabelFor(areas[i]);
            c.gridx = 0;
            c.gridy = i;
            // One constraints object is reused for every cell, so each field that differs between
            // the label and the area is set again on each pass.
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            c.weighty = 0;
            area.add(label, c);

            // Horizontal scrolling is off, so text wraps to the cell width. Weights of 1 let the
            // areas take extra space while the labels keep their natural size.
            comp = new JScrollPane(areas[i], JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            c.gridx = 1;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            c.weighty = 1;
            area.add(comp, c);
        }

        // The checkbox goes in column 1 on row 4, after the last area, and keeps that area's fill
        // and weights from the reused constraints.
        if (System.getProperty("talvitec.tiga") != null) {
            c.gridx = 1;
            c.gridy = labelNames.length;
            controllableBox = new JCheckBox("Controllable");
            controllableBox.setSelected(element.getFlag("controllable"));
            area.add(controllableBox, c);
        }

        contentPane.add(area);

        pack();

        setLocationRelativeTo(parent);

    }

    @Override
    public final int getMidX() {
        // Casts to EdgeEvent, so the dialog must be opened on an edge. Source x 10 and target x 25
        // give 35 / 2 = 17.
        EdgeEvent e = (EdgeEvent) element;
        Element s = e.source;
        Element t = e.target;
        return (s.getX() + t.getX()) / 2;
    }

    @Override
    public final int getMidY() {
        EdgeEvent e = (EdgeEvent) element;
        Element s = e.source;
        Element t = e.target;
        return (s.getY() + t.getY()) / 2;
    }

    @Override
    public final void commit() {
        Document e = getDocument();
        // The two instance lists are identical except for the trailing controllable flag.
        if (System.getProperty("talvitec.tiga") != null) {
            // Text labels share the x offset -60 and are stacked 15 apart, from -45 for select
            // down to 0 for the update text.
            e.addInstances(new Instance[]{
                createInstance(
                    "select",
                    selectText.getText().trim(),
                    -60,
                    -45
                ),
                createInstance(
                    "guard",
                    guardText.getText().trim(),
                    -60,
                    -30),
                createInstance(
                    "synchronisation",
                    syncText.getText().trim(),
                    -60,
                    -15),
                createInstance(
                    "assignment",
                    assignmentText.getText().trim(),
                    -60,
                    0),
                createInstance(
                    "controllable",
                    controllableBox.isSelected())});
        } else {
            e.addInstances(new Instance[]{
                createInstance(
                    "select",
                    selectText.getText().trim(),
                    -60,
                    -45
                ),
                createInstance(
                    "guard",
                    guardText.getText().trim(),
                    -60,
                    -30),
                createInstance(
                    "synchronisation",
                    syncText.getText().trim(),
                    -60,
                    -15),
                createInstance(
                    "assignment",
                    assignmentText.getText().trim(),
                    -60,
                    0)});
        }
        dispose();
    }
}
