/*
 * Reads the screen name from the "screen" property and builds that activity. For the compass only,
 * it registers and feeds fake sensors, then renders the window's decor view into a PNG. Native
 * graphics mode makes the bitmap hold real pixels.
 */
package norvolin.handygps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: Robolectric stands in for Android as the screens' host. It starts one screen as
 * Android does and saves what its window shows as target/screens/<screen>.png:
 * mvn test -Dtest=Launch -Dscreen=CompassActivity (or HandyGPSMapActivity, ElevationProfile).
 * For the compass it plays the device's part: an accelerometer and a magnetometer that read a
 * level device facing north.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		String sScreen = System.getProperty("screen", "CompassActivity");
		// An unknown name throws ClassNotFoundException. A class that is not an Activity fails in
		// asSubclass with ClassCastException.
		Class<? extends Activity> screen = Class.forName("norvolin.handygps." + sScreen).asSubclass(Activity.class);
		SensorManager sensorManager = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// The sensors are added before buildActivity, so they exist from the screen's first
		// lifecycle call.
		if (screen == CompassActivity.class) {
			shadowOf(sensorManager).addSensor(acc);
			shadowOf(sensorManager).addSensor(mag);
		}
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		if (screen == CompassActivity.class) {
			for (int i = 0; i < 15; i++) {
				// Timestamps alternate: even for the accelerometer and odd for the magnetometer,
				// rising across all 30 events.
				shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { 0f, 0f, 9.81f }).setTimestamp(2 * i).build());
				shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag).setValues(new float[] { 0f, 20f, -40f }).setTimestamp(2 * i + 1).build());
			}
		}
		// Runs pending main-thread work so the view is up to date before it is drawn.
		ShadowLooper.idleMainLooper();
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + sScreen + ".png");
		// The folder is relative to the working directory and is created when missing.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
