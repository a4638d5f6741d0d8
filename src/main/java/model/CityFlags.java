package model;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.minonor.visited.R;

/**
 * City states: 0 in no list, 1 visited, 2 wishlist, 3 lived (which implies visited). The add
 * screen shows one tab per list, tab position + 1 being its state.
 */
public class CityFlags {
    private static final int[] TAB_TITLES = {
            R.string.tab_visited,
            R.string.tab_wishlist,
            R.string.tab_lived
    };

    /**
     * Same order as TAB_TITLES, indexed by state - 1.
     */
    private static final int[] COLORS = {
            R.color.city_visited,
            R.color.city_wishlist,
            R.color.city_lived
    };

    public static boolean isVisited(int state) {
        // Lived (3) counts as visited.
        return state == 1 || state == 3;
    }

    /** True for any state that keeps the city in one of the lists. */
    public static boolean isAlbumState(int state) {
        return state != 0;
    }

    public static int tabCount() {
        return TAB_TITLES.length;
    }

    public static int tabTitle(int state) {
        // Valid for states 1 to 3 only; state 0 throws ArrayIndexOutOfBoundsException.
        return TAB_TITLES[state - 1];
    }

    public static int getColor(Context ctx, int state) {
        return ContextCompat.getColor(ctx, COLORS[state - 1]);
    }
}
