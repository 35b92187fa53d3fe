package poilist;

import android.app.Activity;

import app.ui.list.TitleListAdapter;

import java.util.List;

/** Rows of POIs (guidedata.Poi), one title each. */
public class PoiListAdapter extends TitleListAdapter {

    public PoiListAdapter(List items, Activity activity) {
        super(items, activity);
    }
}
