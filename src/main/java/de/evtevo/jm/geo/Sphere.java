/*
 * Models a sphere of fixed radius over a covered area and computes, for locations given in
 * degrees, haversine great-circle distances, initial and final bearings, and evenly spaced points
 * along the great circle between them. Every distance, bearing and path computation first passes
 * both locations through check, which rejects null and any location outside the covered area. The
 * protected distance routine can fill a six-slot scratch array with sines and cosines, which
 * distanceAndBearingsOf reads back so that trigonometry is not repeated. Distances come out in the
 * units of the radius; bearings and path points come out in degrees.
 */
package de.evtevo.jm.geo;

import static java.lang.Math.*;

import de.evtevo.jm.common.util.NumberUtil;

public class Sphere implements Shape
{
	/**
	 * Slot indices into the six-element scratch array that distanceOf fills and
	 * distanceAndBearingsOf reads; both methods depend on this layout.
	 */
	protected static final int I_SIN_LAT1 = 0;
	protected static final int I_COS_LAT1 = 1;
	protected static final int I_SIN_LAT2 = 2;
	protected static final int I_COS_LAT2 = 3;
	protected static final int I_SIN_DLON = 4;
	protected static final int I_COS_DLON = 5;
	
	/**
	 * Multiplying degrees by this gives radians, e.g. 90 * PIdiv180 = PI/2.
	 */
	protected static final double PIdiv180 = (PI / 180.0);
	
	private static final Class<Sphere> sphereClass = Sphere.class;
	@SuppressWarnings("unused")
	private static final String sphereSimpleName = sphereClass.getSimpleName();

	/**
	 * Shared zero-length array returned by pathPointsOf when the endpoints are closer than one
	 * step; being empty, it has no contents a caller could change.
	 */
	protected static final double[] EMPTY_DOUBLE_AREA = new double[0];
	
	private final Area coveredArea;
	protected final double equatorRadius;
	protected final double equatorLength;
	
	/**
	 * Radius divided by 1000 and rounded to zero decimals, computed once for toString; e.g. a
	 * radius of 6371000 gives 6371 before formatting.
	 */
	protected final String kmOfEquatorRadius;
	
	
	public Sphere(double equatorRadius, double latBottom, double latTop)
	{
		this(equatorRadius, new BasicArea(latBottom, latTop));
	}
	
	public Sphere(double equatorRadius, Area coveredArea)
	{
		super();
		
		// Validation runs before any field is set: a zero or negative radius raises
		// IllegalArgumentException and a null area raises NullPointerException.
		if ( equatorRadius <= 0 )
			throw new IllegalArgumentException(equatorRadius + " <= 0");
		else if ( coveredArea == null )
			throw new NullPointerException("coveredArea"); 
		else
		{
			this.coveredArea = coveredArea;
			this.equatorRadius = equatorRadius;
			// Circumference 2πr, cached once; e.g. r = 1 gives about 6.2832.
			this.equatorLength = (2.0 * PI * this.equatorRadius);

			this.kmOfEquatorRadius = NumberUtil.roundedString((this.equatorRadius / 1000), 0);
		}
	}

	@Override
	public final Area coveredArea()
	{
		return coveredArea;
	}
	
	/**
	 * Returns the equator radius because a sphere has only one radius; unlike equatorRadius this
	 * method is not final, so subclasses can override it.
	 */
	@Override
	public double axisRadius()
	{
		return equatorRadius;
	}
	
	@Override
	public final double equatorRadius()
	{
		return equatorRadius;
	}

	@Override
	public final double equatorLength()
	{
		return equatorLength;
	}

	@Override
	public double distanceOf(double lat1, double lon1, double lat2, double lon2)
	{
		// Wraps the raw degree pairs in FixLocation objects so they take the same check and
		// haversine path as Location arguments.
		return distanceOf(new FixLocation(lat1, lon1), new FixLocation(lat2, lon2));
	}

	@Override
	public double distanceOf(Location from, Location to)
	{
		return distanceOf(from, to, null);
	}
	
	/**
	 * Computes the great-circle distance (haversine); if {@code sinCos} has length 6,
	 * it receives the sines and cosines of both latitudes and of the longitude difference.
	 */
	protected double distanceOf(Location from, Location to, double[] sinCos)
	{
		// Each location must be non-null and inside the covered area, otherwise an exception is
		// thrown before any math runs.
		check(from, "first location");
		check(to, "second location");
		
		final double lat1 = (from.lat() * PIdiv180);
		final double lon1 = (from.lon() * PIdiv180);
		final double lat2 = (to.lat() * PIdiv180);
		final double lon2 = (to.lon() * PIdiv180);
		
		final double sinLat1 = sin(lat1);
		final double cosLat1 = cos(lat1);
		final double sinLat2 = sin(lat2);
		final double cosLat2 = cos(lat2);
		
		final double dLat = (lat2 - lat1);
		final double dLon = (lon2 - lon1);
		
		final double sinDLat = sin(dLat / 2);
		final double sinDLon = sin(dLon / 2);

		// Haversine term a = sin²(Δlat/2) + cos lat1·cos lat2·sin²(Δlon/2), and c = 2·atan2(√a,
		// √(1−a)) is the central angle in radians; e.g. (0,0) to (0,90) gives a = 0.5 and c = π/2,
		// so the distance is a quarter of equatorLength.
		final double src = ((sinDLat * sinDLat) + ((cosLat1 * cosLat2) * (sinDLon * sinDLon)));
		final double c = (2.0 * atan2(sqrt(src), sqrt(1.0 - src)));
		
		final double result = (c * equatorRadius);

		// Only an array of exactly length 6 is filled; null or any other length is ignored. These
		// slots hold sin and cos of the full Δlon, not the half angle used above.
		if ( (sinCos != null) && (sinCos.length == 6) )
		{
			sinCos[I_SIN_LAT1] = sinLat1;
			sinCos[I_COS_LAT1] = cosLat1;
			sinCos[I_SIN_LAT2] = sinLat2;
			sinCos[I_COS_LAT2] = cosLat2;

			sinCos[I_SIN_DLON] = sin(dLon);
			sinCos[I_COS_DLON] = cos(dLon);
		}

		return result;
	}

	@Override
	public double[] distanceAndBearingsOf(Location from, Location to, double[] result)
	{
		// A null result allocates three slots: distance, initial bearing and final bearing. A
		// shorter caller array receives only the leading values it has room for, and slots past
		// index 2 are left untouched.
		final double[] wResult = ((result == null) ? new double[3] : result);

		final int wResultLen = wResult.length;
		// The scratch array is requested only when at least one bearing slot exists.
		final double[] sinCos = ((wResultLen > 1) ? new double[6] : null);
		
		final double distance = distanceOf(from, to, sinCos);
		
		if ( wResultLen > 0 )
			wResult[0] = distance;
		
		// Coincident points have no direction, so both bearings are reported as 0.
		if ( distance == 0 )
		{
			if ( wResultLen > 1 )
				wResult[1] = 0.0;
			
			if ( wResultLen > 2 )
				wResult[2] = 0.0;
		}
		else if ( wResultLen > 1 )
		{
			final double sinLat1 = sinCos[I_SIN_LAT1];
			final double cosLat1 = sinCos[I_COS_LAT1];
			final double sinLat2 = sinCos[I_SIN_LAT2];
			final double cosLat2 = sinCos[I_COS_LAT2];

			final double sinDLon = sinCos[I_SIN_DLON];
			final double cosDLon = sinCos[I_COS_DLON];

			final double sinLat1CosLat2 = (sinLat1 * cosLat2);
			final double sinLat2CosLat1 = (sinLat2 * cosLat1);
			
			// Initial bearing in degrees from north, in −180..180, computed as atan2(cos lat2·sin
			// Δlon, cos lat1·sin lat2 − sin lat1·cos lat2·cos Δlon); e.g. (0,0) to (0,90) gives
			// atan2(1, 0) = 90, due east.
			wResult[1] = (atan2(cosLat2 * sinDLon, (sinLat2CosLat1 - (sinLat1CosLat2 * cosDLon))) * (180.0 / PI));
			
			if ( wResultLen > 2 )
				wResult[2] = (atan2(cosLat1 * sinDLon, (-sinLat1CosLat2 + (sinLat2CosLat1 * cosDLon))) * (180.0 / PI));
		}

		return wResult;
	}
	
	/**
	 * Returns intermediate points on the great circle between both locations as
	 * alternating latitude/longitude values in degrees.
	 */
	public double[] pathPointsOf(Location from, Location to, double minDelta, int maxPointCount)
	{
		check(from, "first location");
		check(to, "second location");
		
		// minDelta is the angular step in degrees and must be positive, because the step count is
		// computed by dividing by it.
		if ( minDelta <= 0 )
			throw new IllegalArgumentException("min-delta must be > 0, but not " + minDelta);
		
		final double lat1 = (from.lat() * PIdiv180);
		final double lon1 = (from.lon() * PIdiv180);
		final double lat2 = (to.lat() * PIdiv180);
		final double lon2 = (to.lon() * PIdiv180);
		
		final double dLat = (lat2 - lat1);
		final double dLon = (lon2 - lon1);
		
		final double cosLat1 = cos(lat1);
		final double cosLat2 = cos(lat2);

		final double sinDLat = sin(dLat / 2);
		final double sinDLon = sin(dLon / 2);

		final double src = ((sinDLat * sinDLat) + ((cosLat1 * cosLat2) * (sinDLon * sinDLon)));
		final double angle = (2.0 * atan2(sqrt(src), sqrt(1.0 - src)));
		
		int remPointCount = 0;
		
		// The point count is the number of whole minDelta steps in the angle; e.g. an angle of 10
		// degrees with minDelta 3 gives 3 interior points. An angle smaller than one step gives no
		// points.
		if ( angle < (minDelta * PIdiv180) )
			return EMPTY_DOUBLE_AREA;
		else
			remPointCount = (int)(angle / (minDelta * PIdiv180));

		// A zero or negative maxPointCount means no cap.
		if ( maxPointCount > 0 )
			remPointCount = min(remPointCount, maxPointCount);
		
		final double sinAngle = sin(angle);
		
		final double sinLat1 = sin(lat1);
		final double sinLat2 = sin(lat2);
		
		final double sinLon1 = sin(lon1);
		final double sinLon2 = sin(lon2);
		
		final double cosLon1 = cos(lon1);
		final double cosLon2 = cos(lon2);
		
		// Endpoints as unit-sphere Cartesian coordinates (x, y, z = sin lat) for spherical linear
		// interpolation.
		final double x1 = (cosLon1 * cosLat1);
		final double x2 = (cosLon2 * cosLat2);
		
		final double y1 = (cosLat1 * sinLon1);
		final double y2 = (cosLat2 * sinLon2);
		
		// Uses count+1 equal fractions, so t = delta, 2·delta, … and both endpoints are left out;
		// e.g. 3 points use t = 0.25, 0.5 and 0.75.
		final double delta = (1.0 / (remPointCount + 1));
		final double[] result = new double[2 * remPointCount];
		
		int bufferIndex = 0;
		double t = 0.0;
		
		while ( bufferIndex < result.length )
		{
			t += delta;
			
			// Slerp weights sin((1−t)θ)/sin θ and sin(tθ)/sin θ keep each interpolated point on
			// the great circle.
			final double a = (sin((1 - t) * angle) / sinAngle);
			final double b = (sin(t * angle) / sinAngle);
			
			final double newX = ((a * x1) + (b * x2));
			final double newY = ((a * y1) + (b * y2)); 
			final double newZ = ((a * sinLat1) + (b * sinLat2));

			// Converts each point back to degrees, latitude from z against the horizontal radius
			// and longitude from atan2(y, x), and stores them as a lat/lon pair.
			result[bufferIndex++] = (atan2(newZ, sqrt((newX * newX) + (newY * newY))) * (180.0 / PI));
			result[bufferIndex++] = (atan2(newY, newX) * (180.0 / PI));
		}
		
		return result;
	}

	protected void check(Location location, String paramDesc)
	{
		if ( location == null )
			throw new NullPointerException(paramDesc);
		else
		{
			// The covered area decides validity; the error message holds the parameter
			// description, the location and the area.
			final Area coveredArea = this.coveredArea;

			if ( ! coveredArea.isInside(location) )
				throw new IllegalArgumentException(paramDesc + ":" + location + " is outside covered " + coveredArea);
		}
	}
	
	@Override
	public String toString()
	{
		// Uses the runtime class name, so subclasses print their own name, followed by the km
		// radius string computed at construction.
		return (getClass().getSimpleName() + " [r:" + kmOfEquatorRadius + "km] ");
	}
}
