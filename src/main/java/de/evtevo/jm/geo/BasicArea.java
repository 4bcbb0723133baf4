/*
 * Latitude/longitude rectangle with final bounds, whose longitude span runs east from lonLeft to
 * lonRight and may wrap past 180 to -180. The constructor validates the bounds and derives the two
 * flags that the queries branch on: lonFullyCovered for a full east-west belt and crossSignBorder
 * for a wrapping span. Containment, intersection and equality read other areas only through the
 * Area accessors, so they work with any Area implementation.
 */
package de.evtevo.jm.geo;

public class BasicArea implements Area {
	private static boolean debug;
	private static final long serialVersionUID = 1911L;
	private static final Class<BasicArea> basicAreaClass = BasicArea.class;
	private static final String basicAreaSimpleName = basicAreaClass.getSimpleName();
	/**
	 * Lazily computed hash, where 0 means not yet computed.
	 */
	private int hashCode = 0;
	protected final double latTop;
	protected final double latBottom;
	protected final double lonLeft;
	protected final double lonRight;
	private final boolean lonFullyCovered;
	private final boolean crossSignBorder;

	/**
	 * Latitudes must satisfy -90 <= latBottom < latTop <= 90, and longitudes must lie in (-180,
	 * 180]. Equal longitudes are rejected unless both are 180, which marks a full belt. A lonRight
	 * below lonLeft means the span wraps: lonLeft 170 with lonRight -170 covers 20 degrees across
	 * the 180 meridian.
	 */
	public BasicArea(double latBottom, double latTop, double lonLeft, double lonRight) {
		if (latTop > 90.0D) {
			throw new IllegalArgumentException(latTop + " > 90 (max value for latitude)");
		} else if (latBottom < -90.0D) {
			throw new IllegalArgumentException(latBottom + " < -90 (min value for latitude)");
		} else if (latBottom >= latTop) {
			throw new IllegalArgumentException("latitude top (" + latTop + ") must be greater than latitude bottom (" + latBottom + " to give the 'height' of an aera");
		} else {
			Calculations.checkLongitude(lonLeft, "longitude (left)");
			Calculations.checkLongitude(lonRight, "longitude (right)");

			if (lonLeft == lonRight && lonLeft != 180.0D) {
				throw new IllegalArgumentException("if longitudes (left and right) have the same value (" + lonRight + ") they do not define an area");
			} else {
				this.latTop = latTop;
				this.latBottom = latBottom;
				this.lonLeft = lonLeft;
				this.lonRight = lonRight;
				this.lonFullyCovered = this.lonLeft == 180.0D && this.lonRight == 180.0D;
				this.crossSignBorder = this.lonFullyCovered || this.lonRight < this.lonLeft;
			}
		}
	}

	/**
	 * Builds a full east-west belt by passing 180 for both longitudes.
	 */
	public BasicArea(double latBottom, double latTop) {
		this(latBottom, latTop, 180.0D, 180.0D);
	}

	@Override
	public double latTop() {
		return this.latTop;
	}

	@Override
	public double latBottom() {
		return this.latBottom;
	}

	@Override
	public double lonLeft() {
		return this.lonLeft;
	}

	@Override
	public double lonRight() {
		return this.lonRight;
	}

	@Override
	public boolean lonFullyCovered() {
		return this.lonFullyCovered;
	}

	@Override
	public boolean crossSignBorder() {
		return this.crossSignBorder;
	}

	@Override
	public boolean sameAreaAs(Area other) {
		if (other == null) {
			return false;
		} else {
			return this.latTop == other.latTop() && this.latBottom == other.latBottom() && this.lonLeft == other.lonLeft() && this.lonRight == other.lonRight();
		}
	}

	/**
	 * Latitude bounds are inclusive. A wrapping span is tested as two pieces, [lonLeft, 180] and
	 * (-180, lonRight]. For 170..-170, longitude 175 fails the direct range test but falls in the
	 * first piece.
	 */
	@Override
	public boolean isInside(Location location) {
		double lat = location.lat();
		double lon = location.lon();
		if (!(lat > this.latTop) && !(lat < this.latBottom)) {
			if (this.lonFullyCovered) {
				return -180.0D < lon && lon <= 180.0D;
			} else if (this.lonLeft <= lon && lon <= this.lonRight) {
				return true;
			} else {
				return this.crossSignBorder && (this.lonLeft <= lon && lon <= 180.0D || -180.0D < lon && lon <= this.lonRight);
			}
		} else {
			return false;
		}
	}

	/**
	 * A wrapping area never lies inside a non-wrapping one, and only a full belt contains another
	 * full belt. For a wrapping this, right edges are unwrapped by adding 360, and an other lying
	 * west of lonLeft is shifted by 360 too. With this at 170..-170 (right edge 190) and other at
	 * -175..-172, the other becomes 185..188 and is inside.
	 */
	@Override
	public boolean isInside(Area other) {
		if (!(other.latBottom() < this.latBottom) && !(other.latTop() > this.latTop)) {
			if (this.lonFullyCovered) {
				return true;
			} else if (other.lonFullyCovered()) {
				return false;
			} else if (this.crossSignBorder || !other.crossSignBorder()) {
				double otherLonLeft = other.lonLeft();
				double otherLonRight = other.lonRight();
				double thisLonRight = this.lonRight;
				if (this.crossSignBorder) {
					thisLonRight += 360.0D;
					if (other.crossSignBorder()) {
						otherLonRight += 360.0D;
					}

					if (otherLonRight < this.lonLeft) {
						otherLonLeft += 360.0D;
						otherLonRight += 360.0D;
					}
				}

				return this.lonLeft <= otherLonLeft && otherLonRight <= thisLonRight;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Identical or nested areas are returned as they are, and latitude bands that only touch count
	 * as disjoint and give null. Otherwise the result takes the shared latitude band and
	 * longitudes chosen by which of the two spans wrap.
	 */
	@Override
	public Area intersectionWith(Area other) throws SplittedAreaException {
		System.out.println(this + "\n   .intersectionWith(" + other + ")");
		if (this.sameAreaAs(other)) {
			return other;
		} else if (this.isInside(other)) {
			return other;
		} else if (other.isInside(this)) {
			return this;
		} else if (!(other.latTop() <= this.latBottom) && !(other.latBottom() >= this.latTop)) {
			double resultLatBottom = Math.max(this.latBottom, other.latBottom());
			double resultLatTop = Math.min(this.latTop, other.latTop());
			double checkLonLeft = other.lonLeft();
			double checkLonRight = other.lonRight();
			// A full belt as other keeps this area's longitudes, and a full belt as this keeps the
			// other's.
			if (other.lonFullyCovered()) {
				return this.lonFullyCovered ? new BasicArea(resultLatBottom, resultLatTop) : new BasicArea(resultLatBottom, resultLatTop, this.lonLeft, this.lonRight);
			} else {
				double resultLonLeft;
				if (this.lonFullyCovered) {
					return new BasicArea(resultLatBottom, resultLatTop, checkLonLeft, checkLonRight);
				} else {
					boolean checkCrossSignBorder = other.crossSignBorder();
					boolean hasIntersection = false;
					resultLonLeft = Double.NaN;
					double resultLonRight = Double.NaN;
					if (this.crossSignBorder) {
						// Both spans contain 180, so the overlap wraps as well: 170..-170 with
						// 160..-175 gives 170..-175.
						if (checkCrossSignBorder) {
							resultLonLeft = Math.max(this.lonLeft, checkLonLeft);
							resultLonRight = Math.min(this.lonRight, checkLonRight);
							hasIntersection = true;
						} else {
							// Only this span wraps, so each of its edges that falls inside the
							// other span starts or ends the overlap. If both edges do, the overlap
							// has two disjoint parts, reported through SplittedAreaException. For
							// this at 100..-100 and other at -120..120, the parts are 100..120 and
							// -120..-100.
							if (checkLonLeft <= this.lonLeft && this.lonLeft <= checkLonRight) {
								resultLonLeft = this.lonLeft;
								resultLonRight = checkLonRight;
								hasIntersection = true;
							}

							if (checkLonLeft <= this.lonRight && this.lonRight <= checkLonRight) {
								if (hasIntersection) {
									Area a1 = new BasicArea(resultLatBottom, resultLatTop, resultLonLeft, resultLonRight);
									Area a2 = new BasicArea(resultLatBottom, resultLatTop, checkLonLeft, this.lonRight);
									throw new SplittedAreaException(new Area[] {a1, a2}, "intersection of " + this + " with " + other + " results in two unconnected areas");
								}

								resultLonLeft = checkLonLeft;
								resultLonRight = this.lonRight;
								hasIntersection = true;
							}

							// no border of this area lies in the other one: the other area may lie completely inside
							if (!hasIntersection && (this.lonLeft <= checkLonLeft || checkLonRight <= this.lonRight)) {
								resultLonLeft = checkLonLeft;
								resultLonRight = checkLonRight;
								hasIntersection = true;
							}
						}
					} else if (checkCrossSignBorder) {
						// Same test with the roles swapped: only the other span wraps, so its
						// edges are tested against this span.
						if (this.lonLeft <= checkLonLeft && checkLonLeft <= this.lonRight) {
							resultLonRight = this.lonRight;
							resultLonLeft = checkLonLeft;
							hasIntersection = true;
						}

						if (this.lonLeft <= checkLonRight && checkLonRight <= this.lonRight) {
							if (hasIntersection) {
								Area a1 = new BasicArea(resultLatBottom, resultLatTop, resultLonLeft, resultLonRight);
								Area a2 = new BasicArea(resultLatBottom, resultLatTop, this.lonLeft, checkLonRight);
								throw new SplittedAreaException(new Area[] {a1, a2}, "intersection of " + this + " with " + other + " results in two unconnected areas");
							}

							resultLonRight = checkLonRight;
							resultLonLeft = this.lonLeft;
							hasIntersection = true;
						}

						// no border of the other area lies in this one: this area may lie completely inside
						if (!hasIntersection && (checkLonLeft <= this.lonLeft || this.lonRight <= checkLonRight)) {
							resultLonLeft = this.lonLeft;
							resultLonRight = this.lonRight;
							hasIntersection = true;
						}
					} else {
						// Neither span wraps, so an edge of this inside the other, or the other
						// nested in this, gives the plain overlap from the larger left edge to the
						// smaller right edge.
						if (checkLonLeft <= this.lonLeft && this.lonLeft <= checkLonRight) {
							resultLonLeft = Math.max(this.lonLeft, checkLonLeft);
							resultLonRight = Math.min(this.lonRight, checkLonRight);
							hasIntersection = true;
						}

						if (checkLonLeft <= this.lonRight && this.lonRight <= checkLonRight) {
							resultLonLeft = Math.max(this.lonLeft, checkLonLeft);
							resultLonRight = Math.min(this.lonRight, checkLonRight);
							hasIntersection = true;
						}

						if (!hasIntersection && this.lonLeft <= checkLonLeft && checkLonRight <= this.lonRight) {
							resultLonLeft = Math.max(this.lonLeft, checkLonLeft);
							resultLonRight = Math.min(this.lonRight, checkLonRight);
							hasIntersection = true;
						}
					}

					// Spans that only touch at one longitude give null instead of an area the
					// constructor would reject or read as a full belt.
					return hasIntersection && resultLonLeft != resultLonRight ? new BasicArea(resultLatBottom, resultLatTop, resultLonLeft, resultLonRight) : null;
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * XOR of the four bounds' hashes. A true 0 is stored as 1 so it still counts as cached.
	 */
	@Override
	public int hashCode() {
		if (this.hashCode == 0) {
			this.hashCode = Double.hashCode(this.latBottom) ^ Double.hashCode(this.latTop) ^ Double.hashCode(this.lonLeft) ^ Double.hashCode(this.lonRight);
			if (this.hashCode == 0) {
				this.hashCode = 1;
			}
		}

		return this.hashCode;
	}

	/**
	 * Accepts any Area implementation, not only BasicArea, when sameAreaAs holds and both flags
	 * agree.
	 */
	@Override
	public boolean equals(Object compare) {
		if (compare == this) {
			return true;
		} else if (!(compare instanceof Area)) {
			return false;
		} else {
			Area other = (Area)compare;
			return !this.sameAreaAs(other) ? false : this.lonFullyCovered == other.lonFullyCovered() && this.crossSignBorder == other.crossSignBorder();
		}
	}

	/**
	 * A full belt prints its bottom latitude negated with SOUTH and its top with NORTH. Other
	 * areas print their bottom-left and top-right corners. crossSignBorder is appended only while
	 * the static debug flag is set.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName());
		sb.append(" [");
		if (this.lonFullyCovered) {
			sb.append("belt of ");
			GeographicUtil.degreeToString(-this.latBottom, Direction.SOUTH, sb);
			sb.append(" to ");
			GeographicUtil.degreeToString(this.latTop, Direction.NORTH, sb);
			sb.append(" and East to West fully covered");
		} else {
			GeographicUtil.locationToString(this.latBottom, this.lonLeft, sb);
			sb.append(" to ");
			GeographicUtil.locationToString(this.latTop, this.lonRight, sb);
		}

		if (debug) {
			sb.append(", cross sign border: ");
			sb.append(this.crossSignBorder);
		}

		sb.append("] ");
		return sb.toString();
	}
}
