/*
 * Drives the city card that opens after a map tap, under Robolectric with native graphics on a
 * fixed phone-sized screen. The helpers start, idle, tap, stored and next come from
 * CitiesMapFragmentTest: each test seeds the cities repository, taps near a city, then checks the
 * card's texts, its photo strip and what stored(main) lists afterwards. The first test covers
 * photo picks in both result shapes and the remove/add toggle. The second covers the city limit
 * and a read-only card built from another user's city.
 */
package app.city.ui;

import static com.minonor.visited.CitiesMapFragmentTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.minonor.visited.MainActivity;
import com.minonor.visited.R;
import com.minonor.visited.photos.GalleryTest;
import com.minonor.visited.premium.PremiumUpgradeActivity;
import com.minonor.visited.users.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import model.City;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h840dp")
public class CitySelectFragmentTest {

    /**
     * A missing id, or a view that is not a TextView, throws and so fails the test.
     */
    private static String text(View city, int id) {
        return ((TextView) city.findViewById(id)).getText().toString();
    }

    /**
     * As the clicks below show, position 0 of the strip is the add slot and later positions are
     * photos. The idle lets the click's work finish before the next assertion.
     */
    private static void clickPhotoSlot(View city, int position) {
        ((RecyclerView) city.findViewById(R.id.gallery)).getChildAt(position).performClick();
        idle();
    }

    @Test
    public void tapOnADrawnCityShowsItMarksItAndAddsPhotos() throws Exception {
        // An empty map passes no settings to start, unlike the limit test below.
        MainActivity main = start(Map.of());
        // The City is built with state 0 and setCityState moves it to 1, visited, so the card
        // opens with the remove label.
        AppController.getInstance(main).citiesRepository
                .setCityState(new City("Brussels", "BE", "50.8503", "4.3517", 0), 1);
        idle();
        // The tap is a little off Brussels' coordinates (50.8503, 4.3517), yet the card still
        // shows Brussels.
        tap(main.findViewById(R.id.map_image), 50.9, 4.3);
        View city = ((ViewGroup) main.findViewById(R.id.city_container)).getChildAt(0);
        assertEquals("Brussels Belgium", text(city, R.id.city_name) + " " + text(city, R.id.tvCountry));
        assertEquals(main.getString(R.string.select_remove), text(city, R.id.button_visited));

        // The add slot picks photos; each is uploaded and joins the strip, where it opens the
        // gallery at that photo.
        clickPhotoSlot(city, 0);
        Intent picked = new Intent();
        // The picked image comes back as ClipData, the shape of a multiple pick.
        picked.setClipData(ClipData.newRawUri("", GalleryTest.imageFile(main, "a.png")));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, picked);
        idle();
        // The photos field after the first upload is kept so it can be compared with the city the
        // gallery opens with.
        String photo = (String) stored(main).get(0).get("photos");
        clickPhotoSlot(city, 1);
        Intent gallery = shadowOf(main).getNextStartedActivity();   // GalleryActivity
        // Extra p is the tapped photo's index among the photos: 0 for the photo at strip slot 1.
        // Extra d carries the city in City.toString() form, which the String constructor reads
        // back.
        assertEquals(0, gallery.getIntExtra("p", -1));
        assertEquals(photo, new City(gallery.getStringExtra("d")).photos);
        // A single pick comes back as the intent's data, without ClipData.
        clickPhotoSlot(city, 0);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(GalleryTest.imageFile(main, "b.png")));
        idle();
        // Two uploads give two comma-separated photo ids.
        assertEquals(2, ((String) stored(main).get(0).get("photos")).split(",").length);

        city.findViewById(R.id.button_visited).performClick();
        idle();
        // Removing the city leaves nothing stored, puts the add label back on the button and hides
        // the photo strip.
        assertEquals(0, stored(main).size());
        assertEquals(main.getString(R.string.select_add), text(city, R.id.button_visited));
        assertEquals(View.GONE, city.findViewById(R.id.gallery_container).getVisibility());
        city.findViewById(R.id.button_visited).performClick();
        idle();
        // Adding the city again stores state 1, which is read back as a Long.
        assertEquals(1L, stored(main).get(0).get("state"));
    }

    @Test
    public void limitStopsMarkingAndOthersCitiesAreReadOnly() {
        // A hard limit of 2 while three cities are stored: Brussels and Tokyo are visited, and
        // Paris is on the wishlist.
        MainActivity main = start(Map.of("non_premium_hard_limit", "2"));
        var repository = AppController.getInstance(main).citiesRepository;
        repository.setCityState(new City("Brussels", "BE", "50.8503", "4.3517", 0), 1);
        repository.setCityState(new City("Tokyo", "JP", "35.6762", "139.6503", 0), 1);
        repository.setCityState(new City("Paris", "FR", "48.8566", "2.3522", 0), 2);
        idle();
        tap(main.findViewById(R.id.map_image), 50.85, 4.35);
        View visited = main.findViewById(R.id.button_visited);
        visited.performClick();     // unmarked: two cities left, the limit
        idle();
        // Marking Brussels again would make three, so the upgrade screen opens instead and two
        // cities stay stored.
        visited.performClick();
        idle();
        assertEquals(PremiumUpgradeActivity.class.getName(), next(main));
        assertEquals(2, stored(main).size());

        // Another user's city, as their map shows it: no button, its photos without the add slot.
        CitySelectFragment other = new CitySelectFragment();
        Bundle args = new Bundle();
        // The city with uid u2 and eight photo ids reaches the card in the same string form that
        // the gallery extra uses.
        args.putString("city", new City("Lima", "PE", "-12.0464", "-77.0428", 1, "u2", "d2", "p1,p2,p3,p4,p5,p6,p7,p8").toString());
        other.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.city_container, other).commitNow();
        idle();
        View city = other.getView();
        assertEquals(View.GONE, city.findViewById(R.id.button_visited).getVisibility());
        RecyclerView strip = city.findViewById(R.id.gallery);
        // Nine items are the add slot plus eight photos: the slot stays in the adapter but is
        // hidden.
        assertEquals(9, strip.getAdapter().getItemCount());
        assertEquals(View.GONE, strip.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, strip.getChildAt(1).getVisibility());
        // Scrolled on, the hidden add slot's holder comes back for a photo, which shows.
        strip.scrollBy(3000, 0);
        idle();
        // Every child on screen after the scroll must be visible, so a recycled holder must not
        // keep the add slot's GONE.
        for (int i = 0; i < strip.getChildCount(); i++) assertEquals(View.VISIBLE, strip.getChildAt(i).getVisibility());
    }
}
