package de.evtevo.jm.g2d;

/**
 * A {@link PointProvider} whose points, lines and their attributes can be changed.
 */
public interface PointManager<F, LF> extends PointProvider<F, LF>, java.io.Serializable {

	/**
	 * Result of removing a point: its ID was unknown, only its type, radius and feature were
	 * removed (it still belongs to a line), or it was removed completely.
	 */
	enum RemoveResult {
		UNKNOWN_ID, ATTRIBUTES_REMOVED, REMOVED_COMPLETELY
	}

	RemoveResult[] EMPTY_REMOVERESULT_ARRAY = new RemoveResult[0];

	/**
	 * Sets all points at once; only allowed while no point is stored.
	 */
	void initialize(int[] ids, int[] xs, int[] ys);

	/**
	 * @return false if the point is already set with the same ID and coordinates
	 */
	boolean setPoint(int id, int x, int y);

	/**
	 * @return the next free point ID, which is marked as used
	 */
	int nextPointId();

	/**
	 * Adds a point with the {@link #nextPointId() next point ID}.
	 *
	 * @return the ID of the new point
	 */
	default int addPoint(int x, int y) {
		int id = nextPointId();
		setPoint(id, x, y);
		return id;
	}

	/**
	 * @param idxy x, y pairs
	 * @return the IDs of the added points
	 */
	int[] addPoints(int[] idxy);

	RemoveResult removePoint(int id);

	RemoveResult[] removePoints(int... ids);

	/**
	 * Sets the type unless the point has another one (other than 0 or the line-point type).
	 *
	 * @return false if another type is kept
	 */
	boolean addPointType(int id, int type);

	/**
	 * Type 0 removes the type.
	 */
	void setPointType(int id, int type);

	/**
	 * @return false if another radius is kept
	 */
	boolean addPointRadius(int id, int radius);

	/**
	 * Radius 0 removes the radius.
	 */
	void setPointRadius(int id, int radius);

	/**
	 * @return false if another feature is kept
	 */
	boolean addPointFeature(int id, F feature);

	/**
	 * A null feature removes the feature.
	 */
	void setPointFeature(int id, F feature);

	/**
	 * @return false if the line is already set with the same ID
	 */
	boolean setLine(int id, int... pointIds);

	/**
	 * @return the next free line ID, which is marked as used
	 */
	int nextLineId();

	/**
	 * @return false if another feature is kept
	 */
	boolean addLineFeature(int id, LF feature);

	/**
	 * A null feature removes the feature.
	 */
	void setLineFeature(int id, LF feature);

	/**
	 * @return the number of points removed with the line
	 */
	int removeLine(int id);

	void clearLines();

	void clear();
}
