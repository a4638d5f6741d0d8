package lifecycle;

/**
 * A registry that starts each listener as soon as it is added and ignores removals.
 */
class StartOnAddListener implements LifecycleListenerRegistry {
  @Override
  public void addListener(LifecycleListener listener) {
    // Every listener is started on the spot, and none is ever stopped or destroyed here.
    listener.onStart();
  }

  @Override
  public void removeListener(LifecycleListener listener) {
    // Do nothing.
  }
}
