package de.evtevo.jm.geo.map;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Map providers and the map types they support.
 */
public enum MapProvider {

    /**
     * Google maps.
     */
    GM(MapType.SATELLITE, MapType.SATELLITE_PLUS, MapType.TOPOGRAPHY),

    /**
     * Open Street maps.
     */
    OSM(MapType.BICYCLE, MapType.PUBLIC_TRANSPORT);

    private final Set<MapType> supportedTypes;

    private MapProvider(MapType... additionalSupportedMapTypes) {
        // EnumSet.of always includes COMMON plus the given types. The wrapper keeps the shared
        // per-constant set from being changed by callers.
        this.supportedTypes = Collections.unmodifiableSet(EnumSet.of(MapType.COMMON, additionalSupportedMapTypes));
    }
    
    /**
     * Returns an unmodifiable set of the map types which are supported by this map provider. Every
     * map provider supports {@link MapType#COMMON}.
     * 
     * @return the supported map types
     */
    public Set<MapType> supportedTypes() {
        return supportedTypes;
    }

}
