/*
 * Drives the map screen's export and delete menu items under Robolectric, seeding the app database
 * through TestData before start() builds the screen. Export is checked by parsing the GPX file it
 * writes and reading back each wpt element. Delete is checked by clicking through the choice
 * dialog and comparing row counts from counts().
 */
package norvolin.handygps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class ExportDeleteTest {

	/**
	 * setup() takes the activity through its lifecycle up to resumed and visible, so the menu can
	 * be clicked right away.
	 */
	HandyGPSMapActivity start() {
		return Robolectric.buildActivity(HandyGPSMapActivity.class).setup().get();
	}

	@Test
	public void exportWritesAGpxFileOfAllCurrentWaypoints() throws Exception {
		// The ampersand and angle brackets must survive as text after the XML parse. TestData
		// stores altitude 10, which is why ele reads "10.0".
		TestData.waypoint(true, "Fish & Chips", "Lunch <here>", "Camp.png", "", 47.5, -8.25);
		TestData.waypoint(true, "Hut", "", "", "", 46.0, 7.0);
		// A reference waypoint (current = false) must be left out, so two wpt elements are
		// expected, not three.
		TestData.waypoint(false, "Reference", "", "", "", 45.0, 6.0);
		// With this option the name becomes "Fish & Chips - Lunch <here>". Hut has an empty
		// description, so its name stays "Hut".
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("AppendDescToNameOnExport", true).commit();
		HandyGPSMapActivity map = start();
		Locale locale = Locale.getDefault();
		// German formats decimals with a comma. Exporting under it checks that lat and lon still
		// parse with Double.parseDouble. The finally block restores the old default so later tests
		// are unaffected.
		Locale.setDefault(Locale.GERMANY);
		try {
			shadowOf(map).clickMenuItem(R.id.itemExport);
		} finally {
			Locale.setDefault(locale);
		}
		File gpx = new File(map.getExternalFilesDir(null), "Export/Waypoints.gpx");
		assertEquals("2 waypoints exported to " + gpx.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(gpx);
		assertEquals("1.1", doc.getDocumentElement().getAttribute("version"));
		NodeList wpts = doc.getElementsByTagName("wpt");
		assertEquals(2, wpts.getLength());
		Element first = (Element)wpts.item(0);
		assertEquals(47.5, Double.parseDouble(first.getAttribute("lat")), 1e-9);
		assertEquals(-8.25, Double.parseDouble(first.getAttribute("lon")), 1e-9);
		assertEquals("10.0", first.getElementsByTagName("ele").item(0).getTextContent());
		assertEquals("Fish & Chips - Lunch <here>", first.getElementsByTagName("name").item(0).getTextContent());
		assertEquals("Lunch <here>", first.getElementsByTagName("desc").item(0).getTextContent());
		assertEquals("Camp.png", first.getElementsByTagName("sym").item(0).getTextContent());
		Element second = (Element)wpts.item(1);
		assertEquals("Hut", second.getElementsByTagName("name").item(0).getTextContent());
		// An empty description and an empty symbol produce no desc or sym element at all, so the
		// sum is 0.
		assertEquals(0, second.getElementsByTagName("desc").getLength() + second.getElementsByTagName("sym").getLength());
	}

	@Test
	public void exportWithoutWaypointsWritesNothing() {
		HandyGPSMapActivity map = start();
		shadowOf(map).clickMenuItem(R.id.itemExport);
		assertEquals("No waypoints to export", ShadowToast.getTextOfLatestToast());
		// With nothing to export, not even the Export folder is created.
		assertFalse(new File(map.getExternalFilesDir(null), "Export").exists());
	}

	/** Counts of current waypoints, current track log, reference waypoints, reference track log. */
	String counts(Context context) {
		// Right after seeding, this reads "1 2 1 2": one waypoint and two track points in each
		// set.
		return Database.getWaypointCount(context, true) + " " + Database.getTracklogPointCount(context, true) + " "
				+ Database.getWaypointCount(context, false) + " " + Database.getTracklogPointCount(context, false);
	}

	@Test
	public void deleteRemovesExactlyTheChoiceAndNoKeepsAll() {
		// Each row gives the dialog item index, the expected toast and the counts afterwards. For
		// example, item 1 clears only the current track log, giving "1 0 1 2".
		String[][] choices = { { "0", "Waypoints deleted", "0 2 1 2" }, { "1", "Track log deleted", "1 0 1 2" }, { "2", "Reference set deleted", "1 2 0 0" } };
		for (String[] choice : choices) {
			// Each round wipes both tables, because the previous round deleted only part of the
			// data.
			TestData.sql("DELETE FROM waypoints");
			TestData.sql("DELETE FROM tracklog");
			TestData.waypoint(true, "W", "", "", "", 47.0, 8.0);
			TestData.waypoint(false, "R", "", "", "", 47.1, 8.1);
			for (int i = 0; i < 2; i++) {
				// Two points per log; i > 0 joins the second point to the first.
				TestData.trackpoint(true, 47.0 + i / 100.0, 8.0, 0, i > 0);
				TestData.trackpoint(false, 47.1 + i / 100.0, 8.1, 0, i > 0);
			}
			HandyGPSMapActivity map = start();
			// Cancelling first must change nothing; the same choice is then confirmed with the
			// positive button.
			for (int nButton : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
				shadowOf(map).clickMenuItem(R.id.itemDelete);
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(choice[0]));
				// Runs queued main-thread work so the dialog reflects the picked item before its
				// button is read.
				ShadowLooper.idleMainLooper();
				((AlertDialog)ShadowAlertDialog.getLatestAlertDialog()).getButton(nButton).performClick();
				ShadowLooper.idleMainLooper();
				if (nButton == DialogInterface.BUTTON_NEGATIVE)
					assertEquals("1 2 1 2", counts(map));
			}
			assertEquals(choice[1], ShadowToast.getTextOfLatestToast());
			assertEquals(choice[2], counts(map));
		}
	}
}
