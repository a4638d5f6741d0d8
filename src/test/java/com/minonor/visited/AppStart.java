/*
 * Points the lookup.url system property at a local lookup server before MainActivity is built. It
 * then follows the first started activity only when that is WelcomeActivity, skipping its
 * tutorial. For each screen, show gathers the visible texts through collect, sorts them by screen
 * y and then x, prints them under a header and draws the decor view into a PNG named after the
 * screen.
 */
package com.minonor.visited;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import lookupserver.LookupServer;

/**
 * The README's start command (not a test: surefire runs it only by name). Starts the app under
 * Robolectric as a phone would, from the launcher's MainActivity, prints the visible texts of each
 * screen top to bottom and saves a PNG of each under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h840dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        TestApp.reset();
        System.setProperty("lookup.url", LookupServer.start());
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The component checks cover the cases where nothing was started or the intent names no
        // class; in either case the welcome step is skipped and the main screen is shown directly.
        if (next != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(WelcomeActivity.class.getName())) {
            Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
            idle();
            show("tutorial (first launch)", welcome);
            welcome.findViewById(R.id.tutorialSkip).performClick();
            idle();
        }
        show("main", main);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        show("main-drawer", main);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<int[]> pos = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        collect(root, pos, texts);
        // Sorting an index array instead of the two lists keeps each position paired with its
        // text.
        Integer[] order = new Integer[texts.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Order is by row first and then by column, so texts at the same y read left to right.
        java.util.Arrays.sort(order, (a, b) -> pos.get(a)[1] != pos.get(b)[1]
                ? Integer.compare(pos.get(a)[1], pos.get(b)[1]) : Integer.compare(pos.get(a)[0], pos.get(b)[0]));
        System.out.println("=== " + name + " (" + activity.getClass().getSimpleName() + ") ===");
        for (Integer i : order) System.out.println("  " + texts.get(i));
        // The bitmap takes the decor view's laid-out size; a view with width or height 0 would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens when it does not exist yet.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("  [screen saved to " + out + "]");
    }

    private static void collect(View view, List<int[]> pos, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so a hidden view's whole
        // subtree is skipped.
        if (!view.isShown()) return;
        // Text views with empty text are left out, so they print no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            int[] xy = new int[2];
            // Screen coordinates, rather than offsets within the parent, let texts from different
            // branches of the tree be ordered against each other.
            view.getLocationOnScreen(xy);
            pos.add(xy);
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), pos, texts);
            }
        }
    }
}
