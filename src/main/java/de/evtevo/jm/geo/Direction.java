/*
 * Names the four compass directions, each with a one-letter symbol that symbol() returns
 * unchanged.
 */
package de.evtevo.jm.geo;

public enum Direction
  { NORTH("N"), SOUTH("S"), EAST("E"), WEST("W");
    
    
    private final String symbol;
    
    private Direction(final String symbol)
      { this.symbol = symbol;
      }
    
    
    public String symbol()
      { return symbol;
      }
  }
