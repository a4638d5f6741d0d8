package lifecycle;

/** Watches the network while started and tells its listener when connectedness changes. */
public interface ConnectivityMonitor extends LifecycleListener {

  /**
   * ConnectivityMonitorImpl calls this only when connectedness actually changes.
   */
  interface ConnectivityListener {
    void onConnectivityChanged(boolean isConnected);
  }
}
