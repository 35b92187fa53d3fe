/*
 * A POI list adapter under its own type, adding no behaviour.
 */
package vivelist;

import android.app.Activity;

import poilist.PoiListAdapter;

import java.util.List;

public class ViveAdapter extends PoiListAdapter {

    public ViveAdapter(List items, Activity activity) {
        super(items, activity);
    }
}
