/*
 * Drives CompassActivity under Robolectric with a shadow accelerometer and magnetometer. Readings
 * go in through hold, and results are read back from what CompassView draws. Sensors must be added
 * to the shadow manager before the activity is set up, which start does. Menu items are clicked by
 * id through the activity shadow, and preference changes are checked in the default
 * SharedPreferences. CompassView's draw order fixes the indices used here: the texts are N, E, S,
 * W, the bearing, then pitch and roll, and the circles are dial, ring, bubble.
 */
package norvolin.handygps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompassActivityTest {

	/**
	 * Gravity along z only, so the device lies flat and pitch and roll read 0.
	 */
	static final float[] LEVEL = { 0f, 0f, 9.81f };
	/**
	 * Field readings paired with LEVEL; the tests expect NORTH to give a bearing of 0 and EAST a
	 * bearing of 90.
	 */
	static final float[] NORTH = { 0f, 20f, -40f };
	static final float[] EAST = { -20f, 0f, -40f };

	ShadowSensorManager sensors;
	Sensor acc, mag;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		sensors = shadowOf((SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
	}

	CompassActivity start() {
		sensors.addSensor(acc);
		sensors.addSensor(mag);
		return Robolectric.buildActivity(CompassActivity.class).setup().get();
	}

	/** Sends 15 samples of one reading, enough for one averaged update. */
	void hold(float[] accValues, float[] magValues) {
		for (int i = 0; i < 15; i++) {
			// Even and odd timestamps interleave the two sensors, so every accelerometer sample is
			// followed by a magnetometer one.
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(accValues).setTimestamp(2 * i).build());
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag).setValues(magValues).setTimestamp(2 * i + 1).build());
		}
	}

	String bearing(CompassActivity activity) {
		// The fifth text is the bearing, drawn after the four cardinal letters.
		return TestData.draw(activity.compassView).texts.get(4);
	}

	@Test
	public void headingFollowsTheDevice() {
		// Built through a controller rather than start, so the same activity can be paused and
		// resumed later.
		ActivityController<CompassActivity> controller = Robolectric.buildActivity(CompassActivity.class);
		sensors.addSensor(acc);
		sensors.addSensor(mag);
		CompassActivity activity = controller.setup().get();
		hold(LEVEL, NORTH);
		assertEquals("0\u00B0", bearing(activity));
		// a pause and resume restarts the filters, so the new direction shows at once
		controller.pause().resume();
		hold(LEVEL, EAST);
		assertEquals("90\u00B0", bearing(activity));
		// Pitch and roll are off by default, so only the letters and the bearing are drawn.
		assertEquals("[N, E, S, W, 90\u00B0]", TestData.draw(activity.compassView).texts.toString());
	}

	@Test
	public void trueModeAddsTheDeclination() {
		CompassActivity activity = start();
		assertEquals("Handy GPS - magnetic compass", activity.getTitle().toString());
		prefs.edit().putFloat("MagDeclination", 10f).commit();
		// Item 3 toggles between magnetic and true bearing, changing the title and showing a
		// toast.
		shadowOf(activity).clickMenuItem(3);
		assertEquals("Showing true bearing", ShadowToast.getTextOfLatestToast());
		assertEquals("Handy GPS - true compass", activity.getTitle().toString());
		hold(LEVEL, NORTH);
		assertEquals("10\u00B0", bearing(activity));
		// A negative declination wraps: 0 - 10 = -10 is drawn as 350. The new value takes effect
		// without toggling the mode again.
		prefs.edit().putFloat("MagDeclination", -10f).commit();
		hold(LEVEL, NORTH);
		assertEquals("350\u00B0", bearing(activity));
		shadowOf(activity).clickMenuItem(3);
		assertEquals("Showing magnetic bearing", ShadowToast.getTextOfLatestToast());
		hold(LEVEL, NORTH);
		assertEquals("0\u00B0", bearing(activity));
	}

	void enterDeclination(CompassActivity activity, String sText) {
		// Item 6 opens the declination dialog; its EditText is filled and its positive button
		// clicked, as a user would.
		shadowOf(activity).clickMenuItem(6);
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		((EditText)dialog.findViewById(R.id.editMagDeclination)).setText(sText);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the pending main-thread work, so the stored value and any toast exist before the
		// caller asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void declinationIsStoredOnlyWhenANumber() {
		CompassActivity activity = start();
		enterDeclination(activity, "-12.5");
		assertEquals(-12.5f, prefs.getFloat("MagDeclination", 0f), 0f);
		enterDeclination(activity, "abc");
		assertEquals("Declination invalid. Must be a number", ShadowToast.getTextOfLatestToast());
		// Invalid text leaves the earlier value in place rather than clearing it.
		assertEquals(-12.5f, prefs.getFloat("MagDeclination", 0f), 0f);
		shadowOf(activity).clickMenuItem(6);
		EditText edit = (EditText)ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editMagDeclination);
		// On reopening, the dialog is filled with the stored value.
		assertEquals("-12.5", edit.getText().toString());
	}

	@Test
	public void pitchRollAndBubbleShowAndHide() {
		CompassActivity activity = start();
		hold(LEVEL, NORTH);
		TestData.Drawing drawing = TestData.draw(activity.compassView);
		assertFalse(drawing.texts.toString().contains("Pitch"));
		// Three circles are drawn by default: the dial, the level ring and the bubble. With the
		// bubble hidden, only the dial remains.
		assertEquals(3, drawing.canvas.getCirclePaintHistoryCount());

		shadowOf(activity).clickMenuItem(4);
		assertEquals("Showing pitch and roll", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getBoolean("ShowPitchAndRoll", false));
		// Item 4 toggles pitch and roll, which are drawn as the sixth text.
		assertEquals("Pitch 0\u00B0  Roll 0\u00B0", TestData.draw(activity.compassView).texts.get(5));

		shadowOf(activity).clickMenuItem(5);
		assertEquals("Hiding bubble", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("ShowBubble", true));
		assertEquals(1, TestData.draw(activity.compassView).canvas.getCirclePaintHistoryCount());

		shadowOf(activity).clickMenuItem(4);
		assertEquals("Hiding pitch and roll", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(5);
		assertEquals("Showing bubble", ShadowToast.getTextOfLatestToast());
		// With both toggled back, the drawing returns to its default five texts.
		assertEquals(5, TestData.draw(activity.compassView).texts.size());
	}

	@Test
	public void bubbleIsGreenOnlyWhenLevelAndStaysInItsRing() {
		CompassActivity activity = start();
		hold(LEVEL, NORTH);
		ShadowCanvas canvas = TestData.draw(activity.compassView).canvas;
		// Circle 1 is the ring and circle 2 the bubble; level readings make the bubble green and
		// centred to within half a pixel.
		assertEquals(Color.GREEN, canvas.getDrawnCircle(2).paint.getColor());
		assertEquals(canvas.getDrawnCircle(1).centerY, canvas.getDrawnCircle(2).centerY, 0.5f);

		// Pausing and resuming restarts the averaging, so the tilted readings show after a single
		// hold.
		activity.onPause();
		activity.onResume();
		hold(new float[] { 0f, 9.7f, 1.5f }, new float[] { 0f, 40f, 20f });
		canvas = TestData.draw(activity.compassView).canvas;
		ShadowCanvas.CirclePaintHistoryEvent ring = canvas.getDrawnCircle(1), bubble = canvas.getDrawnCircle(2);
		assertEquals(Color.RED, bubble.paint.getColor());
		double dOffset = Math.hypot(bubble.centerX - ring.centerX, bubble.centerY - ring.centerY);
		assertTrue(dOffset > ring.radius / 2);
		// The offset lies beyond half the ring radius but no further than the ring radius minus
		// the bubble radius, with 0.01 allowed for float rounding. This exercises the clamp in
		// CompassView.onDraw.
		assertTrue(dOffset <= ring.radius - bubble.radius + 0.01);
	}

	@Test
	public void infoAtFirstStartAccuracyAndCalibration() {
		CompassActivity activity = start();
		assertEquals("Info", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Showing Info at first start clears ShowCompassStartMessage, so the second activity at
		// the end shows no dialog.
		assertFalse(prefs.getBoolean("ShowCompassStartMessage", true));

		shadowOf(activity).clickMenuItem(2);
		// Item 2 reports accuracy, which reads Unknown before any accuracy event.
		assertEquals("Unknown", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Listener 0 belongs to the activity; LOW accuracy on the magnetometer raises the
		// calibration dialog.
		sensors.getListeners().get(0).onAccuracyChanged(mag, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		assertEquals("Calibration required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		shadowOf(activity).clickMenuItem(2);
		assertEquals("Low accuracy", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		AlertDialog accuracy = ShadowAlertDialog.getLatestAlertDialog();
		sensors.getListeners().get(0).onAccuracyChanged(mag, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
		// MEDIUM accuracy opens no new dialog: the latest one is still the accuracy dialog.
		assertSame(accuracy, ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(activity).clickMenuItem(1);
		assertEquals("Info", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// Clearing the dialog record means the null check below reflects only the new activity.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(CompassActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void withoutSensorsTheScreenFinishes() {
		// No sensors are added, so the activity reports both as missing and finishes.
		CompassActivity activity = Robolectric.buildActivity(CompassActivity.class).setup().get();
		assertTrue(ShadowToast.showedToast("ACCELEROMETER Sensor not found"));
		assertTrue(ShadowToast.showedToast("MAGNETIC FIELD Sensor not found"));
		assertTrue(activity.isFinishing());
	}
}
