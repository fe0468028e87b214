package unnamed;

/**
 * Frame counter of a menu animation; restart starts it again from its first frame.
 */
public final class MenuAnimation {
    public int frame;

    public void restart() {
        frame = 0;
    }
}
