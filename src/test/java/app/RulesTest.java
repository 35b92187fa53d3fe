/*
 * Robolectric tests of the rules beneath the map screen: spherical Mercator conversion, the tile
 * cache's eviction, which points each point filter keeps from the bundled guide, parameter
 * substitution and distance formatting in strings, and settings defaults. Each test builds its
 * objects directly and passes the application context only to AppStrings and AppSettings.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import common.AppStrings;

import geo.GeoLocation;
import geo.GeoPoint;

import guidedata.Guide;
import guidedata.Poi;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import settings.AppSettings;

import tilecache.TileCache;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void mercatorConvertsBothWays() {
        // In spherical Mercator, longitude 180 gives x equal to half the equator, 20037508.34 m,
        // and latitude 40 gives y 4865942.28 m.
        GeoPoint point = new GeoLocation(180, 40).toPoint();
        assertEquals(20037508.34, point.x, 0.01);
        assertEquals(4865942.28, point.y, 0.01);
        // A round trip through toPoint and toLocation must lose less than 1e-9 degrees.
        GeoLocation back = new GeoLocation(-6.088, 40.03).toPoint().toLocation();
        assertEquals(-6.088, back.longitude, 1e-9);
        assertEquals(40.03, back.latitude, 1e-9);
    }

    @Test
    public void tileCacheEvictsTheLeastRecentlyUsedByCountAndByBytes() {
        // Three equal 10 by 10 ARGB_8888 bitmaps of 400 bytes each.
        Bitmap[] tiles = new Bitmap[3];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }
        // The first argument is the byte limit, here far above need, and the second allows two
        // entries, so only the count limit acts.
        TileCache byCount = new TileCache(100000, 2);
        byCount.put("a", tiles[0]);
        byCount.put("b", tiles[1]);
        // Reading a makes b the least recently used entry, so adding c evicts b and keeps a.
        byCount.get("a");
        byCount.put("c", tiles[2]);
        assertNull(byCount.get("b"));
        assertNotNull(byCount.get("a"));
        // Room for exactly two tiles (800 bytes) and ten entries: the third put evicts a, the
        // oldest.
        TileCache byBytes = new TileCache(2 * tiles[0].getByteCount(), 10);
        byBytes.put("a", tiles[0]);
        byBytes.put("b", tiles[1]);
        byBytes.put("c", tiles[2]);
        assertNull(byBytes.get("a"));
        assertNotNull(byBytes.get("c"));
    }

    @Test
    public void filtersDecideWhatEachListHolds() {
        // Reads the guide straight from the app's assets folder, by a path relative to the
        // directory the tests run in.
        Guide guide = new Guide(new File("src/main/assets/guides/1"));
        // toNavigationList reduces the points to their ids in guide order; the category filter
        // keeps p6 only when built with true.
        assertEquals(Arrays.asList("p1", "p2", "p3", "p4", "p5", "p6"), Poi.toNavigationList(guide.getPois(new Poi.PoiCategoryFilter(true))));
        assertEquals(Arrays.asList("p1", "p2", "p3", "p4", "p5"), Poi.toNavigationList(guide.getPois(new Poi.PoiCategoryFilter(false))));
        assertEquals(Arrays.asList("p1", "p2", "p5"), Poi.toNavigationList(guide.getPois(new Poi.PoiViveFilter(false))));
        assertEquals(Arrays.asList("p1", "p2", "p3"), Poi.toNavigationList(guide.getPois(new Poi.PoiRouteFilter(true))));
        assertEquals(Arrays.asList("p1", "p4"), Poi.toNavigationList(guide.getPois(new Poi.PoiTypeFilter(true, "church,museum"))));
        assertEquals(Arrays.asList("p3", "p5"), Poi.toNavigationList(guide.getPois(new Poi.PanoramaFilter(true))));
        assertEquals(Arrays.asList("p1", "p4"), Poi.toNavigationList(guide.getPois(new Poi.CustomFilter(true))));
        // CustomFilter(false) keeps no point and gives an empty list.
        assertEquals(Collections.emptyList(), guide.getPois(new Poi.CustomFilter(false)));
        assertNull(guide.findPoi("nowhere"));
    }

    @Test
    public void stringsReplaceParamsAndFormatDistances() {
        AppStrings.initialize(RuntimeEnvironment.getApplication());
        java.util.List params = AppStrings.addParam("guide", "PLS", AppStrings.addParam("guideName", "Plasencia", new ArrayList<>()));
        // A placeholder with no matching parameter, such as {other}, is left as it stands.
        assertEquals("Plasencia (PLS) {other}", AppStrings.replaceParams("{guideName} ({guide}) {other}", params));
        assertEquals("850 m", AppStrings.getInstance().formatDistance(850));
        // 850 stays in metres, while 1234 becomes kilometres with one decimal, 1.2.
        assertEquals("1.2 km", AppStrings.getInstance().formatDistance(1234));
        // A key that has no text gives back the key itself.
        assertEquals("no_such_key", AppStrings.getInstance().getText("no_such_key"));
    }

    @Test
    public void settingsFallBackToTheirDefaults() {
        AppSettings.initialize(RuntimeEnvironment.getApplication());
        // The value comes from the app's settings, not from the empty fallback passed here.
        assertEquals("church,museum", AppSettings.getInstance().getString("filterParams", ""));
        assertEquals("none", AppSettings.getInstance().getString("absent", "none"));
        assertTrue(AppSettings.getInstance().getBoolean("absent", true));
        // debug is set to false, so the true fallback is not used.
        assertFalse(AppSettings.getInstance().getBoolean("debug", true));
    }
}
