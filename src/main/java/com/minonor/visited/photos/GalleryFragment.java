/*
 * Shows a vertical list of photos, either for the one city named by the activity's "d" extra or
 * for every city that has photos. onCreate reads all the extras from the hosting activity's
 * intent. Photos come from a CitiesRepository: the shared one in AppController for the signed-in
 * user, or a fresh one loaded by uid for another user. Each emission from the repository rebuilds
 * the adapter in showPhotos. PhotoAdapter keeps two parallel lists, the photo ids and the City
 * each photo belongs to. For the owner it shows a delete button that, after confirmation, removes
 * the photo from storage, from the repository and from the list.
 */
package com.minonor.visited.photos;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minonor.visited.R;
import com.minonor.visited.users.AppController;
import com.minonor.visited.users.CitiesList;
import com.minonor.visited.users.CitiesRepository;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import model.City;

import app.users.PhotoStorage;

public class GalleryFragment extends Fragment {

    private AppController appController;
    private FirebaseAnalytics analytics;
    private FirebaseCrashlytics crashlytics;
    private PhotoStorage photoStore;
    private String uid;
    private String cityName;
    private boolean isSelf;

    /**
     * Row to scroll to, taken from the "p" extra. The value -1, used when the extra is absent,
     * means no scroll.
     */
    private int initialPosition;
    RecyclerView galleryView;

    /**
     * The matched City for a single-city gallery, or null when every city is shown.
     */
    City selectedCity;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_gallery, container, false);
    }

    /**
     * Rebuilds both parallel lists on every repository update. For example, city A with photos
     * [a1, a2] and city B with [b1] give photoIds [a1, a2, b1] and cityData [A, A, B].
     */
    private void showPhotos(CitiesList cities) {
        ArrayList<String> photoIds;
        ArrayList<City> cityData;

        if (cityName != null) {
            try {
                selectedCity = cities.getCity(new City(cityName));
            } catch (CitiesList.CityNotFoundException e) {
                selectedCity = new City(cityName);
                if (cities.size() > 0) {
                    crashlytics.recordException(e);
                }
            }
        } else selectedCity = null;

        if (selectedCity != null) {
            // Every photo of the selected city is paired with that same City, so both lists have
            // equal length as PhotoAdapter requires.
            photoIds = new ArrayList<>(Arrays.asList(selectedCity.getPhotos()));
            cityData = new ArrayList<>(Collections.nCopies(photoIds.size(), selectedCity));
        } else {
            photoIds = new ArrayList<>();
            cityData = new ArrayList<>();
            for (City city : cities) {
                String[] cityPhotos = city.getPhotos();
                if (cityPhotos.length > 0) {
                    photoIds.addAll(Arrays.asList(cityPhotos));
                    cityData.addAll(Collections.nCopies(cityPhotos.length, city));
                }
            }
        }

        // The hint is shown only while there are no photos.
        getView()
                .findViewById(R.id.addInstructions)
                .setVisibility(photoIds.size() == 0 ? View.VISIBLE : View.GONE);

        galleryView = getView().findViewById(R.id.gallery);
        galleryView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // A new adapter wraps the freshly built lists on every update, so the rows always mirror
        // the latest repository data.
        RecyclerView.Adapter myAdapter = new PhotoAdapter(getContext(), photoIds, cityData, isSelf);
        galleryView.setAdapter(myAdapter);
        myAdapter.notifyDataSetChanged();

        // This scroll runs on every update, not only on the first one.
        if (initialPosition != -1) galleryView.scrollToPosition(initialPosition);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        CitiesRepository repository;
        // Another user's cities need their own repository loaded by uid, while the owner reuses
        // the app-wide one.
        if (!isSelf) {
            repository = new CitiesRepository(getContext());
            repository.loadForUser(uid);
        } else {
            repository = appController.citiesRepository;
        }
        // Tying the observer to the view lifecycle stops delivery once the view is destroyed,
        // which keeps getView() usable inside showPhotos.
        repository
                .getCitiesLiveData()
                .observe(getViewLifecycleOwner(),this::showPhotos);
    }

    @Override
    public void onAttach(Context context) {
        // onAttach runs before onCreate and onViewCreated, so these fields are ready when those
        // methods use them.
        super.onAttach(context);
        analytics = FirebaseAnalytics.getInstance(context);
        appController = AppController.getInstance(context);
        photoStore = new PhotoStorage(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getActivity().getIntent();
        initialPosition = intent.getIntExtra("p",-1);
        cityName = intent.getStringExtra("d");
        uid = intent.getStringExtra("uid_key");
        // Same ownership rule as GalleryActivity: no uid extra means the signed-in user's own
        // gallery.
        isSelf = (uid == null ||
                AppController.getInstance(getContext()).loginManager.isCurrentUid(uid));

        crashlytics = FirebaseCrashlytics.getInstance();
    }

    /**
     * Adapter over two parallel lists, where index i of photoIds and of cities together describe
     * row i. Deletes change both lists in step.
     */
    private class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
        private ArrayList<String> photoIds;
        private ArrayList<City> cities;
        private Context context;
        private final boolean canDelete;

        public class PhotoViewHolder extends RecyclerView.ViewHolder {
            private ImageView photo;
            private TextView cityLabel;

            public PhotoViewHolder(View v, boolean deletable) {
                super(v);
                photo = v.findViewById(R.id.photo);
                cityLabel = v.findViewById(R.id.city);
                // The delete button is hidden entirely for galleries the viewer does not own.
                v.findViewById(R.id.delete).setVisibility(deletable ? View
                        .VISIBLE : View.GONE);
                if (deletable) {
                    v.findViewById(R.id.delete).setOnClickListener(this::showDeleteConfirm);
                }
            }

            /**
             * Uses the holder's current adapter position, so rows removed earlier, which shift
             * indexes, are accounted for. The storage delete and the repository update read the id
             * and city first, and only then are those entries removed from the lists.
             * notifyItemRemoved refreshes just that one row.
             */
            private void deletePhoto(DialogInterface d, int w) {
                int currentPos = getAdapterPosition();
                photoStore.deletePhoto(photoIds.get(currentPos));
                AppController
                        .getInstance(context)
                        .citiesRepository
                        .removePhoto(
                                cities.get(currentPos),
                                photoIds.get(currentPos)
                        );
                photoIds.remove(currentPos);
                cities.remove(currentPos);
                notifyItemRemoved(currentPos);

                Bundle params = new Bundle();
                params.putString("edit_event","delete");
                params.putString("origin","gallery");
                analytics.logEvent("photo_edit",params);
            }

            private void showDeleteConfirm(View v) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.delete_photo_title)
                        .setMessage(R.string.delete_photo)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes,this::deletePhoto)
                        .setNegativeButton(android.R.string.no,null)
                        .show();
            }
        }

        PhotoAdapter(Context context, ArrayList<String> photoIds, ArrayList<City> cities, boolean deletable) {
            // Rows are built from matching indexes in both lists, so lists of unequal length are
            // rejected.
            if (cities.size() != photoIds.size()) throw new IllegalArgumentException();
            this.context = context;
            // Replaces the fragment's photoStore with one built on the context passed to this
            // adapter.
            photoStore = new PhotoStorage(context);
            this.photoIds = photoIds;
            this.cities = cities;
            canDelete = deletable;
        }

        @Override
        public PhotoAdapter.PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_gallery_photo, parent, false);

            return new PhotoViewHolder(v,canDelete);
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder holder, int position) {
            holder.cityLabel.setText(cities.get(position).name);
            photoStore.loadPhoto(holder.photo,photoIds.get(position));
        }

        @Override
        public int getItemCount() {
            // Both lists always have the same size, so either one gives the row count.
            return cities.size();
        }
    }
}
