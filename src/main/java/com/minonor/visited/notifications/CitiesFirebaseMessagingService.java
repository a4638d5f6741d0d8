/*
 * Receives Firebase Cloud Messaging messages and turns a data payload of type "follow_request"
 * into a local notification that opens FollowRequestsActvity. A data payload with no "type" key is
 * reported to Crashlytics as a non-fatal exception. Messages with an empty data map, or with any
 * other type, are ignored.
 */
package com.minonor.visited.notifications;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.TaskStackBuilder;

import com.minonor.visited.FollowRequestsActvity;
import com.minonor.visited.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import alerts.NotificationHelper;

public class CitiesFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Messages that carry only a notification payload have an empty data map, so they fall
        // through with no action.
        if (data.size() > 0) {
            String type = data.get("type");
            if (type == null) {
                FirebaseCrashlytics.getInstance().recordException(
                        new RuntimeException("FCM data payload doesn't contain message type.")
                );
            } else if (type.equals("follow_request")) {
                Intent openIntent = new Intent(this, FollowRequestsActvity.class);
                openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                TaskStackBuilder builder = TaskStackBuilder.create(this);
                // Building the stack with the parent chain declared for FollowRequestsActvity
                // means Back from the opened screen goes to that parent instead of leaving the
                // app.
                builder.addNextIntentWithParentStack(openIntent);
                // FLAG_ONE_SHOT lets the intent fire only once, and FLAG_IMMUTABLE stops whoever
                // sends it from altering its extras.
                PendingIntent pendingIntent = builder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                );

                // The sender's "name" value from the payload fills the placeholder in the content
                // string. The fixed id 1 is passed through to NotificationHelper.
                NotificationHelper.showNotification(
                        this,
                        getString(R.string.follow_request_notification_title),
                        String.format(
                                getString(R.string.follow_request_notification_content),
                                data.get("name")
                        ),
                        R.drawable.appicon,
                        1,
                        pendingIntent
                );
            }
        }
    }
}
