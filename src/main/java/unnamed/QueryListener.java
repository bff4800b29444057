package unnamed;

/** Told when the verifier's options change. */
public interface QueryListener
{
  void updateSelectionMode(Options options);
}
