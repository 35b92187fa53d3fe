/*
 * Callbacks a Guide's listeners receive; Guide.load sends onGuideLoaded, then onRouteChanged when
 * a route exists, then onGuideStateChanged.
 */
package guidedata;

import overlays.MapOverlay;
import overlays.MapOverlayGroup;

public interface GuideListener {
    void onGuideLoaded(Guide guide, Route route);

    void onOverlayRemoved(Guide guide, MapOverlayGroup overlay);

    void onOverlayAdded(Guide guide, MapOverlay overlay);

    void onRouteChanged(Guide guide);

    void onGuideStateChanged(Guide guide, MapOverlay overlay);
}
