/*
 * Plots the stored tracklog as an elevation-versus-distance chart in a landscape activity, and
 * reports elevation range and slope statistics in a dialog. GetElevationProfileData reads every
 * tracklog point from the database, accumulates great-circle distances via Distance, and builds a
 * polyline that can be scaled, normalized and smoothed. Panel.onDraw and ComputeStats both call
 * it: the panel uses normalized coordinates in the user's units, and the statistics use raw
 * kilometres and metres. Shared preferences hold the units, text size, line thickness and
 * smoothing choices; the menu toggles two of them and invalidates the panel. A handler started in
 * onResume and cleared in onPause redraws every ten seconds so the plot follows the database.
 */
package norvolin.handygps;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Activity whose whole content is a Panel; layout sizes come from the screen metrics captured in
 * onCreate, not from the view's own bounds.
 */
public class ElevationProfile extends Activity {
	
	/**
	 * Earth radius in kilometres, so Distance returns kilometres before any unit scaling.
	 */
	final static double EARTHRADIUS = 6378.16;
	
	/**
	 * Created in onResume and set to null in onPause; the redraw runnable checks it before
	 * reposting itself.
	 */
	Handler m_handler;
    Runnable m_rUpdateTimeTask;

	Panel 		m_panel;
	/**
	 * Set once in onCreate and read by Panel.onDraw for all axis and label positions.
	 */
	int 		m_nDisplayWidth;
	int 		m_nDisplayHeight;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// action bar background
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getDrawable(R.drawable.action_bar_gradient));
		}   
		
        // The panel must exist before setContentView and before any menu action calls
        // m_panel.invalidate.
        m_panel = new Panel(this);
        setContentView(m_panel);
        // Forced landscape, so the width and height captured below describe the landscape layout.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// white window background
		getWindow().getDecorView().setBackgroundColor(Color.WHITE);
	
		// set window title background
		View titleView = getWindow().findViewById(android.R.id.title);
		if (titleView != null) {
		    ViewParent parent = titleView.getParent();
		    if (parent != null && (parent instanceof View)) {
		        View parentView = (View)parent;
		        parentView.setBackgroundColor(Color.rgb(35, 69, 71));
		    }
		}

        // get screen metrics
        Display display = getWindowManager().getDefaultDisplay();
        m_nDisplayWidth = display.getWidth();  // deprecated
        m_nDisplayHeight = display.getHeight();  // deprecated

		// subtract the space taken above the view, depending on screen density
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Only low, medium and high densities get an adjustment; any other density keeps the full
        // display height.
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                m_nDisplayHeight -= 36;
                break;            
            case DisplayMetrics.DENSITY_HIGH:
       			m_nDisplayHeight -= 72;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
            	m_nDisplayHeight -= 48;
                break;
        }

        // keep screen on preference setting
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Applied once per creation, so a changed preference takes effect the next time the
        // activity is created.
        boolean bKeepScreenOn = preferences.getBoolean("KeepScreenOn", false);
        if (bKeepScreenOn)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.elevation_profile_menu, menu);
	    return true;
	}
	
	
	
	/**
	 * Builds a two-line summary such as "Elevation: 120 m .. 480 m (diff = 360 m)" followed by
	 * slope min, max and average in degrees. It returns an empty string when there are no points
	 * or the profile is flat or has zero length, and the dialog then shows an empty message.
	 */
	public String ComputeStats() {
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean bMetric = preferences.getBoolean("Metric", true);
        boolean bNautical = preferences.getBoolean("Nautical", false);
        boolean bSmooth = preferences.getBoolean("SmoothElevationProfile", true);
        
        // Profile data is fetched unscaled (metres), so this factor is applied only when
        // formatting the elevation text.
        double dElevationFactor;
        
        // determine factor for elevation conversion (metres to feet)
        dElevationFactor = (bMetric) ? 1.0 : 3.2808333333464565;

		// get total no. of points
        int nPoints = Database.getTracklogPointCount(getApplicationContext(), true);
        // Returning before GetElevationProfileData matters because that method sizes its arrays
        // from nPoints.
        if (nPoints <= 0)
        	return "";
        
        // compute elevation profile data
        ElevationProfileData data = GetElevationProfileData(nPoints, 1.0, 1.0, bSmooth, false);
        // Null means a flat profile or zero horizontal distance, so no slope can be computed.
        if (data == null)
        	return "";
        
        // Unnormalized data is requested, so x is cumulative kilometres and y is metres above the
        // minimum elevation.
        double dElevationDiff = (data.dMaxElevation - data.dMinElevation);

        // Sentinels chosen so the first segment's slope replaces both.
        double dMinSlope = 1.0e32;
        double dMaxSlope = -1.0e32;
        double dAvgSlope = 0.0;  
        
        int i;
        
        for (i = 0; i < data.data.length-1; i++) {
        	// Converts the kilometre x-spacing to metres so both atan2 arguments are in metres.
        	double dHorizLength = (data.data[i+1].x * 1000.0 - data.data[i].x * 1000.0);
        	// Absolute rise over run gives an unsigned angle from 0 to 90 degrees; for example, x
        	// going from 1.0 to 1.1 km is 100 m, a 10 m rise gives atan2(10, 100) = 5.71 degrees,
        	// shown as 6.
        	double dSlope = Math.atan2(Math.abs(data.data[i+1].y - data.data[i].y), dHorizLength) * CoordSystem.rad2deg;
            if (dSlope < dMinSlope) dMinSlope = dSlope;
            if (dSlope > dMaxSlope) dMaxSlope = dSlope;
            dAvgSlope += dSlope;
        }
        // Averages over segments, which number one less than the points; the guard avoids dividing
        // by zero.
        if (data.data.length > 1)
        	dAvgSlope /= (data.data.length-1);

        String s = "";
        s += "Elevation: ";
        String suffix = (bMetric)? " m" : " ft";
        // Adding 0.5 before the int cast rounds non-negative values to the nearest integer, e.g.
        // 123.6 becomes 124.
        s += Integer.toString((int)(data.dMinElevation*dElevationFactor+0.5)) + suffix;
        s += " .. ";
        s += Integer.toString((int)(data.dMaxElevation*dElevationFactor+0.5)) + suffix;        
        s += " (diff = ";
        s += Integer.toString((int)(dElevationDiff*dElevationFactor+0.5)) + suffix;
        s += ")\nSlope: ";
        // Slopes are angles, so no unit factor applies.
        s += Integer.toString((int)(dMinSlope+0.5)) + "\u00B0";
        s += " .. ";
        s += Integer.toString((int)(dMaxSlope+0.5)) + "\u00B0";
        s += " (avg = ";
        s += Integer.toString((int)(dAvgSlope+0.5)) + "\u00B0";
        s += ")";
        
        return s;
	}

	/**
	 * Each toggle flips a boolean preference and redraws; share and statistics build their output
	 * on demand.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        
	        case R.id.itemToggleLineThickness:
				{
		            // toggle line thickness preference
		            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		            boolean bThick = preferences.getBoolean("ThickElevationProfile", false);
		            
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("ThickElevationProfile", !bThick);
					// commit writes synchronously, so the invalidate below redraws with the new
					// value already stored.
					editor.commit();
					
					String s = (!bThick)? "Showing thick line" : "Showing normal line";
					
					Toast.makeText(this, s, Toast.LENGTH_LONG).show();
					
	    			// initiate a redraw
	    			m_panel.invalidate();
				}
	            // Panel.onDraw rereads the preference on every draw, so invalidating is enough to
	            // switch the stroke widths.
	            return true;
	            
	        case R.id.itemToggleSmoothing:
				{
		            // toggle smoothing preference
		            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		            boolean bSmooth = preferences.getBoolean("SmoothElevationProfile", true);
		            
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("SmoothElevationProfile", !bSmooth);
					// Smoothing is applied inside GetElevationProfileData, which both the panel
					// and the statistics call, so both change after this.
					editor.commit();
					
					String s = (!bSmooth)? "Showing smoothed data" : "Showing raw data";
					
					Toast.makeText(this, s, Toast.LENGTH_LONG).show();
					
	    			// initiate a redraw
	    			m_panel.invalidate();
				}
	            return true;
	            
	        case R.id.itemShare:
	        	// check if screen showing
	        	View checkrootview = findViewById(android.R.id.content).getRootView();
	        	// The screenshot is taken only when the root view can be found.
	        	if(checkrootview != null) {	
	        		// take screenshot
	        		File path = takeScreenshot();
	        		// share screenshot with Android built-in method
	        		if(path != null) {
	        			// Makes the file readable by every user before its content URI is handed
	        			// to another app.
	        			path.setReadable(true, false);
	        			// The authority is the package name plus ".provider" and has to match the
	        			// authority of a FileProvider registered by the app, or getUriForFile
	        			// throws.
	        			Uri uri = FileProvider.getUriForFile(ElevationProfile.this,
	        					getApplicationContext().getPackageName() + ".provider",
	        					path);
	        			// Sends the image as EXTRA_STREAM with a text line attached, through the
	        			// system chooser.
	        			Intent share = new Intent(Intent.ACTION_SEND);
	        			String appname = "\nShared from Handy GPS\nhttp://www.gpsapp.example/HandyGPS";
	        			share.putExtra(Intent.EXTRA_TEXT, appname); 	
	        			share.setType("image/*"); 	
	        			share.putExtra(Intent.EXTRA_STREAM, uri);    
	        			startActivity(Intent.createChooser(share, "Share Image")); 
	        		}
	        	}
        		
			    return true;
			    
	    	case R.id.itemElevationStats:
				// Computed fresh each time the item is chosen, so it reflects the current tracklog
				// and preferences.
				String str = ComputeStats();
				// pop up the dialog box with computed stats
				new AlertDialog.Builder(this)
   	   	    	.setMessage(str)
   	   	    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
   	   	    	    // The OK button only dismisses the dialog.
   	   	    	    public void onClick(DialogInterface dialog, int whichButton) {
   	   	    	    }
   	   	    	})
   	   	    	.show();           	
	            return true;
	            
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Saves a JPEG of the whole window under the app's external files directory in a Screenshots
	 * folder. Any Throwable is swallowed; a failure before the File object is made leaves the
	 * result null.
	 */
	private File takeScreenshot() {
		File screenshot = null;
		try
	    {
			Time now = new Time();
		    now.setToNow();
			// Time.format uses strftime-style codes, so the name carries the current date and
			// time.
			String imagename = "ElevProfile_" + now.format("%d%b%Y_%H%m%s")+".jpg";
	        //file name
	        String subdir = this.getExternalFilesDir(null).getAbsolutePath();
	        // mkdirs creates the folder and any missing parents on first use.
	        String FullPath = subdir + "/Screenshots";
	        File WorkingPath = new File(FullPath);
	        String filename = FullPath + "/" + imagename;
	        if (!WorkingPath.exists())
	            WorkingPath.mkdirs();
	        // create bitmap screen capture
	        View v1 = getWindow().getDecorView().getRootView();
	        // The drawing cache is enabled only for the capture and turned off right after.
	        v1.setDrawingCacheEnabled(true);
	        Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
	        v1.setDrawingCacheEnabled(false);            
	        // Quality 100 gives the least JPEG compression loss.
	        screenshot = new File(filename);
	        FileOutputStream fos = new FileOutputStream(screenshot);
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	        fos.flush();
	        fos.close();
	    }
	    catch (Throwable e)
	    {
	    }
		// The caller only shares when this is non-null.
		return screenshot;		
	}
	
	
	/**
	 * Starts the periodic redraw; the first redraw is queued ten seconds after resuming.
	 */
	@Override
	public void onResume() {
		super.onResume();
        
        // redraw handler
        m_handler = new Handler();
        // Reposts itself every ten seconds; onDraw rereads the database each time, so new tracklog
        // points appear in the plot.
        m_rUpdateTimeTask = new Runnable() {
           // Runs on the thread that created the handler, the main thread here, so invalidate is
           // called from the UI thread.
           public void run() {
        	   m_panel.invalidate();
                // every 10 seconds, while the handler is still active
                if (m_handler != null)
                    m_handler.postDelayed(this, 10*1000);
           }
        };
        // initiate a redraw
        m_handler.removeCallbacks(m_rUpdateTimeTask);
        // removeCallbacks before posting keeps at most one pending redraw from this runnable.
        m_handler.postDelayed(m_rUpdateTimeTask, 10*1000);
	}

	// Called when this Activity is no longer in the foreground.
	// Removing the queued redraw and clearing the handler stops the periodic redraw.
    @Override
    public void onPause() {
		super.onPause();
		m_handler.removeCallbacks(m_rUpdateTimeTask);
		m_handler = null;
        m_rUpdateTimeTask = null;
    }
    
    /**
     * Degrees to radians, e.g. 180 gives pi.
     */
    double Radians(double d) {
    	return (d/180.0)*Math.PI;
    }
    
  //calculates the distance (km) between two points
    double Distance(double lon1, double lat1, double lon2, double lat2) {
    	// Haversine formula on a sphere of radius EARTHRADIUS; for example, one degree of latitude
    	// at equal longitude gives c = 0.017453 and about 111.3 km.
    	double R = EARTHRADIUS;
    	double dLon = Radians(lon2 - lon1);
    	double dLat = Radians(lat2 - lat1);
    	double lat = Radians(lat1);
    	double lat2_rad = Radians(lat2);
    	double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(lat) * Math.cos(lat2_rad) * Math.sin(dLon/2) * Math.sin(dLon/2);
    	// atan2 of sqrt(a) and sqrt(1-a) gives the central angle for any a in 0..1 without a
    	// separate arcsine.
    	double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
    	return R*c;
    }
	
    
    /**
     * Result of GetElevationProfileData; distances and elevations are in the units set by its
     * scale arguments.
     */
    private class ElevationProfileData {
    	public CoordXYZ data[]; 	// profile polyline: x = distance along track, y = elevation
    	/**
    	 * Sum of all segment lengths, the x value of the last unsmoothed point.
    	 */
    	public double dHorizDistance;
    	public double dMinElevation;
    	public double dMaxElevation;
    }
    
    /**
     * Reads the first nPoints tracklog points, so the database list must hold at least that many.
     * With normalizeProfile the x and y values fall in 0..1 before smoothing, e.g. 2.5 of 10 km
     * gives x = 0.25, and 250 within 100..300 gives y = 0.75. Returns null for no points, equal
     * min and max elevation, or zero total distance, which keeps the divisions below from dividing
     * by zero.
     */
    public ElevationProfileData GetElevationProfileData(int nPoints, double distanceScale, double elevationScale, boolean smoothProfile, boolean normalizeProfile) {
        
        // Parallel per-point arrays; dHorizSection[i] is the length of the segment ending at point
        // i.
        double[] dLon = new double[nPoints];
        double[] dLat = new double[nPoints];
        double[] dAlt = new double[nPoints];
        double[] dHorizSection = new double[nPoints];
        
        ElevationProfileData data = new ElevationProfileData();
        
    	// retrieve data from the database
		int i;
		// Sentinels replaced by the first point; if nPoints is zero they stay and the null return
		// below applies.
		data.dMinElevation = 1.0e32;
		data.dMaxElevation = -1.0e32;
		data.dHorizDistance = 0.0;

        double dPrevLon = 0.0;
        double dPrevLat = 0.0;
        
		// Fetched after the count, so both must describe the same tracklog.
		ArrayList<TracklogPoint> trackpoints = Database.getAllTracklogPoints(getApplicationContext(), true);
		for (i = 0; i < nPoints; i++) {
			TracklogPoint tp = trackpoints.get(i);
			double dThisAlt = tp.dAlt;
			double dThisLon = tp.dLonWGS84;
			double dThisLat = tp.dLatWGS84;

			// Min and max are tracked on the scaled values, so they come out in the caller's
			// elevation unit.
			dAlt[i] = dThisAlt * elevationScale;
			dLon[i] = dThisLon;
			dLat[i] = dThisLat;
	        if (dAlt[i] < data.dMinElevation) data.dMinElevation = dAlt[i];
	        if (dAlt[i] > data.dMaxElevation) data.dMaxElevation = dAlt[i];       
	        
	        // The first point has no predecessor, so its section is zero and the cumulative
	        // distance starts at 0.
	        if (i == 0)
	        	dHorizSection[i] = 0.0;
	        else
	        	dHorizSection[i] = distanceScale * Distance(dPrevLon, dPrevLat, dThisLon, dThisLat);
	        
	        // distanceScale converts Distance's kilometres, e.g. 0.621371192 for miles.
	        data.dHorizDistance += dHorizSection[i];

            dPrevLon = dThisLon;
            dPrevLat = dThisLat;
		}

		double dElevationDiff = data.dMaxElevation - data.dMinElevation;	
        
		// A flat or zero-length track would divide by zero in the normalization below.
		if (nPoints == 0 || dElevationDiff == 0.0 || data.dHorizDistance == 0.0)
			return null;
		
		CoordXYZ[] unsmoothedData = new CoordXYZ[nPoints];
		
		// calculate polyline data
		double dH = 0.0;
		// dH is the running distance, so x is non-decreasing along the track.
		for (i = 0; i < nPoints; i++) {
			dH += dHorizSection[i];
			double x = (normalizeProfile)? (dH / data.dHorizDistance) : dH;
			// Unnormalized y is measured from the minimum, so the lowest point is 0.
			double y = (normalizeProfile)? ((dAlt[i]-data.dMinElevation)/dElevationDiff) : (dAlt[i]-data.dMinElevation);
			unsmoothedData[i] = new CoordXYZ(x, y, 0);
		}
		
		if (smoothProfile) {
			// Smoothing uses parameter 5 and its output replaces the raw polyline.
			SmoothXYZData smoother = new SmoothXYZData(5);
			data.data = smoother.smooth(unsmoothedData);
		} else {
			data.data = unsmoothedData;
		}
		
		return data;
    }
    

    /**
     * View that rebuilds the profile from the database on every onDraw and draws axes, grid,
     * labels and the profile line.
     */
    class Panel extends View{
        
    	public Panel(Context context) {
            super(context);
        }
        
    	
    	/**
    	 * Screen y grows downward, so every plot height measured from the bottom is drawn at
    	 * m_nDisplayHeight minus that value.
    	 */
    	@Override
    	public void onDraw(Canvas canvas) {
    		
            // get display preferences
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Read on each draw, so menu toggles and settings changes apply at the next
            // invalidate.
            int nTextSize = preferences.getInt("TextSize", 25);
            boolean bMetric = preferences.getBoolean("Metric", true);
            boolean bNautical = preferences.getBoolean("Nautical", false);
            boolean bSmooth = preferences.getBoolean("SmoothElevationProfile", true);
            boolean bThick = preferences.getBoolean("ThickElevationProfile", false);
            
            double dDistanceFactor; // variable miles
            double dElevationFactor; // variable feet
            
            // determine factor for distance conversion (km to nautical miles or miles)
            dDistanceFactor = (bMetric)? 1.0 : ((bNautical)? 0.539956803 : 0.621371192);
            
            // determine factor for elevation conversion (metres to feet)
            dElevationFactor = (bMetric) ? 1.0 : 3.2808333333464565;
            
    		// Stroke widths double when the thick-line preference is set.
    		Paint paint_darkblue = new Paint();
    		paint_darkblue.setColor(Color.BLUE);
    		paint_darkblue.setStrokeWidth( (bThick) ? 6.0f : 3.0f );
    		
    		Paint paint_darkgrey = new Paint();
    		paint_darkgrey.setColor(Color.DKGRAY);
    		paint_darkgrey.setStrokeWidth( (bThick) ? 2.0f : 1.0f );

    		Paint paint_grey = new Paint();
    		paint_grey.setColor(Color.GRAY);
    		paint_grey.setStrokeWidth( (bThick) ? 2.0f : 1.0f );

    		Paint textpaint = new Paint();
    		textpaint.setColor(Color.BLACK);
    		textpaint.setTextSize(nTextSize);
    		
    		
        	// get total no. of points
            int nPoints = Database.getTracklogPointCount(getApplicationContext(), true);
            // Nothing but the white background is drawn when the tracklog is empty.
            if (nPoints <= 0)
            	return;
            
            // compute elevation profile data
            ElevationProfileData data = GetElevationProfileData(nPoints, dDistanceFactor, dElevationFactor, bSmooth, true);
            // Flat or zero-length profiles draw nothing.
            if (data == null)
            	return;
            
            // In the selected elevation unit, since the data was built with dElevationFactor.
            double dElevationDiff = (data.dMaxElevation - data.dMinElevation);

            
            // axis layout
            float fAxisWidth = m_nDisplayWidth * 0.8f;
            float fAxisHeight = m_nDisplayHeight * 0.75f; // top of the plot, measured from the bottom
            float fXAxisBase = m_nDisplayWidth * 0.1f;
            // The bottom of the plot is 22% of the height above the bottom, so the plot spans 53%
            // of the height; with a height of 600 it runs from canvas y 468 up to y 150.
            float fYAxisBase = 0.22f * m_nDisplayHeight;
            float fPlotHeight = fAxisHeight - fYAxisBase;
            
            // draw horizontal axis
            canvas.drawLine(fXAxisBase, m_nDisplayHeight-fYAxisBase,
            					m_nDisplayWidth-fXAxisBase, m_nDisplayHeight-fYAxisBase, paint_darkgrey);

            // draw vertical axis
            canvas.drawLine(fXAxisBase, m_nDisplayHeight-fYAxisBase,
            					fXAxisBase, m_nDisplayHeight-fAxisHeight, paint_darkgrey);
            
            // draw vertical grid lines along the distance axis, spacing scaled to the total distance
            int nTickSpacing = 1;
            // Spacing grows by tens with the total distance, e.g. 250 units gives a line every 10
            // units.
            if (data.dHorizDistance > 100.0) nTickSpacing = 10;
            if (data.dHorizDistance > 1000.0) nTickSpacing = 100;
            if (data.dHorizDistance > 10000.0) nTickSpacing = 1000;
            if (data.dHorizDistance > 100000.0) nTickSpacing = 10000;
            // Starts at 1 and stops at the total distance truncated to an integer; each i maps
            // linearly onto the axis width.
            for (int i = 1; i <= (int)data.dHorizDistance; i += nTickSpacing) {
    			float x = fXAxisBase + (i * fAxisWidth / (float)data.dHorizDistance);
    			canvas.drawLine(x, m_nDisplayHeight-fYAxisBase,
    				                x, m_nDisplayHeight-fAxisHeight, paint_grey);
            }
            
            // draw horizontal grid lines every 100 elevation units
            for (int i = ((int)(data.dMinElevation / 100.0)+1); i <= (int)(data.dMaxElevation / 100.0); i++) {
            	// Maps an elevation to plot height; with min 230 and max 780 the loop runs i from
            	// 3 to 7 and draws lines at 300 through 700.
            	float y = fYAxisBase + (float)(i*100 - data.dMinElevation) * fPlotHeight / (float)dElevationDiff;
            	canvas.drawLine(fXAxisBase, m_nDisplayHeight-y,
            			        m_nDisplayWidth-fXAxisBase, m_nDisplayHeight-y, paint_grey);
            	
            }
            
            // draw upper limit horizontal axis
            canvas.drawLine(fXAxisBase, m_nDisplayHeight-fAxisHeight,
            				m_nDisplayWidth-fXAxisBase, m_nDisplayHeight-fAxisHeight, paint_darkgrey);            
            // draw trailing vertical axis
            canvas.drawLine(m_nDisplayWidth-fXAxisBase, m_nDisplayHeight-fYAxisBase,
            				m_nDisplayWidth-fXAxisBase, m_nDisplayHeight-fAxisHeight, paint_darkgrey);

            
            // draw lower/left elevation value(s)
            String alt_str = Integer.toString((int)(data.dMinElevation+0.5));
            // Elevations are already in feet when imperial units are set, so only the suffix
            // changes here.
            alt_str += (bMetric)? " m" : " ft";
            Rect bounds = new Rect();
            textpaint.getTextBounds(alt_str, 0, alt_str.length(), bounds);
            // Right-aligned 12 pixels left of the vertical axis and vertically centred on the axis
            // baseline.
            canvas.drawText(alt_str, fXAxisBase-bounds.width()-12, m_nDisplayHeight-(fYAxisBase-bounds.height()/2)-4.0f, textpaint);
            
            // draw upper/left elevation value(s)
            alt_str = Integer.toString((int)(data.dMaxElevation+0.5));
            alt_str += (bMetric)? " m" : " ft";
            Rect bounds2 = new Rect();
            textpaint.getTextBounds(alt_str, 0, alt_str.length(), bounds2);
            // Same placement at the top of the plot for the maximum elevation.
            canvas.drawText(alt_str, fXAxisBase-bounds2.width()-12, m_nDisplayHeight-(fAxisHeight-bounds.height()/2)-4.0f, textpaint);

            
            // draw zero/lower distance
            String str = "0 ";
            str += (bMetric)? "km" : ((bNautical)? "nm" : "mi");
            Rect bounds3 = new Rect();
            textpaint.getTextBounds(str, 0, str.length(), bounds3);
            // Centred under the axis origin, two text heights below the baseline.
            canvas.drawText(str, fXAxisBase-bounds3.width()/2, m_nDisplayHeight-(fYAxisBase-bounds3.height()*2)-8.0f, textpaint);
            
            // draw distance value
            DecimalFormat decfmt = new DecimalFormat("###.#");
            // At most one decimal, e.g. 12.34 gives "12.3" and 12.0 gives "12".
            str = decfmt.format(data.dHorizDistance);
            str += (bMetric)? " km" : ((bNautical)? " nm" : " mi");
            Rect bounds4 = new Rect();
            textpaint.getTextBounds(str, 0, str.length(), bounds4);
            // Centred under the right end of the horizontal axis.
            canvas.drawText(str, m_nDisplayWidth-fXAxisBase-bounds4.width()/2, m_nDisplayHeight-(fYAxisBase-bounds4.height()*2)-8.0f, textpaint);
            

            
            // draw elevation profile
    		
    		float fXPos = 0.0f;
    		// Previous point in plot coordinates, needed to draw each segment.
    		float fYPos = 0.0f;
    		float fLastX = 0.0f;
    		float fLastY = 0.0f;
    		
    		// Data is normalized, so x times the axis width and y times the plot height place each
    		// point inside the frame.
    		for (int i = 0; i < data.data.length; i++) {
    			fXPos = fXAxisBase + fAxisWidth * (float)data.data[i].x;        			
    			fYPos = fYAxisBase + (float)data.data[i].y * fPlotHeight;
    			// The first point only sets the start position; every later point draws a segment
    			// from the previous one.
    			if (i > 0)
    				canvas.drawLine(fLastX, m_nDisplayHeight-fLastY, fXPos, m_nDisplayHeight-fYPos, paint_darkblue);
    			fLastX = fXPos;
    			fLastY = fYPos;
    		}
        }
    }
}
