/*
 * Joins LocationInfo and Geoposition into one type without adding members.
 */
package de.evtevo.jm.geo;

public interface Position extends LocationInfo, Geoposition
  { long serialVersionUID = 1909;
    
    
  }
