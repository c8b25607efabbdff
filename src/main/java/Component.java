/**
 * The box model of Menu and its children. Every rect is l, t, r, b in screen pixels: frame is
 * the outer rect, clientRect the frame less the insets set by setPadding or setBounds.
 */
public abstract class Component extends Widget {
    public short[] frame = new short[4];

    public short[] clientRect = new short[4];

    public short[] clientSize = new short[2];

    /**
     * The size getBounds reports, less the insets.
     */
    public short[] bounds = new short[2];

    /**
     * The size getBounds reports: the room centerChildren centres in.
     */
    public short[] availableSize = new short[2];

    /**
     * The frame placed so that its client area starts at the origin.
     */
    public short[] baseFrame = new short[4];

    public Component next;

    public int dock;

    public boolean inheritedFlag;

    /**
     * How far content that is not centred keeps from the client area's top-left corner.
     */
    public int padding;

    public boolean centered;

    private short[] insets = new short[4];

    public void setFrame(int left, int top, int right, int bottom, boolean flag) {
        set(frame, left, top, right, bottom);
    }

    public void setPadding(int left, int top, int right, int bottom, boolean flag) {
        set(insets, left, top, right, bottom);
    }

    /**
     * A child's insets within the frame its menu gives it.
     */
    public void setBounds(int left, int top, int right, int bottom, boolean flag) {
        setPadding(left, top, right, bottom, flag);
    }

    /**
     * Every setter goes through here, so the derived rects are recomputed and the menu laid out
     * again each time.
     */
    private void set(short[] rect, int left, int top, int right, int bottom) {
        // Coordinates are kept as shorts; values outside -32768 to 32767 wrap.
        rect[0] = (short) left;
        rect[1] = (short) top;
        rect[2] = (short) right;
        rect[3] = (short) bottom;
        onFrameChanged();
        invalidate();
    }

    public void onFrameChanged() {
        for (int i = 0; i < 4; i++) {
            // Left and top move in by adding the inset and right and bottom by subtracting it. For
            // example, frame 0,0,176,188 with insets 4,2,4,4 gives a clientRect of 4,2,172,184.
            clientRect[i] = (short) (i < 2 ? frame[i] + insets[i] : frame[i] - insets[i]);
            // i & 1 picks the client left for the x entries and the client top for the y entries;
            // both are set earlier in the loop. The example above gives -4,-2,172,186.
            baseFrame[i] = (short) (frame[i] - clientRect[i & 1]);
        }
        clientSize[0] = (short) (clientRect[2] - clientRect[0]);
        clientSize[1] = (short) (clientRect[3] - clientRect[1]);
        // getBounds may be overridden, so bounds and availableSize can differ from the frame's own
        // size.
        getBounds(availableSize);
        bounds[0] = (short) (availableSize[0] - insets[0] - insets[2]);
        bounds[1] = (short) (availableSize[1] - insets[1] - insets[3]);
    }

    public void getBounds(short[] size) {
        size[0] = (short) (frame[2] - frame[0]);
        size[1] = (short) (frame[3] - frame[1]);
    }

    /**
     * Only Menu lays out children.
     */
    public void invalidate() {
    }

    public void setActive(boolean active) {
        visible = active;
    }

    /**
     * Menu.paintMenu adds the title height to clientRect[1] on every paint, so clientRect is
     * worked out again from the frame first. Paints in the client area's coordinates, then puts
     * the translation back.
     */
    public void renderContent(Painter painter) {
        onFrameChanged();
        int x = painter.getTranslateX();
        int y = painter.getTranslateY();
        painter.translate(clientRect[0] - x, clientRect[1] - y);
        paintMenu(painter);
        // translate is relative, so this moves by the difference back to the translation read on
        // entry.
        painter.translate(x - painter.getTranslateX(), y - painter.getTranslateY());
    }

    public void paintMenu(Painter painter) {
        paintChildren(painter);
    }

    /**
     * Only Menu holds children.
     */
    public void paintChildren(Painter painter) {
    }
}
