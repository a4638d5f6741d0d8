package lifecycle;

import android.content.Context;

/** Makes the {@link ConnectivityMonitor} for a listener. */
public interface MonitorFactory {
  /**
   * The listener is told of connectivity changes while the returned monitor is started.
   */
  ConnectivityMonitor create(Context context, ConnectivityMonitor.ConnectivityListener listener);
}
