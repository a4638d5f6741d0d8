/*
 * Lists people for the signed-in user to open, follow or request, fed by LiveData from the app
 * controller's follow and suggested-user repositories and from a username prefix search. Each
 * observer stores its latest list in a field and calls refreshList, which rebuilds displayedUsers
 * and a new FriendAdapter; the adapter asks resultListener what button each row gets. An empty
 * search box shows friends, then mutuals, then incoming requests, each user once; a non-empty box
 * shows only search results. Tapping a row opens that user's map, and login state enables or dims
 * the whole list.
 */
package com.minonor.visited;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.minonor.visited.ui.SearchEditText;
import com.minonor.visited.users.AppController;
import com.minonor.visited.users.AuthenticationActivity;
import com.minonor.visited.users.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import app.users.UsernamePrefixSearch;
import model.AlbumInfo;

public class FriendSearchFragment extends Fragment {

    /**
     * Action tags given to FriendAdapter and returned through onAction; the tag picks which follow
     * repository call a row button makes.
     */
    static int TYPE_PRIVATE = 2;
    static int TYPE_PUBLIC = 1;
    static int TYPE_SENT = 3;

    UsernamePrefixSearch searchViewModel;
    ListView friendList;
    SearchEditText searchField;
    FriendAdapter.FriendActions resultListener;

    /**
     * All lists hold user ids and start empty, so refreshList has something to merge before each
     * observer first delivers data.
     */
    ArrayList<String> friends = new ArrayList<>();
    ArrayList<String> sentRequests = new ArrayList<>();
    ArrayList<String> followRequests = new ArrayList<>();
    ArrayList<String> mutualFriends = new ArrayList<>();
    ArrayList<String> searchResults = new ArrayList<>();
    /**
     * The list the current adapter was built from; onFriendClicked indexes it by row position, so
     * it must be replaced together with the adapter.
     */
    ArrayList<String> displayedUsers = new ArrayList<>();

    private void setFriends(ArrayList<String> friends) {
        this.friends = friends;
        refreshList();
    }

    private void setSentRequests(ArrayList<String> sentRequests) {
        this.sentRequests = sentRequests;
        refreshList();
    }

    /**
     * Besides merging requests into the list, shows the follow-request button only when at least
     * one request exists, with the count as its text, e.g. three requests show "3".
     */
    private void updateFollowRequests(View followButton, TextView followText, ArrayList<String> requests) {
        this.followRequests = requests;
        followButton.setVisibility(requests.isEmpty() ? View.GONE : View.VISIBLE);
        followText.setText(String.valueOf(requests.size()));
        refreshList();
    }

    private void setMutualFriends(ArrayList<String> mutualFriends) {
        this.mutualFriends = mutualFriends;
        refreshList();
    }

    /**
     * The row position maps directly into displayedUsers because refreshList assigns the list and
     * builds the adapter from it in one step. The map activity reads the uid under this exact
     * extra key.
     */
    private void onFriendClicked(FirebaseAnalytics firebase, AdapterView<?> adapterView, View view, int pos, long id) {
        String user = displayedUsers.get(pos);
        Intent intent = new Intent(getActivity(), FriendsMapView.class);
        intent.putExtra("com.minonor.visitedapp.UID", user);
        startActivity(intent);

        firebase.logEvent("friend_open", null);
    }

    private void onFollowRequestsClicked(View view) {
        startActivity(new Intent(getContext(), FollowRequestsActvity.class));
    }

    private void setSearchResults(ArrayList<String> results) {
        this.searchResults = results;
        refreshList();
    }

    private void onLoginClicked(View view) {
        Intent intent = new Intent(getContext(), AuthenticationActivity.class);
        startActivity(intent);
    }

    /**
     * Only STATE_LINKED enables search and the list; any other state dims them to 0.2 and shows
     * the sign-in layout. state is dereferenced, so it must not be null.
     */
    private static void updateLoginState(View view, Integer state) {
        boolean isLinked = state.equals(LoginManager.STATE_LINKED);
        view.findViewById(R.id.sign_in_layout).setVisibility(isLinked ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.friend_search).setEnabled(isLinked);
        view.findViewById(R.id.friend_search).setAlpha(isLinked ? 1.0f : 0.2f);
        view.findViewById(R.id.friend_list).setEnabled(isLinked);
        view.findViewById(R.id.friend_list).setAlpha(isLinked ? 1.0f : 0.2f);
    }

    /**
     * Reads the search box text, so searchField must be assigned before this runs.
     */
    private void refreshList() {
        if (searchField.getText().toString().isEmpty()) {
            // No search, just display friends (+mutual) and follow requests
            displayedUsers = new ArrayList<>(friends);
            // Mutuals and requests are copied before removeAll so the stored fields stay
            // unchanged; removing ids already shown keeps each user once. For example friends [a,
            // b], mutuals [b, c] and requests [c, d] give [a, b, c, d].
            ArrayList<String> mutuals = new ArrayList<>(mutualFriends);
            mutuals.removeAll(displayedUsers);
            displayedUsers.addAll(mutuals);
            ArrayList<String> requests = new ArrayList<>(followRequests);
            requests.removeAll(displayedUsers);
            displayedUsers.addAll(requests);
        } else {
            // there was search, display search results instead (filter & mutual irrelevant)
            displayedUsers = searchResults;
        }

        // A new adapter is built on every refresh instead of updating the old one; it gets
        // resultListener, so row buttons reflect the current friends and sentRequests.
        friendList.setAdapter(new FriendAdapter(getContext(), displayedUsers, resultListener, getViewLifecycleOwner()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_friend_search, container, false);

        AppController controller = AppController.getInstance(getContext());

        friendList = root.findViewById(R.id.friend_list);
        TextView followNumber = root.findViewById(R.id.follow_request_number);
        View followRequestsButton = root.findViewById(R.id.follow_request_button);
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(getActivity());

        // Decides each row's button: users already followed get none, users with a pending request
        // get the sent tag and label, and others get the public or private follow tag from their
        // profile.
        resultListener = new FriendAdapter.FriendActions() {
            @Override
            public boolean shouldShowAction(AlbumInfo friendInfo) {
                return !friends.contains(friendInfo.uid);
            }

            @Override
            public int getActionTag(AlbumInfo friendInfo) {
                if (sentRequests.contains(friendInfo.uid)) {
                    return TYPE_SENT;
                } else {
                    return friendInfo.isPublic ? TYPE_PUBLIC : TYPE_PRIVATE;
                }
            }

            @Override
            public String getActionLabel(AlbumInfo friendInfo) {
                if (sentRequests.contains(friendInfo.uid)) {
                    return getString(R.string.friend_sent);
                } else {
                    return getString(R.string.friend_follow);
                }
            }

            // Public profiles are followed directly, private ones get a request, and tapping a
            // sent request calls unfollow to withdraw it. Any other tag does nothing.
            @Override
            public void onAction(String uid, int action) {
                if (action == TYPE_PUBLIC) {
                    controller.followRepository.follow(uid);
                } else if (action == TYPE_PRIVATE) {
                    controller.followRepository.requestFollow(uid);
                } else if (action == TYPE_SENT) {
                    controller.followRepository.unfollow(uid);
                }
            }
        };

        // Each observer is tied to the view lifecycle, so updates stop when the view is destroyed
        // and the latest value is delivered again when it is recreated.
        controller.followRepository.getFollowing().observe(this.getViewLifecycleOwner(), this::setFriends);
        controller.followRepository.getPendingFollowing().observe(this.getViewLifecycleOwner(), this::setSentRequests);
        controller.followRepository.getIncomingRequests().observe(this.getViewLifecycleOwner(), (data) -> this.updateFollowRequests(followRequestsButton, followNumber, data));
        controller.suggestedUsersRepository.getUsernames().observe(this.getViewLifecycleOwner(), this::setMutualFriends);

        friendList.setOnItemClickListener((adapterView, view, i, l) -> onFriendClicked(firebase, adapterView, view, i, l));

        followRequestsButton.setOnClickListener(this::onFollowRequestsClicked);

        searchViewModel = new UsernamePrefixSearch();
        searchField = root.findViewById(R.id.friend_search);

        // Queries reach onSearchQuery through SearchEditText's debounced listener, with 300 passed
        // as the delay.
        searchField.setDebouncedTextListener(new SearchEditText.SearchCallback() {
            @Override
            public void onSearchStarted() {
            }

            @Override
            public void onSearchQuery(String query) {
                // Returns without touching the view when the fragment has no activity.
                if (getActivity() == null) {
                    return;
                }

                // An empty query starts no search; it refreshes on the UI thread so refreshList
                // falls back to the friends view. Non-empty queries go to the prefix search, whose
                // results arrive through the observer below.
                if (query.isEmpty()) {
                    getActivity().runOnUiThread(() -> {
                        refreshResults();
                    });
                } else {
                    searchViewModel.search(query);
                }
            }

            private void refreshResults() {
                refreshList();
            }
        }, 300);

        searchViewModel.getResults().observe(this.getViewLifecycleOwner(), this::setSearchResults);

        View loginButton = root.findViewById(R.id.login_button);
        loginButton.setOnClickListener(this::onLoginClicked);

        // The list's enabled state follows every login-state change through updateLoginState.
        controller.getLoginState().observe(this.getViewLifecycleOwner(), (state) ->
                updateLoginState(root, state));

        return root;
    }
}
