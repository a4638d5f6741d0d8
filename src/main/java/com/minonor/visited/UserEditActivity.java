/*
 * Edits the profile held by AppController's profileRepository. Each profile emission fills the
 * name, username, private switch and photo, and an input field is only overwritten when the
 * repository's value differs from the last one bound. Saving checks that the username is non-empty
 * lowercase letters and digits and that the name is non-empty. It then writes the name, picture
 * and public flag, asks the repository whether the username is free, and stores it and finishes
 * only if it is. Pressing back with differences from the stored profile asks whether to save or
 * discard.
 */
package com.minonor.visited;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.minonor.visited.users.AppController;

import model.AlbumInfo;

import app.users.PhotoStorage;
import app.users.UserProfileRepository;

public class UserEditActivity extends AppCompatActivity {
    /**
     * Photo from the last bound profile; saveProfile passes it to setPic.
     */
    String photoUrl;
    /**
     * Last profile bound to the fields. Comparing against it means a repeated emission with
     * unchanged values leaves the user's in-progress text alone.
     */
    AlbumInfo currentUser;
    /**
     * Both observed in onCreate and written by saveProfile; photo uploads also go to it.
     */
    final UserProfileRepository viewModel = AppController.getInstance(this).profileRepository;
    final PhotoStorage imageLoader = new PhotoStorage(this);

    public UserEditActivity() {
        this.photoUrl = "";
        this.currentUser = new AlbumInfo();
    }

    private void onSaveConfirmed(DialogInterface dialogInterface, int i) {
        this.saveProfile();
    }

    private void onDiscardConfirmed(DialogInterface dialogInterface, int i) {
        this.finish();
    }

    private void bindUser(AlbumInfo u) {
        // An empty or null name is replaced by fallbackName before it is compared or shown.
        if (u.name == null || u.name.isEmpty()) {
            u.name = u.fallbackName;
        }
        // For example, the user has typed "Ana B" and the repository emits again with the
        // unchanged name "Ana": the field is left as typed.
        if (u.name != null && !u.name.equals(this.currentUser.name)) {
            ((TextView) this.findViewById(R.id.edit_name)).setText(u.name);
        }
        if (u.username != null && !u.username.equals(this.currentUser.username)) {
            ((TextView) this.findViewById(R.id.edit_username)).setText(u.username);
        }
        if (this.currentUser.isPublic != u.isPublic) {
            ((SwitchCompat) this.findViewById(R.id.edit_private)).setChecked(!u.isPublic);
        }
        this.photoUrl = u.photo;
        // The photo is reloaded on every emission, unlike the text fields.
        this.imageLoader.loadPhoto(this.findViewById(R.id.edit_photo), this.photoUrl);
        this.currentUser = u;
    }

    private void onSaveClicked(View view) {
        this.saveProfile();
    }

    private void openPhotoPicker(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Request code 32432 is the one onActivityResult accepts; the overlay handler starts the
        // same request.
        this.startActivityForResult(intent, 32432);
    }

    private void openPhotoPickerOverlay(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        this.startActivityForResult(intent, 32432);
    }

    /**
     * Runs when the availability check answers. The screen closes only on success; otherwise it
     * stays open with an error on the username field.
     */
    private void onUsernameChecked(ProgressDialog dialog, String username, boolean available) {
        dialog.dismiss();
        if (available) {
            this.viewModel.setUsername(username);
            this.finish();
        } else {
            ((TextView) this.findViewById(R.id.edit_username)).setError(this.getString(R.string.username_notavailable));
            dialog.dismiss();
        }
    }

    private void saveProfile() {
        EditText name = this.findViewById(R.id.edit_name);
        EditText username = this.findViewById(R.id.edit_username);
        String newName = name.getText().toString();
        // Lowercased before validation, so "Ana" is checked and saved as "ana".
        String u = username.getText().toString().toLowerCase();
        boolean isPublic = !((SwitchCompat) this.findViewById(R.id.edit_private)).isChecked();
        // All checks run before any early exit, so empty-name and username errors can show
        // together.
        boolean valid = true;
        if (u.isEmpty()) {
            username.setError(this.getString(R.string.username_empty));
            valid = false;
        } else if (u.matches("^.*[^a-z0-9].*$")) {
            username.setError(this.getString(R.string.username_chars));
            valid = false;
        } else {
            username.setError(null);
        }
        if (newName.isEmpty()) {
            name.setError(this.getString(R.string.name_empty));
            valid = false;
        } else {
            name.setError(null);
        }
        if (valid) {
            final ProgressDialog dialog = ProgressDialog.show(this, this.getResources().getString(R.string.saving), "", true);
            dialog.show();
            // Name, picture and public flag are written before the availability result, so they
            // stay saved even when the username is taken.
            this.viewModel.setName(newName);
            this.viewModel.setPic(this.photoUrl);
            this.viewModel.setPublic(isPublic);
            // The lowercased username is captured for the callback, which sets it only if
            // available.
            AppController.getInstance(this).profileRepository.checkUsernameAvailable(u, available -> onUsernameChecked(dialog, u, available));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the photo-picker request with a successful result is handled.
        if (requestCode == 32432 && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            Uri uri = data.getData();
            // The upload result goes straight to setPic; photoUrl is updated only when a profile
            // emission reaches bindUser.
            this.imageLoader.uploadPhoto(uri, viewModel::setPic, true);
        }
    }

    @Override
    public void onBackPressed() {
        AlbumInfo u = this.viewModel.getProfile().getValue();
        String name = ((EditText) this.findViewById(R.id.edit_name)).getText().toString();
        String username = ((EditText) this.findViewById(R.id.edit_username)).getText().toString();
        boolean isPublic = !((SwitchCompat) this.findViewById(R.id.edit_private)).isChecked();
        // The raw field text is compared, not lowercased. So "Ana" against a stored "ana" counts
        // as a change, and a null profile always asks.
        if (u == null || !username.equals(u.username) || !name.equals(u.name) || u.isPublic != isPublic) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.save_changes).setPositiveButton(android.R.string.yes, (dialog, id) -> this.onSaveConfirmed(dialog, id))
                    .setNegativeButton(android.R.string.no, (dialog, id) -> this.onDiscardConfirmed(dialog, id))
                    .show();
        } else {
            // With nothing changed, back behaves normally and closes the screen.
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user_edit);
        this.setSupportActionBar(this.findViewById(R.id.toolbar));
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.edit_profile);
        }
        ((SwitchCompat) this.findViewById(R.id.edit_private)).setChecked(!this.currentUser.isPublic);
        this.viewModel.getProfile().observe(this, u -> bindUser(u));
        this.findViewById(R.id.button_save).setOnClickListener(view -> this.onSaveClicked(view));
        this.findViewById(R.id.edit_photo).setOnClickListener(view -> this.openPhotoPicker(view));
        this.findViewById(R.id.edit_photo_overlay).setOnClickListener(view -> this.openPhotoPickerOverlay(view));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // The toolbar's up button closes the screen without the unsaved-changes check that
            // back performs.
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
