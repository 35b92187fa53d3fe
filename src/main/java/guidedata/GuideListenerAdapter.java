/*
 * Implements every GuideListener callback as a no-op, so a listener can extend it and override
 * only the callbacks it needs.
 */
package guidedata;

import overlays.MapOverlay;
import overlays.MapOverlayGroup;

public class GuideListenerAdapter implements GuideListener {
    @Override
    public void onGuideLoaded(Guide guide, Route route) {
    }

    @Override
    public void onOverlayRemoved(Guide guide, MapOverlayGroup overlay) {
    }

    @Override
    public void onOverlayAdded(Guide guide, MapOverlay overlay) {
    }

    @Override
    public void onRouteChanged(Guide guide) {
    }

    @Override
    public void onGuideStateChanged(Guide guide, MapOverlay overlay) {
    }
}
