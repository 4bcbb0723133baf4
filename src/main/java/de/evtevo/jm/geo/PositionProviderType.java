/*
 * Lists position providers, each with an optional broader kind: satellite systems map to GNSS,
 * CELL and WLAN to NET, and HUMAN, GNSS and NET have none.
 */
package de.evtevo.jm.geo;

public enum PositionProviderType
  { HUMAN(null), GNSS(null), NET(null),
    GPS(GNSS), GLONASS(GNSS), Galileo(GNSS), BeiDou(GNSS), QZSS(GNSS),
    CELL(NET), WLAN(NET);
    
    
    private final PositionProviderType general;
    
    private PositionProviderType(final PositionProviderType general)
      { this.general = general;
      }
    
    
    public PositionProviderType superType()
      { return general;
      }
  }
