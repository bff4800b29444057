package unnamed;

import java.awt.EventQueue;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Enables zoom-to-fit on the editor tab and offers to upload the model
 * when switching from the editor to the simulator.
 */
public final class TabChangeListener
    implements ChangeListener 
{
    
    /** The main window. */
    private final MainWindow mainWindow;

    /**
     * Creates a new TabChangeListener object.
     *
     * @param window the window
     */
    public TabChangeListener( MainWindow window )
    {
        mainWindow = window;
    }

    public final void stateChanged(ChangeEvent e )
    {
        int selected = MainWindow.getTabs( mainWindow ).getSelectedIndex();
        // Zoom to fit is enabled only while the editor tab is selected.
        MainWindow.getActionNamed( mainWindow, "zoomToFitAction" ).
            setEnabled( selected == MainWindow.getEditorTabIndex( mainWindow ) );
        // confirmUpload is deferred so the tab switch finishes before any dialog appears. It is
        // only offered when moving from the editor to the simulator.
        if( selected == MainWindow.getSimulatorTabIndex( mainWindow ) &&
            MainWindow.getPreviousTabIndex( mainWindow ) == MainWindow.getEditorTabIndex( mainWindow ) )
            EventQueue.invokeLater( new Runnable() 
            {
                public final void run() 
                {
                    mainWindow.confirmUpload();
                }
            } );
        // This must be updated after the check above, which needs the previous tab.
        MainWindow.setPreviousTabIndex( mainWindow, selected );
    }
}
