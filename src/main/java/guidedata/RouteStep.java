/*
 * One route step, holding only whether a filter is active at it.
 */
package guidedata;

public class RouteStep {
    private final boolean filterActive;

    public RouteStep(boolean filterActive) {
        this.filterActive = filterActive;
    }

    public boolean isFilterActive() {
        return this.filterActive;
    }
}
