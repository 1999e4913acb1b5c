/*
 * waypoint and trackpoint turn their arguments into parameterised INSERTs through sql(). sql()
 * opens the app's Database helper for one statement and closes it afterwards. draw() renders a
 * view once and copies the shadow canvas's text and line history into a Drawing.
 * assertOneRedrawLoopAfterPauseAndResume compares the handler callbacks queued before and after a
 * pause and resume.
 */
package norvolin.handygps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

/**
 * Puts rows into the app's database through its own helper, records what a view draws, and
 * checks a screen's periodic redraw.
 */
class TestData {

	/**
	 * Every waypoint gets altitude 10 and time 0; the current flag is stored as 1 or 0.
	 */
	static void waypoint(boolean bCurrent, String sName, String sDesc, String sSymbol, String sForward, double dLat, double dLon) {
		sql("INSERT INTO waypoints (current, name, description, symbol, forward, lat, lon, alt, time) VALUES (?, ?, ?, ?, ?, ?, ?, 10, 0)",
				bCurrent ? 1 : 0, sName, sDesc, sSymbol, sForward, dLat, dLon);
	}

	static void trackpoint(boolean bCurrent, double dLat, double dLon, double dAlt, boolean bJoin) {
		sql("INSERT INTO tracklog (current, lat, lon, alt, joined) VALUES (?, ?, ?, ?, ?)", bCurrent ? 1 : 0, dLat, dLon, dAlt, bJoin ? 1 : 0);
	}

	/**
	 * The args bind to the ? placeholders in order. try-with-resources closes the database after
	 * each statement.
	 */
	static void sql(String sSql, Object... args) {
		try (SQLiteDatabase db = new Database(RuntimeEnvironment.getApplication()).getWritableDatabase()) {
			db.execSQL(sSql, args);
		}
	}

	/** What one draw of a view put on its canvas. */
	static class Drawing {
		ShadowCanvas canvas;
		/**
		 * The shadow bitmap's description lists what was drawn onto it; tests search it with
		 * contains and regexes.
		 */
		String sBitmaps;
		List<String> texts = new ArrayList<String>();
		List<ShadowCanvas.LinePaintHistoryEvent> lines = new ArrayList<ShadowCanvas.LinePaintHistoryEvent>();

		/**
		 * Matching uses the paint's full ARGB value, so the colour must be exactly equal, alpha
		 * included.
		 */
		List<ShadowCanvas.LinePaintHistoryEvent> lines(int nColour) {
			List<ShadowCanvas.LinePaintHistoryEvent> coloured = new ArrayList<ShadowCanvas.LinePaintHistoryEvent>();
			for (ShadowCanvas.LinePaintHistoryEvent line : lines)
				if (line.paint.getColor() == nColour)
					coloured.add(line);
			return coloured;
		}
	}

	static Drawing draw(View view) {
		// The view must already be laid out: a zero width or height makes createBitmap throw
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		Drawing drawing = new Drawing();
		drawing.canvas = shadowOf(canvas);
		drawing.sBitmaps = shadowOf(bitmap).getDescription();
		for (int i = 0; i < drawing.canvas.getTextHistoryCount(); i++)
			drawing.texts.add(drawing.canvas.getDrawnTextEvent(i).text);
		for (int i = 0; i < drawing.canvas.getLinePaintHistoryCount(); i++)
			drawing.lines.add(drawing.canvas.getDrawnLine(i));
		return drawing;
	}

	/** Pauses and resumes the screen: the old redraw is no longer queued, the new one is. */
	static <T extends Activity> void assertOneRedrawLoopAfterPauseAndResume(Class<T> screen, Function<T, Handler> handler, Function<T, Runnable> redraw) {
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		// Read before pausing, so these are the handler and runnable of the first resume.
		Handler oldHandler = handler.apply(controller.get());
		Runnable oldRedraw = redraw.apply(controller.get());
		controller.pause().resume();
		assertFalse(oldHandler.hasCallbacks(oldRedraw));
		// The accessors are applied again here, so any handler or runnable created by resume is
		// the one checked.
		assertTrue(handler.apply(controller.get()).hasCallbacks(redraw.apply(controller.get())));
	}
}
