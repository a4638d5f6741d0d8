package analytics;

/**
 * Analytics event names for list sizes worth marking, e.g. "album_10" when the list reaches 10
 * cities.
 */
public class AlbumNames {
    private static final int[] MILESTONES = {1, 5, 10, 25, 50, 100, 250, 500, 1000};

    /**
     * @return The event name for a milestone size, or null for any other size.
     */
    public static String nameFor(int size) {
        for (int milestone : MILESTONES) {
            if (size == milestone) {
                return "album_" + size;
            }
        }
        // Only exact sizes match: 11 gives null rather than album_10, and so does 0.
        return null;
    }
}
