package alerts;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.minonor.visited.R;

public class NotificationHelper {
    private static final String CHANNEL_ID = "social";

    /**
     * Shows a notification that opens pendingIntent when tapped; a later one with the same id
     * replaces it.
     */
    public static void showNotification(Context ctx, String title, String text, int icon, int id,
                                        PendingIntent pendingIntent) {
        NotificationManager manager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist from API 26; creating an existing one again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    ctx.getString(R.string.social_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Once a channel exists, only its name can change on a later call; the importance
            // stays as first created.
            manager.createNotificationChannel(channel);
        }

        // Auto-cancel removes the notification once it is tapped. Before API 26 the channel id is
        // ignored.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        manager.notify(id, builder.build());
    }
}
