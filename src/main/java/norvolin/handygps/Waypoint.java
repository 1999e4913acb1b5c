/*
 * A plain mutable holder, filled by Database.getAllWaypoints and written out by Export. The
 * strings start empty, matching the table's NOT NULL DEFAULT '' columns.
 */
package norvolin.handygps;

/**
 * A stored waypoint. sForward names the next waypoint of a route, and sSymbol is the file name
 * of a symbol in the Symbols folder.
 */
public class Waypoint {
	public String sName = "";
	public String sDesc = "";
	public String sSymbol = "";
	public String sForward = "";
	public double dLatWGS84;
	public double dLonWGS84;
	public double dAlt;
	public long nTime;
}
