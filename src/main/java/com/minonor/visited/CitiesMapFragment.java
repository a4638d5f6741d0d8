package com.minonor.visited;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.minonor.visited.edition.AddActivity;
import com.minonor.visited.users.AppController;
import com.minonor.visited.users.CitiesList;
import com.minonor.visited.users.CitiesRepository;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashSet;

import app.city.ui.CitySelectFragment;
import app.city.ui.MarkerImages;
import app.city.ui.SuggestedCitiesDialog;
import app.premium.PremiumStore;
import app.ui.MapRenderer;
import lookup.CountryBoundsDb;

import model.City;
import model.CityFlags;

/**
 * Map of one user's visited cities, drawn by MapRenderer. Without the "uid_key" argument it is
 * the signed-in user's own map, where a tap away from the cities suggests nearby ones and the add
 * button opens the search.
 */
public class CitiesMapFragment extends Fragment {

    private String uid;
    private boolean isSelf;
    private ImageView mapImage;
    private CountryBoundsDb countryBounds;

    /**
     * Visited cities in list order; a tap is matched against them.
     */
    private ArrayList<City> visitedCities = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uid = getArguments() != null ? getArguments().getString("uid_key") : null;
        // Same rule as GalleryFragment: no uid, or the signed-in uid, is the user's own map.
        isSelf = (uid == null ||
                AppController.getInstance(getContext()).loginManager.isCurrentUid(uid));
        countryBounds = new CountryBoundsDb(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The marker colour is chosen in another screen
        drawMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_cities_map, container, false);

        mapImage = root.findViewById(R.id.map_image);
        mapImage.setOnTouchListener(this::onMapTouched);

        View addButton = root.findViewById(R.id.add_button);
        addButton.setVisibility(isSelf ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(v -> startActivity(new Intent(getActivity(), AddActivity.class)));

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CitiesRepository repository;
        // Another user's cities are loaded into a fresh repository, as in GalleryFragment.
        if (!isSelf) {
            repository = new CitiesRepository(getContext());
            repository.loadForUser(uid);
        } else {
            repository = AppController.getInstance(getContext()).citiesRepository;
        }
        repository.getCitiesLiveData().observe(getViewLifecycleOwner(), this::showCities);
        // A premium change redraws because the country tint depends on it.
        PremiumStore.getInstance(getContext()).getPremiumLiveData().observe(getViewLifecycleOwner(), premium -> drawMap());
    }

    private void showCities(CitiesList cities) {
        // Only visited cities are kept, so taps and markers ignore the rest.
        visitedCities = new ArrayList<>();
        for (City city : cities) {
            if (CityFlags.isVisited(city.state)) {
                visitedCities.add(city);
            }
        }
        drawMap();
    }

    /**
     * The plain map of MapRenderer, for a premium user each visited country's bounds tinted, then
     * the cities in the stored marker colour on MapRenderer's projection.
     */
    private void drawMap() {
        // Changes that come while the map is not shown are drawn once, by onResume
        if (!isResumed()) return;
        Context context = requireContext();
        int color = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("marker_color", ContextCompat.getColor(context, R.color.marker_pink));
        // Called with an empty list, so the cities appear only as the markers drawn below.
        Bitmap map = MapRenderer.drawCities(context, new ArrayList<>());
        Canvas canvas = new Canvas(map);
        float width = map.getWidth();
        float height = map.getHeight();

        if (PremiumStore.getInstance(context).getPremiumLiveData().getValue()) {
            Paint area = new Paint();
            area.setColor(color);
            // 96 of 255 is about 38% opacity, so the map shows through the tint.
            area.setAlpha(96);
            // A set, so each country's bounds are drawn once however many cities it has.
            HashSet<String> countries = new HashSet<>();
            for (City city : visitedCities) {
                countries.add(city.countryCode);
            }
            for (String country : countries) {
                try (Cursor c = countryBounds.queryBoundsByCountry(country)) {
                    while (c.moveToNext()) {
                        // The top edge uses maxlat and the bottom minlat because y grows
                        // southward; latitude 90 maps to 0 and -90 to the full height.
                        canvas.drawRect(
                                (float) (c.getDouble(c.getColumnIndexOrThrow("minlon")) + 169.5) / 360 * width,
                                (float) (90 - c.getDouble(c.getColumnIndexOrThrow("maxlat"))) / 180 * height,
                                (float) (c.getDouble(c.getColumnIndexOrThrow("maxlon")) + 169.5) / 360 * width,
                                (float) (90 - c.getDouble(c.getColumnIndexOrThrow("minlat"))) / 180 * height,
                                area);
                    }
                }
            }
        }

        // At half its size, the 24dp of MapRenderer's own marker, its bottom centre on the city
        Bitmap marker = MarkerImages.createMarkerBitmap(getResources(), color);
        Paint markerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (City city : visitedCities) {
            // Longitude 0 lands at 169.5/360, about 47% of the width, and latitude 0 at half the
            // height.
            float x = (float) (Double.parseDouble(city.longitude) + 169.5) / 360 * width;
            float y = (float) (90 - Double.parseDouble(city.latitude)) / 180 * height;
            // The marker is drawn at half its bitmap size with its bottom edge at y.
            canvas.drawBitmap(marker, null, new RectF(x - marker.getWidth() / 4f,
                    y - marker.getHeight() / 2f, x + marker.getWidth() / 4f, y), markerPaint);
        }
        mapImage.setImageBitmap(map);
    }

    private boolean onMapTouched(View v, MotionEvent event) {
        // A view of zero size is skipped so the division never runs before layout.
        if (event.getAction() == MotionEvent.ACTION_UP && v.getWidth() > 0 && v.getHeight() > 0) {
            onMapTapped(event.getX() / v.getWidth(), event.getY() / v.getHeight(), v.getWidth(), v.getHeight());
        }
        // Returning true for every event, ACTION_DOWN included, is what makes the view deliver the
        // later ACTION_UP.
        return true;
    }

    /**
     * fx and fy are the tap's share of the map's width and height. The projection is
     * MapRenderer's: x = (longitude + 169.5) / 360, y = (90 - latitude) / 180.
     */
    private void onMapTapped(float fx, float fy, int width, int height) {
        // Nearest city within a finger's reach of the tap, in view pixels
        float radius = 24 * getResources().getDisplayMetrics().density;
        City nearest = null;
        // Starting at radius squared means a city more than 24dp away never matches. Distances
        // stay squared to avoid the root.
        double nearestDist = radius * radius;
        for (City city : visitedCities) {
            double dx = ((Double.parseDouble(city.longitude) + 169.5) / 360.0 - fx) * width;
            // Fractions times the view size give dx and dy in view pixels, the same unit as
            // radius.
            double dy = ((90.0 - Double.parseDouble(city.latitude)) / 180.0 - fy) * height;
            double dist = dx * dx + dy * dy;
            // With <=, a later city in the list wins a tie.
            if (dist <= nearestDist) {
                nearest = city;
                nearestDist = dist;
            }
        }

        // A hit shows the city and skips both closing and suggestions.
        if (nearest != null) {
            showCity(nearest);
            return;
        }

        // A tap away from the cities closes the shown city
        Fragment shown = getChildFragmentManager().findFragmentById(R.id.city_container);
        if (shown != null) {
            getChildFragmentManager().beginTransaction().remove(shown).commit();
        }

        if (isSelf) {
            // This inverts the projection: fx 0.5 gives longitude 10.5 and fy 0.5 gives latitude
            // 0. fx 1 gives 190.5, which the wrap turns into -169.5.
            double latitude = 90.0 - fy * 180.0;
            double longitude = fx * 360.0 - 169.5;
            // The map's right edge runs past 180 degrees east
            if (longitude > 180.0) longitude -= 360.0;

            SuggestedCitiesDialog dialog = new SuggestedCitiesDialog();
            Bundle args = new Bundle();
            args.putParcelable(SuggestedCitiesDialog.COORDS_KEY, new LatLng(latitude, longitude));
            dialog.setArguments(args);
            dialog.show(getParentFragmentManager(), "suggested_cities");
        }
    }

    private void showCity(City city) {
        Fragment cityFragment = new CitySelectFragment();
        Bundle args = new Bundle();
        // The city is passed as its toString text. Editing is allowed only on the user's own map.
        args.putString("city", city.toString());
        args.putBoolean("editable", isSelf);
        cityFragment.setArguments(args);
        // replace keeps at most one city fragment in the container.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.city_container, cityFragment)
                .commit();
    }
}
