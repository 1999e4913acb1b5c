/*
 * Checks that Database keeps the current and reference sets apart in both tables, returns rows in
 * insertion order and counts each set separately. Rows of the two sets are interleaved, so a read
 * that ignored the current column or id order would fail.
 */
package norvolin.handygps;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	@Test
	public void eachSetComesBackInOrderWithItsCount() {
		Context context = RuntimeEnvironment.getApplication();
		TestData.waypoint(true, "First", "Desc", "Car.png", "Second", 47.0, 8.0);
		TestData.waypoint(false, "Ref", "", "", "", 46.0, 7.0);
		TestData.waypoint(true, "Second", "", "", "", 47.1, 8.1);
		TestData.trackpoint(true, 47.0, 8.0, 500, false);
		TestData.trackpoint(false, 46.0, 7.0, 100, false);
		TestData.trackpoint(true, 47.1, 8.1, 600, true);

		ArrayList<Waypoint> waypoints = Database.getAllWaypoints(context, true);
		assertEquals(2, Database.getWaypointCount(context, true));
		assertEquals(2, waypoints.size());
		Waypoint first = waypoints.get(0);
		// The altitude 10.0 comes from TestData.waypoint, which takes no altitude argument. All
		// seven fields are compared in one string.
		assertEquals("First Desc Car.png Second 47.0 8.0 10.0", first.sName + " " + first.sDesc + " " + first.sSymbol + " " + first.sForward + " " + first.dLatWGS84 + " " + first.dLonWGS84 + " " + first.dAlt);
		assertEquals("Second", waypoints.get(1).sName);
		assertEquals(1, Database.getWaypointCount(context, false));
		assertEquals("Ref", Database.getAllWaypoints(context, false).get(0).sName);

		ArrayList<TracklogPoint> points = Database.getAllTracklogPoints(context, true);
		assertEquals(2, Database.getTracklogPointCount(context, true));
		// The second point was stored joined and reads back with bJoin true; the first reads back
		// false.
		assertEquals("47.0 8.0 500.0 false, 47.1 8.1 600.0 true", points.get(0).dLatWGS84 + " " + points.get(0).dLonWGS84 + " " + points.get(0).dAlt + " " + points.get(0).bJoin
				+ ", " + points.get(1).dLatWGS84 + " " + points.get(1).dLonWGS84 + " " + points.get(1).dAlt + " " + points.get(1).bJoin);
		assertEquals(1, Database.getTracklogPointCount(context, false));
		assertEquals(100.0, Database.getAllTracklogPoints(context, false).get(0).dAlt, 0.0);
	}
}
