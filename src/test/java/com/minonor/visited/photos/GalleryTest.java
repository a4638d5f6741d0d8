/*
 * Checks GalleryActivity for a single city, opened with the city's string form under extra d and
 * an optional owner uid under uid_key. A photo picked for one's own city is uploaded to Firebase
 * Storage as photos/<name>.jpg, written to the city's photos field and listed in the photos tab.
 * It is removed from both after a confirmed delete. Another user's gallery hides the delete and
 * add controls, and an unreadable file raises an alert with nothing attached. It reuses
 * CitiesMapFragmentTest's start and idle helpers.
 */
package com.minonor.visited.photos;

import static com.minonor.visited.CitiesMapFragmentTest.idle;
import static com.minonor.visited.CitiesMapFragmentTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.minonor.visited.MainActivity;
import com.minonor.visited.R;
import com.minonor.visited.users.AppController;
import com.minonor.visited.users.CitiesRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import model.City;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h840dp")
public class GalleryTest {

    /** A picked file: a 2000x1000 PNG. */
    public static Uri imageFile(Context ctx, String name) throws Exception {
        File file = new File(ctx.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static GalleryActivity open(City city, String uid) {
        Intent intent = new Intent().putExtra("d", city.toString()).putExtra("uid_key", uid);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        idle();
        return gallery;
    }

    /**
     * Triggers the toolbar's add item, answers the picker it started with the given URI, then
     * idles so the upload and repository update finish.
     */
    private static void pick(GalleryActivity gallery, Uri uri) {
        ((Toolbar) gallery.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(R.id.add_photo, 0);
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    private static int rows(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.gallery)).getAdapter().getItemCount();
    }

    /**
     * isSuccessful is read at once without waiting, so an unfinished read would also count as
     * absent. The cap is 1 << 24 bytes, that is 16 MiB.
     */
    private static boolean inStorage(String photo) {
        return FirebaseStorage.getInstance().getReference().child("photos/" + photo + ".jpg")
                .getBytes(1 << 24).isSuccessful();
    }

    @Test
    public void addAPhotoToACitySeeItInThePhotosTabAndDeleteIt() throws Exception {
        MainActivity main = start(Map.of());
        CitiesRepository repository = AppController.getInstance(main).citiesRepository;
        City brussels = new City("Brussels", "BE", "50.8503", "4.3517", 0);
        // Brussels starts with no photo, and Tokyo gets photo t1 straight through the repository
        // so the photos tab later has two rows.
        repository.setCityState(brussels, 1);
        repository.setCityState(new City("Tokyo", "JP", "35.6762", "139.6503", 0), 1);
        repository.addPhoto(new City("Tokyo", "JP", "35.6762", "139.6503", 0), "t1");
        idle();

        GalleryActivity gallery = open(brussels, null);   // no uid: one's own
        assertEquals(0, rows(gallery));
        pick(gallery, imageFile(gallery, "b.png"));
        // The photos field holds the new photo's name, which is also its storage key.
        String photo = repository.getCities().getCity(brussels).photos;
        assertEquals(1, rows(gallery));
        assertEquals(View.GONE, gallery.findViewById(R.id.addInstructions).getVisibility());
        assertTrue(inStorage(photo));

        // The photos tab lists every city's photos.
        main.findViewById(R.id.nav_gallery).performClick();
        idle();
        // The two rows are Tokyo's t1 and the new Brussels photo.
        assertEquals(2, rows(main));

        ((RecyclerView) gallery.findViewById(R.id.gallery)).getChildAt(0).findViewById(R.id.delete).performClick();
        // Delete only opens a confirmation; the positive button then clears the photos field and
        // deletes the stored file.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, rows(gallery));
        assertEquals("", repository.getCities().getCity(brussels).photos);
        assertFalse(inStorage(photo));
    }

    @Test
    public void othersGalleriesAreReadOnlyAndOnlyImagesUpload() throws Exception {
        MainActivity main = start(Map.of());
        // Lima is written straight to the cities collection as u2's city carrying one photo, so
        // u2's gallery shows one row.
        City lima = new City("Lima", "PE", "-12.0464", "-77.0428", 1, "u2", null, "p1");
        FirebaseFirestore.getInstance().collection("cities").document().set(lima.toMap());   // u2's
        GalleryActivity other = open(lima, "u2");
        assertEquals(1, rows(other));
        RecyclerView list = other.findViewById(R.id.gallery);
        // In another user's gallery each row's delete button is gone and the toolbar's add item is
        // hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.delete).getVisibility());
        assertFalse(((Toolbar) other.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.add_photo).isVisible());

        // Own city: a picked file that cannot be read is refused with an alert, nothing attached.
        CitiesRepository repository = AppController.getInstance(main).citiesRepository;
        City quito = new City("Quito", "EC", "-0.1807", "-78.4678", 0);
        repository.setCityState(quito, 1);
        // Passing the signed-in uid explicitly still opens one's own gallery with adding allowed.
        GalleryActivity own = open(quito, AppController.getInstance(main).loginManager.getUid().getValue());
        pick(own, Uri.parse("file:///gone.jpg"));
        assertEquals(main.getString(R.string.photo_upload_error),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals("", repository.getCities().getCity(quito).photos);
    }
}
