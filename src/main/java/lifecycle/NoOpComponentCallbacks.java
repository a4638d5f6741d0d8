/*
 * Activity and component callbacks that ignore every event. The deprecated low-memory callback is
 * forwarded as a UI_HIDDEN trim, which is also ignored.
 */
package lifecycle;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

final class NoOpComponentCallbacks implements ActivityLifecycleListener, ComponentCallbacks2 {
  @Override
  public void onActivityDestroyed(Activity activity) { }

  @Override
  public void onConfigurationChanged(Configuration newConfig) { }

  @Override
  @SuppressWarnings("deprecation")
  public void onLowMemory() {
    onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
  }

  @Override
  public void onTrimMemory(int level) { }
}
