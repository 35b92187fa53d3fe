package poimarkers;

import guidedata.Poi;
import mapitems.MapLayer;

/** A POI's marker: its object is the Poi, placed at the POI's position. */
public class PoiMapItem extends MapLayer {

    public PoiMapItem(Poi poi) {
        super(poi);
        this.setPosition(poi.getPosition());
    }
}
