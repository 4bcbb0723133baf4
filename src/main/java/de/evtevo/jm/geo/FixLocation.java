/*
 * Holds an immutable latitude/longitude pair in degrees and is the base of the location hierarchy.
 * Equality is split so that subclasses take part: the final equals(Object) delegates to the
 * overridable equalsIntern, and each level's version requires the exact class of that level. The
 * hash value is computed lazily and cached.
 */
package de.evtevo.jm.geo;

/**
 * Basic location class, without info.<br>
 */
public class FixLocation implements Location
  { private static final long serialVersionUID = 1911;
    
    private static final Class<FixLocation> fixLocationClass = FixLocation.class;
    private static final String fixLocationSimpleName = fixLocationClass.getSimpleName();
    
    protected final double lat, lon;
    /**
     * Cache for hashCode; 0 means not yet computed.
     */
    private int hashCode;


    public FixLocation(final double latitude, final double longitude)
      { this.lat = latitude;
        this.lon = longitude;
        hashCode = 0;
      }


    @Override
    public double lat()
      { return lat;
      }
    
    @Override
    public double lon()
      { return lon;
      }

    /**
     * Accepts any Location implementation and compares with ==, so 0.0 matches -0.0 and NaN
     * matches nothing.
     */
    @Override
    public boolean sameLocationAs(final Location otherLocation)
      { return otherLocation != null && lat == otherLocation.lat() && lon == otherLocation.lon();
      }

    @Override
    public int hashCode()
      { if (hashCode == 0)
          { hashCode = Double.hashCode(lat) ^ Double.hashCode(lon);
            // A computed 0 is stored as 1, so the cache test above does not recompute it on every
            // call.
            if (hashCode == 0)
              { hashCode = 1;
              }
          }
        return hashCode;
      }

    @Override
    public final boolean equals(final Object obj)
      { if (obj == this)
          { return true;
          }
        // For a subclass instance, dispatch reaches that subclass's equalsIntern, so a FixLocation
        // and a FixLocationInfo with the same coordinates are unequal in either direction.
        if (obj instanceof FixLocation)
          { return equalsIntern((FixLocation)obj);
          }
        return false;
      }
    
    protected boolean equalsIntern(final FixLocation other)
      { return equals(other, true);
      }
    
    public final boolean equals(final FixLocation other)
      { return equals(other, true);
      }
    
    /**
     * checkClass compares against FixLocation itself; subclasses pass false and do their own class
     * check.
     */
    protected final boolean equals(final FixLocation other, final boolean checkClass)
      { return other != null
               && (!checkClass || fixLocationClass.equals(other.getClass()))
               && lat == other.lat
               && lon == other.lon;
      }
    

    @Override
    public String toString()
      { final StringBuilder strb = new StringBuilder();
        strb.append(getClass().getSimpleName()).append(" [");
        GeographicUtil.locationToString(this, strb);
        return strb.append("] ").toString();
      }
  }
