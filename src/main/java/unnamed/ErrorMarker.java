package unnamed;

/** An error in a text, from offset start to end. */
public final class ErrorMarker
{
  public final int start, end;
  public final String message;

  public ErrorMarker(int start, int end, String message)
  {
    this.start = start;
    this.end = end;
    this.message = message;
  }
}
