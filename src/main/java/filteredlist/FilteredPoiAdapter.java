/*
 * A POI list adapter that adds nothing to PoiListAdapter; it only passes items and activity up.
 */
package filteredlist;

import android.app.Activity;

import poilist.PoiListAdapter;

import java.util.List;

public class FilteredPoiAdapter extends PoiListAdapter {

    public FilteredPoiAdapter(List items, Activity activity) {
        super(items, activity);
    }
}
