/*
 * An immutable link entry holding title, content id and content type; Guide builds one for each
 * "links" entry. toString returns the title, so anything that shows the object as text shows its
 * title.
 */
package guidedata;

import data.SiteItem;

/**
 * A guide link: content type 0 = guide page, 1 = web address, -1 = nothing to open.
 */
public class LinkItem implements SiteItem {
    private final String title;
    private final String contentId;
    private final int contentType;

    public LinkItem(String title, String contentId, int contentType) {
        this.title = title;
        this.contentId = contentId;
        this.contentType = contentType;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    public String getContentId() {
        return this.contentId;
    }

    public int getContentType() {
        return this.contentType;
    }

    @Override
    public String toString() {
        return this.title;
    }
}
