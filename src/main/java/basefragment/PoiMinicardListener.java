/*
 * Callbacks a PoiMinicardView sends when a POI is chosen, the card is tapped or a navigation item
 * is tapped.
 */
package basefragment;

import com.jgdelval.rutando.jg.JGView_00.PoiMinicardView;

import guidedata.Poi;

public interface PoiMinicardListener {
    void onPoiSelected(PoiMinicardView view, Poi poi);

    void onMinicardClick(PoiMinicardView view);

    void onNavigationItemClick(PoiMinicardView view, String poiId);
}
