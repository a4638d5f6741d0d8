package common;

/**
 * Attribute sets for the project's custom views.
 */
public class Styleable {
    /** PieChart reads none of its xml attributes, so it obtains an empty set. */
    public static final int[] PIE_CHART_ATTRS = {};
}
