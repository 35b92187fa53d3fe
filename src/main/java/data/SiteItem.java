package data;

/**
 * Anything a title row can show (POIs, links, GPS options).
 */
public interface SiteItem {
    String getTitle();
}
