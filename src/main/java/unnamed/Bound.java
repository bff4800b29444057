package unnamed;

/**
 * An upper bound on clock i minus clock j, encoded as the constant shifted left by one with bit 0
 * set for a non-strict bound (<=); INFINITY is no bound.
 */
public final class Bound
{
  public static final int INFINITY = Integer.MAX_VALUE;
  public final int i, j, value;

  public Bound(int i, int j, int value)
  {
    this.i = i;
    this.j = j;
    this.value = value;
  }

  public final boolean isValid() { return i >= 0 && j >= 0 && i != j; }

  @Override
  public final boolean equals(Object o)
  {
    return o instanceof Bound && ((Bound)o).i == i && ((Bound)o).j == j && ((Bound)o).value == value;
  }

  @Override
  public final int hashCode() { return (i * 31 + j) * 31 + value; }
}
