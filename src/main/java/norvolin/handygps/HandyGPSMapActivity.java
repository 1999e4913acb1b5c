/*
 * Draws a map of own waypoints, reference waypoints, track logs, a route, the current position and
 * a goto line on a plain canvas, with pan and pinch zoom. Positions are plotted in longitude and
 * latitude degrees: screen x is (lon − m_dMapOriginX + m_dXOffset) × m_dMapWorldToScreen, and
 * screen y is the view height minus the same form for latitude, so north is up.
 * DetermineDataExtents sets the origin, visible range and zoom limits from the data and sets the
 * scale to zero; the next Panel.onDraw then derives the scale from the view width and centres the
 * picture. Touch events change the offsets through PanMap and the scale and origin through
 * ZoomMap, then invalidate the panel. onDraw reloads data and display preferences on every call,
 * and a handler repeats the redraw every five seconds while the activity is resumed; most menu
 * items flip shared preferences that onDraw reads.
 */
package norvolin.handygps;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class HandyGPSMapActivity extends Activity {

	/**
	 * View size in pixels, captured on the first draw and zero until then, so ZoomMap rejects any
	 * zoom before the first picture because the computed range is zero or NaN and fails the limit
	 * test.
	 */
	double m_dScreenWidthPixels;
	double m_dScreenHeightPixels;
	Panel m_panel;
	/**
	 * Set, together with the coordinates below, to the last drag position on every drag move.
	 */
	boolean m_bClicked;
	float m_fClickedX;
	float m_fClickedY;
	/**
	 * Pan offsets in degrees, added to each coordinate after the origin is subtracted; PanMap,
	 * CentreMap and the centring code in onDraw write them.
	 */
	double m_dXOffset;
	double m_dYOffset;
	/**
	 * World longitude and latitude that map to the bottom-left corner before the offsets apply;
	 * DetermineDataExtents sets them to the data minimum and ZoomMap moves them so the screen
	 * centre stays fixed.
	 */
	double m_dMapOriginX;
	double m_dMapOriginY;
	/**
	 * Zero means the first picture is still to be computed; onDraw then sets it to the view width
	 * over m_dMapWorldRangeX.
	 */
	double m_dMapWorldToScreen; // world range to screen pixels
	/**
	 * Visible width in degrees; ZoomMap keeps it equal to m_dScreenWidthPixels divided by the
	 * scale, which the scale bar relies on.
	 */
	double m_dMapWorldRangeX;
	/**
	 * Zoom limits on the visible width: the maximum is ten times the data-based starting range,
	 * the minimum a fixed 0.000005 degrees.
	 */
	double m_dMaxWorldRangeX, m_dMinWorldRangeX;
	/**
	 * Own waypoints; when a current position is known, a marker waypoint named "***" is appended
	 * at the end.
	 */
	ArrayList<Waypoint> m_waypoints;
	/**
	 * Reference-set waypoints, empty when the reference set is hidden.
	 */
	ArrayList<Waypoint> m_ref_waypoints;
	/**
	 * Set in onResume and cleared in onPause; the redraw task stops rescheduling once it is null.
	 */
	Handler m_handler;
	Runnable m_rUpdateTimeTask;
	/**
	 * Last known position as longitude (X) and latitude (Y) from the "GotoMapPref" store; the flag
	 * turns true once a nonzero position is read and only onCreate clears it.
	 */
	boolean m_bHaveCurrentXY;
	double m_dCurrentX, m_dCurrentY;

	// Code to process pinch and zoom events.
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;

	// Remember some things for zooming
	float oldDist = 0f;
	/**
	 * Pointer position at the previous drag step, moved after each move event so PanMap receives
	 * only the step since then.
	 */
	float start_x = 0.0f;
	float start_y = 0.0f;
	/**
	 * Midpoint between the first two pointers for the pinch in progress.
	 */
	float mid_x = 0.0f;
	float mid_y = 0.0f;

	/**
	 * Returns the pixel distance between the first two pointers, or 0 when fewer than two are
	 * down; pointers at (100,100) and (400,500) give 500.
	 */
	private float spacing(MotionEvent event) {
		float fSpacing = 0.0f;

		if (event.getPointerCount() >= 2) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			fSpacing = (float) Math.sqrt(x * x + y * y);
		}
		return fSpacing;
	}

	/**
	 * Multiplies the scale by dZoomFactor and moves the origin so the world point at the screen
	 * centre stays there; the change is dropped when the new visible width falls outside the zoom
	 * limits. Example: width 1000 px, height 1500 px and scale 100 px/deg give a range of 10;
	 * factor 2 gives scale 200 and range 5, so origin X moves by 10/2 − 5/2 = 2.5 and origin Y by
	 * (10 − 5) × 1.5 / 2 = 3.75 degrees.
	 */
	void ZoomMap(double dZoomFactor, float fCentreX, float fCentreY) {
		double dMapWorldToScreen, dMapWorldRangeX, dOldMapWorldRangeX, dNewMapOriginX, dNewMapOriginY;

		dMapWorldToScreen = m_dMapWorldToScreen * dZoomFactor;
		dOldMapWorldRangeX = m_dMapWorldRangeX;
		dMapWorldRangeX = m_dScreenWidthPixels / dMapWorldToScreen;
		if (dMapWorldRangeX >= m_dMinWorldRangeX && dMapWorldRangeX <= m_dMaxWorldRangeX) {
			m_dMapWorldToScreen = dMapWorldToScreen;
			m_dMapWorldRangeX = dMapWorldRangeX;
			dNewMapOriginX = m_dMapOriginX + dOldMapWorldRangeX / 2;
			dNewMapOriginY = m_dMapOriginY;
			// The height/width ratio turns the horizontal range into the vertical one, since both
			// axes use the same pixels per degree.
			dNewMapOriginY += dOldMapWorldRangeX * (m_dScreenHeightPixels / m_dScreenWidthPixels) / 2;
			dNewMapOriginY -= dMapWorldRangeX * (m_dScreenHeightPixels / m_dScreenWidthPixels) / 2;
			m_dMapOriginX = dNewMapOriginX - dMapWorldRangeX / 2;
			m_dMapOriginY = dNewMapOriginY;
		}
	}

	/**
	 * Converts a pixel drag into degrees; y is subtracted because screen y grows downward while
	 * latitude grows upward. At 200 px/deg, dragging 100 px right and 50 px down adds 0.5 to the X
	 * offset and subtracts 0.25 from the Y offset.
	 */
	void PanMap(double dX, double dY) {
		m_dXOffset += dX / m_dMapWorldToScreen;
		m_dYOffset -= dY / m_dMapWorldToScreen;
	}

    /**
     * Loads the waypoints, finds the bounding box of everything that will be shown and sets
     * origin, starting range and zoom limits from it, leaving the scale at zero so the next onDraw
     * computes the first picture.
     */
    public void DetermineDataExtents() {
    	double dLon,dLat;
    	double dMinLon,dMaxLon,dMinLat,dMaxLat;
    	int i,nWaypointCount,nTracklogCount;
		boolean bShowRefSet,bShowBreadcrumbs;
    	
		m_waypoints=new ArrayList<Waypoint>();
		// The count is checked before loading, so an empty table leaves an empty list rather than
		// calling getAllWaypoints.
		nWaypointCount=Database.getWaypointCount(this.getApplicationContext(), true);
		if (nWaypointCount>0)
			m_waypoints=Database.getAllWaypoints(this.getApplicationContext(), true);
		
		// include current lat/lon in data extents:
		SharedPreferences gotoPrefs=getApplicationContext().getSharedPreferences("GotoMapPref",0);
		// A value of exactly 0.0 on either axis is treated as no known position.
		float fLat=gotoPrefs.getFloat("LastLat",0.0f);
		float fLon=gotoPrefs.getFloat("LastLon",0.0f);

		SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		bShowRefSet=sharedPreferences.getBoolean("ShowReferenceSet", true);
		bShowBreadcrumbs=sharedPreferences.getBoolean("ShowBreadcrumbs", true);
		
		m_ref_waypoints=new ArrayList<Waypoint>();
		// The call with false fills the reference list, only when the set is shown and not empty.
		if (bShowRefSet && Database.getWaypointCount(this.getApplicationContext(), false)>0)
			m_ref_waypoints=Database.getAllWaypoints(this.getApplicationContext(), false);
		
		// The position joins the waypoint list as a marker named "***", so it counts toward the
		// extents and is drawn by the waypoint loop.
		if (fLon!=0.0f && fLat!=0.0f) {
			Waypoint wpt=new Waypoint();
			wpt.sName="***";
			wpt.dLatWGS84=fLat;
			wpt.dLonWGS84=fLon;
			wpt.dAlt=0.0;
			wpt.nTime=0;
			m_waypoints.add(wpt);
			m_bHaveCurrentXY=true;
			m_dCurrentX=fLon;
			m_dCurrentY=fLat;
		}
		
		// Sentinels far outside any degree value, so the first point replaces both minimum and
		// maximum.
		dMinLon=+1000000.0;
		dMaxLon=-1000000.0;
		dMinLat=+1000000.0;
		dMaxLat=-1000000.0;
		
		for (i=0;i<m_waypoints.size();i++) {
			dLon=m_waypoints.get(i).dLonWGS84;
			dLat=m_waypoints.get(i).dLatWGS84;
			if (dLon<dMinLon)
				dMinLon=dLon;
			if (dLon>dMaxLon)
				dMaxLon=dLon;
			if (dLat<dMinLat)
				dMinLat=dLat;
			if (dLat>dMaxLat)
				dMaxLat=dLat;
		}

		if (bShowRefSet) {
			for (i=0;i<m_ref_waypoints.size();i++) {
				dLon=m_ref_waypoints.get(i).dLonWGS84;
				dLat=m_ref_waypoints.get(i).dLatWGS84;
				if (dLon<dMinLon)
					dMinLon=dLon;
				if (dLon>dMaxLon)
					dMaxLon=dLon;
				if (dLat<dMinLat)
					dMinLat=dLat;
				if (dLat>dMaxLat)
					dMaxLat=dLat;
			}
		}

		if (bShowBreadcrumbs) {
			ArrayList<TracklogPoint> tracklogPointList;
			TracklogPoint tpt;

			// The loop runs to the count query's result over the loaded list, so the list must
			// hold at least that many points.
			nTracklogCount=Database.getTracklogPointCount(this.getApplicationContext(), true);
			tracklogPointList=Database.getAllTracklogPoints(this.getApplicationContext(), true);
			
			for (i=0;i<nTracklogCount;i++) {
				tpt=tracklogPointList.get(i);
				dLon=tpt.dLonWGS84;
				dLat=tpt.dLatWGS84;
				if (dLon<dMinLon)
					dMinLon=dLon;
				if (dLon>dMaxLon)
					dMaxLon=dLon;
				if (dLat<dMinLat)
					dMinLat=dLat;
				if (dLat>dMaxLat)
					dMaxLat=dLat;
			}

			if (bShowRefSet) {
				nTracklogCount=Database.getTracklogPointCount(this.getApplicationContext(), false);
				tracklogPointList=Database.getAllTracklogPoints(this.getApplicationContext(), false);
				
				for (i=0;i<nTracklogCount;i++) {
					tpt=tracklogPointList.get(i);
					dLon=tpt.dLonWGS84;
					dLat=tpt.dLatWGS84;
					if (dLon<dMinLon)
						dMinLon=dLon;
					if (dLon>dMaxLon)
						dMaxLon=dLon;
					if (dLat<dMinLat)
						dMinLat=dLat;
					if (dLat>dMaxLat)
						dMaxLat=dLat;
				}
			}
		}
		
		double dRangeX=(dMaxLon-dMinLon);
		double dRangeY=(dMaxLat-dMinLat);
		
		// A single point, or several at the same place, gives zero spans; 0.1 degrees then stands
		// in for both.
		if (dRangeX==0.0 && dRangeY==0.0) {
			dRangeX=0.1;
			dRangeY=0.1;
		}
		
		// Starting range is the larger span times three: spans of 0.2 in longitude and 0.05 in
		// latitude give 0.6 degrees visible and at most 6 degrees when zoomed out.
		m_dMapWorldRangeX=dRangeX>dRangeY ? dRangeX : dRangeY;
		m_dMapWorldRangeX*=3.0;
		m_dMaxWorldRangeX=m_dMapWorldRangeX*10.0;
		m_dMinWorldRangeX=0.000005;
		m_dMapOriginX=dMinLon;
		m_dMapOriginY=dMinLat;
		// Zero tells onDraw to compute the first picture; CentreMap relies on this as well.
		m_dMapWorldToScreen=0.0;
    }
    
    /**
     * Builds the panel, resets all map state, loads extents, applies the screen-on and orientation
     * preferences and attaches the touch handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Set the action bar background:
		ActionBar actionBar = getActionBar();
		if (actionBar!=null) {
			Drawable drw = getDrawable(R.drawable.action_bar_gradient);
			actionBar.setBackgroundDrawable(drw);
		}
        
        m_panel=new Panel(this);
        setContentView(m_panel);
        
        m_bClicked=false;
        m_dXOffset=0.0;
        m_dYOffset=0.0;
        m_dMapOriginX=0.0;
        m_dMapOriginY=0.0;
        m_dMapWorldRangeX=0.0;
        m_dMaxWorldRangeX=0.0;
        m_dMinWorldRangeX=0.0;
        // Replaced by zero in DetermineDataExtents below.
        m_dMapWorldToScreen=1.0;
		m_dScreenWidthPixels=0.0;
		m_dScreenHeightPixels=0.0;
		m_bHaveCurrentXY=false;
		m_dCurrentX=0.0;
		m_dCurrentY=0.0;
		
        // Must follow the resets above, since it writes origin, range, limits and the current
        // position.
        DetermineDataExtents();

    	SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (sharedPrefs.getBoolean("KeepScreenOn", false)==true)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		if (sharedPrefs.getBoolean("AutoRotate", false)==true)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        m_panel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Masking drops the pointer index bits so ACTION_POINTER_DOWN and
				// ACTION_POINTER_UP match for any finger.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					// A first finger starts a drag from its own position.
					case MotionEvent.ACTION_DOWN:
						savedMatrix.set(matrix);
						start_x = event.getX();
						start_y = event.getY();
						mode = DRAG;
						break;

					// Lifting any finger ends both drag and zoom; after a pinch the remaining
					// finger does not pan until a new first touch.
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
						mode = NONE;
						break;

					// A second finger starts a pinch only when more than 10 px from the first, so
					// oldDist is never near zero when it divides newDist.
					case MotionEvent.ACTION_POINTER_DOWN:
						oldDist = spacing(event);
						if (oldDist > 10f) {
							savedMatrix.set(matrix);
							mid_x = (event.getX(0) + event.getX(1)) / 2;
							mid_y = (event.getY(0) + event.getY(1)) / 2;
							mode = ZOOM;
						}
						break;

					case MotionEvent.ACTION_MOVE:
						// Pans by the step since the last move event, then moves the start point
						// so the next step is measured from here.
						if (mode == DRAG) {
							matrix.set(savedMatrix);
							float dx = event.getX() - start_x;
							float dy = event.getY() - start_y;
							matrix.postTranslate(dx, dy);
							PanMap(dx,dy);
							m_bClicked=true;
							m_fClickedX=event.getX();
							m_fClickedY=event.getY();
							m_panel.invalidate();
							start_x = event.getX();
							start_y = event.getY();
						} else if (mode == ZOOM) {
							// The factor is the change in finger distance since the last move: 200
							// px growing to 220 px zooms by 1.1.
							float newDist = spacing(event);
							if (newDist > 10f) {
								matrix.set(savedMatrix);
								float scale = newDist / oldDist;
								matrix.postScale(scale, scale, mid_x, mid_y);
								ZoomMap(scale,mid_x,mid_y);
								m_panel.invalidate();
								mid_x = (event.getX(0) + event.getX(1)) / 2;
								mid_y = (event.getY(0) + event.getY(1)) / 2;
								// ZoomMap multiplies the current scale, so the next move is measured from here.
								oldDist = newDist;
							}
						}
						break;
				}
	        	return true;
	        }

        });
    }
    
    /**
     * Redraws now and starts a task that redraws every 5000 ms, so changes in the stored position
     * and preferences appear without touching the map.
     */
    @Override
    public void onResume() {
        super.onResume();
        m_panel.invalidate(); // make sure to refresh the position
		m_handler = new Handler();
		m_rUpdateTimeTask = new Runnable() {
			@Override
			public void run() {
				// update screen:
				m_panel.invalidate();
				// onPause clears m_handler, so a run already in progress ends without posting
				// itself again.
				if (m_handler==null)
					return; // don't reschedule
				m_handler.postDelayed(this, 1000*5);
			}
		};
		// Cancel any existing tasks:
		m_handler.removeCallbacks(m_rUpdateTimeTask);
		// Start it off by waiting a bit:
		m_handler.postDelayed(m_rUpdateTimeTask, 1000*5);
    }
    
	@Override
	public void onPause() {
		super.onPause();
		// Removing the queued callback and clearing m_handler stops the cycle.
		m_handler.removeCallbacks(m_rUpdateTimeTask);
		m_handler=null;
		m_rUpdateTimeTask=null;
	}    

    /**
     * Returning true shows the menu inflated from map_menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.map_menu, menu);
        return true; // force it to be shown
    }    
    
	/**
	 * Reloads the extents, which sets the scale back to zero, so the offsets written from the
	 * "***" marker below are overwritten: the invalidate makes onDraw take its first-picture
	 * branch, which recomputes scale and offsets and centres on the current position when one is
	 * known.
	 */
	public void CentreMap() {
		double dX, dY;
		int i;

        DetermineDataExtents();
		
		int nWidth=m_panel.getWidth();
		int nHeight=m_panel.getHeight();
		dX=nWidth;
        dY=nHeight;
        for (i=0;i<m_waypoints.size();i++) {
			// Compares by reference, which matches the marker because DetermineDataExtents assigns
			// it from the same string literal.
			if (m_waypoints.get(i).sName=="***") {
				m_dXOffset=dX/2/m_dMapWorldToScreen-m_waypoints.get(i).dLonWGS84+m_dMapOriginX;
				m_dYOffset=dY/2/m_dMapWorldToScreen-m_waypoints.get(i).dLatWGS84+m_dMapOriginY;
				break;
			}
		}
		m_panel.invalidate();
	}

	/**
	 * Flips "ShowBreadcrumbs" and reports the new state; the default true matches the one onDraw
	 * reads, so the first toggle hides the tracks.
	 */
	public void ShowHideBreadcrumbs(View v) {
        boolean bShowBreadcrumbs=false;
		SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        bShowBreadcrumbs=sharedPreferences.getBoolean("ShowBreadcrumbs", true);
		SharedPreferences.Editor editor=sharedPreferences.edit();
		editor.putBoolean("ShowBreadcrumbs", !bShowBreadcrumbs);
		editor.commit();
		Toast.makeText(v.getContext(),!bShowBreadcrumbs?"Showing track logs":"Hiding track logs",Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Flips "ShowWaypoints" with the same default as onDraw; the position marker is drawn either
	 * way.
	 */
	public void ShowHideWaypoints(View v) {
        boolean bShowWaypoints=false;
		SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        bShowWaypoints=sharedPreferences.getBoolean("ShowWaypoints", true);
		SharedPreferences.Editor editor=sharedPreferences.edit();
		editor.putBoolean("ShowWaypoints", !bShowWaypoints);
		editor.commit();
		Toast.makeText(v.getContext(),!bShowWaypoints?"Showing waypoints":"Hiding waypoints",Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Flips "ShowDirectionArrow" (default false, as in onDraw); when off, onDraw draws the figure
	 * icon instead of the bearing-rotated arrow.
	 */
	public void ShowHideDirectionArrow() {
        boolean bShowArrow=false;
		SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor=sharedPreferences.edit();
        bShowArrow=sharedPreferences.getBoolean("ShowDirectionArrow", false);
		editor.putBoolean("ShowDirectionArrow", !bShowArrow);
		editor.commit();
		Toast.makeText(getApplicationContext(),!bShowArrow?"Showing direction arrow":"Showing human figure",Toast.LENGTH_LONG).show();
	}
    
    /**
     * Each toggle reads its preference with the default onDraw uses and writes the negation, and
     * the toast reports the new state.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
			case R.id.itemCentre:
				CentreMap();
				return true;

			// With auto-centre on, every later draw recentres on the current position.
			case R.id.itemToggleAutoCentreOption:
				boolean bAutoCentre = false;
				SharedPreferences sharedPreferences1 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				bAutoCentre = sharedPreferences1.getBoolean("AutoCentreMap", false);
				SharedPreferences.Editor editor1 = sharedPreferences1.edit();
				editor1.putBoolean("AutoCentreMap", !bAutoCentre);
				editor1.commit();
				Toast.makeText(this, !bAutoCentre ? "Auto-centre is on" : "Auto-centre is off", Toast.LENGTH_LONG).show();
				return true;

			case R.id.itemShowHideBreadcrumbs:
				ShowHideBreadcrumbs(m_panel);
				return true;

			case R.id.itemShowHideWaypoints:
				ShowHideWaypoints(m_panel);
				return true;

			case R.id.itemShowHideDirectionArrow:
				ShowHideDirectionArrow();
				return true;

			case R.id.itemShowGotoLine:
				boolean bShowGotoLine = false;
				SharedPreferences sharedPreferences2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				bShowGotoLine = sharedPreferences2.getBoolean("ShowGotoLine", false);
				SharedPreferences.Editor editor2 = sharedPreferences2.edit();
				editor2.putBoolean("ShowGotoLine", !bShowGotoLine);
				editor2.commit();
				Toast.makeText(this, bShowGotoLine ? "Hiding goto line" : "Showing goto line", Toast.LENGTH_LONG).show();
				return true;

			case R.id.itemShowRoute:
				boolean bShowRoute = false;
				SharedPreferences sharedPreferences3 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				bShowRoute = sharedPreferences3.getBoolean("ShowRoute", false);
				SharedPreferences.Editor editor3 = sharedPreferences3.edit();
				editor3.putBoolean("ShowRoute", !bShowRoute);
				editor3.commit();
				Toast.makeText(this, bShowRoute ? "Hiding route" : "Showing route", Toast.LENGTH_LONG).show();
				return true;

			case R.id.itemShowReferenceSet:
				boolean bShowReferenceSet = false;
				SharedPreferences sharedPreferences4 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				bShowReferenceSet = sharedPreferences4.getBoolean("ShowReferenceSet", true);
				SharedPreferences.Editor editor4 = sharedPreferences4.edit();
				editor4.putBoolean("ShowReferenceSet", !bShowReferenceSet);
				editor4.commit();
				Toast.makeText(this, bShowReferenceSet ? "Hiding reference set" : "Showing reference set", Toast.LENGTH_LONG).show();
				return true;

			case R.id.itemExport:
				Export.ExportWaypoints(this, this, null,"");
				return true;

			case R.id.itemDelete:
				Delete.Delete(this, this);
				return true;

			default:
				return super.onOptionsItemSelected(item);
        }
    }    
	
	/**
	 * Full-screen view whose onDraw reloads data and preferences and paints the whole map each
	 * time it is invalidated.
	 */
	class Panel extends View {

    	public Panel(Context context) {
    		super(context);
    	}
    	
		/**
		 * Paints in this order: light grey background, the position figure when no waypoints
		 * exist, own waypoints and marker, reference waypoints, tracks, route, scale bar, north
		 * arrow, then the goto line. Waypoints and tracks come fresh from the database on every
		 * call, and the first call after DetermineDataExtents also sets scale and offsets.
		 */
		@Override
		public void onDraw(Canvas canvas) {
			int i, nWaypointCount, nBreadcrumbsCount, nRefSetCount;
			double dScreenX, dScreenY, dMarginX, dMarginY;
			float fScreenX, fScreenY, fFigureX, fFigureY;
			Paint paintBlack, paintRed, paintCyan;
			Paint paintDarkGrey, paintBlue, paintGOTO;
			Bitmap bmpHumanFigure, bmpWaypointIcon;
			Rect rcClip;
			float fGOTOLatitude, fGOTOLongitude;
			float fLastScreenX, fLastScreenY;
			
			SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			boolean bMetric=sharedPreferences.getBoolean("Metric", true);
			boolean bNautical=sharedPreferences.getBoolean("Nautical", false);
			int nTextSize=sharedPreferences.getInt("TextSize", 25);
			boolean bShowBreadcrumbs=sharedPreferences.getBoolean("ShowBreadcrumbs", true);
			boolean bShowWaypoints=sharedPreferences.getBoolean("ShowWaypoints", true);
			int nThickness=sharedPreferences.getInt("TracklogThickness", 2);
			int nTracklogColour=sharedPreferences.getInt("TracklogColour", 0xffff0000);
			boolean bShowArrow=sharedPreferences.getBoolean("ShowDirectionArrow", false);
			boolean bShowReferenceSet=sharedPreferences.getBoolean("ShowReferenceSet", true);
			boolean bAppendDescToNameOnExport=sharedPreferences.getBoolean("AppendDescToNameOnExport",false);
			boolean bShowRoute=sharedPreferences.getBoolean("ShowRoute", false);
			boolean bShowGotoLine=sharedPreferences.getBoolean("ShowGotoLine", false);

			// Width and height come from the canvas clip bounds rather than the view size.
			rcClip=canvas.getClipBounds();
			
			int nWidth=rcClip.width();
			int nHeight=rcClip.height();
			double dWidth=nWidth;
			double dHeight=nHeight;
			dMarginX=0.0;
			dMarginY=0.0;
			
			// Reloaded on every draw; the route indices below point into this list and stay valid
			// because the marker is appended after them.
			m_waypoints=new ArrayList<Waypoint>();
			nWaypointCount=Database.getWaypointCount(getApplicationContext(), true);
			if (nWaypointCount>0)
				m_waypoints=Database.getAllWaypoints(getApplicationContext(), true);

			ArrayList<Integer> route_waypoint_indices = new ArrayList<Integer>();
			if (bShowRoute) {
				String sStartWaypoint, sWaypointName, sForwardRef;
				boolean bFound;

				sStartWaypoint = sharedPreferences.getString("StartRouteWaypoint", "");
				sForwardRef = sStartWaypoint;
				// Follows the sForward names from the start waypoint. It stops at an empty name, a
				// name that is not found or a waypoint already on the route.
				while (sForwardRef.length() > 0) {
					bFound = false;
					sWaypointName = sForwardRef;
					if (route_waypoint_indices.size() > 0 && sWaypointName.equals(sStartWaypoint)) {
						// back at the start: close the route
						route_waypoint_indices.add(route_waypoint_indices.get(0));
						break;
					}

					// Waypoints are searched in list order, so with duplicate names the first one
					// wins.
					for (i = 0; i < nWaypointCount; i++) {
						if (m_waypoints.get(i).sName.equals(sWaypointName)) {
							// a waypoint met again ends the route: a cycle that misses the start
							if (route_waypoint_indices.contains(i))
								break;
							bFound = true;
							route_waypoint_indices.add(i);
							sForwardRef = m_waypoints.get(i).sForward;
							break;
						}
					}

					if (bFound == false)
						break;
				}
			}

			if (bShowReferenceSet)
				m_ref_waypoints=Database.getAllWaypoints(getApplicationContext(), false);
			else
				m_ref_waypoints = new ArrayList<Waypoint>();

			// include current lat/lon in data extents:
			SharedPreferences gotoPrefs=getApplicationContext().getSharedPreferences("GotoMapPref",0);
			float fLat=gotoPrefs.getFloat("LastLat",0.0f);
			float fLon=gotoPrefs.getFloat("LastLon",0.0f);
			float fBearing=gotoPrefs.getFloat("LastBearing",0.0f);
			// Same zero test and "***" marker as in DetermineDataExtents, so a new stored position
			// appears on the next redraw.
			if (fLon!=0.0f && fLat!=0.0f) {
				Waypoint wpt=new Waypoint();
				wpt.sName="***";
				wpt.dLatWGS84=fLat;
				wpt.dLonWGS84=fLon;
				wpt.dAlt=0.0;
				wpt.nTime=0;
				m_waypoints.add(wpt);
				m_bHaveCurrentXY=true;
				m_dCurrentX=fLon;
				m_dCurrentY=fLat;
			}			
				
			double dLon,dLat;
			double dMinLon,dMaxLon,dMinLat,dMaxLat;
			dMinLon=+1000000.0;
			dMaxLon=-1000000.0;
			dMinLat=+1000000.0;
			dMaxLat=-1000000.0;
			for (i=0;i<m_waypoints.size();i++) {
				dLon=m_waypoints.get(i).dLonWGS84;
				dLat=m_waypoints.get(i).dLatWGS84;
				if (dLon<dMinLon)
					dMinLon=dLon;
				if (dLon>dMaxLon)
					dMaxLon=dLon;
				if (dLat<dMinLat)
					dMinLat=dLat;
				if (dLat>dMaxLat)
					dMaxLat=dLat;
			}
			if  (bShowReferenceSet) {
				for (i=0;i<m_ref_waypoints.size();i++) {
					dLon=m_ref_waypoints.get(i).dLonWGS84;
					dLat=m_ref_waypoints.get(i).dLatWGS84;
					if (dLon<dMinLon)
						dMinLon=dLon;
					if (dLon>dMaxLon)
						dMaxLon=dLon;
					if (dLat<dMinLat)
						dMinLat=dLat;
					if (dLat>dMaxLat)
						dMaxLat=dLat;
				}
			}
			
			ArrayList<TracklogPoint> tracklogPointList;
			double[] braLon, braLat;
			boolean[] braJoin;
			if (bShowBreadcrumbs) {
				TracklogPoint tpt;

				nBreadcrumbsCount=Database.getTracklogPointCount(getApplicationContext(), true);
				// Track coordinates and join flags are copied into arrays for the drawing loop
				// below; the reference track is read again when it is drawn.
				braLon=new double[nBreadcrumbsCount];
				braLat=new double[nBreadcrumbsCount];
				braJoin=new boolean[nBreadcrumbsCount];

				tracklogPointList=Database.getAllTracklogPoints(getApplicationContext(), true);
				
				for (i=0;i<nBreadcrumbsCount;i++) {
					tpt=tracklogPointList.get(i);
					dLon=tpt.dLonWGS84;
					dLat=tpt.dLatWGS84;
					braLon[i]=dLon;
					braLat[i]=dLat;
					braJoin[i]=tpt.bJoin;
					if (dLon<dMinLon)
						dMinLon=dLon;
					if (dLon>dMaxLon)
						dMaxLon=dLon;
					if (dLat<dMinLat)
						dMinLat=dLat;
					if (dLat>dMaxLat)
						dMaxLat=dLat;
				}

				if (bShowReferenceSet) {
					tracklogPointList=Database.getAllTracklogPoints(getApplicationContext(), false);
					nRefSetCount=tracklogPointList.size();
					
					for (i=0;i<nRefSetCount;i++) {
						tpt=tracklogPointList.get(i);
						dLon=tpt.dLonWGS84;
						dLat=tpt.dLatWGS84;
						if (dLon<dMinLon)
							dMinLon=dLon;
						if (dLon>dMaxLon)
							dMaxLon=dLon;
						if (dLat<dMinLat)
							dMinLat=dLat;
						if (dLat>dMaxLat)
							dMaxLat=dLat;
					}
				}
			} else {
				nBreadcrumbsCount=0;
				// Single-element arrays keep the variables assigned; with a count of zero the
				// drawing loop never reads them.
				braLon=new double[1];
				braLat=new double[1];
				braJoin=new boolean[1];
			}
			
			double dRangeX=(dMaxLon-dMinLon);
			double dRangeY=(dMaxLat-dMinLat);
			
			if (dRangeX==0.0 && dRangeY==0.0) {
				dRangeX=0.1;
				dRangeY=0.1;
			}
			
			// only the zoom limits follow the data; the current zoom is kept
			double dWorldRangeX=dRangeX>dRangeY ? dRangeX : dRangeY;
			dWorldRangeX*=3.0;
			m_dMaxWorldRangeX=dWorldRangeX*10.0;
			m_dMinWorldRangeX=0.000005;
			
			// First draw: scale is width over range, then the offsets put the current position, or
			// else the middle of the origin box, at the screen centre. Example: width 1000 px and
			// range 0.6 give 1666.7 px/deg; the X offset 500/1666.7 − lon + originX = 0.3 − lon +
			// originX maps lon to 0.3 × 1666.7 = 500 px.
			if (m_dMapWorldToScreen==0.0) { // initial picture
				m_dScreenWidthPixels=nWidth;
				m_dScreenHeightPixels=nHeight;
				m_dMapWorldToScreen=m_dScreenWidthPixels/m_dMapWorldRangeX;

			    if (m_bHaveCurrentXY) {
					dLon=m_dCurrentX;
					dLat=m_dCurrentY;
				} else {
					dLon=m_dMapOriginX+m_dMapWorldRangeX/2;
					dLat=m_dMapOriginY+m_dMapWorldRangeX*dHeight/dWidth/2;
				}
				m_dXOffset=dWidth/2/m_dMapWorldToScreen-dLon+m_dMapOriginX;
				m_dYOffset=dHeight/2/m_dMapWorldToScreen-dLat+m_dMapOriginY;
			} else {
				// Auto-centre puts the current position at the screen centre on every later draw,
				// undoing any pan.
				if (sharedPreferences.getBoolean("AutoCentreMap", false)==true && m_bHaveCurrentXY) {
					m_dXOffset=dWidth/2/m_dMapWorldToScreen-m_dCurrentX+m_dMapOriginX;
					m_dYOffset=dHeight/2/m_dMapWorldToScreen-m_dCurrentY+m_dMapOriginY;
				}
			}

			paintBlack=new Paint();
			paintBlack.setStyle(Paint.Style.FILL_AND_STROKE);
			paintBlack.setColor(Color.BLACK);
			
			// Fills the whole canvas light grey; the same paint is then switched to black at the
			// text size and serves for icons, labels, scale bar and the north letter.
			paintDarkGrey=new Paint();
			paintDarkGrey.setColor(Color.LTGRAY);
			paintDarkGrey.setStyle(Paint.Style.FILL);
			canvas.drawPaint(paintDarkGrey);

			paintDarkGrey.setColor(Color.BLACK);
			paintDarkGrey.setTextSize(nTextSize);

			paintRed=new Paint();
			paintRed.setColor(Color.RED);
			paintRed.setStyle(Paint.Style.FILL);

			Paint paintTracklogColour=new Paint();
			paintTracklogColour.setDither(true);
			paintTracklogColour.setColor(nTracklogColour);
			paintTracklogColour.setStyle(Paint.Style.FILL_AND_STROKE);
			paintTracklogColour.setStrokeJoin(Paint.Join.ROUND);
			paintTracklogColour.setStrokeCap(Paint.Cap.ROUND);
			// Line widths are twice the "TracklogThickness" preference; the default 2 gives 4 px.
			paintTracklogColour.setStrokeWidth(nThickness*2.0f);

			paintBlue=new Paint();
			paintBlue.setDither(true);
			paintBlue.setColor(Color.BLUE);
			paintBlue.setStyle(Paint.Style.FILL_AND_STROKE);
			paintBlue.setStrokeJoin(Paint.Join.ROUND);
			paintBlue.setStrokeCap(Paint.Cap.ROUND);
			paintBlue.setStrokeWidth(nThickness*2.0f);

			paintCyan=new Paint();
			paintCyan.setDither(true);
			paintCyan.setColor(Color.CYAN);
			paintCyan.setStyle(Paint.Style.FILL_AND_STROKE);
			paintCyan.setStrokeJoin(Paint.Join.ROUND);
			paintCyan.setStrokeCap(Paint.Cap.ROUND);
			paintCyan.setStrokeWidth(nThickness*2.0f);

			// The GPS fix flag picks the normal or unknown-location icon set, and the arrow
			// preference picks arrow or figure within it.
			if (gotoPrefs.getBoolean("HaveGPSFix", true)) {
				if (bShowArrow)
					bmpHumanFigure=BitmapFactory.decodeResource(getResources(), R.drawable.location_arrow_blue);
				else
					bmpHumanFigure=BitmapFactory.decodeResource(getResources(), R.drawable.location_icon);
			} else {
				if (bShowArrow)
					bmpHumanFigure=BitmapFactory.decodeResource(getResources(), R.drawable.location_unknown_arrow_blue);
				else
					bmpHumanFigure=BitmapFactory.decodeResource(getResources(), R.drawable.location_unknown_icon);
			}
			float fFigureWidth=bmpHumanFigure.getWidth();
			float fFigureHeight=bmpHumanFigure.getHeight();

			// Draw waypoints:
			bmpWaypointIcon=BitmapFactory.decodeResource(getResources(), R.drawable.waypoint_icon);
			float fWaypointWidth=bmpWaypointIcon.getWidth();
			float fWaypointHeight=bmpWaypointIcon.getHeight();

			Bitmap bmpFlag=BitmapFactory.decodeResource(getResources(), R.drawable.blue_flag);

			// load user-symbols:
			List<String> symbolNames=new ArrayList<String>();
			// Symbol folder under the app's external files; when missing it is created and the
			// default symbols copied in.
			String sDir=getExternalFilesDir(null).getAbsolutePath()+"/Symbols";
        	File dir=new File(sDir);
        	if (dir.exists()==false) {
        		dir.mkdirs();        		
        		Utility.CopyDefaultSymbols(getApplicationContext(), sDir);
        	}

			FilenameFilter filter=new FilenameFilter() {
				@Override
				public boolean accept(File dir,String name) {
					// Accepts only the exact suffixes .png and .PNG, so a mixed-case suffix is
					// skipped.
					if (name.endsWith(".png") || name.endsWith(".PNG"))
						return true;
					else
						return false;
				}
			};
			symbolNames.clear();
			File[] files=dir.listFiles(filter);
			if (files!=null) {
				// Sorted case-insensitively by full path; all entries share one folder, so this
				// orders them by file name.
				Arrays.sort(files,new IgnoreFileCaseComparator());
				for (File f:files) {
					symbolNames.add(f.getName());
				}
			}
			
			Bitmap bmpSymbol;
			// Bitmaps are indexed in step with symbolNames; a file that fails to decode leaves a
			// null entry, and each other bitmap is scaled to the waypoint icon's size.
			Bitmap[] bmpSymbolBitmaps=new Bitmap[symbolNames.size()];
			String sFileName;
			for (i=0;i<symbolNames.size();i++) {
				sFileName=sDir+"/"+symbolNames.get(i);
				bmpSymbol=BitmapFactory.decodeFile(sFileName);
				if (bmpSymbol!=null)
					bmpSymbolBitmaps[i]=Bitmap.createScaledBitmap(bmpSymbol, bmpWaypointIcon.getWidth(), bmpWaypointIcon.getHeight(), true);
				else
					bmpSymbolBitmaps[i]=null;
			}

			// With no waypoints and no known position, the figure is drawn at the screen centre.
			if (m_waypoints.size()==0) {
				fScreenX=(float)(dWidth/2)-fFigureWidth/2;
				fScreenY=(float)(dHeight/2)-fFigureHeight/2;
				if (bShowArrow) {
					Matrix mat=new Matrix();
					// Rotates by the stored bearing about the bitmap centre first and only then
					// moves it, so the arrow turns in place.
					mat.postRotate(fBearing,bmpHumanFigure.getWidth()/2,bmpHumanFigure.getHeight()/2);
					mat.postTranslate((int)fScreenX, (int)fScreenY);
					canvas.drawBitmap(bmpHumanFigure, mat, paintDarkGrey);
				} else
					canvas.drawBitmap(bmpHumanFigure, fScreenX, fScreenY, paintDarkGrey);
			}
			
			float fX,fY;
			String sWaypoint,sDesc;
			for (i=0;i<m_waypoints.size();i++) {
				dLon=m_waypoints.get(i).dLonWGS84;
				dLat=m_waypoints.get(i).dLatWGS84;
				// Projection shared by all plotting below; y is flipped from the bottom edge so
				// larger latitudes appear higher.
				dScreenX=dMarginX+(dLon-m_dMapOriginX+m_dXOffset)*m_dMapWorldToScreen;
				dScreenY=dMarginY+(dLat-m_dMapOriginY+m_dYOffset)*m_dMapWorldToScreen;
				fScreenX=(float)dScreenX;
				fScreenY=(float)(nHeight-dScreenY);
				// Matches only the marker object appended above, as the comparison is by
				// reference.
				if (m_waypoints.get(i).sName=="***") { // current location marker
					fFigureX=fScreenX-fFigureWidth/2;
					fFigureY=fScreenY-fFigureHeight/2;
					if (bShowArrow) {		
						Matrix mat=new Matrix();
						mat.postRotate(fBearing,bmpHumanFigure.getWidth()/2,bmpHumanFigure.getHeight()/2);
						mat.postTranslate((int)fFigureX, (int)fFigureY);
						canvas.drawBitmap(bmpHumanFigure, mat, paintDarkGrey);
					} else
						canvas.drawBitmap(bmpHumanFigure, fFigureX, fFigureY, paintDarkGrey);
				} else if (bShowWaypoints) {
					fX=fScreenX;
					// The icon's bottom-left corner sits on the point; the label starts at its
					// right edge with its baseline at the icon's vertical middle.
					fY=fScreenY-fWaypointHeight;
					// Determine symbol to plot:
					Bitmap symbol = bmpWaypointIcon;
					String sSymbolName = m_waypoints.get(i).sSymbol;
					// A symbol name must equal a file name exactly, case included; an unmatched
					// name keeps the default icon, while a matched symbol that failed to decode
					// draws no icon but still draws the label.
					if (sSymbolName.length() > 0) {
						int nSymIndex=-1;
						for (int d=0; d < symbolNames.size(); ++d) {
							if (sSymbolName.compareTo(symbolNames.get(d))==0) {
								nSymIndex=d;
								break;
							}
						}
						if (nSymIndex!=-1)
							symbol=bmpSymbolBitmaps[nSymIndex];
					}
					if (symbol != null) {
						canvas.drawBitmap(symbol, fX, fY, paintDarkGrey);
					}
					sWaypoint=m_waypoints.get(i).sName;
					// The "AppendDescToNameOnExport" preference also adds a non-empty description
					// to map labels as "name - desc".
					if (bAppendDescToNameOnExport) {
						sDesc=m_waypoints.get(i).sDesc;
						if (sDesc.length()>0) {
							sWaypoint+=" - "+sDesc;
						}
					}
					canvas.drawText(sWaypoint,fX+fWaypointWidth,fY+fWaypointHeight/2,paintDarkGrey);
				}
			}

			// Draw reference set waypoints:
			if (bShowReferenceSet && bShowWaypoints) {
				for (i=0;i<m_ref_waypoints.size();i++) {
					dLon=m_ref_waypoints.get(i).dLonWGS84;
					dLat=m_ref_waypoints.get(i).dLatWGS84;
					dScreenX=dMarginX+(dLon-m_dMapOriginX+m_dXOffset)*m_dMapWorldToScreen;
					dScreenY=dMarginY+(dLat-m_dMapOriginY+m_dYOffset)*m_dMapWorldToScreen;
					fScreenX=(float)dScreenX;
					fScreenY=(float)(nHeight-dScreenY);
					fX=fScreenX;
					fY=fScreenY-fWaypointHeight;
					// Determine symbol to plot:
					Bitmap symbol = bmpFlag;
					String sSymbolName = m_ref_waypoints.get(i).sSymbol;
					if (sSymbolName.length() > 0) {
						int nSymIndex=-1;
						for (int d=0; d < symbolNames.size(); ++d) {
							if (sSymbolName.compareTo(symbolNames.get(d))==0) {
								nSymIndex=d;
								break;
							}
						}
						if (nSymIndex!=-1)
							symbol=bmpSymbolBitmaps[nSymIndex];
					}
					if (symbol != null) {
						canvas.drawBitmap(symbol, fX, fY, paintDarkGrey);
					}
					sWaypoint=m_ref_waypoints.get(i).sName;
					if (bAppendDescToNameOnExport) {
						sDesc=m_ref_waypoints.get(i).sDesc;
						if (sDesc.length()>0) {
							sWaypoint+=" - "+sDesc;
						}
					}
					canvas.drawText(sWaypoint,fX+fWaypointWidth,fY+fWaypointHeight/2,paintDarkGrey);
				}
			}
				
			if (bShowBreadcrumbs) {
				if (nBreadcrumbsCount>0) {
					fLastScreenX=0.0f;
					fLastScreenY=0.0f;
					boolean bNotFirst=false;
					for (i=0;i<nBreadcrumbsCount;i++) {
						dLon=braLon[i];
						dLat=braLat[i];
						boolean bJoin=braJoin[i];
						dScreenX=dMarginX+(dLon-m_dMapOriginX+m_dXOffset)*m_dMapWorldToScreen;
						dScreenY=dMarginY+(dLat-m_dMapOriginY+m_dYOffset)*m_dMapWorldToScreen;
						fScreenX=(float)dScreenX;
						fScreenY=(float)(nHeight-dScreenY);
						// A segment is drawn only into a point whose join flag is set, so a
						// cleared flag starts a new piece; a previous point landing exactly on
						// screen (0,0) also suppresses the segment.
						if (i>0 && bJoin==true && bNotFirst==true && (fLastScreenX!=0.0f || fLastScreenY!=0.0f))
							canvas.drawLine(fLastScreenX,fLastScreenY,fScreenX,fScreenY,paintTracklogColour);
						fLastScreenX=fScreenX;
						fLastScreenY=fScreenY;
						bNotFirst=true;
					}
				}
				if (bShowReferenceSet) {
					// The reference track is read again here and drawn in blue, only while
					// breadcrumbs are shown.
					tracklogPointList=Database.getAllTracklogPoints(getApplicationContext(), false);
					nRefSetCount=tracklogPointList.size();
					if (nRefSetCount>0) {
						fLastScreenX=0.0f;
						fLastScreenY=0.0f;
						boolean bNotFirst=false;
						for (i=0;i<nRefSetCount;i++) {
							dLon=tracklogPointList.get(i).dLonWGS84;
							dLat=tracklogPointList.get(i).dLatWGS84;
							boolean bJoin=tracklogPointList.get(i).bJoin;
							dScreenX=dMarginX+(dLon-m_dMapOriginX+m_dXOffset)*m_dMapWorldToScreen;
							dScreenY=dMarginY+(dLat-m_dMapOriginY+m_dYOffset)*m_dMapWorldToScreen;
							fScreenX=(float)dScreenX;
							fScreenY=(float)(nHeight-dScreenY);
							if (i>0 && bJoin==true && bNotFirst==true && (fLastScreenX!=0.0f||fLastScreenY!=0.0f))
								canvas.drawLine(fLastScreenX,fLastScreenY,fScreenX,fScreenY,paintBlue);
							fLastScreenX=fScreenX;
							fLastScreenY=fScreenY;
							bNotFirst=true;
						}
					}
				}
			}

			// Draw route:
			int nRouteLength = route_waypoint_indices.size();
			// The route runs through the indices in order in cyan; a closed route repeats its
			// first index, so the last segment returns to the start.
			if (bShowRoute && nRouteLength > 0) {
				int idx;
				boolean bNotFirst = false;
				float fLastX = 0.0f, fLastY = 0.0f;

				for (i = 0; i < nRouteLength; ++i) {
					idx = route_waypoint_indices.get(i);

					dLon = m_waypoints.get(idx).dLonWGS84;
					dLat = m_waypoints.get(idx).dLatWGS84;
					dScreenX = dMarginX + (dLon - m_dMapOriginX + m_dXOffset) * m_dMapWorldToScreen;
					dScreenY = dMarginY + (dLat - m_dMapOriginY + m_dYOffset) * m_dMapWorldToScreen;
					fScreenX = (float)dScreenX;
					fScreenY = (float)(nHeight-dScreenY);
					if (bNotFirst==true && (fLastX != 0.0f || fLastY != 0.0f))
						canvas.drawLine(fLastX, fLastY, fScreenX,fScreenY, paintCyan);
					fLastX = fScreenX;
					fLastY = fScreenY;
					bNotFirst = true;
				}
			}

			// Draw scale:
			double dDistanceMetres;

			// The bar spans the middle half of the width, which equals m_dMapWorldRangeX/2
			// degrees. That span becomes a distance by a per-degree factor times the cosine of a
			// latitude adjusted through atan(tan(lat) × 0.99664719), taken at the middle of the
			// origin box without the pan offset; the non-metric branch multiplies by a further
			// factor before Utility.DistanceString formats it.
			if (bMetric)
				dDistanceMetres=Math.cos(Math.atan(Math.tan((m_dMapOriginY+m_dMapWorldRangeX*dHeight/dWidth/2)*Math.PI/180.0)*0.99664719))*111319.49079327357*(m_dMapWorldRangeX/2);
			else
				dDistanceMetres=Math.cos(Math.atan(Math.tan((m_dMapOriginY+m_dMapWorldRangeX*dHeight/dWidth/2)*Math.PI/180.0)*0.99664719))*111319.49079327357*(m_dMapWorldRangeX/2)*3.2808333333464565;

			String sDistance;
			sDistance=Utility.DistanceString(dDistanceMetres, bMetric, bNautical, false, false, true);
			float fStartX,fStartY,fEndX,fEndY;
			// With height 1600 the margin is 240 and the bar sits at y = 1120 + 240 + 120 = 1480,
			// i.e. 92.5% down; both ends get a 4 px tick upward.
			double dScaleMargin=0.3*dHeight/2.0;
			fStartX=(float)(dWidth*3.0/4.0);
			fStartY=(float)(dHeight*0.7+dScaleMargin+dScaleMargin*2.0/4.0);
			fEndX=(float)(dWidth*1.0/4.0);
			fEndY=fStartY;
			canvas.drawLine(fEndX, fEndY, fStartX, fStartY, paintDarkGrey); // i.e. left, right
			canvas.drawLine(fEndX, fEndY, fEndX, fEndY-4.0f, paintDarkGrey);
			canvas.drawLine(fStartX, fStartY, fStartX, fStartY-4.0f, paintDarkGrey);

			Rect rc=new Rect();
			paintDarkGrey.getTextBounds(sDistance, 0, sDistance.length(), rc);
			float fX1=(fStartX+fEndX)/2.0f;
			// Label is centred under the bar with its baseline 1.5 text heights below it.
			canvas.drawText(sDistance, fX1-rc.width()/2, fStartY+rc.height()*3/2, paintDarkGrey);

			float fArrowSize, fArrowBorder, fArrowHalfWidth;
			float fArrowLineX1, fArrowLineY1, fArrowLineX2, fArrowLineY2, fArrowLineX3, fArrowLineY3;

			// north arrow is sized from the text size
			fArrowSize=nTextSize;
			// Never smaller than 15 px. With the default text size 25: border 12.5, half width
			// 8.33, apex at y 20.8 and base at y 37.5, centred on the scale label's x.
			if (fArrowSize<15.0f)
				fArrowSize=15.0f;

			fArrowBorder=fArrowSize/2;
			fArrowHalfWidth=fArrowSize/3;
			fArrowLineX1=fX1;
			fArrowLineY1=fArrowHalfWidth+fArrowBorder;
			fArrowLineX2=fX1-fArrowHalfWidth;
			fArrowLineY2=fArrowSize+fArrowBorder;
			fArrowLineX3=fX1+fArrowHalfWidth;
			fArrowLineY3=fArrowSize+fArrowBorder;

			canvas.drawLine(fArrowLineX1, fArrowLineY1, fArrowLineX2, fArrowLineY2, paintDarkGrey);
			canvas.drawLine(fArrowLineX1, fArrowLineY1, fArrowLineX3, fArrowLineY3, paintDarkGrey);
			canvas.drawLine(fArrowLineX2, fArrowLineY2, fArrowLineX3, fArrowLineY3, paintDarkGrey);

			// After the three outline strokes, the path fills the triangle black.
			Path path = new Path();
			path.moveTo(fArrowLineX1,fArrowLineY1);
			path.lineTo(fArrowLineX2,fArrowLineY2);
			path.lineTo(fArrowLineX3,fArrowLineY3);
			path.lineTo(fArrowLineX1,fArrowLineY1);
			canvas.drawPath(path,paintBlack);

			Rect rcText;
			String sNorth="N";
			rcText=new Rect();
			paintDarkGrey.getTextBounds(sNorth, 0, sNorth.length(), rcText);
			// The letter sits below the arrow base, shifted left by 5/8 of its width.
			canvas.drawText(sNorth, fArrowLineX1-rcText.width()*5/8, fArrowSize+rcText.height()*3/2+fArrowBorder, paintDarkGrey);
			
			// One-shot request held in "MapPref": the stored centre replaces the offsets, the flag
			// is cleared so later draws leave the map alone, and invalidate repaints because this
			// frame was already drawn with the old offsets.
			SharedPreferences sharedPrefs=getApplicationContext().getSharedPreferences("MapPref", 0);
			boolean bUseMapCentreLocation=sharedPrefs.getBoolean("UseMapCentreLocation",false);
			if (bUseMapCentreLocation) {
				float fMapCentreLat=sharedPrefs.getFloat("MapCentreLat", 0.0f);
				float fMapCentreLon=sharedPrefs.getFloat("MapCentreLon", 0.0f);
				m_dXOffset=dWidth/2/m_dMapWorldToScreen-fMapCentreLon+m_dMapOriginX;
				m_dYOffset=dHeight/2/m_dMapWorldToScreen-fMapCentreLat+m_dMapOriginY;
				invalidate(); // force screen redraw                               
            	// unset the boolean flag:
				SharedPreferences.Editor editor=sharedPrefs.edit();
				editor.putBoolean("UseMapCentreLocation", false);
				editor.commit();
			}
			
			if (bShowGotoLine) {
				paintGOTO=new Paint();
				paintGOTO.setDither(true);
				paintGOTO.setColor(Color.rgb(255,127,39));
				paintGOTO.setStyle(Paint.Style.FILL_AND_STROKE);
				paintGOTO.setStrokeJoin(Paint.Join.ROUND);
				paintGOTO.setStrokeCap(Paint.Cap.ROUND);
				paintGOTO.setStrokeWidth(nThickness*2.0f);
				// Drawn only with a non-empty target name, from the current position read above to
				// the stored target coordinates, using the same projection.
				if (gotoPrefs.getString("TargetWaypoint","").length()>0) {
					fGOTOLatitude=gotoPrefs.getFloat("TargetWaypointLat", 0.0f);
					fGOTOLongitude=gotoPrefs.getFloat("TargetWaypointLon", 0.0f);

					double dMapLon=(fLon-m_dMapOriginX+m_dXOffset)*m_dMapWorldToScreen;
					double dMapLat=nHeight-(fLat-m_dMapOriginY+m_dYOffset)*m_dMapWorldToScreen;
					double dGOTOMapLon=(fGOTOLongitude-m_dMapOriginX+m_dXOffset)*m_dMapWorldToScreen;
					double dGOTOMapLat=nHeight-(fGOTOLatitude-m_dMapOriginY+m_dYOffset)*m_dMapWorldToScreen;

					canvas.drawLine((float)dMapLon,(float)dMapLat,(float)dGOTOMapLon,(float)dGOTOMapLat,paintGOTO);
				}
			}
		}
	}

	/**
	 * Orders files by full path text, ignoring case.
	 */
	class IgnoreFileCaseComparator implements Comparator<File> {
		@Override
		public int compare(File f1,File f2) {
			return f1.toString().compareToIgnoreCase(f2.toString());
		}
	}
}
