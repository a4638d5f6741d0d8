/*
 * Exposes one int, set in a static block, so callers don't inline it.
 */
package app.res;

public final class DimenIds {
    public static final int premiumDimen;

    static {
        premiumDimen = 2131165298;
    }
}
