package de.evtevo.jm.geo.map;

/**
 * Handles user inputs when a displayed location or a path is "clicked".
 */
public interface MapViewListener<LOC,LINE> {

	/**
	 * mapView is the view in which the click happened.
	 */
	public void onLocationClick(LOC locFeature, boolean rightClick, MapView<? extends LOC,? extends LINE> mapView);
	
	public void onLineClick(LINE linePathFeature, boolean rightClick, MapView<? extends LOC, ? extends LINE> mapView);
	
}
