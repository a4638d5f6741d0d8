/*
 * Observes the signed-in user's incoming follow requests and rebuilds the list adapter on each
 * change. The requests field keeps the uids in row order, so a tap on a row opens FriendsMapView
 * for that uid. Every row gets the same accept action, which passes the uid to
 * followRepository.acceptRequest.
 */
package com.minonor.visited;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.minonor.visited.users.AppController;

import java.util.ArrayList;

import model.AlbumInfo;

/**
 * Lists the users who asked to follow the signed-in user; each row's action accepts the request
 * and a tap on the row opens that user's map.
 */
public class FollowRequestsActvity extends AppCompatActivity {

    ListView requestList;
    /**
     * Uids in row order; replaced as a whole on each update.
     */
    ArrayList<String> requests = new ArrayList<>();
    FriendAdapter.FriendActions requestListener;

    private void setRequests(ArrayList<String> requests) {
        // The adapter gets this same list, so row positions and onRequestClicked's index refer to
        // the same entries.
        this.requests = new ArrayList<>(requests);
        requestList.setAdapter(new FriendAdapter(this, this.requests, requestListener, this));
    }

    private void onRequestClicked(int pos) {
        Intent intent = new Intent(this, FriendsMapView.class);
        // The uid at the tapped position becomes the user whose map is opened.
        intent.putExtra("com.minonor.visitedapp.UID", requests.get(pos));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_requests);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.follow_requests);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        AppController controller = AppController.getInstance(this);

        // Every row shows the same accept label with tag 0; onAction ignores the tag and accepts
        // by uid.
        requestListener = new FriendAdapter.FriendActions() {
            @Override
            public boolean shouldShowAction(AlbumInfo user) {
                return true;
            }

            @Override
            public int getActionTag(AlbumInfo user) {
                return 0;
            }

            @Override
            public String getActionLabel(AlbumInfo user) {
                return getString(R.string.friend_accept);
            }

            @Override
            public void onAction(String uid, int tag) {
                controller.followRepository.acceptRequest(uid);
            }
        };

        requestList = findViewById(R.id.request_list);
        requestList.setOnItemClickListener((adapterView, view, i, l) -> onRequestClicked(i));

        // LiveData delivers updates only while this activity is started and drops the observer
        // when it is destroyed.
        controller.followRepository.getIncomingRequests().observe(this, this::setRequests);
    }
}
