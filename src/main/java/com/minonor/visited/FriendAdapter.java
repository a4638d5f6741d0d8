/*
 * Builds one list row per user key. Each row is first reset with a profile built from an empty
 * map. A new UserProfileRepository is then started for that key and observed, and whatever profile
 * it emits fills the row's name, @username, action button and photo. The FriendActions listener
 * decides whether the action button shows, and with what label and tag, and it receives the row's
 * key and that tag when the button is clicked.
 */
package com.minonor.visited;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import java.util.HashMap;
import java.util.List;

import model.AlbumInfo;

import app.users.PhotoStorage;
import app.users.UserProfileRepository;

/**
 * Items are user keys, not profiles; the profile for each row is fetched separately in getView.
 */
public class FriendAdapter extends ArrayAdapter<String> {
    PhotoStorage imageLoader;
    LifecycleOwner lifecycleOwner;
    FriendActions listener;

    public FriendAdapter(Context context, List<String> items, FriendActions listener, LifecycleOwner lifecycleOwner) {
        super(context, R.layout.list_user, items);
        this.lifecycleOwner = lifecycleOwner;
        this.imageLoader = new PhotoStorage(context);
        this.listener = listener;
    }

    private void onActionClicked(int position, View view) {
        // The Integer cast reads the tag that bindUser stored from getActionTag. The button is
        // only visible after a bind that also set that tag.
        this.listener.onAction(this.getItem(position), (Integer) view.getTag());
    }

    private void bindUserIfAttached(View view, AlbumInfo user) {
        // Returns without binding when the row reference is null.
        if (view != null) {
            this.bindUser(view, user);
        }
    }

    private void bindUser(View view, AlbumInfo user) {
        ((TextView) view.findViewById(R.id.friend_name)).setText(user.name);
        ((TextView) view.findViewById(R.id.friend_username)).setText(user.username != null && !user.username.isEmpty() ? String.format("@%s", user.username) : "");
        boolean actionVisible = this.listener.shouldShowAction(user);
        TextView action = view.findViewById(R.id.friend_action);
        // Visibility is set on every bind, so a recycled row never keeps a previous user's button.
        action.setVisibility(actionVisible ? View.VISIBLE : View.GONE);
        if (actionVisible) {
            action.setText(this.listener.getActionLabel(user));
            // The label and tag are written only when the button is shown; onActionClicked reads
            // this tag back.
            action.setTag(this.listener.getActionTag(user));
        }
        if (user.photo != null && !user.photo.isEmpty()) {
            this.imageLoader.loadPhoto(view.findViewById(R.id.friend_pic), user.photo);
        } else {
            ((ImageView) view.findViewById(R.id.friend_pic)).setImageDrawable(null);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            // Inflates only when ListView supplies no recycled row to reuse.
            view = LayoutInflater.from(this.getContext()).inflate(R.layout.list_user, parent, false);
        }
        // Binding a profile built from an empty map first resets the row until this key's profile
        // arrives.
        this.bindUser(view, new AlbumInfo(new HashMap<>()));
        // The listener is replaced on every call because a recycled row may now stand for a
        // different position.
        view.findViewById(R.id.friend_action).setOnClickListener(v -> this.onActionClicked(position, v));
        String key = this.getItem(position);
        // A recycled row is tagged with its new user, so observers of its earlier users no longer bind it.
        view.setTag(key);
        // Each call creates and starts its own repository for the key. Its observer stays attached
        // to lifecycleOwner, not to the row.
        UserProfileRepository profileRepository = new UserProfileRepository();
        profileRepository.startListening(key);
        View row = view;
        // An emission binds only while the row's tag still equals this key; a row recycled for
        // another key ignores older observers.
        profileRepository.getProfile().observe(this.lifecycleOwner, u -> { if (key.equals(row.getTag())) this.bindUserIfAttached(row, u); });
        return view;
    }

    /**
     * Callbacks supplied by the screen hosting the list; the action button's visibility, text, tag
     * and click all go through them.
     */
    public interface FriendActions {
        void onAction(String userKey, int tag);

        String getActionLabel(AlbumInfo user);

        int getActionTag(AlbumInfo user);

        boolean shouldShowAction(AlbumInfo user);
    }
}
