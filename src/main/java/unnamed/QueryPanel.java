package unnamed;

import com.talvitec.gui.Main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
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
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.PlainDocument;

public final class QueryPanel extends JPanel implements DocumentListener, ListDataListener, QueryListener {
	
	/**
	 * List model of Property entries; the instance initializer adds one empty query, so a fresh
	 * model never starts empty.
	 */
	final class QueryModel extends DefaultListModel {
		{
	        addQuery();
		}
		
		/**
		 * fireContentsChanged makes the JList repaint just row i; the panel's contentsChanged
		 * ignores this, so a status change never marks the queries unsaved.
		 */
		public final void setStatus(final int i, final int status) {
			((Property)elementAt(i)).status = status;
			fireContentsChanged(this, i, i);
		}
			
	    /**
	     * Replaces the whole list and returns the new count; both reader and the writer in
	     * writeQueries use the platform default charset.
	     */
	    public final int readQueries(final URL url) throws IOException {
	        final BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream()));
	        try {
		        // Removing and adding elements fires the panel's interval listeners and clears
		        // saved, which is why loadQueries sets it back afterwards.
		        removeAllElements();
		        String lastQuery;
		        String comment;
		        while (r.ready()) {
		        	lastQuery = r.readLine();
		            // Blank lines and lines starting with // are skipped here, including the
		            // header written by writeQueries; //NO_QUERY is only recognised on the line
		            // right after a comment block.
		            if (lastQuery.length() > 0 && !lastQuery.startsWith("//")) {
		                comment = "";
		                if (lastQuery.equals("/*")) {
		                    lastQuery = r.readLine();
		                    if (!lastQuery.equals("*/")) {
		                        while(true) {
		                            comment += lastQuery;
		                            lastQuery = r.readLine();
		                            if (lastQuery.equals("*/")) {
		                                break;
		                            }
		                            comment += '\n';
		                        }
		                        // Undoes writeQueries' escaping: first an escaped slash becomes a
		                        // slash, then a doubled backslash becomes one. Example: the stored
		                        // text a\/b\\c turns into a/b\\c and then into a/b\c.
		                        comment = comment.replaceAll("([^\\\\]?)\\\\/", "$1/");
		                        comment = comment.replaceAll("\\\\\\\\", "\\\\");
		                    }
		                    // Reads the query line that follows the block.
		                    lastQuery = r.readLine();
		                }
		                String line = lastQuery;
		                final StringBuffer query = new StringBuffer();
		                if (!line.equals("//NO_QUERY")) {
		                    // a trailing backslash continues the query on the next line
		                    while (line.endsWith("\\")) {
		                        // Each continued line loses its backslash and gains a newline.
		                        // Example: the lines x\ and y build the query x, newline, y.
		                        query.append(line.substring(0, line.length() - 1)).append('\n');
		                        line = r.readLine();
		                    }
		                    query.append(line);
		                }
		                // Built directly rather than through insertQuery, so no document listeners
		                // are attached here; loadQueries attaches them.
		                final Property p = new Property();
		                p.setComment(comment);
		                p.setQuery(query.toString());
		                addElement(p);
		            }
		        }
			} finally {
		        r.close();
		    }
	        return size();
	    }
		
	    /**
	     * Writes every entry as a comment block followed by its query, which readQueries parses
	     * back; the writer is flushed but not closed, leaving the stream to the caller.
	     */
	    public final void writeQueries(final OutputStream outs) throws IOException {
	        final OutputStreamWriter w = new OutputStreamWriter(outs);
	        w.write("//This file was generated from " + Main.getVersion() + "\n");
	        for (int i = 0; i < size(); ++i) {
	            final Property q = (Property)elementAt(i);
	            String s = q.getComment();
	            // Backslashes are doubled before slashes are escaped, so the backslashes added for
	            // slashes are not doubled again. Example: a/b\c is written as a\/b\\c.
	            s = s.replaceAll("\\\\", "\\\\\\\\");
	            s = s.replaceAll("/", "\\\\/");
	            // The comment is always written, even when empty; it then reads back as empty.
	            w.write("\n/*\n" + s + "\n*/\n");
	            s = q.getQuery();
	            // A query that is blank after trimming becomes //NO_QUERY and loads as an empty
	            // query; otherwise every newline gets a backslash before it so the query reads
	            // back as one entry.
	            s = (s.trim().equals("")) ? "//NO_QUERY" : s.replaceAll("(?m)\\n", "\\\\\n");
	            w.write(s + "\n");
	        }
	        w.flush();
	    }
		
		public final Property addQuery() {
			return insertQuery(size());
		}
		
	    /**
	     * The new Property is inserted before idx, shifting later rows down; its documents report
	     * edits to the panel, so editing it marks the selected row and clears saved.
	     */
	    public final Property insertQuery(final int idx) {
			final Property p = new Property();	
			p.queryDocument.addDocumentListener(QueryPanel.this);
			p.commentDocument.addDocumentListener(QueryPanel.this);
			insertElementAt(p, idx);
			return p;
	    }
	}
	
	/**
	 * A single renderer component is reused for every row: it is reset for each cell with that
	 * row's text, status icon and colours.
	 */
	final class QueryCellRenderer extends JPanel implements ListCellRenderer {
	    public JLabel iconLabel;
		public JLabel textLabel;
		public ImageIcon okIcon;
		public ImageIcon failIcon;
		public ImageIcon unknownIcon;
		
		public QueryCellRenderer() {
		    super(new GridBagLayout());
		    setBorder(new EmptyBorder(0, 4, 0, 0));
		
		    final GridBagConstraints c = new GridBagConstraints();
		    c.gridheight = GridBagConstraints.REMAINDER;
		    
		    final URL selectedIcon = ClassLoader.getSystemResource("com/talvitec/resource/images/selectedQuery.gif");
		    @SuppressWarnings("unused")
			final ImageIcon isel = selectedIcon == null ? null : new ImageIcon(selectedIcon);
		    
		    final URL unknownUrl = ClassLoader.getSystemResource("com/talvitec/resource/images/queryUnknown.gif");
		    unknownIcon = unknownUrl == null ? null : new ImageIcon(unknownUrl);
		    
		    final URL okUrl = ClassLoader.getSystemResource("com/talvitec/resource/images/queryOkay.gif");
		    okIcon = okUrl == null ? null : new ImageIcon(okUrl);
		    
		    final URL failUrl = ClassLoader.getSystemResource("com/talvitec/resource/images/queryNotOkay.gif");
		    failIcon = failUrl == null ? null : new ImageIcon(failUrl);
		    
			textLabel = new JLabel() {
			    {
			        setFont(new Font("Monospaced", Font.PLAIN, 12));
				}
				
				@Override
				public void setText(final String text) {
				    // Newlines become spaces so a multi-line query or comment fits on one row.
				    super.setText(text.replace('\n', ' '));
				}
				
				@Override
				public Dimension getPreferredSize() {
				    // A zero preferred width keeps long text from widening the row; the label's
				    // width comes from weightx and HORIZONTAL fill instead.
				    return new Dimension(0, 20);
				}
			};
		
			iconLabel = new JLabel();
			iconLabel.setIcon(unknownIcon);
			iconLabel.setPreferredSize(new Dimension(20, 20));
			
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.CENTER;
			add(textLabel, c);
			
			c.weightx = 0;
			add(iconLabel, c);
		}
		
		@Override
		public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
		    setBackground(list.getBackground());
		    // When showComments is true the row shows getDisplayText, otherwise the comment; the
		    // Comments button toggles the flag.
		    if (showComments) {
		        textLabel.setText(((Property)value).getDisplayText());
		    } else {
		        textLabel.setText(((Property)value).getComment());
		    }
		    
		    // Status 1 shows the ok icon, 2 the fail icon, and 3 or 4 the unknown icon; any other
		    // value keeps whichever icon the shared label last had.
		    switch (((Property)value).status) {
		    case 1:
		        iconLabel.setIcon(okIcon);
		        break;
		    case 2:
		        iconLabel.setIcon(failIcon);
		        break;
		    case 3:
		        iconLabel.setIcon(unknownIcon);
		        break;
		    case 4:
		        iconLabel.setIcon(unknownIcon);
		        break;
		    default:
		        break;
		    }
		    
		    if (isSelected) {
		        textLabel.setBackground(list.getSelectionBackground());
		        textLabel.setForeground(list.getSelectionForeground());
		        setForeground(list.getSelectionForeground());
		        setBackground(list.getSelectionBackground());
		    } else {
		        textLabel.setBackground(list.getBackground());
		        textLabel.setForeground(list.getForeground());
		        setForeground(list.getForeground());
		        setBackground(list.getBackground());
		    }
		    revalidate();
		    return this;
		}
	}
	
	private JMenuBar menuBar;
	private JMenu fileMenu;
    public QueryModel queryModel;
    public JScrollPane queryListScroll;
    public JList queryList;
    public JButton insertButton;
    public JButton removeButton;
    public JButton checkButton;
    public JButton commentsButton;
    public boolean showComments = true;
    public JPanel buttonPanel;
    public JTextArea queryEditor;
    public JScrollPane queryEditorScroll;
    public JTextArea commentEditor;
    public JScrollPane commentEditorScroll;
    public JList statusList;
    public DefaultListModel statusModel;
    public JScrollPane statusListScroll;
    public JPanel overviewPanel;
    private boolean saved;
    public ExportDialog fileManager;
    public PlainDocument emptyDocument = new PlainDocument();
    public QueryMenu queryMenu;
    public MainWindow mainWindow;
    
    /**
     * Single selection lets Check and Remove act on one row only; otherwise the list allows
     * several ranges.
     */
    public final void updateSelectionMode(final Options options) {
        queryList.getSelectionModel().setSelectionMode(options.singleSelection.isEnabled() ? ListSelectionModel.SINGLE_SELECTION : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }
	
	/**
	 * Sets status 4 on every row, each firing a repaint of that row.
	 */
	public final void resetStatuses() {
		for (int i = 0; i < queryModel.size(); ++i) {
			queryModel.setStatus(i, 4);
		}
	}
    
    /**
     * The file name is cleared first, so a failed read leaves no path to save over.
     */
    public final void loadQueries(final URL url) throws IOException {
        try {
            fileManager.setFileName(null);
            if (queryModel.readQueries(url) > 0) {
                queryEditor.setEnabled(true);
                commentEditor.setEnabled(true);
                queryList.setSelectedIndex(0);
                // Attaches the panel to every loaded document, since readQueries creates its
                // Properties without listeners.
                for (int i = 0; i < queryModel.size(); ++i) {
                    final Property p = (Property)queryModel.elementAt(i);
                    p.queryDocument.addDocumentListener(this);
                    p.commentDocument.addDocumentListener(this);
                }
            } else {
                // With no entries, the editors are disabled and show the shared empty document so
                // they no longer edit a removed Property.
                queryEditor.setEnabled(false);
                queryEditor.setDocument(emptyDocument);
                commentEditor.setEnabled(false);
                commentEditor.setDocument(emptyDocument);
            }
            // Only a file URL is remembered, so Save writes back to it; any other source leaves no
            // file name and Save goes through the save dialog.
            if (url.getProtocol().equals("file")) {
                fileManager.setFileName(url.getFile());
            }
        } finally {
            // Runs even if the read fails, undoing the unsaved mark set by the list events of the
            // reload.
            saved = true;
        }
    }
    
    public QueryPanel(final MainWindow mainWindow) {
        this.mainWindow = mainWindow;
		initComponents();
        fileManager = new ExportDialog(mainWindow);
        fileManager.addFileType("q", "TALVITEC Queries File", true);
        // The initial empty query is added before the list listener is registered, so the panel
        // starts saved.
        saved = true;
    }
    
    private void saveQueriesAs() {
        if (fileManager.showSaveDialog("Save Queries As", "q")) {
            saveQueries();
        }
    }
    
    /**
     * saved becomes true only after writeQueries returns; on an IOException from opening or
     * writing, an error is shown and saved keeps its value.
     */
    public final void saveQueries() {
        try {
        	OutputStream os = fileManager.openOutputStream();
        	try {
        		queryModel.writeQueries(os);
        		saved = true;
        	} finally {
        		os.close();
        	}
        } catch (IOException e) {
            Main.infoError.show("Error Saving Properties.");
        }
    }
    
    /**
     * Appends a message and scrolls the log so the newest line is visible.
     */
    public final void addStatus(final String status) {
    	statusModel.addElement(status);
    	statusList.ensureIndexIsVisible(statusModel.size() - 1);
    }
    
    /**
     * Collects the selected Properties in ascending index order, leaving out queries that are
     * blank after trimming.
     */
    private Vector getSelectedQueries() {
        final Vector v = new Vector();
        for (int i : queryList.getSelectedIndices()) {
        	final Property q = (Property)queryModel.elementAt(i);
            if (q.getQuery().trim().length() > 0) {
                v.add(q);
            }
        }
        return v;
    }
    
	private void initComponents() {
		setLayout(new BorderLayout());
		
		queryModel = new QueryModel();
		queryModel.addListDataListener(this);
		queryList = new JList(queryModel);
		queryList.setVisibleRowCount(8);
		queryList.setCellRenderer(new QueryCellRenderer());
		queryList.addListSelectionListener(new ListSelectionListener() {
		    @Override
			public final void valueChanged(final ListSelectionEvent evt) {
				try {
		            // With no selection getSelectedIndex is -1 and elementAt throws; the catch
		            // leaves the editors on their current documents.
		            final Property p = (Property)queryModel.elementAt(queryList.getSelectedIndex());
					queryEditor.setDocument(p.queryDocument);
					commentEditor.setDocument(p.commentDocument);
				} catch (ArrayIndexOutOfBoundsException e) {
					return;
				}
			}
		});
		queryListScroll = new JScrollPane(queryList);
		
		insertButton = new JButton("Insert");
		insertButton.setToolTipText("Insert new query.");
		insertButton.addActionListener(new ActionListener() {
		    @Override
			public final void actionPerformed(final ActionEvent evt) {
			    // With no selection a query is appended at the end; otherwise it goes in at the
			    // selected index and pushes the old row down. Example: with row 2 of 5 selected,
			    // the new query is row 2 and the old one becomes row 3.
			    final int selectedIndex = queryList.getSelectedIndex();
		        int idx;
		        if (selectedIndex == -1) {
		            final Property p = queryModel.addQuery();
		            idx = queryModel.indexOf(p);
		        } else {
		        	queryModel.insertQuery(selectedIndex);
		            idx = selectedIndex;
		        }
		        // Clearing first leaves the new row as the only selection, even in
		        // multiple-selection mode.
		        queryList.clearSelection();
		        queryList.setSelectedIndex(idx);
		        queryList.ensureIndexIsVisible(idx);
		        queryEditor.setEnabled(true);
		        commentEditor.setEnabled(true);
		    }
		});
		
		removeButton = new JButton("Remove");
		removeButton.setToolTipText("Delete selected query.");
		removeButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(final ActionEvent evt) {
				try {
					// getSelectedIndex gives the lowest selected row, so only that row is removed;
					// with no selection, removeElementAt(-1) throws and the catch ignores the
					// click.
					final int selectedIndex = queryList.getSelectedIndex();
					queryModel.removeElementAt(selectedIndex);
					int nextIdx = selectedIndex;
					// Removing the last row selects the new last row. Example: with 3 rows,
					// removing row 2 leaves 2 rows, so row 1 is selected.
					if (nextIdx == queryModel.size()) {
					    --nextIdx;
					}
		            // A negative index means the list is now empty, so the editors are detached
		            // and disabled.
		            if (nextIdx < 0) {
		                queryEditor.setEnabled(false);
		                queryEditor.setDocument(emptyDocument);
		                commentEditor.setEnabled(false);
		                commentEditor.setDocument(emptyDocument);
		            }
		            queryList.setSelectedIndex(nextIdx);
				} catch (ArrayIndexOutOfBoundsException e) {
					return;
				}
			}
		});
		
		checkButton = new JButton("Check");
		checkButton.setToolTipText("Model check selected queries.");
		checkButton.addActionListener(new ActionListener() {
		    @Override
		    public final void actionPerformed(final ActionEvent evt) {
		        checkQueries();
			}
		});
		
		commentsButton = new JButton("Comments");
		commentsButton.setToolTipText("Display comments in overview.");
		commentsButton.addActionListener(new ActionListener() {
		    @Override
			public final void actionPerformed(final ActionEvent evt) {
		        showComments = !showComments;
		        commentsButton.setText(showComments ? "Comments" : "Queries");
		        commentsButton.setToolTipText(showComments ? "Display comments in overview." : "Display queries in overview.");
				queryList.repaint();
			}
		});
		buttonPanel = new JPanel(new GridLayout(0, 1));
		buttonPanel.add(checkButton);
		buttonPanel.add(insertButton);
		buttonPanel.add(removeButton);
		buttonPanel.add(commentsButton);
		buttonPanel.setBorder(new EmptyBorder(6, 6, 5, 5));
		
		overviewPanel = new JPanel(new GridBagLayout());
		final GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		overviewPanel.add(queryListScroll, c);
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.REMAINDER;
		overviewPanel.add(buttonPanel, c);
		overviewPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Overview"));
		
		queryEditor = new JTextArea();
		queryEditor.setFont(new Font("Monospaced", Font.PLAIN, 12));
		queryEditorScroll = new JScrollPane(queryEditor);
		
		commentEditor = new JTextArea();
		commentEditor.setFont(new Font("Monospaced", Font.PLAIN, 12));
		commentEditorScroll = new JScrollPane(commentEditor);
		
		statusModel = new DefaultListModel();
		statusList = new JList(statusModel);
		statusList.setVisibleRowCount(4);
		statusList.setBackground(getBackground());
		// Colours each status line by exact message text: red for not satisfied or cancelled, dark
		// green for satisfied, dark yellow for maybe satisfied, grey for lines starting with
		// Established.
		statusList.setCellRenderer(new DefaultListCellRenderer() {
		    @Override
			public Component getListCellRendererComponent(final JList list, final Object object, final int row, final boolean isSelected, final boolean cellHasFocus) {
		        super.getListCellRendererComponent(list, object, row, isSelected, cellHasFocus);
		        setBackground(Color.white);
		        if (object != null) {
		            setBackground(list.getBackground());
		            if (((String)object).equals("Property is not satisfied.") || ((String)object).equals("Operation cancelled!")) {
		                setForeground(Color.red);
		            }
		            if (((String)object).equals("Property is satisfied.")) {
		                setForeground(Color.green.darker());
		            }
		            if (((String)object).equals("Property is maybe satisfied.")) {
		                setForeground(Color.yellow.darker());
		            }
		            if (((String)object).startsWith("Established")) {
		                setForeground(new Color(130, 130, 130));
		            }
	                // Repainting the query list here redraws its status icons whenever the log is
	                // painted.
	                queryList.repaint();
		        }
		        return this;
		    }
		});
		statusList.setMaximumSize(new Dimension(1200, 100));
		statusListScroll = new JScrollPane(statusList);
		
		final JPanel editor = new JPanel(new GridLayout(2, 1));
		
		final JPanel query = new JPanel(new BorderLayout());
		query.add(queryEditorScroll, BorderLayout.CENTER);
		query.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Query"));
		
		final JPanel comment = new JPanel(new BorderLayout());
		comment.add(commentEditorScroll, BorderLayout.CENTER);
		comment.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Comment"));
		
		editor.add(query);
		editor.add(comment);
		
		final JPanel q = new JPanel(new GridLayout(2, 1));
		q.add(overviewPanel);
		q.add(editor);
		q.setBorder(new EmptyBorder(12, 12, 11, 11));
    
		final JPanel status = new JPanel(new BorderLayout());
		status.add(statusListScroll, BorderLayout.CENTER);
		status.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Status"));
		
		final JPanel statusEnclosure = new JPanel(new BorderLayout());
		statusEnclosure.setBorder(BorderFactory.createEmptyBorder(12, 12, 11, 11));
		statusEnclosure.add(status, BorderLayout.CENTER);
		
		final JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false, q, statusEnclosure);
		split.setOneTouchExpandable(true);
		split.setBorder(null);
		
		add(split, BorderLayout.CENTER);
		queryList.setSelectedIndex(0);
	}
	
	/**
	 * Must run before reportResult, which uses the queryMenu created here.
	 */
	public final void addMenus(final JMenuBar menubar) {
		menuBar = menubar;
		
		// Assumes the Queries menu is at index 4 of the menu bar and the Options menu at index 5.
		// The new items are appended to the end of those menus.
		queryMenu = new QueryMenu((JMenu)menuBar.getSubElements()[5]);
		queryMenu.setQueryPanel(this);
		
		fileMenu = (JMenu)menuBar.getSubElements()[4];
		JMenuItem newQueries = fileMenu.add(new JMenuItem("New Queries"));
		newQueries.setMnemonic('N');
		newQueries.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(final ActionEvent evt) {
				if (confirmDiscardChanges()) {
				    fileManager.reset();
				    queryModel.removeAllElements();
				    queryModel.addQuery();
				    // Set after the list changes, whose listeners mark the queries unsaved.
				    saved = true;
				    queryList.setSelectedIndex(0);
				    queryEditor.setEnabled(true);
				    commentEditor.setEnabled(true);
				}
			}
		});
		JMenuItem openQueries = fileMenu.add(new JMenuItem("Open Queries..."));
		openQueries.setMnemonic('O');
		openQueries.addActionListener(new ActionListener() {
		    @Override
			public final void actionPerformed(final ActionEvent evt) {
		        // The discard check comes first, so the file dialog opens only once unsaved work
		        // is saved or dropped.
		        if (confirmDiscardChanges() && fileManager.showOpenDialog("Open Queries")) {
		            try {
		                // A failed load clears the list and reports the exception message.
		                loadQueries(new URL("file:" + fileManager.getFileName()));
		            } catch (Exception exc) {
		                queryModel.removeAllElements();
		                Main.infoError.show("Error while loading query file: " + exc.getMessage());
		            }
		        }
		    }
		});
		JMenuItem saveQueries = fileMenu.add(new JMenuItem("Save Queries"));
		saveQueries.setMnemonic('S');
		// Both save items are disabled when Main.demo is set.
		saveQueries.setEnabled(!Main.demo);
		saveQueries.addActionListener(new ActionListener() {
		    @Override
			public final void actionPerformed(final ActionEvent evt) {
		        // A remembered file name is written to directly; otherwise the save-as dialog asks
		        // for one first.
		        if (fileManager.hasFileName()) {
		            saveQueries();
		        } else {
		            saveQueriesAs();
		        }
			}
		});
		JMenuItem saveQueriesAs = fileMenu.add(new JMenuItem("Save Queries As..."));
		saveQueriesAs.setMnemonic('A');
		saveQueriesAs.setEnabled(!Main.demo);
		saveQueriesAs.addActionListener(new ActionListener() {
		    @Override
			public final void actionPerformed(final ActionEvent evt) {
		        saveQueriesAs();
			}
		});
	}
	
	@Override
	public final void changedUpdate(final DocumentEvent e) {
        // The edited document belongs to the selected row, since the editors show only that row's
        // documents; the same holds for the other two document callbacks.
        queryModel.setStatus(queryList.getSelectedIndex(), 4);
        saved = false;
	}
	
	@Override
	public final void insertUpdate(DocumentEvent e) {
        queryModel.setStatus(queryList.getSelectedIndex(), 4);
	    saved = false;
	}
	
	@Override
	public final void removeUpdate(DocumentEvent e) {
        queryModel.setStatus(queryList.getSelectedIndex(), 4);
        saved = false;
	}
	
	@Override
	public final void contentsChanged(ListDataEvent e) {}
	
	@Override
	public final void intervalAdded(ListDataEvent e) {
        saved = false;
	}
	
	@Override
	public final void intervalRemoved(ListDataEvent e) {
        saved = false;
	}
	
	/**
	 * The task gets only the selected non-blank queries; it is passed to runAfterUploads before
	 * its dialog is shown.
	 */
	public final void checkQueries() {
	    mainWindow.confirmUpload();
	    VerifyTask task = new VerifyTask(mainWindow, getSelectedQueries());
	    mainWindow.runAfterUploads(task);
	    task.showDialog();
	}
	
	public final void reportResult(final String status) {
		queryMenu.showResult(status);
	}
	
	/**
	 * Returns true when work may be dropped: when nothing is unsaved, or when the user picks Don't
	 * save.
	 */
	public final boolean confirmDiscardChanges() {
		if (!saved) {
		    final Object[] options = { "Save", "Don't save", "Cancel" };
		    final int n = JOptionPane.showOptionDialog(mainWindow, "The current queries were not saved. Save them now?", "Save queries",
		    	JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, null);
		    switch (n) {
		    case 0:
		        // Saving needs a file name, either remembered or chosen in the dialog; cancelling
		        // that dialog keeps the work and returns false.
		        if (fileManager.hasFileName() || fileManager.showSaveDialog("Save Queries As", "q")) {
		            saveQueries();
		            // A failed write leaves the queries unsaved, and they are kept.
		            return saved;
		        }
		        return false;
		    case 1:
		        return true;
		    // Both Cancel and closing the dialog keep the current queries.
		    case JOptionPane.CANCEL_OPTION:
		        return false;
		    case JOptionPane.CLOSED_OPTION:
		        return false;
		    }
		}
		return true;
	}
}
