/*
 * Robolectric tests of the list screens opened from the map: the full point list, the Vive list,
 * the filtered list, the link list and the map-reference overview. Each test starts a fresh
 * activity, opens a list with its button and picks a row by title. It then checks where the map
 * centres, which markers stay visible, what page or intent opens, and what the mini card shows,
 * including the "n / total" position within the list in use.
 */
package app;

import static app.Launch.click;
import static app.Launch.fragment;
import static app.Launch.map;
import static app.Launch.pickRow;
import static app.Launch.rows;
import static app.Launch.poi;
import static app.Launch.settle;
import static app.Launch.texts;
import static app.Launch.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.jgdelval.rutando.visita_plasencia.R;

import geo.GeoPoint;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * Every shown text in the mini card, one per line, so the checks use contains rather than
     * equality.
     */
    private static String card(MainActivity activity) {
        return texts(activity.findViewById(R.id.minicardView));
    }

    @Test
    public void poiListPickCentresSelectsAndNavigatesTheList() {
        MainActivity activity = Launch.start();
        click(activity, R.id.btnShowPOIList);
        // The titles follow the ids p1 to p6 in order, which later checks rely on: Main Square is
        // p2, City Walls is p3.
        assertEquals(Arrays.asList("Cathedral", "Main Square", "City Walls", "Ethnographic Museum", "Island Park", "Viewpoint"),
                rows(activity, "POIListFragment"));
        pickRow(activity, "POIListFragment", "Main Square");
        // Picking a row closes the list fragment.
        assertNull(fragment(activity, "POIListFragment"));
        // Compares map units with a tolerance of 1.
        assertEquals(poi(activity, "p2").getPosition().x, map(activity).getCenter().x, 1);
        assertTrue(card(activity).contains("Main Square"));
        // 2 / 6 is Main Square's place among the six rows of the full list.
        assertTrue(card(activity).contains("2 / 6"));
        // The ">" control steps to the next point of the same list, here from p2 to p3; settle
        // lets the move finish.
        withText(activity.findViewById(R.id.minicardView), ">").performClick();
        settle();
        assertEquals(poi(activity, "p3").getPosition().x, map(activity).getCenter().x, 1);
        assertTrue(card(activity).contains("City Walls"));
        assertTrue(card(activity).contains("3 / 6"));
    }

    @Test
    public void viveListShowsOnlyItsPoisWhileNavigating() {
        MainActivity activity = Launch.start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnShowVive).getVisibility());
        click(activity, R.id.btnShowVive);
        // Only p1, p2 and p5, the same ids PoiViveFilter keeps in RulesTest.
        assertEquals(Arrays.asList("Cathedral", "Main Square", "Viewpoint"), rows(activity, "ViveListFragment"));
        pickRow(activity, "ViveListFragment", "Viewpoint");
        assertEquals(poi(activity, "p5").getPosition().y, map(activity).getCenter().y, 1);
        assertTrue(card(activity).contains("Vive"));
        // 3 / 3: Viewpoint is the last of three Vive points, and the card names the Vive list.
        assertTrue(card(activity).contains("3 / 3"));
        // While navigating the Vive list, p3, which is outside it, is hidden on the map, and p1,
        // which is inside it, stays visible.
        assertTrue(poi(activity, "p3").getMapItem().isHidden());
        assertFalse(poi(activity, "p1").getMapItem().isHidden());
        Fragment guide = fragment(activity, "GuideFragment");
        // Detaching and reattaching rebuilds the guide fragment's view; commitNow applies each
        // transaction at once. The Vive button must still be visible after the rebuild.
        activity.getFragmentManager().beginTransaction().detach(guide).commitNow();
        activity.getFragmentManager().beginTransaction().attach(guide).commitNow();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnShowVive).getVisibility());
    }

    @Test
    public void filteredListFollowsTheSettingsAndClearsForAPoiOutsideIt() {
        MainActivity activity = Launch.start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnFilterPOI).getVisibility());
        click(activity, R.id.btnFilterPOI);
        // Only p1 and p4, which matches the church,museum type filter and the filterParams default
        // checked in RulesTest.
        assertEquals(Arrays.asList("Cathedral", "Ethnographic Museum"), rows(activity, "FilteredPOIListFragment"));
        pickRow(activity, "FilteredPOIListFragment", "Ethnographic Museum");
        assertEquals(poi(activity, "p4").getPosition().x, map(activity).getCenter().x, 1);
        // 2 / 2: the museum is the second of the two filtered points.
        assertTrue(card(activity).contains("2 / 2"));
        // Selecting p2, which is outside the filter, straight from the map must leave a card for
        // Main Square that no longer contains "Selection".
        map(activity).selectItem(poi(activity, "p2").getMapItem());
        settle();
        assertTrue(card(activity).contains("Main Square"));
        assertFalse(card(activity).contains("Selection"));
    }

    @Test
    public void linksOpenAPageOrAWebAddressAndNothingForTypeMinusOne() {
        MainActivity activity = Launch.start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnShowLinks).getVisibility());
        click(activity, R.id.btnShowLinks);
        // A page-type link opens ContentFragment, whose WebView loads a file under the guide's
        // contents folder.
        pickRow(activity, "LinkListFragment", "History of the town");
        WebView page = Launch.find(fragment(activity, "ContentFragment").getView(), WebView.class);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("guides/1/contents/history.html"));
        // Back closes the page, and the link list must be shown again for the next pick.
        activity.onBackPressed();
        settle();
        pickRow(activity, "LinkListFragment", "Town website");
        // A web-address link starts an ACTION_VIEW intent with the address as its data;
        // getNextStartedActivity also removes that intent from the queue, so the later null check
        // sees only what Credits starts.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.org/plasencia", web.getDataString());
        pickRow(activity, "LinkListFragment", "Credits");
        // Credits is the type -1 link: it starts no activity and opens no page.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(fragment(activity, "ContentFragment"));
    }

    @Test
    public void mapReferenceTapMovesTheMainMap() {
        MainActivity activity = Launch.start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnMapRef).getVisibility());
        // Moves the map away first, so the jump to the tapped overview point can be seen.
        map(activity).setCenter(new GeoPoint(-678500, 4869500));
        click(activity, R.id.btnMapRef);
        View overview = fragment(activity, "MapRefFragment").getView();
        // The middle of the overview stands for a fixed map point, so the expected centre does not
        // depend on where the main map was set; each axis is allowed 20 units.
        Launch.tap(overview, overview.getWidth() / 2f, overview.getHeight() / 2f);
        assertEquals(-677713, map(activity).getCenter().x, 20);
        assertEquals(4870303, map(activity).getCenter().y, 20);
    }
}
