/**
 * The game's state. Only the offsets that showDialog resets are known here; the rest of the game
 * lies beyond these files.
 */
public final class Stats {
    /**
     * ZooMIDlet.startGame replaces this with a new instance; it is null until then.
     */
    public static Stats current;

    public int[] offsetsX = new int[2];

    public int[] offsetsY = new int[2];
}
