/*
 * Chains two dialogs: a list of three targets, then a Yes/No confirmation. Its handler maps the
 * chosen index to Database deletions and reports the result in a toast.
 */
package norvolin.handygps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class Delete {

	/**
	 * Asks what to delete: the current waypoints, the current track log or the whole reference
	 * set, then asks Yes/No before deleting it.
	 */
	public static void Delete(final Context context, final Activity activity) {
		final String[] items = { "Waypoints", "Track log", "Reference set" };
		new AlertDialog.Builder(activity)
				.setTitle("Delete")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int which) {
						new AlertDialog.Builder(activity)
								.setTitle("Delete")
								.setMessage("Delete " + items[which].toLowerCase() + "?")
								.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Index 2 deletes from both tables with bCurrent false,
										// which is the reference set. Index 0 and index 1 each
										// delete from one table with bCurrent true, because which
										// == 0 or which == 1 is true only for its own choice.
										if (which == 0 || which == 2)
											Database.deleteAllWaypoints(context, which == 0);
										if (which == 1 || which == 2)
											Database.deleteAllTracklogPoints(context, which == 1);
										Toast.makeText(context, items[which] + " deleted", Toast.LENGTH_LONG).show();
									}
								})
								.setNegativeButton("No", null)
								.show();
					}
				})
				.show();
	}
}
