package unnamed;

/**
 * The name entry's settings
 */
public class InputConfig {

    /** The longest name */
    public static int maxLength = 8;
}
