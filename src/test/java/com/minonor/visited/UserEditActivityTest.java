/*
 * Checks the profile editor opened from MainActivity's drawer for a user signed in with a Google
 * test account. Picking an image uploads it to Firebase Storage under photos/<name>.jpg and
 * records that name in the profile. Back with unsaved edits asks before writing the profile. A
 * second test walks username validation: each refused value leaves its own error on the field and
 * keeps the activity open, then come the empty-name error and the case where the users collection
 * cannot be read. Results are read back through AppController's profile repository, where the app
 * itself reads them.
 */
package com.minonor.visited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.minonor.visited.users.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import model.AlbumInfo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserEditActivityTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A Google user, linked at start, opens the drawer's profile item. */
    private UserEditActivity openFromDrawer() {
        // Reset before signing in so that no account or singleton from an earlier test is present
        // when MainActivity starts with a linked user.
        TestApp.reset();
        GoogleSignIn.setTestAccount("Ann Lee", "g-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(main).getNextStartedActivity(); // the first launch's tutorial
        ListView drawer = main.findViewById(R.id.left_drawer_list);
        // The drawer is searched by label rather than by position. performItemClick needs a real
        // row view, so the adapter builds one for the matching index.
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getAdapter().getItem(i).toString().equals(main.getString(R.string.edit_profile))) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            }
        }
        // The click only records an intent. The editor is built from that same intent so it gets
        // whatever extras the drawer passed.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UserEditActivity.class.getName(), next.getComponent().getClassName());
        UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class, next).setup().get();
        idle();
        return edit;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void save(Activity a) {
        a.findViewById(R.id.button_save).performClick();
        idle();
    }

    /** The profile as the app reads it back from the users document. */
    private static AlbumInfo profile(Activity a) {
        return AppController.getInstance(a).profileRepository.getProfile().getValue();
    }

    @Test
    public void editProfileUploadsPhotoAndSavesAfterBackAsksToSave() throws Exception {
        UserEditActivity edit = openFromDrawer();
        // The provider's name is offered until the user sets one.
        assertEquals("Ann Lee", ((TextView) edit.findViewById(R.id.edit_name)).getText().toString());

        // A 900x600 PNG written to the cache dir serves as the picked file, and its file URI is
        // returned as the picker result.
        File picked = new File(edit.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        edit.findViewById(R.id.edit_photo).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // receiveResult delivers the result as if the picker returned. After idling, the upload
        // has run, and the profile's photo field holds the name used in the storage path.
        shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        String pic = profile(edit).photo;
        // The read is capped at 1 << 20 bytes, that is 1 MiB, and only a non-empty payload is
        // required.
        assertTrue(FirebaseStorage.getInstance().getReference()
                .child("photos/" + pic + ".jpg").getBytes(1 << 20).getResult().length > 0);

        type(edit, R.id.edit_name, "Ann L.");
        type(edit, R.id.edit_username, "annlee");
        ((SwitchCompat) edit.findViewById(R.id.edit_private)).setChecked(true);
        // Back with edits pending does not finish at once but shows the save_changes dialog. Its
        // positive button saves and then finishes.
        edit.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.save_changes),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(edit.isFinishing());
        AlbumInfo saved = profile(edit);
        assertEquals("Ann L.", saved.name);
        assertEquals("annlee", saved.username);
        // The private switch was checked, so the profile is stored with isPublic false. The photo
        // name from the upload survives the save unchanged.
        assertFalse(saved.isPublic);
        assertEquals(pic, saved.photo);
    }

    @Test
    public void emptyBadOrTakenUsernameIsRefusedWithItsError() {
        UserEditActivity edit = openFromDrawer();
        // Another user's document claims the username taken. The case below types Taken and
        // expects the unavailable error, so the check matches regardless of case.
        FirebaseFirestore.getInstance().collection("users").document("someone")
                .set(Collections.singletonMap("username", "taken"));
        EditText username = edit.findViewById(R.id.edit_username);

        // Each pair gives an input and the error it must raise: empty gives username_empty, a
        // space or an underscore gives username_chars, and a clash gives username_notavailable.
        Object[][] cases = {{"", R.string.username_empty}, {"Ann Lee", R.string.username_chars},
                {"ann_lee", R.string.username_chars}, {"Taken", R.string.username_notavailable}};
        for (Object[] c : cases) {
            type(edit, R.id.edit_username, (String) c[0]);
            save(edit);
            // The input is the assertion message so a failure names its case, and the activity
            // must stay open after each refusal.
            assertEquals((String) c[0], edit.getString((Integer) c[1]), String.valueOf(username.getError()));
            assertFalse(edit.isFinishing());
        }
        // With a valid username the empty name is the only fault: the name field gets name_empty
        // and the earlier username error is cleared.
        type(edit, R.id.edit_name, "");
        type(edit, R.id.edit_username, "ann");
        save(edit);
        assertEquals(edit.getString(R.string.name_empty), String.valueOf(((EditText) edit.findViewById(R.id.edit_name)).getError()));
        assertNull(username.getError());
        assertFalse(edit.isFinishing());

        // When the users collection can't be read (neither the check nor the suggestions that the
        // saved name reloads), the name is refused rather than the app crashing.
        FirebaseFirestore.getInstance().denyReadsForTest("users");
        type(edit, R.id.edit_name, "Ann");
        save(edit);
        // A valid name and username still fail here, and the failure surfaces on the username
        // field as unavailable.
        assertEquals(edit.getString(R.string.username_notavailable), String.valueOf(username.getError()));
        assertFalse(edit.isFinishing());
    }
}
