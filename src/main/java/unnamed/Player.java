package unnamed;

/**
 * The thrower's place on the field
 */
public class Player {

    public static int x;
    public static int y;
    public static boolean frozen = false;
}
