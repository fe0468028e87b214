package unnamed;

public final class GameSettings {
    /** The answer to the start-up question: vibration on or off. */
    public static boolean vibration = false;
}
