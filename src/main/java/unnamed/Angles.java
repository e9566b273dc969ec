package unnamed;

/**
 * The directions a hit ball can take, in degrees: 90 is straight up the field
 */
public class Angles {

    /** Ground balls */
    public static final int[] PRIMARY = {60, 75, 90, 105, 120};
    /** Fly balls */
    public static final int[] SECONDARY = {50, 70, 90, 110, 130};
}
