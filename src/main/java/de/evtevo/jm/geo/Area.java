/*
 * Contract for a latitude/longitude rectangle whose longitude span may wrap past ±180. LON_180 is
 * the longitude limit, and intersectionWith reports a two-part result through
 * SplittedAreaException.
 */
package de.evtevo.jm.geo;

import java.io.Serializable;

public interface Area extends Serializable {
	static final double LON_180 = 180.0;

	double latTop();

	double latBottom();

	double lonLeft();

	double lonRight();

	boolean lonFullyCovered();

	boolean crossSignBorder();

	boolean sameAreaAs(Area other);

	boolean isInside(Location location);

	boolean isInside(Area other);

	Area intersectionWith(Area other) throws SplittedAreaException;
}
