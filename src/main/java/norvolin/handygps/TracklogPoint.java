/*
 * A plain mutable holder, filled row by row by Database.getAllTracklogPoints.
 */
package norvolin.handygps;

/**
 * A recorded track log point. bJoin is true when the point is joined to the one before it;
 * false starts a new segment.
 */
public class TracklogPoint {
	public double dLatWGS84;
	public double dLonWGS84;
	public double dAlt;
	public boolean bJoin;
}
