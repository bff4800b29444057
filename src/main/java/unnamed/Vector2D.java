/*
 * Adds vector arithmetic to Point2D.Float. subtract, add, scale, normalize and rotate each return
 * a new Vector2D instead of changing this one, so calls can be chained.
 */
package unnamed;

import java.awt.geom.Point2D;

// based on Point2D.Float
public final class Vector2D extends Point2D.Float {
    public Vector2D(float x, float y) {
        super(x, y);
    }

    public final Vector2D subtract(Vector2D other) {
        return new Vector2D(this.x - other.x, this.y - other.y);
    }

    public final Vector2D add(Vector2D other) {
        return new Vector2D(this.x + other.x, this.y + other.y);
    }

    public final Vector2D scale(float k) {
        return new Vector2D(this.x * k, this.y * k);
    }

    private float length() {
        // Squares and sums in float before taking the square root.
        return (float)Math.sqrt((double)(this.x * this.x + this.y * this.y));
    }

    /**
     * A zero-length vector divides 0 by 0 and gives NaN components.
     */
    public final Vector2D normalize() {
        float l = this.length();
        return new Vector2D(this.x / l, this.y / l);
    }

    /**
     * Keeps the length and adds theta radians to the angle from atan2; for example (1,0) rotated
     * by PI/2 gives about (0,1), with float rounding.
     */
    public final Vector2D rotate(double theta) {
        float l = this.length();
        double newTheta = Math.atan2((double)this.y, (double)this.x) + theta;
        return new Vector2D(l * (float)Math.cos(newTheta), l * (float)Math.sin(newTheta));
    }

    @Override
    public final String toString() {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append(this.getClass().getName());
        stringbuilder.append("[x=" + this.x);
        stringbuilder.append(",y=" + this.y);
        stringbuilder.append("]");
        return stringbuilder.toString();
    }
}
