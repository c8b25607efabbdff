import javax.microedition.lcdui.Graphics;

/**
 * Wrapped text that fills its menu.
 */
public final class TextBlock extends Component {
    public String[] lines;

    public int font;

    /**
     * Graphics.VCENTER centres the block in the client area; otherwise it starts padding pixels
     * from the top.
     */
    public int anchor;

    public TextBlock() {
        dock = 4;
    }

    public final void setText(String text, int width) {
        // The text is wrapped with the current font, so set font before calling this.
        lines = ZooMIDlet.wrapText(text, font, null, width);
    }

    /**
     * White, since the dialogs fill their box with a dark colour.
     */
    public final void paintMenu(Painter painter) {
        int lineHeight = Painter.fontHeight(font);
        // For example, client height 100 with 3 lines of 14 pixels gives y = (100 - 42) >> 1 = 29.
        // When the block is taller than the area, y is negative.
        int y = anchor == Graphics.VCENTER ? (clientSize[1] - lines.length * lineHeight) >> 1 : padding;
        painter.setFontStyle(font);
        painter.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            if (centered) {
                // Each line is centred on half the client width.
                painter.drawString(lines[i], clientSize[0] >> 1, y, Graphics.HCENTER | Graphics.TOP);
            } else {
                painter.drawString(lines[i], padding, y, Graphics.LEFT | Graphics.TOP);
            }
            y += lineHeight;
        }
    }
}
