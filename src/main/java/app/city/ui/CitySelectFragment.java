/*
 * Shows one city's name, country, a visited toggle and a horizontal photo strip, using the
 * "editable" flag and the serialized city string from the fragment arguments. onCreate fetches the
 * shared cities repository and analytics before onCreateView runs. onCreateView then observes the
 * repository's live list, so each change re-syncs the city's state and rebinds the strip. Marking
 * a city as visited goes through premium gating: a non-premium user may first watch a rewarded
 * video, or be sent to an upgrade screen past the limit. Picked photos come back through
 * onActivityResult and are uploaded one by one; each upload's callback stores the photo and logs
 * an analytics event.
 */
package app.city.ui;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minonor.visited.R;
import com.minonor.visited.RemoveAdsActivity;
import com.minonor.visited.photos.GalleryActivity;
import com.minonor.visited.premium.PremiumUpgradeActivity;
import com.minonor.visited.users.AppController;
import com.minonor.visited.users.CitiesList;
import com.minonor.visited.users.CitiesRepository;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import app.users.PhotoStorage;

import lookup.CountryNameResolver;

import model.City;
import model.CityFlags;

import app.premium.AdHelper;
import app.premium.PremiumStore;

public class CitySelectFragment extends Fragment {
    /**
     * Parsed from the "city" argument; when editable, bindCity replaces it with the repository's
     * copy so its state and photos match saved data.
     */
    private City city;

    /**
     * Controls the visited button's visibility, whether the add-photo slot is shown, and whether
     * the state is re-synced from the repository.
     */
    private boolean editable;

    private CitiesRepository cityRepository;
    private PremiumStore subscriptionManager;
    /**
     * Created only when the premium observer reports a non-premium user; it is read only on the
     * non-premium path of toggleVisited.
     */
    private AdHelper adHelper;
    private FirebaseCrashlytics crashlytics;

    private FirebaseAnalytics analytics;

    private RecyclerView photoList;
    private PhotoAdapter photoAdapter;

    /**
     * Mark or unmark city
     */
    private void toggleVisited(int visited) {


        // The count is taken before the change, so the ad and limit checks see how many cities
        // were already stored.
        int citiesCount = cityRepository.getCities().size();
        // The value can still be null before the live data first emits; the gate below then does
        // not apply and the city is saved directly.
        Boolean isPremium = subscriptionManager.getPremiumLiveData().getValue();
		
        // City limit only applies to non-premium users marking a city as visited
        if (isPremium != null && !isPremium && CityFlags.isVisited(visited)) {
            // With video ads on, the count limit is not checked here; if no ad is loaded or
            // shouldShowVideoAd says no, the code falls through and saves at once.
            if (subscriptionManager.isVideoAdsEnabled()) {
                if (adHelper.isAdLoaded() && subscriptionManager.shouldShowVideoAd(citiesCount)) {
                    // show ad
                    adHelper.showRewardedVideo(()-> {
                        // Runs only after the reward is earned; it records the count and then
                        // saves, so the save happens in the callback, not on this click.
                        CitySelectFragment.this.subscriptionManager.setPurchaseCount(citiesCount);

                        cityRepository.setCityState(city, visited);
                    });
                    // Returning here stops the immediate save; a video that is closed without the
                    // reward leaves the city unchanged.
                    return;
                }
            } else if (subscriptionManager.reachedNonPremiumLimit(citiesCount)) {
                // A remote config flag picks between the upgrade screen and the remove-ads screen,
                // which is opened with "mes" set to 1.
                if (FirebaseRemoteConfig.getInstance().getBoolean("settings_enabled")) {
                    startActivity(new Intent(CitySelectFragment.this.getActivity(), PremiumUpgradeActivity.class));
                } else {
                    Intent intent = new Intent(getActivity(), RemoveAdsActivity.class);
                    intent.putExtra("mes", 1);
                    startActivity(intent);

                }
                // The limit is reached, so the city's state is left as it was.
                return;
            }
        }

        cityRepository.setCityState(city, visited);

    }

    /**
     * Observer for premium changes; it builds an AdHelper only when the user is not premium and
     * the host is an AppCompatActivity.
     */
    private void onPremiumChanged(Boolean isP) {
        if (!isP && getActivity() instanceof AppCompatActivity) {
            adHelper = new AdHelper((AppCompatActivity)getActivity());
        }
    }

    /**
     * Flips the state: a city that is not visited is sent 1 and a visited one 0, so state 0 leads
     * to toggleVisited(1).
     */
    private void onVisitedButtonClick(View v) {
        // Mark Visited/Non-Visited
        int cityFlag = (!CityFlags.isVisited(city.state) ? 1 : 0);

        toggleVisited(cityFlag);
    }

    /**
     * Runs on each emission of the cities live data, so the button label and the photo strip track
     * the stored list.
     */
    private void bindCity(TextView visitedButton, View root, CitiesList cities) {
        if (editable) {
            // Update state
            if (cities.containsCity(city)) {
                // A city missing from the list is treated as unmarked, by resetting its state to
                // 0.
                city = cities.getCity(city);
            } else {
                city.state = 0;
            }

            visitedButton.setOnClickListener(this::onVisitedButtonClick);
            visitedButton.setText(CityFlags.isVisited(city.state) ? R.string.select_remove : R.string.select_add);
        }

        // The strip shows only for visited cities; in read-only mode it also needs at least one
        // photo, so a visited city with zero photos hides the container.
        if (CityFlags.isVisited(city.state) && (editable || city.getPhotos().length > 0)) {
            // A fresh adapter is built from the current photos on each update instead of changing
            // the old list.
            photoAdapter = new PhotoAdapter(getActivity(), city.getPhotos(), editable);
            photoAdapter.notifyDataSetChanged();
            photoList.setAdapter(photoAdapter);
            root.findViewById(R.id.gallery_container).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.gallery_container).setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        crashlytics = FirebaseCrashlytics.getInstance();

        // Load city dialog view
        View v =  inflater.inflate(R.layout.dialog_select_city, null);

        // Get arguments
        Bundle args = getArguments();
        // Throws at once if the fragment was created without arguments.
        Objects.requireNonNull(args);

        editable = args.getBoolean("editable");
        String selectedCityS = args.getString("city");


        // The raw string is logged before parsing, so a failed parse still leaves a crash log
        // entry.
        crashlytics.log("SelectCityFragment. Data: " + selectedCityS);

        Objects.requireNonNull(selectedCityS);

        city = new City(selectedCityS);

        subscriptionManager = PremiumStore.getInstance(getContext());

        // Bound to the view lifecycle, so the observer stops when the view is destroyed.
        subscriptionManager.getPremiumLiveData().observe(getViewLifecycleOwner(), this::onPremiumChanged);

        ((TextView)v.findViewById(R.id.city_name)).setText(city.name);
        ((TextView)v.findViewById(R.id.tvCountry)).setText(new CountryNameResolver(getActivity()).getCountryName(city.countryCode));

        // Photo gallery

        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        photoList = v.findViewById(R.id.gallery);
        photoList.setLayoutManager(llm);

        TextView visitedButton = v.findViewById(R.id.button_visited);

        // In read-only mode the toggle button is hidden and bindCity gives it no listener.
        visitedButton.setVisibility(editable ? View.VISIBLE : View.GONE);

        // cityRepository must already be set here, by onCreate, which runs before this view is created.
        cityRepository.getCitiesLiveData().observe(getViewLifecycleOwner(), cities -> bindCity(visitedButton, v, cities));

        return v;
    }

    /**
     * Rebuilds the strip from the current city when the fragment comes back, for example after the
     * gallery or the photo picker. Unlike bindCity, it does not change the container's visibility.
     */
    @Override
    public void onResume() {

        // Update city
        if (CityFlags.isVisited(city.state) && (editable || city.getPhotos().length > 0)) {
            photoAdapter = new PhotoAdapter(getActivity(), city.getPhotos(), editable);
            photoAdapter.notifyDataSetChanged();

            photoList.setAdapter(photoAdapter);
        }

        super.onResume();
    }

    /**
     * Upload callback from PhotoStorage; it stores the photo on the repository's city and records
     * an add event from this dialog.
     */
    private void addPhoto(String photo) {
        cityRepository.addPhoto(city, photo);

        Bundle params = new Bundle();

        params.putString("edit_event", "add");
        params.putString("origin", "dialog");

        analytics.logEvent("photo_edit", params);
    }

    /**
     * Opens the system content picker for images, allowing several at once; the result comes back
     * to onActivityResult under PHOTOUP_CODE.
     */
    private void pickPhotos() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, PHOTOUP_CODE);
    }

    private void openGallery(int photo) {

        Intent galleryI = new Intent(getActivity(), GalleryActivity.class);
        // The gallery gets the city serialized with toString, plus its uid.
        galleryI.putExtra("d", city.toString());
        galleryI.putExtra("uid_key", city.uid);
        // Slot 0 is the add button, so adapter position 1 opens photo index 0.
        galleryI.putExtra("p", photo - 1);
        startActivity(galleryI);

    }

    /**
     * Request code that ties a picker result back to pickPhotos.
     */
    private static final int PHOTOUP_CODE = 32432;

    /* Add photo */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes, and cancelled picks, are ignored.
        if (requestCode == PHOTOUP_CODE && resultCode == AppCompatActivity.RESULT_OK) {
            if (data == null) {
                return;
            }
            // Photo picker returned some  images
            ClipData clp = data.getClipData();
            // A single pick can come back as the intent's data alone, without ClipData.
            if (clp == null) {
                if (data.getData() != null)
                    new PhotoStorage(getContext()).uploadPhoto(data.getData(), this::addPhoto, false);
                return;
            }

            // Each selected URI is uploaded separately, and each success calls addPhoto once.
            for (int i = 0; i < clp.getItemCount(); i++) {
                Uri imageUri = clp.getItemAt(i).getUri();
                new PhotoStorage(getContext()).uploadPhoto(imageUri,  this::addPhoto, false);
            }
        }
    }

    /**
     * Always holds one more item than there are photos. Position 0 is the add slot, which is
     * hidden but still counted when showAddButton is false; photo n sits at position n+1.
     */
    private class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoHolder>  {
        private ArrayList<String> photos;
        private PhotoStorage imageLoader;

        private final boolean showAddButton;

        PhotoAdapter(Context ctx, String[] photos, boolean showAddButton) {
            // Copies the array into a list owned by this adapter.
            this.photos = new ArrayList<>(Arrays.asList(photos));

            imageLoader = new PhotoStorage(ctx);
            this.showAddButton = showAddButton;
        }

        @Override
        public void onBindViewHolder(final PhotoHolder holder, final int position) {
            if (position > 0) {
                // The holder may have been the hidden add slot before it was recycled.
                holder.image.setVisibility(View.VISIBLE);
                // Shifts by one for the add slot, so position 2 loads photos.get(1).
                imageLoader.loadPhoto(holder.image, photos.get(position - 1));
            } else {
                // Add-photo button
                holder.image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_add_solid_24dp));
                // In read-only mode the add slot is hidden, so slot 0 cannot be tapped.
                holder.image.setVisibility(showAddButton ? View.VISIBLE : View.GONE);
            }

        }

        @Override
        public PhotoHolder onCreateViewHolder(ViewGroup parent, int i) {
            View ph = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_photo, parent, false);

            // Make sure item is not full_width
            if (ph.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) {
                ph.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            return new PhotoHolder(ph);
        }


        @Override
        public int getItemCount() {
            // An empty photo list still gives a count of 1, for the add slot.
            return photos.size() + 1;
        }


        class PhotoHolder extends RecyclerView.ViewHolder {

            private ImageView image;

            PhotoHolder(View itemView) {
                super(itemView);

                image = itemView.findViewById(R.id.horizontal_item_view_image);
                image.setOnClickListener(this::onItemClick);
            }

            private void onItemClick(View v) {

                // The current position is read at click time, so it stays right after items shift.
                int pos = getAdapterPosition();

                // First item picks new photos, the others open the gallery
                if (pos == 0)
                    pickPhotos();
                else
                    openGallery(pos);
            }

        }
    }

    /**
     * Runs before onCreateView, which relies on cityRepository being set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cities repository
        AppController ctrl = AppController.getInstance(getContext());
        cityRepository = ctrl.citiesRepository;

        // Uses the application context, so the analytics instance is not tied to this activity.
        analytics = FirebaseAnalytics.getInstance(getActivity().getApplicationContext());
    }
}
