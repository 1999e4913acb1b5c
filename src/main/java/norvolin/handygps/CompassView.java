/*
 * Draws a compass card from the azimuth, pitch and roll passed to updateData. Each update stores
 * the values and calls invalidate, so onDraw repaints from the fields. onDraw reads the
 * ShowPitchAndRoll and ShowBubble preferences on every pass, so a toggle takes effect at the next
 * redraw and the view keeps no state for it. The dial, its ticks and its letters are drawn under
 * one rotation by the negated azimuth. The top mark, the bearing text, the optional pitch/roll
 * line and the level bubble are drawn without that rotation.
 */
package norvolin.handygps;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.preference.PreferenceManager;
import android.view.View;

public class CompassView extends View
{
	/**
	 * Used only for the horizontal centre; the vertical layout comes from m_nSize alone.
	 */
	private int m_nWidth;
	private int m_nSize;

	private float m_fAzimuth;
	private float m_fPitch;
	private float m_fRoll;

	/**
	 * SensorManager accuracy 0 to 3; any other value is shown as Unknown.
	 */
	public int m_nCompassAccuracy = -1;

	/**
	 * Pitch and roll within this many degrees count as level.
	 */
	static final float LEVEL_TOLERANCE = 2.0f;

	public CompassView(Context context, int nWidth, int nHeight, int nSize)
	{
		super(context);
		m_nWidth = nWidth;
		m_nSize = nSize;
	}

	public void updateAccuracy(int nAccuracy)
	{
		m_nCompassAccuracy = nAccuracy;
		invalidate();
	}

	public void updateData(float fAzimuth, float fPitch, float fRoll)
	{
		m_fAzimuth = fAzimuth;
		m_fPitch = fPitch;
		m_fRoll = fRoll;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
		boolean bShowPitchAndRoll = prefs.getBoolean("ShowPitchAndRoll", false);
		boolean bShowBubble = prefs.getBoolean("ShowBubble", true);

		// All sizes scale from m_nSize. For 500 px the text size is 50, the radius 200 and the
		// centre sits at y 300, which leaves room above the dial for the mark: its tip touches the
		// dial at y 100 and its base is at y 60.
		float fTextSize = m_nSize / 10.0f;
		float fRadius = m_nSize * 0.4f;
		float fCentreX = m_nWidth / 2.0f;
		float fCentreY = m_nSize / 2.0f + fTextSize;

		canvas.drawColor(Color.WHITE);

		Paint paintDial = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintDial.setColor(Color.DKGRAY);
		paintDial.setStyle(Paint.Style.STROKE);
		paintDial.setStrokeWidth(3.0f);

		Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setColor(Color.BLACK);
		paintText.setTextSize(fTextSize);
		paintText.setTextAlign(Paint.Align.CENTER);

		// fixed mark at the top of the dial
		Path mark = new Path();
		mark.moveTo(fCentreX, fCentreY - fRadius);
		mark.lineTo(fCentreX - fTextSize / 3, fCentreY - fRadius - fTextSize * 0.8f);
		mark.lineTo(fCentreX + fTextSize / 3, fCentreY - fRadius - fTextSize * 0.8f);
		mark.close();
		Paint paintMark = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintMark.setColor(Color.BLACK);
		canvas.drawPath(mark, paintMark);

		// the dial turns by minus the azimuth, so that N points to north
		canvas.save();
		canvas.rotate(-m_fAzimuth, fCentreX, fCentreY);
		canvas.drawCircle(fCentreX, fCentreY, fRadius, paintDial);
		for (int nDegrees = 0; nDegrees < 360; nDegrees += 30)
		{
			// Each tick and letter nests its own save/restore inside the azimuth rotation, so the
			// rotations add up and then unwind one level at a time. The outer restore after the
			// letters must match the outer save.
			canvas.save();
			canvas.rotate(nDegrees, fCentreX, fCentreY);
			canvas.drawLine(fCentreX, fCentreY - fRadius, fCentreX, fCentreY - fRadius + fTextSize / 3, paintDial);
			canvas.restore();
		}
		String[] cardinals = { "N", "E", "S", "W" };
		for (int i = 0; i < 4; i++)
		{
			canvas.save();
			canvas.rotate(i * 90, fCentreX, fCentreY);
			// N is drawn red. The colour is set on every pass because the shared paint keeps
			// whatever colour was set last.
			paintText.setColor(i == 0 ? Color.RED : Color.BLACK);
			canvas.drawText(cardinals[i], fCentreX, fCentreY - fRadius + fTextSize * 1.4f, paintText);
			canvas.restore();
		}
		canvas.restore();

		// the azimuth arrives as -180..180, plus the declination in true mode
		int nBearing = ((Math.round(m_fAzimuth) % 360) + 360) % 360;
		// nBearing, just above, folds Java's signed remainder into 0..359: -90 % 360 is -90, plus
		// 360 gives 270, and 370 gives 10.
		paintText.setColor(Color.BLACK);
		// The bearing sits 1.5 text sizes below the dial. The pitch/roll line, at 0.6 of the size,
		// goes one full text size lower.
		float fTextY = fCentreY + fRadius + fTextSize * 1.5f;
		canvas.drawText(nBearing + "\u00B0", fCentreX, fTextY, paintText);

		if (bShowPitchAndRoll)
		{
			paintText.setTextSize(fTextSize * 0.6f);
			// Drawn after the bearing, so it is the sixth text of the drawing.
			canvas.drawText("Pitch " + Math.round(m_fPitch) + "\u00B0  Roll " + Math.round(m_fRoll) + "\u00B0",
					fCentreX, fTextY + fTextSize, paintText);
		}

		if (bShowBubble)
		{
			// a ring at the centre of the dial, the bubble offset by roll (x) and pitch (y) and
			// kept inside the ring
			float fRingRadius = fRadius * 0.3f;
			float fBubbleRadius = fRingRadius * 0.25f;
			float fMaxOffset = fRingRadius - fBubbleRadius;
			// A tilt of 45 degrees on either axis reaches the ring's inner edge. With radius 200
			// the ring is 60, the bubble 15 and the maximum offset 45, so roll 30 and pitch 40
			// give offsets of 30 and 40.
			float fX = m_fRoll / 45.0f * fMaxOffset;
			float fY = m_fPitch / 45.0f * fMaxOffset;
			float fOffset = (float)Math.sqrt(fX * fX + fY * fY);
			// Both axes are scaled by the same factor, so the direction is kept. An offset of 50
			// exceeds 45, so both shrink by 0.9, to 27 and 36.
			if (fOffset > fMaxOffset)
			{
				fX *= fMaxOffset / fOffset;
				fY *= fMaxOffset / fOffset;
			}
			// Drawn after the dial circle and before the bubble, so the ring is the second circle
			// and the bubble the third.
			canvas.drawCircle(fCentreX, fCentreY, fRingRadius, paintDial);

			// Green only when both angles are within LEVEL_TOLERANCE; 2 and -2 still count as
			// level.
			boolean bLevel = Math.abs(m_fPitch) <= LEVEL_TOLERANCE && Math.abs(m_fRoll) <= LEVEL_TOLERANCE;
			Paint paintBubble = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintBubble.setColor(bLevel ? Color.GREEN : Color.RED);
			canvas.drawCircle(fCentreX + fX, fCentreY + fY, fBubbleRadius, paintBubble);
		}
	}
}
