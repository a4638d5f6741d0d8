/*
 * Steps through WelcomeActivity's three-page ViewPager2 tutorial, checking each page's title. Skip
 * shows on every page but the last and done only on the last, and a click on either finishes the
 * activity.
 */
package com.minonor.visited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private static WelcomeActivity open() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return welcome;
    }

    /** Turns to the page and returns its title; checks skip shows on all pages but the last, done on the last. */
    private static String page(WelcomeActivity welcome, int n, boolean last) {
        ((ViewPager2) welcome.findViewById(R.id.welcomePager)).setCurrentItem(n, false);
        // The looper is advanced 100 ms so the work posted by the page change runs before the
        // buttons and page views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(last ? View.GONE : View.VISIBLE, welcome.findViewById(R.id.tutorialSkip).getVisibility());
        assertEquals(last ? View.VISIBLE : View.GONE, welcome.findViewById(R.id.tutorialDone).getVisibility());
        // FragmentStateAdapter tags each page fragment as f followed by its item id, which by
        // default equals the position.
        View view = welcome.getSupportFragmentManager().findFragmentByTag("f" + n).getView();
        return ((TextView) view.findViewById(R.id.screenTitle)).getText().toString();
    }

    @Test
    public void threePagesThenDoneCloses() {
        TestApp.reset();
        WelcomeActivity welcome = open();
        assertEquals(3, ((ViewPager2) welcome.findViewById(R.id.welcomePager)).getAdapter().getItemCount());
        assertEquals("Your map", page(welcome, 0, false));
        assertEquals("Your photos", page(welcome, 1, false));
        assertEquals("Your stats", page(welcome, 2, true));
        assertFalse(welcome.isFinishing());
        welcome.findViewById(R.id.tutorialDone).performClick();
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void backFromTheLastPageSkipCloses() {
        TestApp.reset();
        WelcomeActivity welcome = open();
        // Jumping to the last page and back to the second checks that done hides and skip returns,
        // and skip then closes the activity.
        page(welcome, 2, true);
        assertEquals("Your photos", page(welcome, 1, false));
        welcome.findViewById(R.id.tutorialSkip).performClick();
        assertTrue(welcome.isFinishing());
    }
}
