/*
 * Chooses a connectivity monitor on each create call. The permission is checked against the given
 * context every time. A granted ACCESS_NETWORK_STATE yields a ConnectivityMonitorImpl bound to the
 * listener; otherwise a monitor whose callbacks do nothing is returned, so callers never deal with
 * the missing permission.
 */
package lifecycle;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

/** A monitor factory class that checks if the proper permissions are held, and returns the monitor. */
public class ConnectivityMonitorFactory implements MonitorFactory {
  @Override
  public ConnectivityMonitor create(
      Context context, ConnectivityMonitor.ConnectivityListener listener) {

    boolean isNetworkPermitted =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
            == PackageManager.PERMISSION_GRANTED;

    // The message is only chosen and written when DEBUG logging is enabled for this tag.
    if (Log.isLoggable("ConnectivityMonitor", Log.DEBUG)) {
      String logMessage =
          isNetworkPermitted
              ? "ACCESS_NETWORK_STATE permission granted, registering connectivity monitor"
              : "ACCESS_NETWORK_STATE permission missing, cannot register connectivity monitor";

      Log.d("ConnectivityMonitor", logMessage);
    }

    return isNetworkPermitted
        ? new ConnectivityMonitorImpl(context, listener)
        : new NoOpConnectivityMonitor();
  }
}
