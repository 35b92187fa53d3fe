/*
 * An ordered list of route steps, copied on construction; a null list gives an empty route, and
 * getSteps returns a read-only view.
 */
package guidedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Route {
    private final List<RouteStep> steps;

    public Route(List<RouteStep> steps) {
        this.steps = steps != null ? new ArrayList<>(steps) : new ArrayList<RouteStep>();
    }

    public List<RouteStep> getSteps() {
        return Collections.unmodifiableList(this.steps);
    }
}
