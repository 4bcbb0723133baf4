/*
 * Adds a normalized name, a description and a timestamp to a fixed location, all immutable.
 * Construction rejects an empty name. Equality reuses the base coordinate comparison with its
 * class check turned off and adds the three fields. hashCode and toString are each computed once
 * and cached in fields of this level.
 */
package de.evtevo.jm.geo;

import de.evtevo.jm.common.text.TextUtil;

/**
 * Location and info class.<br>
 */
public class FixLocationInfo extends FixLocation implements LocationInfo
  { private static final long serialVersionUID = 1911;
    
    private static final Class<FixLocationInfo> fixLocationInfoClass = FixLocationInfo.class;
    private static final String fixLocationInfoSimpleName = fixLocationInfoClass.getSimpleName();
    
    protected final String name, descr;
    protected final long timestamp;
    /**
     * Its own cache, separate from the private one in FixLocation; 0 means not yet computed.
     */
    private int hashCode;
    private String representation;


    public FixLocationInfo(final double latitude, final double longitude, final String name, final String descr)
      { this(latitude, longitude, name, descr, NO_TIMESTAMP);
      }
    
    public FixLocationInfo(final double latitude, final double longitude, final String name, final String descr, final long timestamp)
      { super(latitude, longitude);
        this.name = TextUtil.normalize(name);
        // The check runs on the normalized text, so a name that normalizes to empty is rejected.
        if (this.name.isEmpty())
          { throw new IllegalArgumentException("'name' must neither be null nor empty");
          }
        this.descr = TextUtil.normalize(descr);
        this.timestamp = timestamp;
        hashCode = 0;
      }


    @Override
    public String name()
      { return name;
      }

    @Override
    public String description()
      { return descr;
      }

    @Override
    public long timestamp()
      { return timestamp;
      }
    
    @Override
    public int hashCode()
      { if (hashCode == 0)
          { hashCode = super.hashCode()
                           +name.hashCode()
                           +descr.hashCode()
                           +(int)timestamp;
            if (hashCode == 0)
              { hashCode = 1;
              }
          }
        return hashCode;
      }
    
    @Override
    protected boolean equalsIntern(final FixLocation other)
      { return (other instanceof FixLocationInfo) ? equals((FixLocationInfo)other, true) : false;
      }

    public final boolean equals(final FixLocationInfo other)
      { return equals(other, true);
      }
    
    protected final boolean equals(final FixLocationInfo other, final boolean checkClass)
      { return other != null
               && (!checkClass || fixLocationInfoClass.equals(other.getClass()))
               && super.equals(other, false)
               && other.name.equals(name)
               && other.descr.equals(descr)
               && other.timestamp == timestamp;
      }
    

    @Override
    public String toString()
      { if (representation == null)
          { representation = fixLocationInfoSimpleName +' '+ lat +','+ lon +" ("+ name +')';
          }
        return representation;
      }
  }
