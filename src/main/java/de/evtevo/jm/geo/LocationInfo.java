package de.evtevo.jm.geo;

/**
 * A missing timestamp is marked by NO_TIMESTAMP, Long.MIN_VALUE; casting it to int gives 0.
 */
public interface LocationInfo extends Location
  { long serialVersionUID = 1909;
    
    
    /**
     * NO_TIMESTAMP must be minimum long.
     */
    public static final long NO_TIMESTAMP = Long.MIN_VALUE;
    
    
    /**
     * name of position.
     *
     * @return  String
     */
    public String name();
    
    /**
     * description of position.
     *
     * @return  String
     */
    public String description();
    
    /**
     * timestamp of position.<br>
     * use {@link #NO_TIMESTAMP} if timestamp is missed.
     * 
     * @return  timestamp
     */
    public long timestamp();
  }
