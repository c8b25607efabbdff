/**
 * Stand-in for the game's screens, which lie beyond these files. forIndex(0) gives the main
 * screen; it draws nothing over the background, and the keys and ticks that reach it do nothing.
 */
public final class Transition extends Widget {
    /**
     * Every index gives a new empty screen; the index is not read.
     */
    public static Transition forIndex(int index) {
        return new Transition();
    }

    public void renderContent(Painter painter) {
    }
}
