package poilist;

import android.content.Context;

import guidedata.Poi;

import mapitems.MarkerView;

/** The callout over a selected POI marker: the POI's name. */
public class PoiMarkerView extends MarkerView {

    private Poi item;

    public PoiMarkerView(Context context) {
        super(context);
    }

    public void setItem(Poi poi) {
        this.item = poi;
        this.setText(poi != null ? poi.getName() : "");
    }

    public Poi getItem() {
        return this.item;
    }
}
