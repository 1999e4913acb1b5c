/*
 * Produces a smoothed copy of a CoordXYZ series, with the window fixed at construction.
 */
package norvolin.handygps;

public class SmoothXYZData {

	/**
	 * Only m_nWindow / 2 is used, so 4 and 5 both give a half-width of 2, and 0 or 1 leave the
	 * data unsmoothed.
	 */
	int m_nWindow;

	public SmoothXYZData(int nWindow) {
		m_nWindow = nWindow;
	}

	/**
	 * Centred moving average of y and z over the window, which narrows towards both ends so that
	 * every point has one; the end points keep their values. x is kept, and the input is not
	 * changed.
	 */
	public CoordXYZ[] smooth(CoordXYZ[] data) {
		CoordXYZ[] smoothed = new CoordXYZ[data.length];
		for (int i = 0; i < data.length; i++) {
			// The half-width shrinks to the distance from the nearer end. With window 5 over 0,
			// 50, 20, 100, 200, index 1 averages three values to 23.3 and index 2 averages five to
			// 74.
			int nHalf = Math.min(m_nWindow / 2, Math.min(i, data.length - 1 - i));
			double dY = 0.0;
			double dZ = 0.0;
			for (int j = i - nHalf; j <= i + nHalf; j++) {
				dY += data[j].y;
				dZ += data[j].z;
			}
			smoothed[i] = new CoordXYZ(data[i].x, dY / (2 * nHalf + 1), dZ / (2 * nHalf + 1));
		}
		return smoothed;
	}
}
