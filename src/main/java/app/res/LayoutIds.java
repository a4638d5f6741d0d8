/*
 * Exposes one int, set in a static block, so callers don't inline it.
 */
package app.res;

public final class LayoutIds {
    public static final int premiumLayout;

    static {
        premiumLayout = 2130968978;
    }

}
