/*
 * Shows a compass screen driven by the accelerometer and magnetic field sensors, and handles the
 * options menu that changes its settings. onCreate builds a CompassView and looks up both sensors,
 * closing the screen if either is missing. onResume resets the filter and averaging state and
 * registers one listener for both sensors, and onPause unregisters it. Each sensor event is
 * low-pass filtered, turned into a rotation matrix and averaged over 15 samples. Each average
 * becomes azimuth, pitch and roll in degrees, which are passed to the view. Menu handlers flip or
 * edit shared preferences that the sensor path reads again on every averaged output.
 */
package norvolin.handygps;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

public class CompassActivity extends Activity
{
	/**
	 * Set in onCreate and used by onResume and onPause to register and unregister the one listener
	 * for both sensors.
	 */
	private static SensorManager sensorService;
	private Sensor AccSensor;
	private Sensor MagSensor;

	/**
	 * Filtered readings, set to null on every resume so the filter restarts from the next real
	 * reading. onSensorChanged waits until both are non-null before computing anything.
	 */
	private float[] AccValues;
	private float[] MagValues;
	/**
	 * Read once in onCreate; since the screen is locked to portrait, this normally stays the same
	 * for the life of the activity.
	 */
	private int m_nRotation;

	private int m_nSampleCount;
	/**
	 * Number of rotation matrices averaged per output, so with SENSOR_DELAY_GAME only one event in
	 * fifteen produces a new heading.
	 */
	final private int m_nNofSamples = 15;

	/**
	 * Running sum of R/15 for each of the 16 matrix cells; after 15 samples it holds their mean
	 * and is then cleared.
	 */
	private float[] RA = new float[16];

	public CompassView compassView;
	/**
	 * Weight of each new reading in lowPass: with an old value of 10 and a new one of 20, the
	 * result is 10 + 0.03 * 10 = 10.3.
	 */
	static final float ALPHA = 0.03f; // if ALPHA = 1, no filter applies.

	/**
	 * Limits the calibration warning to one showing per activity instance.
	 */
	public boolean m_bCompassWarningShown;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set screen orientation to portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Set action bar background
		final ActionBar actionBar = getActionBar();
		if(actionBar != null)
		{
			//noinspection deprecation
			actionBar.setBackgroundDrawable(getDrawable(R.drawable.action_bar_gradient));
		}

		m_bCompassWarningShown = false;

		// Get the dimensions of the screen
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		//noinspection deprecation
		int height = display.getHeight();

		// Set width/height for canvas
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Takes a fixed amount off the canvas height for high, medium and low density; any other
		// density bucket leaves the height unchanged.
		switch(metrics.densityDpi)
		{
			case DisplayMetrics.DENSITY_HIGH:
				height -= 72;
				break;

			case DisplayMetrics.DENSITY_MEDIUM:
				height -= 48;
				break;

			case DisplayMetrics.DENSITY_LOW:
				height -= 36;
				break;
		}


		// Chooses the axis remapping applied in onSensorChanged.
		m_nRotation = display.getRotation();

		// Create the canvas view
		compassView = new CompassView(this, width, height, width); // Should it be width or width - 43?
		setContentView(compassView);

		// Create the sensor manager
		sensorService = (SensorManager)getSystemService(SENSOR_SERVICE);

		/* Check for accelerometer */
		AccSensor = sensorService.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (AccSensor == null)
		{
			Toast.makeText(this, "ACCELEROMETER Sensor not found", Toast.LENGTH_LONG).show();
		}

		/* Check for magnetometer */
		MagSensor = sensorService.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if(MagSensor == null)
		{
			Toast.makeText(this, "MAGNETIC FIELD Sensor not found", Toast.LENGTH_LONG).show();
		}
	
		// The toasts above still show after finish(), so the user learns which sensor is missing.
		if (AccSensor == null || MagSensor == null)
		{
			finish();
		}
		else
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Defaults to true, so the info dialog appears on the first run; writing false
			// straight after means it is shown only once.
			boolean bStartup = prefs.getBoolean("ShowCompassStartMessage", true);

			if(bStartup)
			{
				ShowInfo(compassView);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("ShowCompassStartMessage", false);
				editor.commit();
			}

			// The keep-screen-on flag is applied only at creation, so changing this preference
			// takes effect the next time the screen is created.
			boolean bKeepOn = prefs.getBoolean("KeepScreenOn", false);

			if(bKeepOn)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public void onResume()
	{
		m_nSampleCount = 0;

		// Clears any partial average left from before the pause, so the first output after resume
		// is a full fifteen-sample mean.
		for(int i = 0; i < 16; i++)
			RA[i] = 0.0f;

		// Register for sensors.......
		AccValues = null;
		MagValues = null;

		if (AccSensor != null)
		{
			sensorService.registerListener(mySensorEventListener, AccSensor, SensorManager.SENSOR_DELAY_GAME);
		}

		// Register for Magnetic Field Sensor
		if (MagSensor != null)
		{
			sensorService.registerListener(mySensorEventListener, MagSensor, SensorManager.SENSOR_DELAY_GAME);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The title is rebuilt from the preference on each resume, matching the text that
		// ToggleTrueMagnetic sets.
		boolean bMagneticMode = prefs.getBoolean("MagneticCompass", true);

		setTitle(bMagneticMode ? "Handy GPS - magnetic compass" : "Handy GPS - true compass");

		super.onResume();
	}

	public void onPause()
	{
		/* Unregister Listener */
		if (AccSensor != null || MagSensor != null)
		{
			sensorService.unregisterListener(mySensorEventListener);
		}

		super.onPause();
	}

	private SensorEventListener mySensorEventListener = new SensorEventListener()
	{
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
			// Only the magnetic sensor's accuracy is tracked, because it is the one the
			// calibration advice applies to.
			if(sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			{
				if(compassView != null)
					compassView.updateAccuracy(accuracy);

				// Any level below high, including unreliable, can raise the warning once, and only
				// when the user has not turned the ShowCompassWarning preference off.
				if(accuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
				{
					Context context = getApplicationContext();

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					boolean bShowCompassWarning = prefs.getBoolean("ShowCompassWarning", true);

					if(!m_bCompassWarningShown && compassView != null && bShowCompassWarning)
					{
						// Ask user to calibrate
						new AlertDialog.Builder(compassView.getContext())
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle("Calibration required")
								.setMessage("Your magnetic field sensor may need calibration.\n\n"
										+ "Move the phone in a figure-eight pattern and/or rotate it on each 3D axis in turn.")

								.setPositiveButton("OK", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
									}

								})
								.show();

						m_bCompassWarningShown = true;
					}
				}
			}
		}

		// Each event from either sensor updates its own filtered vector. Once both sensors have
		// reported, every event after that adds one sample to the average.
		public void onSensorChanged(SensorEvent event)
		{
			// Gets the value of the sensor that has been changed
			switch (event.sensor.getType())
			{
				case Sensor.TYPE_ACCELEROMETER:
					// The event's array is cloned because on the first call lowPass returns its
					// input and keeps it as filter state.
					AccValues = lowPass(event.values.clone(), AccValues);
					break;

				case Sensor.TYPE_MAGNETIC_FIELD:
					MagValues = lowPass(event.values.clone(), MagValues);
					break;

				default:
					return;
			}

			/* Proceed if the sensor data has arrived */
			if (AccValues != null && MagValues != null)
			{
				float[] R = new float[16];
				float[] orientation = new float[3];

				// Calculate the rotation matrix from the sensor vectors
				SensorManager.getRotationMatrix(R, null, AccValues, MagValues);

				// Modify according to screen rotation
				switch(m_nRotation)
				{
					case Surface.ROTATION_90:
						SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, R);
						break;

					case Surface.ROTATION_180:
						SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Y, R);
						break;

					case Surface.ROTATION_270:
						SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, R);
						break;
				}

				// Add these values to the running average R
				for(int i = 0; i < 16; i++)
					RA[i] += R[i]/m_nNofSamples;

				// Get orientation matrix if we have enough samples
				if(++m_nSampleCount >= m_nNofSamples)
				{
					// Get the new orientation vector
					SensorManager.getOrientation(RA, orientation);

					// Reset averaging
					m_nSampleCount = 0;

					for(int i = 0; i < 16; i++)
						RA[i] = 0.0f;

					// orientation contains: azimuth, pitch and roll
					float fAzimuth = (float)Math.toDegrees(orientation[0]);   // Azimuth (heading)
					float fPitch = (float)Math.toDegrees(orientation[1]);   // Pitch
					float fRoll = (float)Math.toDegrees(orientation[2]);   // Roll

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// Preferences are read on every output, so a toggle or a new declination shows
					// up at the next averaged heading without a restart.
					double dMagDeclination = prefs.getFloat("MagDeclination", 0.0f);

					boolean bMagneticDirection = prefs.getBoolean("MagneticCompass", true);
					// In true mode the stored declination is added: a magnetic azimuth of 40 with
					// a declination of 5 is shown as 45.
					if(!bMagneticDirection)
						fAzimuth += (float)dMagDeclination;

					compassView.updateData(fAzimuth, fPitch, fRoll);
				}
			}
		}
	};

	/**
	 * Also opened on the first run from onCreate and from the Info menu entry; the OK button only
	 * closes the dialog.
	 */
	public void ShowInfo(View v)
	{
		new AlertDialog.Builder(v.getContext())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Info")
				.setMessage("The compass uses your device's magnetic field sensor to indicate " +
						"the direction of magnetic north and your magnetic bearing.\n\n" +
						"If your magnetic field sensor is not calibrated, move the phone in " +
						"a figure-eight pattern and/or rotate it on each 3D axis in turn.\n\n" +
						"Before reading the compass, orient your device horizontally. When your " +
						"device is level the \"bubble\" moves to the centre and goes green.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}

				})
				.show();
	}

	/**
	 * Reads the accuracy level the view last received through onAccuracyChanged and shows it as
	 * text.
	 */
	public void ShowAccuracy(View v)
	{
		String strAccuracy = "Unknown";

		if(compassView != null)
		{
			// The SensorManager accuracy levels run from unreliable to high. Any other value, or a
			// missing view, is shown as Unknown.
			switch(compassView.m_nCompassAccuracy)
			{
				case SensorManager.SENSOR_STATUS_UNRELIABLE:
					strAccuracy = "Unreliable";
					break;

				case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
					strAccuracy = "Low accuracy";
					break;

				case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
					strAccuracy = "Medium accuracy";
					break;

				case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
					strAccuracy = "High accuracy";
					break;

				default:
					strAccuracy = "Unknown";
					break;
			}
		}

		new AlertDialog.Builder(v.getContext())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Current compass status")
				.setMessage(strAccuracy)

				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}

				})
				.show();
	}

	/**
	 * The toast and title are chosen from the value before the flip: if the compass was magnetic,
	 * it now shows true bearing.
	 */
	public void ToggleTrueMagnetic(View v)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean bMagnetic = prefs.getBoolean("MagneticCompass", true);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("MagneticCompass", !bMagnetic);
		editor.commit();

		String strText;
		if(bMagnetic)
			strText = "Showing true bearing";
		else
			strText = "Showing magnetic bearing";

		Toast.makeText(this, strText, Toast.LENGTH_LONG).show();

		strText = bMagnetic ? "Handy GPS - true compass" : "Handy GPS - magnetic compass";
		setTitle(strText);
	}

	/**
	 * Flips the preference and reports the new state. The view is not told directly, so any change
	 * on screen depends on the view reading this preference.
	 */
	public void ToggleShowHidePitchRoll(View v)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean bShowHidePitchRoll = prefs.getBoolean("ShowPitchAndRoll", false);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowPitchAndRoll", !bShowHidePitchRoll);
		editor.commit();

		Toast.makeText(this, bShowHidePitchRoll ? "Hiding pitch and roll" : "Showing pitch and roll", Toast.LENGTH_LONG).show();
	}

	public void ToggleShowHideBubble(View v)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean bShowHideBubble = prefs.getBoolean("ShowBubble", true);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("ShowBubble", !bShowHideBubble);
		editor.commit();

		Toast.makeText(this, bShowHideBubble ? "Hiding bubble" : "Showing bubble", Toast.LENGTH_LONG).show();
	}

	/**
	 * The dialog opens with the stored value, or 0.0 when none has been saved yet.
	 */
	public void EnterMagDeclination(View v)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		float declination = prefs.getFloat("MagDeclination", 0.0f);

		// Inflate a custom layout for the dialog
		LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.enter_mag_declination_layout, null);

		// Set the edit text to current value
		EditText edit = textEntryView.findViewById(R.id.editMagDeclination);
		edit.setText(Float.toString(declination));

		final Context con = v.getContext();

		// Create a dialog with input
		new AlertDialog.Builder(this)
				.setTitle("Enter magnetic declination in decimal degrees")
				.setView(textEntryView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						EditText etDeclination = textEntryView.findViewById(R.id.editMagDeclination);
						float Declination = 0.0f;

						// Input that cannot be parsed, including an empty field, shows a toast and
						// returns without saving, so the old declination stays in force.
						try
						{
							String strDeclination = etDeclination.getText().toString();
							Declination = Float.parseFloat(strDeclination);
						}
						catch(Exception e)
						{
							Toast.makeText(con, "Declination invalid. Must be a number", Toast.LENGTH_LONG).show();
							return;
						}

						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = prefs.edit();
						editor.putFloat("MagDeclination", Declination);
						editor.commit();
					}
				})
				.setNegativeButton("Cancel", null).create().show();
	}

	/**
	 * The item ids 1 to 6 here must match the cases in onOptionsItemSelected.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		menu.add(0, 1, 0, "Info").setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, 2, 0, "Accuracy").setIcon(android.R.drawable.ic_menu_compass);
		menu.add(0, 3, 0, "Toggle true/magnetic").setIcon(android.R.drawable.ic_menu_compass);
		menu.add(0, 4, 0, "Show/hide pitch and roll").setIcon(android.R.drawable.ic_menu_compass);
		menu.add(0, 5, 0, "Show/hide bubble").setIcon(android.R.drawable.ic_menu_compass);
		menu.add(0, 6, 0, "Edit magnetic declination").setIcon(android.R.drawable.ic_menu_compass);

		return true;
	}

	/**
	 * Every menu handler gets the compass view as its View argument, so the dialogs use its
	 * context. True is returned for every id, including unknown ones.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		View v = compassView;

		switch (item.getItemId())
		{
			case 1:
				ShowInfo(v);
				break;

			case 2:
				ShowAccuracy(v);
				break;

			case 3:
				ToggleTrueMagnetic(v);
				break;

			case 4:
				ToggleShowHidePitchRoll(v);
				break;

			case 5:
				ToggleShowHideBubble(v);
				break;

			case 6:
				EnterMagDeclination(v);
				break;
		}

		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Exponential smoothing done in place on output, which is then returned. On the first call,
	 * when output is null, the raw input becomes the starting state.
	 */
	protected float[] lowPass( float[] input, float[] output )
	{
		if ( output == null ) return input;

		for ( int i=0; i < input.length; i++ )
		{
			output[i] = output[i] + ALPHA * (input[i] - output[i]);
		}

		return output;
	}
}
