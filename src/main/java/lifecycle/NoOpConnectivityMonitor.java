package lifecycle;

/** A monitor that does nothing; used when the {@code ACCESS_NETWORK_STATE} permission is missing. */
class NoOpConnectivityMonitor implements ConnectivityMonitor {
  /**
   * Never reports connectivity changes; lifecycle calls are accepted and ignored.
   */
  @Override
  public void onStart() {
    // Do nothing.
  }

  @Override
  public void onStop() {
    // Do nothing.
  }

  @Override
  public void onDestroy() {
    // Do nothing.
  }
}
