/*
 * Static helpers for geographic coordinates: range checks, folding longitudes into (-180, 180] or
 * onto positive degrees, a fixed-point form of degrees, Mercator projection, straight paths
 * between two locations, and bounding areas of coordinate lists. The static initializer builds the
 * shared Earth shapes with latitude limits of ±80 and sets SHORTEN_FACTOR to 2^23 = 8388608, on
 * which degreeToInt, intToDegree and roundDegree all depend.
 */
package de.evtevo.jm.geo;

import de.evtevo.jm.common.data.AngleUnit;
import de.evtevo.jm.common.data.CommonAngleUnit;
import de.evtevo.jm.common.text.TextUtil;
import de.evtevo.jm.common.util.NumberUtil;

public class Calculations {
	private static final double LAT_BOTTOM = -80.0D;
	private static final double LAT_TOP = 80.0D;
	private static final Class<Calculations> calculationsClass = Calculations.class;
	private static final String calculationsSimpleName = calculationsClass.getSimpleName();
	public static final Shape EARTH_SPHERE_MEAN;
	public static final Shape EARTH_SPHERE_WGS84;
	public static final Shape WGS_84;
	/**
	 * Number of binary places in the fixed-point form; SHORTEN_FACTOR is 2 to this power.
	 */
	private static int LEFT_SHIFT = 23;
	public static int SHORTEN_FACTOR;

	private Calculations() {
	}

	public static void checkLatitude(double lat) {
		checkLatitude(lat, null);
	}

	public static void checkLatitude(double lat, String name) {
		if (lat < -90.0D || lat > 90.0D) {
			name = TextUtil.normalize(name, "latitude");
			throw new IllegalArgumentException(name + ' ' + lat + " is outside range of -90 <= ... <= +90");
		}
	}

	public static void checkLongitude(double lon) {
		checkLongitude(lon, null);
	}

	/**
	 * Open at -180 and closed at 180, so -180 itself is rejected and has to be given as 180.
	 */
	public static void checkLongitude(double lon, String name) {
		if (lon <= -Area.LON_180 || lon > Area.LON_180) {
			name = TextUtil.normalize(name, "longitude");
			throw new IllegalArgumentException(name + ' ' + lon + " is outside range of -180 < ... <= +180");
		}
	}

	public static double clipLatitude(double latitude) {
		return clipLatitude(latitude, CommonAngleUnit.DEGREE);
	}

	public static double clipLatitude(double latitude, AngleUnit angleUnit) {
		// A quarter of the unit's full circle, 90 for degrees, bounds the latitude.
		double val = angleUnit.fullCircleValue() / 4.0D;
		return NumberUtil.clip(latitude, -val, val);
	}

	public static double normalizeLongitude(double longitude) {
		if (!Double.isFinite(longitude)) {
			throw new IllegalArgumentException("no-finite value " + longitude + " can't be normalized");
		} else if (-180.0D < longitude && longitude <= 180.0D) {
			return longitude;
		} else {
			// The shift by 180 maps the remainder onto the wanted range: 190 gives 370 % 360 = 10,
			// then 10 - 180 = -170. A negative or +0.0 remainder needs another 360, so -190 gives
			// -10 - 180 + 360 = 170, and -180 gives +0.0 and thus 180.
			double val = (longitude + 180.0D) % 360.0D;
			long lval = Double.doubleToLongBits(val);
			// 1 for negative values and for +0.0, else 0
			int mask = (int)(lval >>> 63) | (int)(1L >> Long.bitCount(lval));
			return val - 180.0D + mask * 360;
		}
	}

	public static double normalizeLongitude(double longitude, AngleUnit angleUnit) {
		if (!Double.isFinite(longitude)) {
			throw new IllegalArgumentException("no finite value " + longitude + " can't be normalized");
		} else {
			double full = angleUnit.fullCircleValue();
			double halfFull = full / 2.0D;
			if (-halfFull < longitude && longitude <= halfFull) {
				return longitude;
			} else {
				double val = (longitude + halfFull) % full;
				long lval = Double.doubleToLongBits(val);
				// 1 for negative values and for +0.0, else 0
				int mask = (int)(lval >>> 63) | (int)(1L >> Long.bitCount(lval));
				return val - halfFull + mask * full;
			}
		}
	}

	public static int degreeToInt(double longitude) {
		longitude = normalizeLongitude(longitude);
		// 180 becomes 180 * 8388608 = 1509949440, which fits in an int. A result of exactly
		// -1509949440 is folded onto +1509949440 to keep the half-open range.
		int degreeInt = NumberUtil.toInt(longitude * SHORTEN_FACTOR);
		return degreeInt == -1509949440 ? 1509949440 : degreeInt;
	}

	public static double intToDegree(int degreeInt) {
		return (double)degreeInt / SHORTEN_FACTOR;
	}

	public static double roundDegree(double longitude) {
		if (!Double.isNaN(longitude) && !Double.isInfinite(longitude)) {
			longitude = normalizeLongitude(longitude);
			// rounds to a multiple of 1 / SHORTEN_FACTOR by working on the IEEE 754 bits
			long val = Double.doubleToLongBits(longitude);
			// The unbiased exponent plus LEFT_SHIFT counts the mantissa bits whose last one is
			// worth 1 / SHORTEN_FACTOR. The masks keep that many bits and add one unit in the last
			// kept place when the first dropped bit is set.
			int containerExp = LEFT_SHIFT + ((int)((0x7ff0000000000000L & val) >> 52) - 1023);
			long mantissa = 0xfffffffffffffL & val;
			long zeroMantissa = ((mantissa | -mantissa) ^ 0x8000000000000000L) >> 63;
			int negativeExp = containerExp >> 31;
			int shift = containerExp & ~negativeExp;
			long val0 = val | zeroMantissa & (negativeExp & 0x8000000000000L);
			long rounded = (-4503599627370496L >> shift & val0) + ((2251799813685248L >> shift & val0) << 1)
					& (0x800fffffffffffffL | ~(containerExp + 1 >> 31 & zeroMantissa));
			long diff = rounded - -4582834833314545664L;
			long result = rounded - (((diff | -diff) ^ 0x8000000000000000L) & (0x8000000000000000L & rounded));
			// When rounding changes no bits, the normalized value is returned as it is.
			return val0 == result ? longitude : Double.longBitsToDouble(result);
		} else {
			return longitude;
		}
	}

	public static double normalizeToPositiveDegree(double longitude, boolean full360) {
		if (!Double.isFinite(longitude)) {
			throw new IllegalArgumentException("no finite value " + longitude + " can't be normalized");
		} else if (0.0D < longitude && longitude < 360.0D) {
			return longitude;
		} else if (longitude == 360.0D && !full360) {
			return longitude;
		} else {
			// Values in (0, 360) pass, and 360 passes unless full360 is set. Others are reduced by
			// % 360, with a negative remainder lifted by 360, so -90 gives 270 and 720 gives 0.
			double val = longitude % 360.0D;
			long lval = Double.doubleToLongBits(val);
			int mask = (int)(lval >>> 63);
			return val + mask * 360.0D;
		}
	}

	/**
	 * Mercator y on a unit sphere: ln((1 + sin φ) / (1 - sin φ)) / 2, with φ in radians.
	 * At ±90 the result is infinite.
	 */
	public static double mercatorLatitudeProjection(double latitude) {
		return Math.log((1.0D + Math.sin(latitude * Sphere.PIdiv180)) / (1.0D - Math.sin(latitude * Sphere.PIdiv180))) / 2.0D;
	}

	public static LocationPath shortestLine(Location start, Location end, String name, String description, Sphere sphere, double minDelta, int maxPointCount, long timestamp) {
		name = TextUtil.normalize(name, "direct line");
		if (description == null) {
			StringBuilder sb = new StringBuilder();
			GeographicUtil.locationToString(start, sb);
			sb.append(" --- ");
			GeographicUtil.locationToString(end, sb);
			description = sb.toString();
		}

		// With a count of 0 no intermediate points are requested, and the path holds only the two
		// end points.
		maxPointCount = Math.max(0, maxPointCount);
		double[] data;
		int i;
		if (maxPointCount > 0) {
			double[] between = sphere.pathPointsOf(start, end, minDelta, maxPointCount);
			// data is a flat lat/lon list: start at indices 0 and 1, the values from pathPointsOf
			// from index 2 on, and end in the last two slots. With six values from pathPointsOf,
			// its length is 10.
			data = new double[4 + between.length];
			i = 0;

			for(int cnt = between.length; i < cnt; ++i) {
				data[i + 2] = between[i];
			}
		} else {
			data = new double[4];
		}

		data[0] = start.lat();
		data[1] = start.lon();
		i = data.length;
		data[i - 2] = end.lat();
		data[i - 1] = end.lon();
		double distance = sphere.distanceOf(start, end);
		return new FixLocationPath(name, description, data, distance, timestamp);
	}

	public static Area areaOf(double[] coordinates) {
		if (coordinates == null) {
			throw new NullPointerException("coordinates");
		} else {
			int len = coordinates.length;
			if ((len & 1) == 1) {
				throw new IllegalArgumentException("coordinates.length (= " + len + ") is not even");
			} else if (len < 4) {
				throw new IllegalArgumentException("coordinates.length (= " + len + ") is lower 4");
			} else {
				// The input is a flat list of lat/lon pairs holding at least two points, each
				// range-checked. The first point seeds a zero-size box that every further point
				// enlarges. If all latitudes are equal, or the longitude never widens and is not
				// 180, BasicArea rejects the result.
				int j = 0;
				int crossSign = 0;
				double latTop = coordinates[j++];
				double lonLeft = coordinates[j++];
				checkLatitude(latTop);
				checkLongitude(lonLeft);
				double latBottom = latTop;
				double lonRight = lonLeft;

				while(j < len) {
					double lat = coordinates[j++];
					checkLatitude(lat);
					if (lat > latTop) {
						latTop = lat;
					} else if (lat < latBottom) {
						latBottom = lat;
					}

					double lon = coordinates[j++];
					checkLongitude(lon);
					// extend the longitude range only if the point is not yet covered
					if (!(lonLeft <= lon && lon <= lonRight || crossSign != 0 && (lonLeft <= lon && lon <= 180.0D || -180.0D < lon && lon <= lonRight))) {
						if (lon < lonLeft) {
							// Grows towards the shorter side. For example, from 170..170 a point
							// at -170 lies 340 degrees west but 20 east, so the area wraps to
							// 170..-170. Once wrapped, lonRight lies below lon, so east needs no
							// 360: from 170..-170 a point at -160 lies 10 east.
							if (lonLeft - lon < lon + (crossSign != 0 ? 0.0D : 360.0D) - lonRight) {
								lonLeft = lon;
							} else {
								crossSign = 1;
								lonRight = lon;
							}
						} else if (lon > lonRight) {
							// Eastward growth compares the extension lon - lonRight with the
							// westward route. From -170..-170, a point at 170 lies 340 east but
							// -170 - (170 - 360) = 20 west, so the area wraps to 170..-170.
							if (lon - lonRight < lonLeft - (lon - 360.0D)) {
								lonRight = lon;
							} else {
								crossSign = 1;
								lonLeft = lon;
							}
						}
					}
				}

				return new BasicArea(latBottom, latTop, lonLeft, lonRight);
			}
		}
	}

	public static Area areaOfPath(double[] pathCoordinates) {
		return areaOf(pathCoordinates);
	}

	static {
		// SHORTEN_FACTOR is set here, after LEFT_SHIFT, whose initializer runs earlier in textual
		// order.
		EARTH_SPHERE_MEAN = new Sphere(6371000.0D, LAT_BOTTOM, LAT_TOP);
		EARTH_SPHERE_WGS84 = new Sphere(6378137.0D, LAT_BOTTOM, LAT_TOP);
		WGS_84 = new Ellipsoid(6378137.0D, 6356752.314245D, new BasicArea(LAT_BOTTOM, LAT_TOP));
		SHORTEN_FACTOR = 1 << LEFT_SHIFT;
	}
}
