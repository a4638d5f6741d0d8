package lifecycle;

/**
 * An interface for listeners to lifecycle events.
 */
public interface LifecycleListener {
  /**
   * Registries may call these right at registration to report the current state.
   */
  void onStart();
  void onStop();
  void onDestroy();
}
