/*
 * Holds the radians-to-degrees factor; π/2 times rad2deg gives 90.
 */
package norvolin.handygps;

public class CoordSystem {
	/**
	 * Radians to degrees.
	 */
	public final static double rad2deg = 180.0 / Math.PI;
}
