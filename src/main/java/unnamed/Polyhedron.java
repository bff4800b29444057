package unnamed;

import java.util.Iterator;
import java.util.Vector;

/** A zone given as a list of clock difference bounds.  The canonical DBM
  is computed from these bounds on demand.
 */
public final class Polyhedron						 {
  private ClockSystem clocks;

  // Bounds added to this zone, in insertion order.
  private Vector constraints;



  /**
   * Bit 0 of an encoded bound is 1 for a non-strict bound (<=) and 0 for a strict one (<).
   */
  private static boolean isStrict(int value)
  {
    return (value&1)==0;
  }

  /**
   * Arithmetic shift drops the strictness bit, so 7 gives 3 and -6 gives -3.
   */
  private static int getConstant(int value)
  {
    return value>>1;
  }

  private String clockName(int i)
  {
    return clocks.name(i);
  }



  //
  //  --  Constructor
  //

  public Polyhedron(ClockSystem clocks)
  {
    this.clocks = clocks;
    this.constraints = new Vector();
  }



  /** Compute the canonical DBM of the bounds of this zone.

     The result is stored in <code>dbm</code>, closed using Floyd-Warshall.
   */
  private void canonicalize(int[][] dbm)
  {
    final int dim = clocks.count();

    // first row: 0 - x <= 0 (encoded as 1)
    for (int y=0; y<dim; y++) {
      dbm[0][y] = 1;
    }
    // all other entries start unbounded
    for (int x=1; x<dim; x++) {
      for (int y=0; y<dim; y++) {
        dbm[x][y] = Bound.INFINITY;
      }
    }

    // explicit bounds
    for (Iterator i=constraints.iterator(); i.hasNext();) {
      final Bound bound = (Bound)i.next();
      assert bound.isValid() : "Polyhedron::computeCanonicalDBM(): illegal value for bound";
      dbm[bound.i][bound.j] = bound.value;
    }

    // compute using Floyd-Warshall
    for (int x=0; x<dim; x++) {
      for (int y=0; y<dim; y++) {
        // Unbounded entries are skipped so INFINITY is never added to another bound.
        if (dbm[x][y]<Bound.INFINITY) {
          for (int z=0; z<dim; z++) {
            int via = dbm[z][x], direct = dbm[z][y];

            if (via<Bound.INFINITY) {
              // Add the constants; the sum is non-strict only if both
              // bounds are non-strict.
              int new_bound = (via&~1) + (dbm[x][y]&~1) | dbm[z][x]&dbm[x][y]&1;

              // Update shortest path.
              if (new_bound<direct) dbm[z][y] = new_bound;
            }
          }
        }
      }
    }
  }

  // --------------------------------------------------------------------------

  public final String serialize()
  {
    StringBuilder result = new StringBuilder();

    for (Iterator i=constraints.iterator(); i.hasNext();) {
      Bound b = (Bound)i.next();
      result.append(String.valueOf(b.i));
      result.append("\n");
      result.append(String.valueOf(b.j));
      result.append("\n");
      // The strictness bit is flipped, so the written value has bit 0 set for strict bounds.
      result.append(String.valueOf(b.value^1));
      result.append("\n");
      result.append(".\n");
    }
    result.append(".\n");  // terminating period
    
    return result.toString();
  }

  // --------------------------------------------------------------------------

  private static String lessThanSymbol(int bound)
  {
    return isStrict(bound) ? " < " : " <= ";
  }

  private static String greaterThanSymbol(int bound)
  {
    return isStrict(bound) ? " > " : " >= ";
  }



  /** Appends the relation and constant(s) for a value bounded by <var>low</var> from below and <var>hi</var> from above to <var>buf</var>. */
  private void appendConstraint(int low, int hi, StringBuilder buf)
  {
    // Equality is tested before the unbounded cases and ignores strictness.
    if (getConstant(low)==-getConstant(hi)) {
      // x = c
      buf.append(" = ").append(String.valueOf(getConstant(hi)));
    } else if (low==Bound.INFINITY) {
      // x {<|<=} c
      buf.append(lessThanSymbol(hi)).append(String.valueOf(getConstant(hi)));
    } else if (hi==Bound.INFINITY) {
      // {>|>=} c
      buf.append(greaterThanSymbol(low)).append(String.valueOf(-getConstant(low)));
    } else {
      // c1 {<|<=} x {<|<=} c2
      buf.append(" in ");
      buf.append(isStrict(low) ? "(" : "[");
      buf.append(String.valueOf(-getConstant(low))).append(",").append(String.valueOf(getConstant(hi)));
      buf.append(isStrict(hi) ? ")" : "]");
    }
  }

  /** Appends a description of the difference between clocks i and j to the vector. */
  private void describeDifference(final int i, final int j, int[][] dbm, Vector constraints)
  {
    assert i != j;

    StringBuilder buf = new StringBuilder();
    
    // hi bounds clock j minus clock i, and low bounds clock i minus clock j.
    final int hi = dbm[j][i];
    final int low = dbm[i][j];

    if (hi == Bound.INFINITY && low == Bound.INFINITY) return;

    final String xname = clockName(i), yname = clockName(j);

    if (i == 0) {
      buf.append(yname);

      // *{<|<=|>|>=} c
      appendConstraint(low,hi,buf);
    } else if (j == 0) {
      // x {<|<=|>|>=} *
      buf.append(xname);
      // With j == 0 the roles swap, because dbm[i][0] bounds clock i from above.
      appendConstraint(hi,low,buf);
    } else if (getConstant(hi)==0 && getConstant(low)==0) {
      // x == y
      buf.append(xname).append(" = ").append(yname);
    } else if (getConstant(low)==0 && hi==Bound.INFINITY) {
      // x {<|<=} y
      buf.append(xname).append(lessThanSymbol(low)).append(yname);
    } else if (getConstant(hi)==0 && low==Bound.INFINITY) {
      // x {>|>=} y
      buf.append(xname).append(greaterThanSymbol(hi)).append(yname);
    } else if (hi==Bound.INFINITY) {
      // x - y {<|<=} c
      buf.append(xname).append(" - ").append(yname).append(lessThanSymbol(low)).append(getConstant(low));
    } else if (low==Bound.INFINITY) {
      // y - x {<|<=} c
      buf.append(yname).append(" - ").append(xname).append(lessThanSymbol(hi)).append(getConstant(hi));
    } else if (getConstant(low)<0) {
      // y - x in interval
      buf.append(yname).append(" - ").append(xname);
      appendConstraint(low,hi,buf);
    } else {
      // x - y in interval
      buf.append(xname).append(" - ").append(yname);
      appendConstraint(hi,low,buf);
    }

    constraints.add(buf.toString());
  }

  // --------------------------------------------------------------------------
  
  /** List all constraints in this polyhedron.
      @param constraints reference to the Vector where the constraints will be added. */
  public final void listConstraints(Vector constraints)
  {
    final int dim = clocks.count();

    int[][] dbm = new int[dim][dim];
    canonicalize(dbm);

    // List constraints x-y
    for (int i=0; i<dim; i++) {
      for (int j=i+1; j<dim; j++) {
        describeDifference(i,j,dbm,constraints);
      }
    }
  }

  
  
  /** Append a reduced list of the constraints of this polyhedron to the Vector.
   *
   * First the bounds of every single clock are added, then each explicit
   * difference bound between two clocks that is still bounded, once per pair.
   *
   * @param constraints A reference to the actual vector where to add constraints.
   */
  public final void listReduced(Vector constraints)
  {
    final int dim = clocks.count();

    // compute closure
    int[][] dbm = new int[dim][dim];
    canonicalize(dbm);

    // Add all 0-x constraints, thus forming x < r etc.
    for (int i=1; i<dim; i++) {
      describeDifference(0,i,dbm,constraints);
    }

    // Add explicit constraints x-y, each pair only once.
    for (Iterator i=this.constraints.iterator(); i.hasNext();) {
      Bound b = (Bound)i.next();
      if (dbm[b.i][b.j]<Bound.INFINITY && b.i>0 && b.j>0) {
        describeDifference(b.i,b.j,dbm,constraints);
        // Clearing both directions on this local copy stops a repeated or reversed bound for the
        // same pair from being listed again.
        dbm[b.i][b.j]=dbm[b.j][b.i]=Bound.INFINITY;
      }
    }
  }

  // --------------------------------------------------------------------------

  /** Adds an upper bound.
   * @param l index of left-hand clock
   * @param r index of right-hand clock
   * @param b upper-bound encoded as in the DBM
   */
  public final void addBound(int l, int r, int b)
  {
    constraints.add(new Bound(l,r,b));
  }

  // --------------------------------------------------------------------------

  public final void trim()
  {
    // Releases unused Vector capacity; the bounds are kept.
    constraints.trimToSize();
  }

  // --------------------------------------------------------------------------

  @Override
  public final boolean equals(Object obj)
  {
    if (!(obj instanceof Polyhedron)) return false;
    final Polyhedron vzone = (Polyhedron) obj;

    // Only zones on the same ClockSystem instance with the same bounds in the same order are
    // equal.
    return clocks == vzone.clocks && constraints.equals(vzone.constraints);
  }
}
