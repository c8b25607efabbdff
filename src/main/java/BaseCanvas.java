import javax.microedition.lcdui.Canvas;

/**
 * MainCanvas draws its own soft keys, so the canvas takes the whole screen.
 */
public abstract class BaseCanvas extends Canvas {
    public BaseCanvas() {
        // Set in the constructor, so every subclass is full screen before it is shown.
        setFullScreenMode(true);
    }
}
