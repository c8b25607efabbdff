import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shows one choice at a time in a framed box that fills its menu. LEFT and RIGHT step through
 * the choices, wrapping at either end.
 */
public final class ImageBox extends Component {
    /**
     * One row a choice; element 0 is the image shown.
     */
    public Object[][] frames;

    public int selected;

    public int width;

    public int height;

    /**
     * The bit of Menu.commandMask that blocks command 7 while this is the active form.
     */
    public int kind;

    public ImageBox() {
        dock = 4;
    }

    public final void onKeyPressed(int keyCode) {
        int action = canvas.mapKey(keyCode);
        if (action == Canvas.LEFT) {
            // Adding frames.length first keeps the sum non-negative, so with 3 choices 0 steps
            // back to 2. frames must hold at least one row.
            selected = (selected + frames.length - 1) % frames.length;
        } else if (action == Canvas.RIGHT) {
            selected = (selected + 1) % frames.length;
        }
    }

    public final void paintMenu(Painter painter) {
        // The box is centred in the client area, or sits padding pixels from its top-left corner.
        int x = centered ? (clientSize[0] - width) >> 1 : padding;
        int y = centered ? (clientSize[1] - height) >> 1 : padding;
        painter.setColor(0xFFFFFF);
        // drawRect covers width + 1 pixels, hence the -1.
        painter.drawRect(x, y, width - 1, height - 1);
        painter.drawImage(frames[selected][0], x + (width >> 1), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
    }
}
