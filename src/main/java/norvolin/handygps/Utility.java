/*
 * Holds two static helpers: one formats a distance in metric, statute or nautical units, and one
 * copies the bundled symbol assets into a folder.
 */
package norvolin.handygps;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class Utility {

	/**
	 * Formats a distance given in metres (bMetric) or in feet: whole metres below 1000, else km;
	 * whole feet below a mile, or a nautical mile when bNautical, else mi or nm.
	 * bSmallUnitsOnly keeps m or ft at any length, bTwoDecimals gives two decimals in place of
	 * one, and bShortUnits writes the short unit names.
	 */
	public static String DistanceString(double dDistance, boolean bMetric, boolean bNautical, boolean bSmallUnitsOnly, boolean bTwoDecimals, boolean bShortUnits) {
		// DecimalFormat follows the default locale, so the separator may be a comma. The
		// large-unit value is rounded to the pattern's decimals.
		DecimalFormat decfmt = new DecimalFormat(bTwoDecimals ? "0.00" : "0.0");
		if (bMetric) {
			// The test uses the unrounded value, so 999.6 m prints as "1000 m" while 1000 m prints
			// as "1.0 km".
			if (bSmallUnitsOnly || dDistance < 1000.0)
				return Math.round(dDistance) + (bShortUnits ? " m" : " metres");
			return decfmt.format(dDistance / 1000.0) + (bShortUnits ? " km" : " kilometres");
		}
		// Feet per statute or nautical mile. 7000 ft gives 7000 / 5280 = 1.33, shown as "1.3 mi",
		// or 7000 / 6076.12 = 1.15, shown as "1.2 nm".
		double dMileFeet = (bNautical) ? 6076.12 : 5280.0;
		if (bSmallUnitsOnly || dDistance < dMileFeet)
			return Math.round(dDistance) + (bShortUnits ? " ft" : " feet");
		if (bNautical)
			return decfmt.format(dDistance / dMileFeet) + (bShortUnits ? " nm" : " nautical miles");
		return decfmt.format(dDistance / dMileFeet) + (bShortUnits ? " mi" : " miles");
	}

	/**
	 * Copies every file of the assets folder Symbols into sDir. A read or write error stops the
	 * copying; the files copied before it stay.
	 */
	public static void CopyDefaultSymbols(Context context, String sDir) {
		AssetManager assets = context.getAssets();
		try {
			for (String sName : assets.list("Symbols")) {
				try (InputStream in = assets.open("Symbols/" + sName);
						OutputStream out = new FileOutputStream(new File(sDir, sName))) {
					byte[] buffer = new byte[4096];
					int nRead;
					// read returns -1 at the end of the stream, which ends the loop, and only the
					// bytes actually read are written.
					while ((nRead = in.read(buffer)) > 0)
						out.write(buffer, 0, nRead);
				}
			}
		} catch (IOException e) {
		}
	}
}
