/*
 * A mutable point of three doubles; SmoothXYZData averages its y and z.
 */
package norvolin.handygps;

public class CoordXYZ {
	public double x;
	public double y;
	public double z;

	public CoordXYZ(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
