/*
 * Implements every PoiMinicardListener method as a no-op, so a subclass overrides only the
 * callbacks it needs.
 */
package basefragment;

import com.jgdelval.rutando.jg.JGView_00.PoiMinicardView;

import guidedata.Poi;

public class PoiMinicardListenerAdapter implements PoiMinicardListener {
    @Override
    public void onPoiSelected(PoiMinicardView view, Poi poi) {
    }

    @Override
    public void onMinicardClick(PoiMinicardView view) {
    }

    @Override
    public void onNavigationItemClick(PoiMinicardView view, String poiId) {
    }
}
