package unnamed;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** A query of the verifier with its comment, edited in their documents, and its status. */
public final class Property
{
  /** 1 satisfied, 2 not satisfied, 3 maybe, 4 unknown. */
  public int status = 4;
  public final PlainDocument queryDocument = new PlainDocument();
  public final PlainDocument commentDocument = new PlainDocument();

  private static String text(PlainDocument d)
  {
    try {
      return d.getText(0, d.getLength());
    } catch (BadLocationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void set(PlainDocument d, String text)
  {
    try {
      d.replace(0, d.getLength(), text, null);
    } catch (BadLocationException e) {
      throw new IllegalStateException(e);
    }
  }

  public final String getQuery() { return text(queryDocument); }

  public final void setQuery(String query) { set(queryDocument, query); }

  public final String getComment() { return text(commentDocument); }

  public final void setComment(String comment) { set(commentDocument, comment); }

  /** The text shown in the overview: the query. */
  public final String getDisplayText() { return getQuery(); }
}
