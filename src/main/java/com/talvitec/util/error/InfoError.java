/*
 * Reports errors to the user in a modal error dialog owned by the given frame. Every public method
 * funnels into accept, which always returns true once the dialog is closed.
 */
package com.talvitec.util.error;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import unnamed.StringFilter;

public class InfoError extends StringFilter
{
  public String title;
  public JFrame owner;
  
  public InfoError(JFrame owner, String title)
  {
    this.title = title;
    this.owner = owner;
  }
  
  @Override
  public final boolean accept(String message)
  {
    super.accept(message);
    JOptionPane.showMessageDialog(owner, message, title, 
      JOptionPane.ERROR_MESSAGE);
    return true;
  }
  
  public final boolean reportUnexpected(Throwable error, String message)
  {
    // The throwable's text is followed directly by the message with no separator, so message must
    // bring its own leading space or line break.
    return accept("Caught unexpected " + error + message);
  }

  public final boolean report(String message)
  {
    return accept(message);
  }

  public final boolean show(String message)
  {
    return accept(message);
  }

  public final boolean showException(Throwable error, String message)
  {
    return reportUnexpected(error, message);
  }
}
