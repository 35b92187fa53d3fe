package gpsoptions;

import app.ui.list.TitleListFragment;

import java.util.List;

/** A screen offering the GPS options; the listener may refuse a choice. */
public abstract class GpsController extends TitleListFragment {

    protected GpsOptionListener optionListener;
    protected List options;

    public void setOptionListener(GpsOptionListener listener) {
        this.optionListener = listener;
    }

    public void setOptions(List options) {
        this.options = options;
    }
}
