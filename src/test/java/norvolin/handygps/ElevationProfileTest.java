/*
 * Exercises ElevationProfile on a five-point current track plus one reference point. It checks the
 * lines and texts the panel draws, the menu toggles and their preferences, the statistics dialog
 * and the shared screenshot. The reference point at 5000 m never appears in the labels, so only
 * the current set is plotted. Geometry is checked against fractions of m_nDisplayWidth and
 * m_nDisplayHeight, so the assertions hold for any display size.
 */
package norvolin.handygps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ElevationProfileTest {

	static final double[] ALTITUDES = { 100, 150, 120, 200, 300 };

	SharedPreferences prefs;

	/** Five points 0.005 degrees of latitude (557 m) apart: 2.2 km in all. */
	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		for (int i = 0; i < ALTITUDES.length; i++)
			TestData.trackpoint(true, 47.0 + 0.005 * i, 8.0, ALTITUDES[i], i > 0);
		TestData.trackpoint(false, 46.0, 7.0, 5000, false);
	}

	ElevationProfile start() {
		return Robolectric.buildActivity(ElevationProfile.class).setup().get();
	}

	@Test
	public void pauseAndResumeLeaveOneRedrawLoop() {
		// Pausing and resuming must not start a second update loop of m_rUpdateTimeTask on
		// m_handler.
		TestData.assertOneRedrawLoopAfterPauseAndResume(ElevationProfile.class, profile -> profile.m_handler, profile -> profile.m_rUpdateTimeTask);
	}

	@Test
	public void drawsTheProfileWithAxesGridAndUnits() {
		ElevationProfile profile = start();
		TestData.Drawing drawing = TestData.draw(profile.m_panel);
		// The labels are the lowest and highest altitude, then the start and the total distance: 4
		// × 556.6 m is 2226 m, shown as 2.2 km.
		assertEquals(Arrays.asList("100 m", "300 m", "0 km", "2.2 km"), drawing.texts);
		// Four dark grey and four grey lines are drawn besides the profile. The profile itself is
		// four blue segments joining five points, with a default stroke of 3 px.
		assertEquals(4, drawing.lines(Color.DKGRAY).size());
		assertEquals(4, drawing.lines(Color.GRAY).size());
		List<ShadowCanvas.LinePaintHistoryEvent> line = drawing.lines(Color.BLUE);
		assertEquals(4, line.size());
		assertEquals(3.0f, line.get(0).paint.getStrokeWidth(), 0f);
		// from 0 to the total distance, lowest to highest point
		float fBottom = profile.m_nDisplayHeight * 0.78f, fTop = profile.m_nDisplayHeight * 0.25f;
		// The plot runs from 10% to 90% of the width and from 78% to 25% of the height, lowest
		// point to highest.
		assertArrayEquals(new float[] { profile.m_nDisplayWidth * 0.1f, fBottom, profile.m_nDisplayWidth * 0.9f, fTop },
				new float[] { line.get(0).startX, line.get(0).startY, line.get(3).stopX, line.get(3).stopY }, 0.01f);

		prefs.edit().putBoolean("Metric", false).commit();
		// The units follow Metric and Nautical at the next draw: 100 m is 328 ft, 300 m is 984 ft,
		// and 7304 ft is 1.4 mi or 1.2 nm.
		assertEquals(Arrays.asList("328 ft", "984 ft", "0 mi", "1.4 mi"), TestData.draw(profile.m_panel).texts);
		prefs.edit().putBoolean("Nautical", true).commit();
		assertEquals(Arrays.asList("328 ft", "984 ft", "0 nm", "1.2 nm"), TestData.draw(profile.m_panel).texts);
	}

	@Test
	public void emptyOrFlatOrZeroLengthTrackDrawsNoProfile() {
		// Each track lists latitude and altitude pairs. The three are an empty track, a level
		// track at 100 m, and two points at one place with different altitudes, which gives zero
		// length.
		double[][] tracks = { {}, { 47.0, 100, 47.01, 100 }, { 47.0, 100, 47.0, 200 } };
		for (double[] track : tracks) {
			// The table is cleared, reference point included, before each track is stored.
			TestData.sql("DELETE FROM tracklog");
			for (int i = 0; i < track.length; i += 2)
				TestData.trackpoint(true, track[i], 8.0, track[i + 1], i > 0);
			ElevationProfile profile = start();
			TestData.Drawing drawing = TestData.draw(profile.m_panel);
			assertEquals(0, drawing.lines.size());
			assertEquals(0, drawing.texts.size());
			shadowOf(profile).clickMenuItem(R.id.itemElevationStats);
			// With no profile, the statistics dialog is empty.
			assertEquals("", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}

	@Test
	public void thicknessAndSmoothingToggleAndTheNextDrawFollows() {
		ElevationProfile profile = start();
		shadowOf(profile).clickMenuItem(R.id.itemToggleLineThickness);
		assertEquals("Showing thick line", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getBoolean("ThickElevationProfile", false));
		// The thick setting doubles the stroke from 3 to 6.
		assertEquals(6.0f, TestData.draw(profile.m_panel).lines(Color.BLUE).get(0).paint.getStrokeWidth(), 0f);

		// smoothed, the second point lies on the mean of the first three
		float fBase = profile.m_nDisplayHeight * 0.22f, fPlot = profile.m_nDisplayHeight * 0.53f;
		// The height above the 100 m minimum is divided by the 200 m range and scaled into the 53%
		// plot band, which starts 22% above the bottom. Smoothed, (0 + 50 + 20) / 3 = 23.3 m gives
		// 0.117 of the band; raw, 50 / 200 gives 0.25.
		float fSmoothed = profile.m_nDisplayHeight - (fBase + (70f / 3 / 200) * fPlot);
		assertEquals(fSmoothed, TestData.draw(profile.m_panel).lines(Color.BLUE).get(0).stopY, 0.01f);
		shadowOf(profile).clickMenuItem(R.id.itemToggleSmoothing);
		assertEquals("Showing raw data", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("SmoothElevationProfile", true));
		float fRaw = profile.m_nDisplayHeight - (fBase + (50f / 200) * fPlot);
		assertEquals(fRaw, TestData.draw(profile.m_panel).lines(Color.BLUE).get(0).stopY, 0.01f);

		shadowOf(profile).clickMenuItem(R.id.itemToggleLineThickness);
		assertEquals("Showing normal line", ShadowToast.getTextOfLatestToast());
		shadowOf(profile).clickMenuItem(R.id.itemToggleSmoothing);
		assertEquals("Showing smoothed data", ShadowToast.getTextOfLatestToast());
		// With both toggles back at their defaults, the next draw returns to a 3 px stroke.
		assertEquals(3.0f, TestData.draw(profile.m_panel).lines(Color.BLUE).get(0).paint.getStrokeWidth(), 0f);
	}

	/**
	 * By hand: heights above 100 m of 0, 50, 20, 100, 200 smooth to 0, 23.3, 74, 106.7, 200; over
	 * 556.6 m steps the slopes are 2.4, 5.2, 3.4 and 9.5 degrees, 5.1 on average.
	 */
	@Test
	public void statisticsFromThePoints() {
		ElevationProfile profile = start();
		shadowOf(profile).clickMenuItem(R.id.itemElevationStats);
		// Whole degrees are shown: slopes from 2.4 to 9.5 with a mean of 5.1 print as 2, 10 and 5.
		assertEquals("Elevation: 100 m .. 300 m (diff = 200 m)\nSlope: 2\u00B0 .. 10\u00B0 (avg = 5\u00B0)",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shareWritesAJpegAndOffersItThroughTheFileProvider() throws Exception {
		ElevationProfile profile = start();
		shadowOf(profile).clickMenuItem(R.id.itemShare);
		File[] shots = new File(profile.getExternalFilesDir(null), "Screenshots").listFiles();
		assertEquals(1, shots.length);
		assertTrue(shots[0].getName().matches("ElevProfile_.+\\.jpg"));
		byte[] header = new byte[3];
		try (FileInputStream in = new FileInputStream(shots[0])) {
			in.read(header);
		}
		// A JPEG file starts with the bytes FF D8 FF.
		assertArrayEquals(new byte[] { (byte)0xFF, (byte)0xD8, (byte)0xFF }, header);

		Intent chooser = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared URI goes through the app's FileProvider authority and its screenshots path
		// rather than a file: URI.
		assertEquals("content://norvolin.handygpsfree.provider/screenshots/" + shots[0].getName(), uri.toString());
	}
}
