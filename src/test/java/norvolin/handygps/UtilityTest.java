/*
 * Checks Utility.DistanceString against fixed outputs. Metric lengths are in metres and imperial
 * ones in feet: 5000 stays "5000 ft". The cases show what the flags do: the second switches
 * metric, the fourth keeps "2500 m" from becoming km, the fifth adds two decimals, and the sixth
 * picks short unit words.
 */
package norvolin.handygps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilityTest {

	@Test
	public void distanceStringPicksUnitsByLengthAndOptions() {
		assertEquals("800 m", Utility.DistanceString(800.4, true, false, false, false, true));
		assertEquals("2.5 km", Utility.DistanceString(2500, true, false, false, false, true));
		assertEquals("2500 m", Utility.DistanceString(2500, true, false, true, false, true));
		assertEquals("2.50 kilometres", Utility.DistanceString(2500, true, false, false, true, false));
		assertEquals("5000 ft", Utility.DistanceString(5000, false, false, false, false, true));
		// 7920 ft / 5280 = 1.5 mi.
		assertEquals("1.5 mi", Utility.DistanceString(7920, false, false, false, false, true));
		// above a mile but below a nautical mile
		assertEquals("6000 feet", Utility.DistanceString(6000, false, true, false, false, false));
		// 7920 ft / about 6076 ft per nautical mile ≈ 1.30 nm, with two decimals from the fifth
		// flag.
		assertEquals("1.30 nm", Utility.DistanceString(7920, false, true, false, true, true));
	}
}
