/*
 * Stores 2D integer points by ID, with optional type, radius and feature attributes, plus lines
 * that are ordered lists of point IDs with an optional line feature. Coordinates are indexed per
 * axis: mapX and mapY map a coordinate used by a single point to that point's ID, and multiX and
 * multiY map a coordinate shared by several points to a sorted ID array. initialize, setPoint and
 * removePoint keep each coordinate value in just one of the two maps and move it between them as
 * the count changes. findPoint and both findPoints methods intersect the X and Y candidates, then
 * filter and order them. linePointIdRanges records which point IDs belong to any line; it decides
 * whether removePoint deletes a point or only strips its attributes, and removeLine deletes line
 * points that nothing else keeps.
 */
package de.evtevo.jm.g2d;

import de.evtevo.jm.common.util.ArrayUtil;
import de.evtevo.jm.common.util.IntKeyIntMap;
import de.evtevo.jm.common.util.IntKeyMap;
import de.evtevo.jm.common.util.IntRanges;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;

/**
 * F is the point feature type and LF the line feature type; their Class objects are kept so that
 * the feature maps can be created for those element types.
 */
public class ArrayPointManager<F, LF> implements PointManager<F, LF> {

	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1803L;
	@SuppressWarnings("unused")
	private static final Class<ArrayPointManager> CL = ArrayPointManager.class;
	@SuppressWarnings("unused")
	private static final String CN = CL.getSimpleName();

	/**
	 * Evaluates to 8: the smallest start capacity of the maps; the constructor raises any smaller
	 * blockSize to it.
	 */
	public static final int MIN_BLOCKSIZE = Math.max(8, 8);

	/**
	 * Point IDs that occur in at least one line, held as ranges; null until the first setLine.
	 * removePoint only strips attributes from a point inside these ranges and keeps its
	 * coordinates.
	 */
	private IntRanges linePointIdRanges;
	/**
	 * Feature per point ID, created on the first non-null setPointFeature.
	 */
	private IntKeyMap<F> mapFeature;
	/**
	 * Feature per line ID, created on the first non-null setLineFeature.
	 */
	private IntKeyMap<LF> mapLineFeature;
	/**
	 * Index 0 keeps the caller's order for linePoint; index 1 is a sorted copy so removeLine and
	 * findLinesOf can use binarySearch.
	 */
	private IntKeyMap<int[][]> mapLines; // key = line ID / value = points / sorted points 
	/**
	 * Radius per point ID; a missing key reads as radius 0, which is never stored.
	 */
	private IntKeyIntMap mapRadius;
	/**
	 * Type per point ID; a missing key reads as type 0, which setPointType never stores.
	 */
	private IntKeyIntMap mapType;
	/**
	 * Sorted point IDs for each x value held by two or more points; null until the first shared x.
	 * A key here is never also a key in mapX.
	 */
	private IntKeyMap<int[]> multiX;
	private IntKeyMap<int[]> multiY;
	/**
	 * Element type for mapFeature.
	 */
	private final Class<F> featureType;
	/**
	 * Element type for mapLineFeature.
	 */
	private final Class<LF> lineFeatureType;
	/**
	 * Type given to points of lines; with 0, setLine marks nothing and removePoint always drops a
	 * point's type.
	 */
	private final int typeLinepoint;
	/**
	 * ID of the single point at each x value; get returning Integer.MIN_VALUE is read by the code
	 * as "no single point here".
	 */
	private IntKeyIntMap mapX;
	private IntKeyIntMap mapY;
	/**
	 * Coordinates {x, y} per point ID; its keys decide whether a point ID is known to the
	 * attribute methods.
	 */
	private IntKeyMap<int[]> mapPoints;
	/**
	 * IDs handed out or set, for nextPointId; null when ID tracking is switched off.
	 */
	private final IntRanges usedPointIdRanges;
	private final IntRanges usedLineIdRanges;

	//--- public constructors --------------------------------------------

	/**
	 * Constructor using a default start size of min-blocksize of
	 * {@link #MIN_BLOCKSIZE} ({@value #MIN_BLOCKSIZE}).
	 * <br> ID will be auto-generated (don't use the {@link #setPoint(int, int, int)}, instead use
	 * {@link #addPoint(int, int)}).
	 *
	 * @param featureType Non-null class of the {@code Feature} object
	 */
	public ArrayPointManager(Class<F> featureType, Class<LF> lineFeatureType) {
		// Passes 0 as the line-point type, so lines leave point types untouched.
		this(featureType, lineFeatureType, 0, MIN_BLOCKSIZE, true);
	}

	/**
	 * Constructor using a default start size of min-blocksize of
	 * {@link #MIN_BLOCKSIZE} ({@value #MIN_BLOCKSIZE}).
	 * <br> ID will be auto-generated (don't use the {@link #setPoint(int, int, int)}, instead use
	 * {@link #addPoint(int, int)}).
	 *
	 * @param featureType   Non-null class of the {@code Feature} object
	 * @param typeLinepoint type for all points in lines, this type could not be added or deleted manually
	 */
	public ArrayPointManager(Class<F> featureType, Class<LF> lineFeatureType, int typeLinepoint) {
		this(featureType, lineFeatureType, typeLinepoint, MIN_BLOCKSIZE, true);
	}

	/**
	 * Constructor using a given start size.
	 * <br> ID will be auto-generated (don't use the {@link #setPoint(int, int, int)}, instead use
	 * {@link #addPoint(int, int)}).
	 *
	 * @param featureType   Non-null class of the {@code Feature} object
	 * @param typeLinepoint type for all points in lines, this type could not be added or deleted manually
	 */
	public ArrayPointManager(Class<F> featureType, Class<LF> lineFeatureType, int typeLinepoint, int blockSize) {
		this(featureType, lineFeatureType, typeLinepoint, blockSize, true);
	}

	/**
	 * Constructor using a given start size.
	 * <br> If {@code usePointAndLineIds} is set, IDs will be auto-generated (don't use the
	 * {@link #setPoint(int, int, int)}, instead use {@link #addPoint(int, int)}).
	 *
	 * @param featureType        Non-null class of the {@code Feature} object
	 * @param typeLinepoint      type for all points in lines, this type could not be added or deleted manually
	 * @param usePointAndLineIds whether point and line IDs are tracked for auto-generation
	 */
	protected ArrayPointManager(Class<F> featureType, Class<LF> lineFeatureType, int typeLinepoint, int blockSize, boolean usePointAndLineIds) {
		if (featureType == null) {
			throw new NullPointerException("feature-tye");
		}
		if (lineFeatureType == null) {
			throw new NullPointerException("line-feature-tye");
		}
		this.featureType = featureType;
		this.lineFeatureType = lineFeatureType;
		this.typeLinepoint = typeLinepoint;
		// Example: a blockSize of 4 becomes 8, and 100 stays 100.
		int blocksize = Math.max(MIN_BLOCKSIZE, blockSize);
		mapX = new IntKeyIntMap(blocksize);
		mapY = new IntKeyIntMap(blocksize);
		mapPoints = new IntKeyMap(int[].class);
		// Without these ranges, nextPointId and nextLineId throw; only this protected constructor
		// can switch them off.
		if (usePointAndLineIds) {
			usedPointIdRanges = new IntRanges();
			usedLineIdRanges = new IntRanges();
		} else {
			usedPointIdRanges = null;
			usedLineIdRanges = null;
		}
	}

	//--- points --------------------------------------------

	@Override
	public void initialize(int[] ids, int[] xs, int[] ys) {
		// Only valid on an empty manager, as the axis maps are filled in one step from the given
		// arrays.
		if (mapPoints.size() > 0) {
			throw new IllegalStateException(this + "already initialized / in use");
		}
		int numberPoints = ids.length;
		if ((xs.length != numberPoints) || (ys.length != numberPoints)) {
			throw new IllegalArgumentException("arrays differs in count: ids - xs - ys = " + numberPoints + " - " + xs.length + " - " + ys.length);
		}
		// Builds an int[numberPoints][2] array, one {x, y} row per ID.
		int[][] points = (int[][]) Array.newInstance(int.class, numberPoints, 2);
		for (int i = 0; i < numberPoints; i++) {
			points[i][0] = xs[i];
			points[i][1] = ys[i];
		}
		mapPoints.initialize(ids, points);
		// Each ID is added as its own one-element range.
		if (usedPointIdRanges != null) {
			for (int id : ids) {
				usedPointIdRanges.addRange(id, id);
			}
		}
		// The result is used as a sorted list of x values that need a group in multiX (it is
		// searched with binarySearch); an empty result means every x is unique and can go straight
		// into mapX.
		int[] result = ArrayUtil.checkUniqueEntries(xs);
		if (result.length > 0) {
			if (multiX == null) {
				multiX = new IntKeyMap(int[].class, MIN_BLOCKSIZE);
			}
			int[] xsTmp = new int[numberPoints];
			int[] idsTmp = new int[numberPoints];
			int countTmp = 0;
			for (int i = 0; i < numberPoints; i++) {
				int x = xs[i];
				if (Arrays.binarySearch(result, x) < 0) {
					xsTmp[countTmp] = x;
					idsTmp[countTmp++] = ids[i];
				} else {
					// Appending and re-sorting keeps each group sorted. Example: ids 7 then 3 at x
					// 5 give {7}, then {3, 7}.
					int[] idTmp = multiX.get(x);
					if (idTmp == null) {
						idTmp = new int[]{ids[i]};
					} else {
						int xNewSize = idTmp.length + 1;
						idTmp = Arrays.copyOf(idTmp, xNewSize);
						idTmp[xNewSize - 1] = ids[i];
						Arrays.sort(idTmp);
					}
					multiX.add(x, idTmp);
				}
			}
			// Only the singly used x values reach mapX; shared ones live in multiX alone.
			mapX.initialize(Arrays.copyOf(xsTmp, countTmp), Arrays.copyOf(idsTmp, countTmp));
		} else {
			mapX.initialize(xs, ids);
		}
		// Same split for the y axis, with the same sorted-group rule.
		result = ArrayUtil.checkUniqueEntries(ys);
		if (result.length > 0) {
			if (multiY == null) {
				multiY = new IntKeyMap(int[].class, MIN_BLOCKSIZE);
			}
			int[] ysTmp = new int[numberPoints];
			int[] idsTmp = new int[numberPoints];
			int countTmp = 0;
			for (int i = 0; i < numberPoints; i++) {
				int y = ys[i];
				if (Arrays.binarySearch(result, y) < 0) {
					ysTmp[countTmp] = y;
					idsTmp[countTmp++] = ids[i];
				} else {
					int[] idTmp = multiY.get(y);
					if (idTmp == null) {
						idTmp = new int[]{ids[i]};
					} else {
						int yNewSize = idTmp.length + 1;
						idTmp = Arrays.copyOf(idTmp, yNewSize);
						idTmp[yNewSize - 1] = ids[i];
						Arrays.sort(idTmp);
					}
					multiY.add(y, idTmp);
				}
			}
			mapY.initialize(Arrays.copyOf(ysTmp, countTmp), Arrays.copyOf(idsTmp, countTmp));
		} else {
			mapY.initialize(ys, ids);
		}
	}

	@Override
	public boolean setPoint(int id, int x, int y) {
		// Setting an ID again with the same coordinates is a no-op returning false; other
		// coordinates throw.
		int[] xy = mapPoints.get(id);
		if (xy != null) {
			if ((xy[0] != x) || (xy[1] != y)) {
				throw new IllegalStateException("for ID " + id + " a point with different x and/or y (" + xy[0] + ", " + xy[1] + " != " + x + ", " + y + ") already set");
			}
			return false;
		} else {
			// No two IDs may share both coordinates, which lets findPoint return a single ID.
			int idTmp = findPoint(x, y);
			if (idTmp != Integer.MIN_VALUE) {
				throw new IllegalStateException("for x, y = " + x + ", " + y + " is another point with ID " + idTmp + " ( != " + id + ") already set");
			}
		}
		mapPoints.add(id, new int[]{x, y});
		boolean didIt = false;
		int[] idTmp;
		// x is already shared: append the ID and re-sort the group.
		if ((multiX != null) && ((idTmp = multiX.get(x)) != null)) {
			int newIdTmpSize = idTmp.length + 1;
			idTmp = Arrays.copyOf(idTmp, newIdTmpSize);
			idTmp[newIdTmpSize - 1] = id;
			Arrays.sort(idTmp);
			multiX.add(x, idTmp);
			didIt = true;
		}
		// Example: x 5 held by ID 4 in mapX, new ID 2: the mapX entry is removed and multiX gets 5
		// -> {2, 4}.
		if (!didIt) {
			int idPixel = mapX.get(x);
			if (idPixel == Integer.MIN_VALUE) {
				mapX.add(x, id);
			} else {
				mapX.remove(x);
				if (multiX == null) {
					multiX = new IntKeyMap(int[].class);
				}
				idTmp = new int[]{idPixel, id};
				Arrays.sort(idTmp);
				multiX.add(x, idTmp);
			}
		}
		// The y axis follows the same three cases: group exists, single becomes a pair, or new
		// single.
		didIt = false;
		if ((multiY != null) && ((idTmp = multiY.get(y)) != null)) {
			int newIdTmpSize = idTmp.length + 1;
			idTmp = Arrays.copyOf(idTmp, newIdTmpSize);
			idTmp[newIdTmpSize - 1] = id;
			Arrays.sort(idTmp);
			multiY.add(y, idTmp);
			didIt = true;
		}
		if (!didIt) {
			int idPixel = mapY.get(y);
			if (idPixel == Integer.MIN_VALUE) {
				mapY.add(y, id);
			} else {
				mapY.remove(y);
				if (multiY == null) {
					multiY = new IntKeyMap(int[].class, MIN_BLOCKSIZE);
				}
				idTmp = new int[]{idPixel, id};
				Arrays.sort(idTmp);
				multiY.add(y, idTmp);
			}
		}
		return true;
	}

	@Override
	public int nextPointId() {
		// The ID comes from the used point ranges, asked for the next ID above 0.
		if (usedPointIdRanges == null) {
			throw new UnsupportedOperationException("auto-generation of point ID is not supported: use setPoint(...) instead of addPoint(...)");
		}
		return usedPointIdRanges.addNextAbove(0);
	}

	@Override
	public int[] addPoints(int[] idxy) {
		if (idxy == null) {
			return ArrayUtil.EMPTY_INT_ARRAY;
		}
		int numberParams = idxy.length;
		if (numberParams == 0) {
			return ArrayUtil.EMPTY_INT_ARRAY;
		}
		// Values come as x, y pairs, so the length must be even.
		if ((numberParams & 1) == 1) {
			throw new IllegalArgumentException("coordinates length is " + numberParams + " (not even)");
		}
		int numberPoints = numberParams >> 1;
		int[] ret = new int[numberPoints];
		int idx = 0;
		for (int i = 0; i < numberPoints; i++) {
			// Java evaluates arguments left to right, so the first index read is x and the second
			// y. Example: {3, 4, 5, 6} adds (3, 4) and (5, 6) and returns both IDs in that order.
			ret[i] = addPoint(idxy[idx++], idxy[idx++]);
		}
		return ret;
	}

	@Override
	public RemoveResult removePoint(int id) {
		int[] xy = mapPoints.get(id);
		if (xy == null) {
			return RemoveResult.UNKNOWN_ID;
		}
		// A point used by a line keeps its coordinates and loses only its extra attributes; that
		// case returns ATTRIBUTES_REMOVED.
		boolean canBeRemoveCompletely = ((linePointIdRanges == null) || linePointIdRanges.isOutside(id));
		RemoveResult ret = RemoveResult.ATTRIBUTES_REMOVED;
		if ((mapType != null) && mapType.contains(id)) {
			// A kept line point with another type falls back to the line-point type instead of
			// losing its type.
			if (canBeRemoveCompletely || (typeLinepoint == 0)) {
				mapType.remove(id);
			} else if (mapType.get(id) != typeLinepoint) {
				mapType.add(id, typeLinepoint); // reset to general linepoint-type
			}
		}
		// Radius and feature are dropped in both cases.
		if ((mapRadius != null) && mapRadius.contains(id)) {
			mapRadius.remove(id);
		}
		if ((mapFeature != null) && mapFeature.contains(id)) {
			mapFeature.remove(id);
		}
		if (canBeRemoveCompletely) {
			mapPoints.remove(id);
			boolean didIt = false;
			int x = xy[0], y;
			int[] idTmp;
			// Example: group {4, 7, 9} at x, remove 7: pos 1, the shift gives {4, 9, 9} and the
			// copy {4, 9}. With a pair {4, 7}, ID 4 moves back to mapX and the group is deleted.
			if ((multiX != null) && ((idTmp = multiX.get(x)) != null)) {
				int pos = Arrays.binarySearch(idTmp, id);
				if (pos >= 0) {
					int idTmpLength = idTmp.length - 1;
					if (idTmpLength == 1) {
						mapX.add(x, (pos == 0 ? idTmp[1] : idTmp[0]));
						multiX.remove(x);
					} else {
						if (pos < idTmpLength) {
							System.arraycopy(idTmp, pos + 1, idTmp, pos, idTmpLength - pos);
						}
						multiX.add(x, Arrays.copyOf(idTmp, idTmpLength));
					}
					didIt = true;
				}
			}
			// Not in a group, so x was held by this ID alone in mapX.
			if (!didIt) {
				mapX.remove(x);
			}
			didIt = false;
			y = xy[1];
			if (multiY != null) {
				idTmp = multiY.get(y);
				if (idTmp != null) {
					int pos = Arrays.binarySearch(idTmp, id);
					if (pos >= 0) {
						int idTmpLength = idTmp.length - 1;
						if (idTmpLength == 1) {
							mapY.add(y, (pos == 0 ? idTmp[1] : idTmp[0]));
							multiY.remove(y);
						} else {
							if (pos < idTmpLength) {
								System.arraycopy(idTmp, pos + 1, idTmp, pos, idTmpLength - pos);
							}
							multiY.add(y, Arrays.copyOf(idTmp, idTmpLength));
						}
						didIt = true;
					}
				}
			}
			if (!didIt) {
				mapY.remove(y);
			}
			// Frees the ID for later auto-generation.
			if (usedPointIdRanges != null) {
				usedPointIdRanges.removeRange(id, id);
			}
			ret = RemoveResult.REMOVED_COMPLETELY;
		}
		return ret;
	}

	@Override
	public RemoveResult[] removePoints(int... ids) {
		// A null array gives an empty result; otherwise each result sits at the index of its ID.
		if (ids == null) {
			return EMPTY_REMOVERESULT_ARRAY;
		}
		RemoveResult[] ret = new RemoveResult[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ret[i] = removePoint(ids[i]);
		}
		return ret;
	}

	@Override
	public int findPoint(int x, int y) {
		// The intersection at the end needs both group maps, so it is only tried when the cases
		// below set this flag while both exist.
		boolean doGeneralAnalyse = ((multiX == null) || (multiY == null));

		// Each axis yields the single ID for that coordinate or Integer.MIN_VALUE when the
		// coordinate has none or is shared.
		int xInterseciton = mapX.get(x);
		int yInterseciton = mapY.get(y);
		if (xInterseciton == Integer.MIN_VALUE) {
			if (yInterseciton == Integer.MIN_VALUE) {
				// both outside
				doGeneralAnalyse = true;
			} else {
				// only y inside
				int[] idInterseciton;
				// y points to one ID, x is shared: that ID is the match if it is in x's group.
				if ((multiX != null) && (idInterseciton = multiX.get(x)) != null) {
					if (Arrays.binarySearch(idInterseciton, yInterseciton) >= 0) {
						return yInterseciton;
					}
				}
			}
		} else if ((yInterseciton == Integer.MIN_VALUE) && (multiY != null)) {
			// only x inside
			int[] idInterseciton;
			// x points to one ID, y is shared: that ID is the match if it is in y's group.
			if ((multiY != null) && (idInterseciton = multiY.get(y)) != null) {
				if (Arrays.binarySearch(idInterseciton, xInterseciton) >= 0) {
					return xInterseciton;
				}
			}
		} else if (xInterseciton == yInterseciton) {
			// X == Y == ID
			return xInterseciton;
		}
		// Reached with the flag set when both axes are shared: the IDs in both groups give the
		// point.
		if (doGeneralAnalyse) {
			if (((multiX != null)) && (multiY != null)) {
				// multiple are in use
				int[] ids = ArrayUtil.intersectionOf(multiX.get(x), multiY.get(y));
				if (ids.length == 1) {
					return ids[0];
				}
			}
		}
		// Integer.MIN_VALUE is the not-found result, the same value setPoint checks for.
		return Integer.MIN_VALUE;
	}

	@Override
	public int[] findPoints(int x, int y, int distance) {
		int[] ids;
		int[] idsAdd;
		// Single IDs whose coordinate lies within distance on each axis; the groups of shared
		// coordinates are appended below.
		int[] idsX = mapX.rangeFor(x, distance);
		int[] idsY = mapY.rangeFor(y, distance);
		if (multiX != null) {
			int[][] idsXMulti = multiX.rangeFor(x, distance);
			int anzIds = 0;
			for (int[] ids2 : idsXMulti) {
				anzIds += ids2.length;
			}
			if (anzIds > 0) {
				idsAdd = new int[idsX.length + anzIds];
				anzIds = 0;
				// Copies the single IDs first; the group IDs follow from index idsX.length.
				for (int pos = 0; pos < idsX.length; pos++) {
					idsAdd[pos + anzIds] = idsX[pos];
				}
				anzIds = idsX.length;
				for (int[] ids2 : idsXMulti) {
					for (int id : ids2) {
						idsAdd[anzIds++] = id;
					}
				}
				idsX = idsAdd;
			}
		}
		if (multiY != null) {
			int[][] idsYMulti = multiY.rangeFor(y, distance);
			int anzIds = 0;
			for (int[] ids2 : idsYMulti) {
				anzIds += ids2.length;
			}
			if (anzIds > 0) {
				idsAdd = new int[idsY.length + anzIds];
				anzIds = 0;
				for (int pos = 0; pos < idsY.length; pos++) {
					idsAdd[pos + anzIds] = idsY[pos];
				}
				anzIds = idsY.length;
				for (int[] ids2 : idsYMulti) {
					for (int id : ids2) {
						idsAdd[anzIds++] = id;
					}
				}
				idsY = idsAdd;
			}
		}
		// Only IDs near on both axes remain, i.e. inside the square around (x, y).
		ids = ArrayUtil.intersectionOf(idsX, idsY);
		int anzIds = ids.length;
		if (anzIds == 0) {
			return ids;
		}
		double[] dists = new double[anzIds];
		int maxMapPosition = anzIds - 1;
		double dist;
		int position = 0;
		// Out-of-range IDs are overwritten by the last live one and position is not advanced, so
		// the moved ID is checked next.
		while (position <= maxMapPosition) {
			int[] xy = mapPoints.get(ids[position]);
			int dx = x - xy[0];
			int dy = y - xy[1];
			// Exact Euclidean check, because the rangeFor candidates cover a square. Example: dx 3
			// and dy 4 give 5, which is kept for distance 5. The squares are taken as double, as
			// they overflow int from dx 46341 on.
			dist = Math.sqrt(((double) dx * dx) + ((double) dy * dy));
			if (dist > distance) {
				ids[position] = ids[maxMapPosition];
				maxMapPosition--;
			} else {
				dists[position] = dist;
				position++;
			}
		}
		anzIds = maxMapPosition + 1;
		if (anzIds == 0) {
			return ArrayUtil.EMPTY_INT_ARRAY;
		}
		ids = Arrays.copyOf(ids, anzIds);
		dists = Arrays.copyOf(dists, anzIds);
		int[] ret = new int[anzIds];
		// Places each ID at the rank of its distance in a sorted copy, nearest first.
		double[] distsSorted = dists.clone();
		Arrays.sort(distsSorted);
		for (int mapPosition = 0; mapPosition < anzIds; mapPosition++) {
			int newPos = Arrays.binarySearch(distsSorted, dists[mapPosition]);
			// start at the first of equal distances, so that they fill consecutive slots
			while ((newPos > 0) && (distsSorted[newPos - 1] == dists[mapPosition])) {
				newPos--;
			}
			// A slot is taken when non-zero; the next free slot follows. Example: distances {5, 2,
			// 5} for ids {a, b, c}: b goes to 0, a to 1, c finds 1 taken and goes to 2.
			if (ret[newPos] != 0) {
				while (ret[++newPos] != 0) ;
			}
			ret[newPos] = ids[mapPosition];
		}
		return ret;
	}

	@Override
	public int[] findPoints(int x1, int y1, int x2, int y2) {
		// Turns the rectangle into a center and half-size per axis. Example: x1 2, x2 7: dx 5,
		// correction 1, distanceX 3, center 5, so the search spans 2..8 and xMax 7 cuts off 8. For
		// 2 and 6: distanceX 2, center 4, span 2..6 exact.
		int dx = Math.abs(x1 - x2);
		int xCorrection = dx & 1;
		int distanceX = (dx >> 1) + xCorrection;
		int xCenter = Math.min(x1, x2) + distanceX;
		int xMax = xCenter + distanceX - xCorrection;
		int dy = Math.abs(y1 - y2);
		int yCorrection = dy & 1;
		int distanceY = (dy >> 1) + yCorrection;
		int yCenter = Math.min(y1, y2) + distanceY;
		int yMax = yCenter + distanceY - yCorrection;
		int[] ids;
		int[] idsAdd;
		// Candidates from single and shared coordinates are merged exactly as in the distance
		// search.
		int[] idsX = mapX.rangeFor(xCenter, distanceX);
		int[] idsY = mapY.rangeFor(yCenter, distanceY);
		if (multiX != null) {
			int[][] idsXMulti = multiX.rangeFor(xCenter, distanceX);
			int anzIds = 0;
			for (int[] ids2 : idsXMulti) {
				anzIds += ids2.length;
			}
			if (anzIds > 0) {
				idsAdd = new int[idsX.length + anzIds];
				anzIds = 0;
				for (int pos = 0; pos < idsX.length; pos++) {
					idsAdd[pos + anzIds] = idsX[pos];
				}
				anzIds = idsX.length;
				for (int[] ids2 : idsXMulti) {
					for (int id : ids2) {
						idsAdd[anzIds++] = id;
					}
				}
				idsX = idsAdd;
			}
		}
		if (multiY != null) {
			int[][] idsYMulti = multiY.rangeFor(yCenter, distanceY);
			int anzIds = 0;
			for (int[] ids2 : idsYMulti) {
				anzIds += ids2.length;
			}
			if (anzIds > 0) {
				idsAdd = new int[idsY.length + anzIds];
				anzIds = 0;
				for (int pos = 0; pos < idsY.length; pos++) {
					idsAdd[pos + anzIds] = idsY[pos];
				}
				anzIds = idsY.length;
				for (int[] ids2 : idsYMulti) {
					for (int id : ids2) {
						idsAdd[anzIds++] = id;
					}
				}
				idsY = idsAdd;
			}
		}
		ids = ArrayUtil.intersectionOf(idsX, idsY);
		int anzIds = ids.length;
		if (anzIds == 0) {
			return ids;
		}
		int maxMapPosition = anzIds - 1;
		int id;
		int[][] xyid = new int[anzIds][];
		int[] xy;
		int position = 0;
		while (position <= maxMapPosition) {
			id = ids[position];
			xy = mapPoints.get(id);
			// Only an odd extent widens the span, and only on the upper side, since center -
			// distance is the lower corner.
			if (((xCorrection == 1) && (xy[0] > xMax)) || ((yCorrection == 1) && (xy[1] > yMax))) {
				ids[position] = ids[maxMapPosition];
				maxMapPosition--;
			} else {
				xyid[position] = new int[]{id, xy[0], xy[1]};
				position++;
			}
		}
		anzIds = maxMapPosition + 1;
		if (anzIds == 0) {
			return ArrayUtil.EMPTY_INT_ARRAY;
		}
		xyid = Arrays.copyOf(xyid, anzIds);
		// Result order is by x, then by y.
		Arrays.sort(xyid, new Comparator<int[]>() {

			@Override
			public int compare(int[] o1, int[] o2) {
				int ret = Integer.compare(o1[1], o2[1]);
				if (ret == 0) {
					ret = Integer.compare(o1[2], o2[2]);
				}
				return ret;
			}
		});
		ids = new int[anzIds];
		for (int mapPosition = 0; mapPosition < anzIds; mapPosition++) {
			ids[mapPosition] = xyid[mapPosition][0];
		}
		return ids;
	}

	//--- point-types, -radiuses, -features --------------------------------------------

	@Override
	public boolean addPointType(int id, int type) {
		// Without a type map every point has type 0, so the type can be set directly.
		if (mapType == null) {
			setPointType(id, type);
			return true;
		}
		int oldType = pointType(id);
		if (oldType == type) {
			return true;
		}
		// A type set by hand is never overwritten; type 0 or the line-point type may be replaced.
		if ((oldType != 0) && (oldType != typeLinepoint)) {
			return false;
		}
		setPointType(id, type);
		return true;
	}

	@Override
	public void setPointType(int id, int type) {
		if (!mapPoints.contains(id)) {
			throw new IllegalArgumentException("unknown id " + id);
		}
		// Type 0 is stored as absence, which pointType reads back as 0.
		if (type == 0) {
			if ((mapType != null) && mapType.contains(id)) {
				mapType.remove(id);
			}
		} else {
			if (mapType == null) {
				mapType = new IntKeyIntMap(MIN_BLOCKSIZE);
			}
			mapType.add(id, type);
		}
	}

	@Override
	public boolean addPointRadius(int id, int radius) {
		if (mapRadius == null) {
			setPointRadius(id, radius);
			return true;
		}
		int oldRadius = pointRadius(id);
		if (oldRadius == radius) {
			return true;
		}
		// A radius only goes on a point with none; an equal radius also counts as success.
		if (oldRadius == 0) {
			setPointRadius(id, radius);
			return true;
		}
		return false;
	}

	@Override
	public void setPointRadius(int id, int radius) {
		if (!mapPoints.contains(id)) {
			throw new IllegalArgumentException("unknown id " + id);
		}
		// Negative radii are rejected; radius 0 means no radius and clears the entry.
		if (radius < 0) {
			throw new IllegalArgumentException("negative radius " + radius);
		}
		if (radius == 0) {
			if ((mapRadius != null) && mapRadius.contains(id)) {
				mapRadius.remove(id);
			}
		} else {
			if (mapRadius == null) {
				mapRadius = new IntKeyIntMap(MIN_BLOCKSIZE);
			}
			mapRadius.add(id, radius);
		}
	}

	@Override
	public boolean addPointFeature(int id, F feature) {
		if (mapFeature == null) {
			setPointFeature(id, feature);
			return true;
		}
		F oldFeature = pointFeature(id);
		if (oldFeature == null) {
			setPointFeature(id, feature);
			return true;
		}
		// An existing feature is only accepted again if equals says it is the same; a different
		// one returns false.
		if (oldFeature.equals(feature)) {
			return true;
		}
		return false;
	}

	@Override
	public void setPointFeature(int id, F feature) {
		if (!mapPoints.contains(id)) {
			throw new IllegalArgumentException("unknown id " + id);
		}
		// A null feature clears the entry instead of being stored.
		if (feature == null) {
			if ((mapFeature != null) && mapFeature.contains(id)) {
				mapFeature.remove(id);
			}
		} else {
			if (mapFeature == null) {
				mapFeature = new IntKeyMap(featureType, MIN_BLOCKSIZE);
			}
			mapFeature.add(id, feature);
		}
	}

	@Override
	public int pointType(int id) {
		if (!mapPoints.contains(id)) {
			throw new IllegalArgumentException("unknown id " + id);
		}
		if (mapType != null) {
			int ret = mapType.get(id);
			// A stored type is never 0, so Integer.MIN_VALUE here means no entry and falls through
			// to 0.
			if (ret != Integer.MIN_VALUE) {
				return ret;
			}
		}
		return 0;
	}

	@Override
	public int pointRadius(int id) {
		if (!mapPoints.contains(id)) {
			throw new IllegalArgumentException("unknown id " + id);
		}
		if (mapRadius != null) {
			int ret = mapRadius.get(id);
			// Missing radius reads as 0.
			return ret == Integer.MIN_VALUE ? 0 : ret;
		}
		return 0;
	}

	@Override
	public F pointFeature(int id) {
		if (!mapPoints.contains(id)) {
			throw new IllegalArgumentException("unknown id " + id);
		}
		// Null when no feature is set, including before any feature map exists.
		return (mapFeature == null ? null : mapFeature.get(id));
	}

	@Override
	public void pointBasicValues(int id, int[] xypt) {
		// An unknown ID throws even when xypt is null or empty.
		int[] points = mapPoints.get(id);
		if (points == null) {
			throw new IllegalArgumentException("unknown id " + id);
		}
		if (xypt == null) {
			return;
		}
		int xyptLength = xypt.length;
		if (xyptLength == 0) {
			return;
		}
		// Fills as many of x, y, type, radius as xypt holds. Type and radius are only written when
		// stored, so those slots otherwise keep what the caller put there.
		xypt[0] = points[0];
		if (xyptLength > 1) {
			xypt[1] = points[1];
			if (xyptLength > 2) {
				if (mapType != null) {
					int type = mapType.get(id);
					if (type != Integer.MIN_VALUE) {
						xypt[2] = type;
					}
				}
				if (xyptLength > 3) {
					if (mapRadius != null) {
						int radius = mapRadius.get(id);
						if (radius != Integer.MIN_VALUE) {
							xypt[3] = radius;
						}
					}
				}
			}
		}
	}

	@Override
	public int pointCount(int[] ids) {
		int mapSize = mapPoints.size();
		if (ids != null) {
			// Copies at most ids.length keys and returns the full count, so a null or short array
			// can be used to ask for the size first.
			int length = Math.min(mapSize, ids.length);
			if (length > 0) {
				System.arraycopy(mapPoints.keys(), 0, ids, 0, length);
			}
		}
		return mapSize;
	}

	@Override
	public int pointTypeCount(int[] ids, int[] types) {
		if (mapType == null) {
			return 0;
		}
		int mapSize = mapType.size();
		if (ids != null) {
			// Keys and values are copied from the same positions 0 to length - 1 of the type map.
			int length = Math.min(mapSize, ids.length);
			if (length > 0) {
				System.arraycopy(mapType.keys(), 0, ids, 0, length);
			}
		}
		if (types != null) {
			int length = Math.min(mapSize, types.length);
			if (length > 0) {
				System.arraycopy(mapType.values(), 0, types, 0, length);
			}
		}
		return mapSize;
	}

	@Override
	public int pointRadiusCount(int[] ids, int[] radiuses) {
		if (mapRadius == null) {
			return 0;
		}
		int mapSize = mapRadius.size();
		if (ids != null) {
			// Same copy scheme as pointTypeCount, for radii.
			int length = Math.min(mapSize, ids.length);
			if (length > 0) {
				System.arraycopy(mapRadius.keys(), 0, ids, 0, length);
			}
		}
		if (radiuses != null) {
			int length = Math.min(mapSize, radiuses.length);
			if (length > 0) {
				System.arraycopy(mapRadius.values(), 0, radiuses, 0, length);
			}
		}
		return mapSize;
	}

	@Override
	public int pointFeatureCount(int[] ids, F[] features) {
		if (mapFeature == null) {
			return 0;
		}
		int mapSize = mapFeature.size();
		if (ids != null) {
			// Same copy scheme, for features; features must be able to hold F values.
			int length = Math.min(mapSize, ids.length);
			if (length > 0) {
				System.arraycopy(mapFeature.keys(), 0, ids, 0, length);
			}
		}
		if (features != null) {
			int length = Math.min(mapSize, features.length);
			if (length > 0) {
				System.arraycopy(mapFeature.values(), 0, features, 0, length);
			}
		}
		return mapSize;
	}

	//--- Lines --------------------------------------------

	@Override
	public boolean setLine(int id, int... pointIds) {
		// The same point list under the same ID returns false; under another ID it throws.
		int existingId = findLine(pointIds);
		if (existingId != Integer.MIN_VALUE) {
			if (existingId != id) {
				throw new IllegalStateException("for given points a line with ID " + existingId + " (!= " + id + ") already set");
			}
			return false;
		} else if (mapLines == null) {
			mapLines = new IntKeyMap(int[][].class, MIN_BLOCKSIZE);
			linePointIdRanges = new IntRanges();
		}
		// Copies so the caller's array cannot change the stored line.
		pointIds = pointIds.clone();
		int[] idsTmp = pointIds.clone();
		Arrays.sort(idsTmp);
		// Marks each point as a line point through addPointType, which keeps types set by hand; a
		// point that is not yet known makes setPointType throw.
		if (typeLinepoint != 0) {
			for (int pointId : pointIds) {
				addPointType(pointId, typeLinepoint);
			}
		}
		mapLines.add(id, new int[][]{pointIds, idsTmp});
		// store used ranges
		int max = idsTmp.length;
		int pos = 0;
		int prevId = idsTmp[pos];
		// Skips leading IDs already inside a range.
		while ((++pos < max) && linePointIdRanges.isInside(prevId)) {
			prevId = idsTmp[pos];
		}
		int minId = prevId;
		while (pos < max) {
			int currId = idsTmp[pos++];
			// A run goes on while IDs are unrecorded and step by 1; any gap closes it with
			// addRange.
			if (linePointIdRanges.isOutside(currId) && (currId == prevId + 1)) {
				prevId = currId;
			} else {
				linePointIdRanges.addRange(minId, prevId);
				minId = currId;
				while ((pos < max) && linePointIdRanges.isInside(minId)) {
					minId = idsTmp[pos++];
				}
				prevId = minId;
			}
		}
		// Adds the last run unless it is a single ID already recorded.
		if ((prevId > minId) || linePointIdRanges.isOutside(minId)) {
			linePointIdRanges.addRange(minId, prevId);
		}
		return true;
	}

	@Override
	public int nextLineId() {
		// Same scheme as nextPointId, on the used line ranges.
		if (usedLineIdRanges == null) {
			throw new UnsupportedOperationException("auto-generation of line ID is not supported: use setLine(...) instead of addLine(...)");
		}
		return usedLineIdRanges.addNextAbove(0);
	}

	@Override
	public boolean addLineFeature(int id, LF feature) {
		if (mapLineFeature == null) {
			setLineFeature(id, feature);
			return true;
		}
		LF oldFeature = lineFeature(id);
		if (oldFeature == null) {
			setLineFeature(id, feature);
			return true;
		}
		// An existing line feature is only accepted again if equals says it is the same.
		if (oldFeature.equals(feature)) {
			return true;
		}
		return false;
	}

	@Override
	public void setLineFeature(int id, LF feature) {
		// The line must exist; a null feature clears the entry.
		if (!mapLines.contains(id)) {
			throw new IllegalArgumentException("unknown line " + "id " + id);
		}
		if (feature == null) {
			if ((mapLineFeature != null) && mapLineFeature.contains(id)) {
				mapLineFeature.remove(id);
			}
		} else {
			if (mapLineFeature == null) {
				mapLineFeature = new IntKeyMap(lineFeatureType, MIN_BLOCKSIZE);
			}
			mapLineFeature.add(id, feature);
		}
	}

	@Override
	public LF lineFeature(int id) {
		if (!mapLines.contains(id)) {
			throw new IllegalArgumentException("unknown line " + "id " + id);
		}
		return (mapLineFeature == null ? null : mapLineFeature.get(id));
	}

	@Override
	public int lineCount(int[] ids) {
		// Same copy scheme as pointCount.
		if (mapLines == null) {
			return 0;
		}
		int mapSize = mapLines.size();
		if (ids != null) {
			int length = Math.min(mapSize, ids.length);
			if (length > 0) {
				System.arraycopy(mapLines.keys(), 0, ids, 0, length);
			}
		}
		return mapSize;
	}

	@Override
	public int linePointCount(int lineId) {
		if ((mapLines == null) || !mapLines.contains(lineId)) {
			throw new IllegalArgumentException("unknown id " + lineId);
		}
		return mapLines.get(lineId)[0].length;
	}

	@Override
	public int linePoint(int lineId, int index) {
		if ((mapLines == null) || !mapLines.contains(lineId)) {
			throw new IllegalArgumentException("unknown id " + lineId);
		}
		int[] points = mapLines.get(lineId)[0];
		// Index is 1-based: 1 gives the first point, 0 throws.
		if ((index <= 0) || (index > points.length)) {
			throw new IllegalArgumentException(index + " outside 1 ... " + points.length);
		}
		return points[index - 1];
	}

	@Override
	public int removeLine(int id) {
		if ((mapLines == null) || !mapLines.contains(id)) {
			throw new IllegalArgumentException("unknown id " + id);
		}
		// Sorted copy, so each point is checked once against the other lines with binarySearch.
		int[] sortedPoints = mapLines.get(id)[1];
		mapLines.remove(id);
		if (usedLineIdRanges != null) {
			usedLineIdRanges.removeRange(id, id);
		}
		if (mapLineFeature != null) {
			mapLineFeature.remove(id);
		}
		int countRemoved = 0;
		int maxMapPos = mapLines.size();
		for (int point : sortedPoints) {
			boolean doRemove = true;
			// getKey takes positions from 1 to size; each remaining line is scanned.
			for (int mapPos = 1; mapPos <= maxMapPos; mapPos++) {
				int lineId = mapLines.getKey(mapPos);
				int[] pointsTmp = mapLines.get(lineId)[1];
				if (Arrays.binarySearch(pointsTmp, point) >= 0) {
					doRemove = false;
					break;
				}
			}
			// Leaving the line ranges first makes removePoint below delete the point entirely
			// rather than only strip it.
			if (doRemove) {
				linePointIdRanges.removeRange(point, point);
			}
			// A type other than the line-point type, a radius or a feature keeps the point; a
			// point with none of them, or only the line-point type, is removed.
			if (doRemove && (mapType != null) && mapType.contains(point)) {
				if (mapType.get(point) == typeLinepoint) {
					mapType.remove(point);
				} else {
					doRemove = false;
				}
			}
			if (doRemove && (mapRadius != null) && mapRadius.contains(point)) {
				doRemove = false;
			}
			if (doRemove && (mapFeature != null) && mapFeature.contains(point)) {
				doRemove = false;
			}
			if (doRemove) {
				removePoint(point);
				countRemoved++;
			}
		}
		// Counts only points deleted entirely, not the ones kept for their attributes.
		return countRemoved;
	}

	@Override
	public int[] findLinesOf(int pointId) {
		if (!mapPoints.contains(pointId)) {
			throw new IllegalArgumentException("unknown point id " + pointId);
		}
		// Quick exit for points that belong to no line.
		if ((linePointIdRanges == null) || linePointIdRanges.isOutside(pointId)) {
			return ArrayUtil.EMPTY_INT_ARRAY;
		}
		int max = mapLines.size();
		int[] ret = new int[max];
		int count = 0;
		// pos is raised before getKey, giving positions 1 to max.
		for (int pos = 0; pos < max; ) {
			int lineId = mapLines.getKey(++pos);
			int[] pointsTmp = mapLines.get(lineId)[1];
			if (Arrays.binarySearch(pointsTmp, pointId) >= 0) {
				ret[count++] = lineId;
			}
		}
		if (count < ret.length) {
			ret = Arrays.copyOf(ret, count);
		}
		// Line IDs are returned in ascending order.
		Arrays.sort(ret);
		return ret;
	}

	@Override
	public void clearLines() {
		// Removes line by line, so points only held by lines are removed as well.
		clearLines(false);
	}

	private void clearLines(boolean removeAllAttributes) {
		// Drops line data without touching points; clear uses this once the points are gone.
		if (removeAllAttributes) {
			if (mapLines != null) {
				mapLines.clear();
			}
			if (mapLineFeature != null) {
				mapLineFeature.clear();
			}
			if (linePointIdRanges != null) {
				linePointIdRanges.clear();
			}
			if (usedLineIdRanges != null) {
				usedLineIdRanges.clear();
			}
		} else if (mapLines != null) {
			// snapshot of the line IDs, as removing a line shrinks the map
			int[] lineIds = Arrays.copyOf(mapLines.keys(), mapLines.size());
			for (int lineId : lineIds) {
				removeLine(lineId);
			}
		}
	}

	//--- total --------------------------------------------

	@Override
	public void clear() {
		// Maps built lazily stay allocated but empty.
		mapPoints.clear();
		if (usedPointIdRanges != null) {
			usedPointIdRanges.clear();
		}
		mapX.clear();
		if (multiX != null) {
			multiX.clear();
		}
		mapY.clear();
		if (multiY != null) {
			multiY.clear();
		}
		if (mapType != null) {
			mapType.clear();
		}
		if (mapRadius != null) {
			mapRadius.clear();
		}
		if (mapFeature != null) {
			mapFeature.clear();
		}
		// Runs last, when no points remain for removeLine to handle.
		clearLines(true);
	}

	@Override
	public String toString() {
		// Shows the point count with the feature type name and the line count.
		String ret = getClass().getSimpleName() + " [" + mapPoints.size() + " point(s) (" + featureType.getSimpleName() + "), ";
		if (mapLines == null) {
			ret += "0 line(s)] ";
		} else {
			ret += mapLines.size() + " line(s)] ";
		}
		return ret;
	}
}
