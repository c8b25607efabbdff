/**
 * Base of on-screen items. Command setters notify the canvas only while this item is the canvas's
 * current item.
 */
public abstract class Widget {
    /**
     * Taken from ZooMIDlet.canvas at construction, so widgets must be created after that field is
     * set.
     */
    public MainCanvas canvas;

    public int rightCommand;

    public int leftCommand;

    public Widget parent;

    public Widget sibling;

    public boolean visible;

    public byte alignment = -1;

    public Widget() {
        canvas = ZooMIDlet.canvas;
    }

    /**
     * Returns early when the command is unchanged, so repeated calls don't reach the canvas.
     */
    public final void setRightCommand(int command) {
        if (rightCommand == command) {
            return;
        }
        rightCommand = command;
        if (this.canvas.currentItem == this) {
            this.canvas.setRightCommand(command);
        }
    }

    public final void setLeftCommand(int command) {
        if (leftCommand == command) {
            return;
        }
        leftCommand = command;
        if (this.canvas.currentItem == this) {
            this.canvas.setLeftCommand(command);
        }
    }

    /**
     * prepare runs before renderContent on every render; the base prepare does nothing, so
     * subclasses override it to set up state before drawing.
     */
    public final void render(Painter painter) {
        prepare(painter);
        renderContent(painter);
    }

    public abstract void renderContent(Painter painter);

    public void prepare(Painter painter) {
    }

    public void onKeyPressed(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }

    public void onCommand(int command) {
    }

    public void update() {
    }
}
