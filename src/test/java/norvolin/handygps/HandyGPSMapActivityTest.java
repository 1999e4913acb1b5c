/*
 * Checks what the map screen draws, how it handles touches and how its menu toggles behave. It
 * uses a fixed data set that setUp writes to the database and two preference files before each
 * test. TestData.draw renders m_panel and records bitmaps, texts and coloured lines. location(),
 * trackLength(), drag() and pinch() build on it to measure panning and zooming. Screen positions
 * such as (144,191) hold only for this data and these stored preferences.
 */
package norvolin.handygps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.io.File;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HandyGPSMapActivityTest {

	/**
	 * The goto line is found among the drawn lines by this exact colour.
	 */
	static final int ORANGE = Color.rgb(255, 127, 39);

	SharedPreferences prefs;
	SharedPreferences gotoPrefs;

	@Before
	public void setUp() {
		// A and B name each other as forward, which forms the route A, B, A. A also carries the
		// Camp.png symbol.
		TestData.waypoint(true, "A", "", "Camp.png", "B", 47.0, 8.0);
		TestData.waypoint(true, "B", "", "", "A", 47.01, 8.01);
		TestData.waypoint(false, "R", "", "", "", 47.02, 8.0);
		// The current log is three points, with only the third joined, so one red segment is
		// drawn. The reference log's two points give one blue segment.
		TestData.trackpoint(true, 47.0, 8.0, 0, false);
		TestData.trackpoint(true, 47.002, 8.004, 0, false);
		TestData.trackpoint(true, 47.005, 8.005, 0, true);
		TestData.trackpoint(false, 47.0, 8.01, 0, false);
		TestData.trackpoint(false, 47.005, 8.01, 0, true);
		// This file holds the last position and bearing and the target waypoint B. The target's
		// coordinates match B's row.
		gotoPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("GotoMapPref", 0);
		gotoPrefs.edit().putFloat("LastLat", 47.005f).putFloat("LastLon", 8.002f).putFloat("LastBearing", 45f)
				.putString("TargetWaypoint", "B").putFloat("TargetWaypointLat", 47.01f).putFloat("TargetWaypointLon", 8.01f).commit();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The route starts at A, so its first cyan segment runs from A to B.
		prefs.edit().putBoolean("ShowRoute", true).putString("StartRouteWaypoint", "A").putBoolean("ShowGotoLine", true).commit();
	}

	HandyGPSMapActivity start() {
		return Robolectric.buildActivity(HandyGPSMapActivity.class).setup().get();
	}

	@Test
	public void drawsDataLocationRouteGotoLineScaleAndNorth() {
		HandyGPSMapActivity map = start();
		TestData.Drawing drawing = TestData.draw(map.m_panel);
		assertTrue(drawing.sBitmaps.contains("Symbols/Camp.png scaled to 32 x 32"));
		assertTrue(drawing.sBitmaps.contains("drawable/waypoint_icon at"));
		assertTrue(drawing.sBitmaps.contains("drawable/location_icon at (144,191)"));
		assertTrue(drawing.sBitmaps.contains("drawable/blue_flag at"));
		// The order is the current waypoint names, the reference name, the scale text and the
		// north marker.
		assertEquals(Arrays.asList("A", "B", "R", "2.3 km", "N"), drawing.texts);
		// the track log breaks where bJoin is false
		assertEquals(1, drawing.lines(Color.RED).size());
		assertEquals(1, drawing.lines(Color.BLUE).size());
		// the route A, B and back to A
		assertEquals(2, drawing.lines(Color.CYAN).size());
		ShadowCanvas.LinePaintHistoryEvent first = drawing.lines(Color.CYAN).get(0), back = drawing.lines(Color.CYAN).get(1);
		// The second cyan segment ends where the first began, which closes the route back at A.
		assertArrayEquals(new float[] { first.startX, first.startY }, new float[] { back.stopX, back.stopY }, 0.01f);
		ShadowCanvas.LinePaintHistoryEvent gotoLine = drawing.lines(ORANGE).get(0);
		// The goto line runs from (160,207) to the end of the first route segment, the screen
		// position of B, the target.
		assertArrayEquals(new float[] { 160f, 207f, first.stopX, first.stopY }, new float[] { gotoLine.startX, gotoLine.startY, gotoLine.stopX, gotoLine.stopY }, 0.5f);

		// Switching to imperial turns the same scale into miles: 2.3 km / 1.609 ≈ 1.4 mi.
		prefs.edit().putBoolean("Metric", false).putBoolean("ShowDirectionArrow", true).commit();
		// Without a fix, the blue unknown-location arrow is drawn instead of the human figure.
		gotoPrefs.edit().putBoolean("HaveGPSFix", false).commit();
		drawing = TestData.draw(map.m_panel);
		assertTrue(drawing.texts.contains("1.4 mi"));
		// the arrow turned by the bearing about its centre
		assertTrue(drawing.sBitmaps.contains("drawable/location_unknown_arrow_blue transformed by Matrix[pre=[], set={}, post=[rotate 45.0 16.0 16.0"));

		File symbols = new File(map.getExternalFilesDir(null), "Symbols");
		// The first start, with no Symbols folder, fills one with these two files; the drawing of
		// Camp.png above depends on it.
		assertEquals(Arrays.asList("Camp.png", "Car.png"), Arrays.asList(symbols.list()).stream().sorted().toList());

		// a cycle B, C, B that misses the start ends the route at C
		TestData.sql("UPDATE waypoints SET forward = 'C' WHERE name = 'B'");
		// C points back to B, so the walk goes A, B, C and then stops without reaching A again:
		// two segments.
		TestData.waypoint(true, "C", "", "", "B", 47.0, 8.01);
		assertEquals(2, TestData.draw(map.m_panel).lines(Color.CYAN).size());
	}

	@Test
	public void pauseAndResumeLeaveOneRedrawLoop() {
		// Accessors are passed rather than values, so the handler and runnable can be read again
		// after resume.
		TestData.assertOneRedrawLoopAfterPauseAndResume(HandyGPSMapActivity.class, map -> map.m_handler, map -> map.m_rUpdateTimeTask);
	}

	@Test
	public void anExistingSymbolsFolderIsLeftAsItIs() {
		File symbols = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Symbols");
		symbols.mkdirs();
		TestData.Drawing drawing = TestData.draw(start().m_panel);
		// A folder that already exists gets no files, so A's symbol has no bitmap to draw.
		assertEquals(0, symbols.list().length);
		assertFalse(drawing.sBitmaps.contains("Camp.png"));
	}

	/**
	 * Pulls the integer x and y of the location icon out of the bitmap description. Negative
	 * values are allowed for positions panned off screen.
	 */
	static final Pattern LOCATION = Pattern.compile("location_icon at \\((-?\\d+),(-?\\d+)\\)");

	float[] location(HandyGPSMapActivity map) {
		Matcher m = LOCATION.matcher(TestData.draw(map.m_panel).sBitmaps);
		assertTrue(m.find());
		return new float[] { Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)) };
	}

	float trackLength(HandyGPSMapActivity map) {
		// The one red segment's screen length grows and shrinks with the zoom, so it measures the
		// scale.
		ShadowCanvas.LinePaintHistoryEvent line = TestData.draw(map.m_panel).lines(Color.RED).get(0);
		return (float)Math.hypot(line.stopX - line.startX, line.stopY - line.startY);
	}

	void drag(HandyGPSMapActivity map, float dx, float dy) {
		// Down, move and up at one timestamp make a single drag of (dx, dy). For example, (30,20)
		// moves the icon from (144,191) to (174,211).
		map.m_panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		map.m_panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
		map.m_panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
	}

	MotionEvent twoFingers(int nAction, float fX0, float fX1) {
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			properties[i].id = i;
			coords[i].x = i == 0 ? fX0 : fX1;
			coords[i].y = 200;
		}
		// Two pointers with ids 0 and 1 at the same y, so the finger spread is fX1 - fX0.
		return MotionEvent.obtain(0, 0, nAction, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	void pinch(HandyGPSMapActivity map, float fFrom, float... fTo) {
		map.m_panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 200, 0));
		// Pointer index 1 is packed into the action bits to report the second finger going down,
		// fFrom away from the first.
		map.m_panel.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10 + fFrom));
		for (float f : fTo)
			map.m_panel.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 10, 10 + f));
		// The second finger lifts at the last spread, so no extra movement is reported.
		map.m_panel.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10 + fTo[fTo.length - 1]));
	}

	@Test
	public void dragPansPinchZoomsWithinLimitsAndCentreFindsTheLocation() {
		HandyGPSMapActivity map = start();
		assertArrayEquals(new float[] { 144, 191 }, location(map), 1f);
		drag(map, 30, 20);
		assertArrayEquals(new float[] { 174, 211 }, location(map), 1f);

		float fLength = trackLength(map);
		// spread in two moves: 1.5 times, then 4/3 of that
		pinch(map, 100, 150, 200);
		assertEquals(2 * fLength, trackLength(map), 0.1f);
		// zooming out 27 times would pass the limit of ten times the data's extent
		pinch(map, 297, 11);
		// The length stays exactly double, so the over-limit step is refused rather than cut to
		// the limit.
		assertEquals(2 * fLength, trackLength(map), 0.1f);

		shadowOf(map).clickMenuItem(R.id.itemCentre);
		// Centring brings the icon back to the position it had before the drag.
		assertArrayEquals(new float[] { 144, 191 }, location(map), 1f);

		shadowOf(map).clickMenuItem(R.id.itemToggleAutoCentreOption);
		assertEquals("Auto-centre is on", ShadowToast.getTextOfLatestToast());
		drag(map, 30, 20);
		// With auto-centre on, a drag no longer moves the icon away from its position.
		assertArrayEquals(new float[] { 144, 191 }, location(map), 1f);
	}

	@Test
	public void eachShowHideItemFlipsItsPreferenceAndTheDrawing() {
		// Each row gives the menu id, the preference key, the toast after the first click, the
		// toast after the second, and a test that holds in the starting state. For the direction
		// arrow, the human figure is shown first, so the first click reports the arrow.
		Object[][] items = {
				{ R.id.itemShowHideBreadcrumbs, "ShowBreadcrumbs", "Hiding track logs", "Showing track logs", (Predicate<TestData.Drawing>)d -> d.lines(Color.RED).size() == 1 },
				{ R.id.itemShowHideWaypoints, "ShowWaypoints", "Hiding waypoints", "Showing waypoints", (Predicate<TestData.Drawing>)d -> d.sBitmaps.contains("waypoint_icon") && d.texts.contains("A") },
				{ R.id.itemShowHideDirectionArrow, "ShowDirectionArrow", "Showing direction arrow", "Showing human figure", (Predicate<TestData.Drawing>)d -> d.sBitmaps.contains("drawable/location_icon") },
				{ R.id.itemShowGotoLine, "ShowGotoLine", "Hiding goto line", "Showing goto line", (Predicate<TestData.Drawing>)d -> d.lines(ORANGE).size() == 1 },
				{ R.id.itemShowRoute, "ShowRoute", "Hiding route", "Showing route", (Predicate<TestData.Drawing>)d -> d.lines(Color.CYAN).size() == 2 },
				{ R.id.itemShowReferenceSet, "ShowReferenceSet", "Hiding reference set", "Showing reference set", (Predicate<TestData.Drawing>)d -> d.sBitmaps.contains("blue_flag") && d.lines(Color.BLUE).size() == 1 } };
		HandyGPSMapActivity map = start();
		for (Object[] item : items) {
			@SuppressWarnings("unchecked")
			Predicate<TestData.Drawing> shown = (Predicate<TestData.Drawing>)item[4];
			assertTrue((String)item[1], shown.test(TestData.draw(map.m_panel)));
			shadowOf(map).clickMenuItem((Integer)item[0]);
			assertEquals(item[2], ShadowToast.getTextOfLatestToast());
			// The stored value after one click is kept so that the second click can be shown to
			// flip it back.
			boolean bStored = prefs.getBoolean((String)item[1], false);
			assertFalse((String)item[1], shown.test(TestData.draw(map.m_panel)));
			shadowOf(map).clickMenuItem((Integer)item[0]);
			assertNotEquals(bStored, prefs.getBoolean((String)item[1], false));
			assertEquals(item[3], ShadowToast.getTextOfLatestToast());
			assertTrue((String)item[1], shown.test(TestData.draw(map.m_panel)));
		}
	}
}
