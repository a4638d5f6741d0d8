/*
 * Tests, under Robolectric, how connectivity monitors and lifecycle listeners are driven.
 * setNetwork fakes a network change from start to finish: it swaps the active network on the
 * shadowed ConnectivityManager, broadcasts CONNECTIVITY_ACTION and drains the main looper.
 * Monitors and Recorders all append to the one events list, and each test asserts on its contents
 * and order.
 */
package lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LifecycleConnectivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * All sources write to this one list, so the asserts also check the order across monitor
     * reports and listener callbacks.
     */
    private final List<String> events = new ArrayList<>();

    private void setNetwork(boolean connected) {
        // Both the detailed state and the last argument, isConnected, follow the flag, while the
        // type stays Wi-Fi, so only connectedness differs between calls.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the queued broadcast now, so the monitor has reacted before the next line runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private class Recorder implements LifecycleListener {
        final String name;
        Recorder(String name) { this.name = name; }
        @Override public void onStart() { events.add(name + ":start"); }
        @Override public void onStop() { events.add(name + ":stop"); }
        @Override public void onDestroy() { events.add(name + ":destroy"); }
    }

    @Test
    public void startedMonitorReportsChangesUntilStopped() {
        // Must be granted before create, because without this permission the factory returns a
        // no-op monitor, as the second test shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // Starts from connected, so the next setNetwork(true) is no change, and starting the
        // monitor adds no event either.
        setNetwork(true);
        ConnectivityMonitor monitor = new ConnectivityMonitorFactory()
                .create(app, connected -> events.add("connected=" + connected));
        LifecycleTracker tracker = new LifecycleTracker();
        tracker.addListener(monitor);
        tracker.startAll();

        setNetwork(true);   // no change: not reported
        setNetwork(false);
        setNetwork(true);
        tracker.stopAll();
        setNetwork(false);  // stopped: not heard
        assertEquals(List.of("connected=false", "connected=true"), events);
    }

    @Test
    public void withoutThePermissionTheMonitorDoesNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityMonitor monitor = new ConnectivityMonitorFactory()
                .create(app, connected -> events.add("connected=" + connected));
        assertTrue(monitor instanceof NoOpConnectivityMonitor);
        monitor.onStart();
        setNetwork(false);
        assertEquals(List.of(), events);
    }

    @Test
    public void trackerTellsEachListenerTheStateItJoinsIn() {
        LifecycleTracker tracker = new LifecycleTracker();
        Recorder early = new Recorder("a");
        tracker.addListener(early);        // not started yet: stop
        tracker.startAll();
        Recorder late = new Recorder("b");  // held here: the tracker holds listeners weakly
        tracker.addListener(late);
        tracker.removeListener(early);
        tracker.stopAll();
        tracker.destroyAll();
        tracker.addListener(new Recorder("c"));
        new StartOnAddListener().addListener(new Recorder("d"));
        // Trace: a hears stop on joining an unstarted tracker, then start; b joins while started
        // and hears start, then stop and destroy; a, already removed, hears neither; c joins a
        // destroyed tracker and hears destroy; d hears start from StartOnAddListener.
        assertEquals(List.of("a:stop", "a:start", "b:start", "b:stop", "b:destroy", "c:destroy", "d:start"),
                events);
    }
}
