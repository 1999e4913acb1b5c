/*
 * Writes waypoints to a GPX file by hand through a UTF-8 Writer, escaping text with XmlText, and
 * reports the outcome in toasts. The list comes either from the caller or from the current set in
 * Database. Only position, elevation, name, description and symbol are written.
 */
package norvolin.handygps;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

public class Export {

	/**
	 * Writes the waypoints (null: all current waypoints) as GPX 1.1 into Export/ under the app's
	 * external files folder, as sFileName ("": Waypoints.gpx).
	 */
	public static void ExportWaypoints(Context context, Activity activity, ArrayList<Waypoint> waypoints, String sFileName) {
		if (waypoints == null)
			waypoints = Database.getAllWaypoints(context, true);
		if (waypoints.size() == 0) {
			Toast.makeText(context, "No waypoints to export", Toast.LENGTH_LONG).show();
			return;
		}
		if (sFileName.length() == 0)
			sFileName = "Waypoints.gpx";
		// When set, the exported name becomes "name - description", and desc is still written
		// separately.
		boolean bAppendDescToNameOnExport = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("AppendDescToNameOnExport", false);

		File dir = new File(context.getExternalFilesDir(null), "Export");
		dir.mkdirs();
		// Creates Export if it is absent; an existing file with the same name is overwritten.
		File file = new File(dir, sFileName);
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			out.write("<gpx version=\"1.1\" creator=\"Handy GPS\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
			for (Waypoint wpt : waypoints) {
				String sName = wpt.sName;
				if (bAppendDescToNameOnExport && wpt.sDesc.length() > 0)
					sName += " - " + wpt.sDesc;
				// Locale.US keeps a point as the decimal separator whatever the device locale, as
				// XML numbers need; 47.0 prints as 47.0000000.
				out.write(String.format(Locale.US, "<wpt lat=\"%.7f\" lon=\"%.7f\">\n<ele>%.1f</ele>\n", wpt.dLatWGS84, wpt.dLonWGS84, wpt.dAlt));
				out.write("<name>" + XmlText(sName) + "</name>\n");
				if (wpt.sDesc.length() > 0)
					out.write("<desc>" + XmlText(wpt.sDesc) + "</desc>\n");
				if (wpt.sSymbol.length() > 0)
					out.write("<sym>" + XmlText(wpt.sSymbol) + "</sym>\n");
				out.write("</wpt>\n");
			}
			out.write("</gpx>\n");
		} catch (IOException e) {
			// On failure only this toast shows, and the count toast below is skipped.
			Toast.makeText(context, "Export failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(context, waypoints.size() + " waypoints exported to " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
	}

	static String XmlText(String s) {
		// & is replaced first, so the ampersands of the entities added later are not escaped
		// again: "A&B<C" becomes "A&amp;B&lt;C".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
