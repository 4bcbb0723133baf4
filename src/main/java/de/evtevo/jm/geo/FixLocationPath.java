/*
 * Represents a named path stored as a flat array of latitude/longitude pairs. The first pair is
 * the inherited location and the last pair becomes the target. The constructor validates and
 * copies the array, and coordinates() hands out a fresh copy on each call. Covered area, hash
 * value and text are computed on first use and cached. Equality compares the coordinate arrays
 * through samePathAs, then the length and the inherited name, description and timestamp.
 */
package de.evtevo.jm.geo;

import de.evtevo.jm.common.util.NumberUtil;

import java.util.Arrays;

/**
 * Path of locations with name, description, length and timestamp.<br>
 */
public class FixLocationPath extends FixLocationInfo implements LocationPath
  { private static final long serialVersionUID = 1911;
    
    private static final Class<FixLocationPath> fixLocationPathClass = FixLocationPath.class;
    private static final String fixLocationPathSimpleName = fixLocationPathClass.getSimpleName();
    
    private final Location target;
    /**
     * Even-length array lat0, lon0, lat1, lon1, … holding at least two pairs; owned by this object
     * and never returned directly.
     */
    private final double[] coordinates;
    protected final double length;
    private Area area;
    private int hashCode;
    private String representation;


    public FixLocationPath(final String inName, final String description, final double[] coordinates, final double length)
      { this(inName, description, coordinates, length, NO_TIMESTAMP);
      }

    public FixLocationPath(final String inName, final String description, final double[] coordinates, final double length, final long timestamp)
      { super(coordinateOf(coordinates, 0), coordinates[1], inName, description, timestamp);
        final int coordLength = coordinates.length;
        this.target = new FixLocation(coordinates[coordLength-2], coordinates[coordLength-1]);
        // Only a two-point path whose ends coincide is rejected; a longer path that returns to its
        // start is allowed.
        if (sameLocationAs(this.target) && coordLength == 4)
          { throw new IllegalArgumentException("path consist of only one location, which is origin and target");
          }
        // Zero passes; only a negative length throws.
        if (length < 0 )
          { throw new IllegalArgumentException("length of path must be greater than 0, but not "+ length);
          }
        this.coordinates = coordinates.clone();
        this.length = length;
        hashCode = 0;
      }
    
    /**
     * Returns coordinates[idx] once the array shape is valid; it exists so the constructor can
     * check the array before calling super.
     */
    private static final double coordinateOf(final double[] coordinates, final int idx)
      { if (coordinates == null)
          { throw new NullPointerException("coordinates");
          }
        final int coordLength = coordinates.length;
        // Example: 5 values throw as odd, and 2 values throw as fewer than two pairs.
        if ((coordLength & 1) == 1)
          { throw new IllegalArgumentException("coordinates.length (= "+ coordLength +") is not even");
          }
        if (coordLength < 4)
          { throw new IllegalArgumentException("coordinates.length (= "+ coordLength +") is lower 4");
          }
        return coordinates[idx];
      }
    
    
    @Override
    public Location target()
      { return target;
      }

    @Override
    public double length()
      { return length;
      }

    @Override
    public double[] coordinates()
      { return coordinates.clone();
      }

    @Override
    public Area coveredArea()
      { if (area == null)
          { area = Calculations.areaOfPath(coordinates);
          }
        return area;
      }

    @Override
    public int hashCode()
      { if (hashCode == 0)
          { hashCode = super.hashCode()
                      ^Double.hashCode(length)
                      ^Arrays.hashCode(coordinates);
            if (hashCode == 0)
              { hashCode = 1;
              }
          }
        return hashCode;
      }

    @Override
    public boolean samePathAs(final LocationPath other)
      { final boolean same = LocationPath.super.samePathAs(other);
        if (same)
          { StringBuilder strb = null;
            if (!sameLocationAs(other))
              { strb = new StringBuilder();
                strb.append("different start coordinates: ");
                GeographicUtil.locationToString(this, strb);
                strb.append(" != ");
                GeographicUtil.locationToString(other, strb);
              }
            if (!sameTargetAs(other))
              { if (strb == null)
                  { strb = new StringBuilder();
                  }
                else
                  { strb.append(", ");
                  }
                strb.append("different end coordinates: ");
                GeographicUtil.locationToString(this.target, strb);
                strb.append(" != ");
                GeographicUtil.locationToString(other.target(), strb);
              }
            if (strb != null)
              { throw new IllegalStateException(strb.toString());
              }
          }
        return same;
      }
    
    @Override
    protected boolean equalsIntern(final FixLocation other)
      { return (other instanceof FixLocationPath) ? equals((FixLocationPath)other, true) : false;
      }

    public final boolean equals(final FixLocationPath other)
      { return equals(other, true);
      }
    
    protected final boolean equals(final FixLocationPath other, final boolean checkClass)
      { return other != null
               && (!checkClass || fixLocationPathClass.equals(other.getClass()))
               && samePathAs(other)
               && length == other.length
               && name.equals(other.name)
               && descr.equals(other.descr)
               && timestamp == other.timestamp;
      }
    

    @Override
    public String toString()
      { if (representation == null)
          { representation = fixLocationPathSimpleName +' '+ (coordinates.length >> 1) +" points, "+ NumberUtil.round(length, 0) +" m ("+ name +')';
          }
        return representation;
      }
  }
