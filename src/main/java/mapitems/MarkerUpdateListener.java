/*
 * Lets a MapLayer react to each map update and its MapEvent.
 */
package mapitems;

import mapcore.MapEvent;

public interface MarkerUpdateListener {
    void onMarkerUpdated(MapLayer layer, MapEvent event);
}
