package lifecycle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Listens to connectivity broadcasts between onStart and onStop and reports each change of
 * connectedness to its listener.
 */
final class ConnectivityMonitorImpl implements ConnectivityMonitor {
  private final Context context;
  private final ConnectivityListener listener;
  private boolean isConnected;
  private boolean isRegistered;

  private final BroadcastReceiver connectivityReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          boolean wasConnected = isConnected;
          isConnected = isConnected(context);
          // A broadcast that leaves connectedness as it was is not reported.
          if (wasConnected != isConnected) {
            listener.onConnectivityChanged(isConnected);
          }
        }
      };

  ConnectivityMonitorImpl(Context context, ConnectivityListener listener) {
    // Keeps the application context, so the receiver is registered on it and no activity is held.
    this.context = context.getApplicationContext();
    this.listener = listener;
  }

  @SuppressWarnings("deprecation")
  private static boolean isConnected(Context context) {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    // No active network counts as disconnected.
    return networkInfo != null && networkInfo.isConnected();
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onStart() {
    // Repeated onStart calls register the receiver only once.
    if (isRegistered) {
      return;
    }
    // The state at start is the baseline the first broadcast is compared with.
    isConnected = isConnected(context);
    context.registerReceiver(
        connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    isRegistered = true;
  }

  @Override
  public void onStop() {
    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
    // a second onStop returns here.
    if (!isRegistered) {
      return;
    }
    context.unregisterReceiver(connectivityReceiver);
    isRegistered = false;
  }

  @Override
  public void onDestroy() {
    // Nothing to release beyond what onStop does.
  }
}
