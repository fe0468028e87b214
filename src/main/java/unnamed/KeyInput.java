package unnamed;

/**
 * Key state as bit masks: 1 up, 2 down, 4 left, 8 right, 512 key 5, 65536 left soft, 131072 right
 * soft, 1048576 fire. Presses gathered between two frames count as pressed for the next frame.
 */
public final class KeyInput {
    private static int held;
    private static int gathered;
    private static int pressed;
    /** Degrees the canvas turns the menu model by each frame; 0 keeps it still. */
    public byte spin;

    public static synchronized void keyDown(int mask) {
        held |= mask;
        gathered |= mask;
    }

    public static synchronized void keyUp(int mask) {
        held &= ~mask;
    }

    /**
     * Starts a frame: the presses gathered since the last call become the pressed keys.
     */
    public static synchronized void update() {
        pressed = gathered;
        gathered = 0;
    }

    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return ((held | pressed) & mask) != 0;
    }

    public static boolean anyPressed() {
        return pressed != 0;
    }

    public static synchronized void clear() {
        pressed = 0;
        gathered = 0;
    }

    public void setSpin(byte m) {
        spin = m;
    }
}
