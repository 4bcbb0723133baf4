/*
 * Location that adds an int altitude to the latitude and longitude kept by FixLocation. Equality
 * is layered: equalsIntern and the public equals require the exact class BasicGeoposition, so
 * subclass instances never match through them. The location part is then compared by FixLocation's
 * equals with its class check off, and the altitudes last. The hash follows the same split, mixing
 * the inherited hash with the altitude.
 */
package de.evtevo.jm.geo;

import de.evtevo.jm.common.util.NumberUtil;

public class BasicGeoposition extends FixLocation implements Geoposition {
	private static final long serialVersionUID = 1911L;
	private static final Class<BasicGeoposition> basicGeopositionClass = BasicGeoposition.class;
	private static final String basicGeopositionSimpleName = basicGeopositionClass.getSimpleName();
	private int hashCode;
	protected final int altitude;

	public BasicGeoposition(double latitude, double longitude, int altitude) {
		super(latitude, longitude);
		this.altitude = altitude;
	}

	@Override
	public double altitude() {
		// Returns the stored int unscaled, while toString divides it by 1000 before labelling it
		// m.
		return this.altitude;
	}

	/**
	 * Cached like the area hash, with 0 reserved for not yet computed.
	 */
	@Override
	public int hashCode() {
		if (this.hashCode == 0) {
			this.hashCode = super.hashCode() ^ this.altitude;
			if (this.hashCode == 0) {
				this.hashCode = 1;
			}
		}

		return this.hashCode;
	}

	@Override
	protected boolean equalsIntern(FixLocation compare) {
		return compare instanceof BasicGeoposition ? this.equals((BasicGeoposition)compare, true) : false;
	}

	public final boolean equals(BasicGeoposition compare) {
		return this.equals(compare, true);
	}

	/**
	 * Passing false lets a subclass reuse the location and altitude comparison without the
	 * exact-class test.
	 */
	protected final boolean equals(BasicGeoposition compare, boolean checkSameClass) {
		System.out.println(this + " .equals(" + compare + ", check-same-class:" + checkSameClass + ") - coded in " + basicGeopositionSimpleName);
		return compare != null && (!checkSameClass || basicGeopositionClass.equals(compare.getClass())) && super.equals(compare, false) && compare.altitude == this.altitude;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(this.getClass().getSimpleName());
		sb.append(" [");
		sb.append(this.lat);
		sb.append('/');
		sb.append(this.lon);
		if (this.altitude != UNKNOWN_ALTITUDE) {
			sb.append(" ");
			sb.append(NumberUtil.roundedString(this.altitude / 1000.0D, 0));
			sb.append(" m");
		}

		sb.append("] ");
		return sb.toString();
	}
}
