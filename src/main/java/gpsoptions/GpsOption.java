package gpsoptions;

import data.SiteItem;

/** One GPS mode offered in the options list; its id is the mode (0 off, 1 simulated, 2 real). */
public class GpsOption implements SiteItem {

    private final int id;
    private final String title;
    private final String help;
    private boolean selected;

    public GpsOption(int id, String title, String help) {
        this.id = id;
        this.title = title;
        this.help = help;
    }

    public int getId() {
        return this.id;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    public String getHelp() {
        return this.help;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return this.selected;
    }
}
