package mapcore;

import com.jgdelval.library.extensions.map.JGMapView;

import geo.GeoPoint;
import mapitems.MapLayer;
import mapitems.MarkerView;

/** Map callbacks; every one has a default. */
public abstract class MapListener {

    public void onCenterChanged(GeoPoint center) {
    }

    public void onMapUpdated(JGMapView view, MapEvent event) {
    }

    /** The selected item was dismissed by a tap elsewhere. */
    public void onMarkerClick(JGMapView view, MapLayer item) {
    }

    /** 0 ignores the tap, 1 selects the item and centres on it, 2 selects it without moving. */
    public int onMarkerSelected(JGMapView view, MapLayer item) {
        return 1;
    }

    /** The callout shown over the selected item, or null for none. */
    public MarkerView createMarkerView(JGMapView view, MapLayer item) {
        return null;
    }
}
