/*
 * Read access to points and lines identified by int ids, with per-point radius, type and feature
 * values and per-line features, where NULL_MARKER marks a missing id. findLine, the one method
 * with a body, builds a line lookup out of findLinesOf, linePointCount and linePoint.
 */
package de.evtevo.jm.g2d;

public interface PointProvider<F, LF> {
	int NULL_MARKER = Integer.MIN_VALUE;

	int pointCount(int[] points);

	int lineCount(int[] lines);

	int linePointCount(int line);

	int linePoint(int line, int index);

	int[] findPoints(int x, int y, int distance);

	int[] findPoints(int left, int top, int right, int bottom);

	int pointRadius(int point);

	int pointRadiusCount(int[] points, int[] radii);

	int pointType(int point);

	int pointTypeCount(int[] points, int[] types);

	F pointFeature(int point);

	int pointFeatureCount(int[] points, F[] features);

	LF lineFeature(int line);

	int[] findLinesOf(int point);

	int findPoint(int x, int y);

	void pointBasicValues(int point, int[] values);

	default int findLine(int... pointArr) {
		if (pointArr == null) {
			throw new IllegalArgumentException("no points for line provided (null)");
		} else {
			int pointCount = pointArr.length;
			if (pointCount < 2) {
				throw new IllegalArgumentException(pointCount + " point(s) can't be form a line");
			} else {
				// Only lines through the first point are candidates. Each must have exactly
				// pointArr.length points and list them in the same order, with linePoint positions
				// counting from 1, so pointArr[0] is checked against position 1. For example,
				// points 7, 9 match a two-point line holding 7 at position 1 and 9 at position 2,
				// but not the reversed line; without a match NULL_MARKER is returned.
				int[] lineIds = this.findLinesOf(pointArr[0]);
				int cnt = lineIds.length;
				for (int ix = 0; ix < cnt; ++ix) {
						int l = lineIds[ix];
						int pointsInLine = this.linePointCount(l);
						if (pointsInLine == pointCount) {
							int ipC = 0;
							while(true) {
								if (ipC < pointCount) {
									int ipL = ipC + 1;
									if (pointArr[ipC] == this.linePoint(l, ipL)) {
										ipC = ipL;
										continue;
									}
									break;
								} else {
									return l;
								}

							}
						}
					}

				// no matching line
				return NULL_MARKER;
			}
		}
	}
}
