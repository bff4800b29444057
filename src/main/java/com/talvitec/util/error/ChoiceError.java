/*
 * Asks a yes/no question in a modal confirm dialog owned by the given frame and returns whether
 * the user chose yes; show only forwards to accept.
 */
package com.talvitec.util.error;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import unnamed.StringFilter;

public class ChoiceError extends StringFilter 
{
    public String title;
    public JFrame owner;
    
    public ChoiceError(JFrame owner, String title)
    {
        this.title = title;
        this.owner = owner;
    }
    
    @Override
    public final boolean accept(String message)
    {
        // The superclass result is discarded, so only the dialog answer counts, and closing the
        // dialog counts as no.
        super.accept(message);
        return JOptionPane.showConfirmDialog(owner, message, title, 
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    public final boolean show(String message)
    {
        return accept(message);
    }
}
