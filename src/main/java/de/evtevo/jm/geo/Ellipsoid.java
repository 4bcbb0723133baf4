/*
 * Models a flattened sphere by adding a minor radius to the sphere base, and measures geodesic
 * distance between two locations. The constructor derives flattening, both squared radii and both
 * squared eccentricities once, and distanceOf reuses them on every call. That method turns both
 * latitudes into reduced latitudes and refines lambda until two successive values differ by at
 * most EPSILON. It then applies the series terms A and B to scale the arc by the minor radius. A
 * caller may pass a six-slot array to receive trigonometric values from the last pass.
 */
package de.evtevo.jm.geo;

import de.evtevo.jm.common.util.NumberUtil;

public class Ellipsoid extends Sphere implements Shape
  { private static final double EPSILON = 1e-12;
    /**
     * Upper bound on loop passes; reaching it throws instead of returning a distance.
     */
    private static final int MAX_ITERATIONS = 100;
    private static final Class<Ellipsoid> ellipsoidClass = Ellipsoid.class;
    private static final String ellipsoidSimpleName = ellipsoidClass.getSimpleName();
  
    protected final double minorRadius;
    private final double flattening, maSq, miSq, ex1Sq, ex2Sq;
    
    
    public Ellipsoid(final double equatorRadius, final double minorRadius, final Area area)
      { super(equatorRadius, area);
        // Only the minor radius is checked here; the equator radius has already gone through the
        // sphere constructor.
        if (minorRadius <= 0)
          { throw new IllegalArgumentException(minorRadius +" <= 0");
          }
        this.minorRadius = minorRadius;
        // Example: equator radius 10 and minor radius 9.9 give flattening 0.01, ex1Sq
        // (100-98.01)/100 = 0.0199 and ex2Sq 1.99/98.01 ≈ 0.0203.
        flattening = (this.equatorRadius -this.minorRadius) /this.equatorRadius;
        this.maSq = this.equatorRadius *this.equatorRadius;
        this.miSq = this.minorRadius *this.minorRadius;
        final double dif = this.maSq -this.miSq;
        this.ex1Sq = dif /this.maSq;  // first eccentricity squared
        this.ex2Sq = dif /this.miSq;  // second eccentricity squared
      }

    /**
     * For this shape the axis radius is the minor radius given to the constructor.
     */
    @Override
    public double axisRadius()
      { return minorRadius;
      }
    
    @Override
    protected double distanceOf(final Location l1, final Location l2, final double[] trigonometricValues)
      { check(l1, "first location");
        check(l2, "second location");
        // Vincenty inverse formula, iterating the longitude difference on the auxiliary sphere
        final double lat1 = l1.lat() *PIdiv180,
                     lon1 = l1.lon() *PIdiv180,
                     lat2 = l2.lat() *PIdiv180,
                     lon2 = l2.lon() *PIdiv180;
        final double L = lon2 -lon1; // difference in longitude
        // Reduced latitudes satisfy tan U = (1-f)·tan φ; cos U comes from 1/√(1+tan²U) and sin U
        // from tan U·cos U, so no inverse tangent is needed.
        final double tanU1 = (1 -flattening) *Math.tan(lat1);
        final double tanU2 = (1 -flattening) *Math.tan(lat2);
        final double cosU1 = 1/Math.sqrt(tanU1*tanU1 + 1);
        final double cosU2 = 1/Math.sqrt(tanU2*tanU2 + 1);
        final double sinU1 = tanU1 *cosU1;
        final double sinU2 = tanU2 *cosU2;
        final double sinUmulSinU = sinU1 *sinU2;
        final double cosUmulCosU = cosU1 *cosU2;
        double lambda = L; // difference in longitude, in radians
        int p = 0;
        double sinLambda,
               cosLambda,
               sinSigma,
               sigma, cosSigma,
               sinAlpha,
               cosSqAlpha,
               cos2sigmaM,
               C, prevLambda,
               sinSigmaSinAlpha1, sinSigmaCosAlpha1,
               sinSqSigma;
        while (true)
          { sinLambda = Math.sin(lambda);
            cosLambda = Math.cos(lambda);
            sinSigmaSinAlpha1 = cosU2 *sinLambda;
            sinSigmaCosAlpha1 = cosU1 *sinU2 -(sinU1 *cosU2 *cosLambda);
            sinSqSigma = (sinSigmaSinAlpha1 *sinSigmaSinAlpha1) +(sinSigmaCosAlpha1 * sinSigmaCosAlpha1);
            sinSigma = Math.sqrt(sinSqSigma);
            // Coincident points give sinσ = 0; returning here avoids dividing by sinσ below, and
            // it leaves the caller's array unfilled.
            if (sinSigma == 0)
              { return 0;
              }
            cosSigma = sinUmulSinU+ (cosUmulCosU *cosLambda);
            sigma = Math.atan2(sinSigma, cosSigma);
            sinAlpha = (cosUmulCosU *sinLambda) /sinSigma;
            cosSqAlpha = 1 -sinAlpha*sinAlpha;
            cos2sigmaM = cosSigma -((2 *sinUmulSinU) /cosSqAlpha);
            // With both points on the equator, cos²α and sinU1·sinU2 are both 0, so the division
            // above is 0/0 and 0 is used instead.
            if (Double.isNaN(cos2sigmaM))
              { cos2sigmaM = 0;
              }
            C = (flattening /16) *cosSqAlpha *(4 +(flattening *(4 -(3 *cosSqAlpha))));
            prevLambda = lambda;
            lambda = L +((1 -C) *flattening *sinAlpha *(sigma +(C *sinSigma *(cos2sigmaM +(C *cosSigma *((2 *cos2sigmaM *cos2sigmaM) -1))))));
            // The counter is tested before convergence, so the 100th pass throws even if lambda
            // settled in it.
            if (++p >= MAX_ITERATIONS)
              { throw new IllegalStateException("two point distance calculation failed (after "+ p +" loops) to converge");
              }
            if (Math.abs(lambda -prevLambda) > EPSILON)
              { continue;
              }
            break;
          }
        // u² = cos²α·e'²; A and B are the series coefficients that turn the auxiliary-sphere arc σ
        // into the length s = b·A·(σ−Δσ).
        final double uSq   = cosSqAlpha *ex2Sq;
        final double A     = 1 +((uSq /256) *(64 +(uSq *(-12 +(5 *uSq)))));
        final double B     = (uSq /512) *(128 +(uSq *(-64 +(37 *uSq))));
        final double deltaSigma = B *sinSigma *(cos2sigmaM +((B/4) *(cosSigma *((2 *cos2sigmaM *cos2sigmaM) -1))));
        final double s     = minorRadius *A *(sigma -deltaSigma);
        // Only an array of exactly six slots is filled; the latitude slots get sin and cos of the
        // reduced latitudes U1 and U2, and the longitude slots those of the final lambda.
        if (trigonometricValues != null && trigonometricValues.length == 6)
          { trigonometricValues[I_SIN_LAT1] = sinU1;
            trigonometricValues[I_COS_LAT1] = cosU1;
            trigonometricValues[I_SIN_LAT2] = sinU2;
            trigonometricValues[I_COS_LAT2] = cosU2;
            trigonometricValues[I_SIN_DLON] = sinLambda;
            trigonometricValues[I_COS_DLON] = cosLambda;
          }
        return s;
      }
    
    
    /**
     * Shows flattening as its inverse 1/f, rounded to three decimals by NumberUtil.
     */
    @Override
    public String toString()
      { return getClass().getSimpleName() +" [r:"+ kmOfEquatorRadius +"km, f:1/"+ NumberUtil.round(1/flattening, 3) +"]";
      }
  }
