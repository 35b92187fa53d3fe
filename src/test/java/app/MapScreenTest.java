/*
 * Robolectric tests of the map screen, run with native graphics so that drawing into a Bitmap
 * gives real pixels. They cover the first screen (title, banner, north arrow, tiles and markers),
 * zoom limits and panning, marker selection with its callout and card, opening a point's page,
 * audio, and the favourite toggle across two launches. They also cover state restored after
 * recreation, launch intents that name a point, the session state as the guide fragment is hidden
 * and shown, and back handling. Some read app internals by reflection or through the
 * SessionService singleton, so renaming those fields breaks these tests.
 */
package app;

import static app.Launch.click;
import static app.Launch.fragment;
import static app.Launch.map;
import static app.Launch.poi;
import static app.Launch.settle;
import static app.Launch.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jgdelval.library.extensions.map.JGMapView;
import com.jgdelval.rutando.visita_plasencia.R;

import geo.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import session.SessionService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {

    /**
     * A missing id, or a view that is not a TextView, throws here.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTilesMarkersAndBanner() {
        MainActivity activity = Launch.start();
        assertEquals("Map", activity.getTitle().toString());
        assertEquals("Plasencia", text(activity, R.id.bannerTitle));
        assertEquals("PLS · com.jgdelval.rutando.visita_plasencia", text(activity, R.id.bannerSubTitle));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnShowPOIList).getVisibility());
        assertEquals(-90f, activity.findViewById(R.id.northImage).getRotation(), 0.01f);
        JGMapView map = map(activity);
        // Draws the laid-out map offscreen; the NATIVE graphics mode is what makes the bitmap hold
        // rendered pixels.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        PointF marker = map.toScreen(poi(activity, "p1").getPosition());
        // The pixel under p1's marker must be reddish: red above 150 and green below 100.
        int markerPixel = bitmap.getPixel((int) marker.x, (int) marker.y);
        assertTrue(Color.red(markerPixel) > 150 && Color.green(markerPixel) < 100);
        // The tile under the centre, not the plain map background.
        assertNotEquals(0xFFE8E4D8, bitmap.getPixel(map.getWidth() / 2 + 20, map.getHeight() / 2 + 20));
    }

    @Test
    public void zoomButtonsFollowTheLimitsAndDraggingPans() {
        MainActivity activity = Launch.start();
        JGMapView map = map(activity);
        // The map starts at its minimum zoom, so zoom-out is disabled.
        assertFalse(activity.findViewById(R.id.btnZoomOut).isEnabled());
        click(activity, R.id.btnZoomIn);
        // One step reaches 16, the maximum, which disables zoom-in; the debug label ends with the
        // zoom to three decimals.
        assertEquals(16, map.getZoom(), 1e-6);
        assertFalse(activity.findViewById(R.id.btnZoomIn).isEnabled());
        assertTrue(activity.findViewById(R.id.btnZoomOut).isEnabled());
        assertTrue(text(activity, R.id.debugInfo).endsWith("z:16.000"));
        // The init button goes back to the start zoom of 15.
        click(activity, R.id.btnZoomInit);
        assertEquals(15, map.getZoom(), 1e-6);
        double before = map.getCenter().x;
        // A drag from x 200 to x 100 in two moves, built from raw touches so that settle runs once
        // at the end. Dragging the content left moves the centre east, so x must grow.
        Launch.touch(map, MotionEvent.ACTION_DOWN, 200, 200);
        Launch.touch(map, MotionEvent.ACTION_MOVE, 150, 200);
        Launch.touch(map, MotionEvent.ACTION_MOVE, 100, 200);
        Launch.touch(map, MotionEvent.ACTION_UP, 100, 200);
        settle();
        assertTrue(map.getCenter().x > before);
    }

    @Test
    public void tappingAMarkerShowsCardAndCalloutUntilATapElsewhere() {
        MainActivity activity = Launch.start();
        JGMapView map = map(activity);
        // Taps p1's marker to select it.
        Launch.tapPoi(activity, "p1");
        View card = activity.findViewById(R.id.minicardView);
        assertEquals(View.VISIBLE, card.getVisibility());
        View root = (View) card.getParent();
        // The card sits at the bottom of its parent: its bottom edge matches the parent's height
        // within a pixel.
        assertEquals(root.getHeight(), card.getY() + card.getHeight(), 1);
        assertTrue(card.getY() < root.getHeight());
        assertTrue(Launch.texts(card).contains("Cathedral"));
        // The callout, a view inside the map, shows the selected point's title.
        assertNotNull(withText(map, "Cathedral"));
        // Moves away first, so clicking the card is seen to re-centre on p1.
        map.setCenter(new GeoPoint(-677000, 4870000));
        card.performClick();
        settle();
        assertEquals(poi(activity, "p1").getPosition().x, map.getCenter().x, 1);
        // A tap at (3, 3), a point expected to hold no marker, clears the selection: the card goes
        // and the callout is removed from the map.
        Launch.tap(map, 3, 3);
        assertEquals(View.GONE, card.getVisibility());
        assertNull(withText(map, "Cathedral"));
    }

    @Test
    public void calloutAndOpenButtonOpenThePoiPageAndBackReturns() {
        MainActivity activity = Launch.start();
        Launch.tapPoi(activity, "p2");
        // Clicking the callout opens p2's page in ContentFragment.
        withText(map(activity), "Main Square").performClick();
        settle();
        WebView page = Launch.find(fragment(activity, "ContentFragment").getView(), WebView.class);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("guides/1/contents/p2.html"));
        activity.onBackPressed();
        settle();
        assertNull(fragment(activity, "ContentFragment"));
        // After back, the card's Open button opens the page again for the still-selected point.
        withText(activity.findViewById(R.id.minicardView), "Open").performClick();
        settle();
        assertNotNull(fragment(activity, "ContentFragment"));
    }

    @Test
    public void audioPlaysOnSelectionAndTheButtonTurnsItOff() {
        MainActivity activity = Launch.start();
        // Audio starts switched on, which the button shows as its selected state.
        assertTrue(activity.findViewById(R.id.btnAudio).isSelected());
        Launch.tapPoi(activity, "p1");
        Object guideFragment = fragment(activity, "GuideFragment");
        // The guide fragment keeps its MediaPlayer in the private field audioPlayer. It can play
        // because Launch lets every source prepare; switching audio off must set the field back to
        // null.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(guideFragment, "audioPlayer")).isPlaying());
        click(activity, R.id.btnAudio);
        assertFalse(activity.findViewById(R.id.btnAudio).isSelected());
        assertNull(ReflectionHelpers.getField(guideFragment, "audioPlayer"));
    }

    @Test
    public void favouriteButtonAddsAndRemovesTheGuideAcrossStarts() {
        // Keeps the controller, so this activity can be taken down before the second launch.
        ActivityController<MainActivity> first = Launch.start(new Intent(Intent.ACTION_MAIN));
        assertFalse(first.get().findViewById(R.id.btnFavourite).isSelected());
        click(first.get(), R.id.btnFavourite);
        assertEquals("Plasencia added to favourites", ShadowToast.getTextOfLatestToast());
        assertTrue(first.get().findViewById(R.id.btnFavourite).isSelected());
        // The favourite must outlast destroying this activity and starting another within the same
        // test.
        first.pause().stop().destroy();
        MainActivity again = Launch.start();
        assertTrue(again.findViewById(R.id.btnFavourite).isSelected());
        click(again, R.id.btnFavourite);
        assertEquals("Plasencia removed from favourites", ShadowToast.getTextOfLatestToast());
        assertFalse(again.findViewById(R.id.btnFavourite).isSelected());
    }

    @Test
    public void recreatingRestoresCentreZoomListAndSimulatedGps() {
        ActivityController<MainActivity> controller = Launch.start(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        // Builds state to restore: zoom 16, a chosen centre, simulated GPS picked from the GPS
        // fragment's list, follow mode and an open point list.
        click(activity, R.id.btnZoomIn);
        map(activity).setCenter(new GeoPoint(-677400, 4870600));
        click(activity, R.id.btnGPS);
        Launch.pickRow(activity, "GPSFragment", "Simulated");
        click(activity, R.id.btnFollow);
        click(activity, R.id.btnShowPOIList);
        // recreate() saves instance state, destroys the activity and builds a new one from that
        // state; settle lets the restore finish.
        controller.recreate();
        settle();
        MainActivity recreated = controller.get();
        // A new activity object, so the checks below read restored state and not the old views.
        assertNotEquals(activity, recreated);
        assertEquals(16, map(recreated).getZoom(), 1e-6);
        assertEquals(-677400, map(recreated).getCenter().x, 1);
        assertTrue(recreated.findViewById(R.id.btnGPS).isSelected());
        assertTrue(recreated.findViewById(R.id.btnFollow).isSelected());
        assertNotNull(withText(fragment(recreated, "POIListFragment").getView(), "Cathedral"));
    }

    @Test
    public void startWithAPoiExtraCentresOnAndSelectsIt() {
        // The poi extra names a point for the map to centre on and select at launch.
        MainActivity activity = Launch.start(new Intent(Intent.ACTION_MAIN).putExtra("poi", "p3")).get();
        assertEquals(poi(activity, "p3").getPosition().x, map(activity).getCenter().x, 1);
        assertTrue(Launch.texts(activity.findViewById(R.id.minicardView)).contains("City Walls"));
    }

    @Test
    public void startWithAnUnknownPoiIsIgnored() {
        MainActivity activity = Launch.start(new Intent(Intent.ACTION_MAIN).putExtra("poi", "nowhere")).get();
        // An unknown id shows no card and keeps the start zoom of 15.
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.minicardView).getVisibility());
        assertEquals(15, map(activity).getZoom(), 1e-6);
    }

    @Test
    public void hidingPausesTheSessionShowingResumesItLeavingEndsIt() {
        ActivityController<MainActivity> controller = Launch.start(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        android.app.Fragment guide = fragment(activity, "GuideFragment");
        // commitNow applies the hide at once, so the session state and banner can be read without
        // settle.
        activity.getFragmentManager().beginTransaction().hide(guide).commitNow();
        assertEquals(2, SessionService.getInstance().getState());
        assertEquals(View.GONE, activity.findViewById(R.id.bannerTitle).getVisibility());
        activity.getFragmentManager().beginTransaction().show(guide).commitNow();
        assertEquals(3, SessionService.getInstance().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bannerTitle).getVisibility());
        // Pause, stop and destroy in turn are the leaving step that ends the session.
        controller.pause().stop().destroy();
        assertEquals(0, SessionService.getInstance().getState());
    }

    @Test
    public void backClosesAnOpenListWithoutResultThenLeavesTheScreen() {
        MainActivity activity = Launch.start();
        click(activity, R.id.btnShowPOIList);
        // While a list is open, the map's own back button is invisible.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnBack).getVisibility());
        // System back closes the list without picking a row: no card appears and the title stays
        // Map.
        activity.onBackPressed();
        settle();
        assertNull(fragment(activity, "POIListFragment"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnBack).getVisibility());
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.minicardView).getVisibility());
        assertEquals("Map", activity.getTitle().toString());
        // With nothing open, the back button finishes the activity.
        click(activity, R.id.btnBack);
        assertTrue(activity.isFinishing());
    }
}
