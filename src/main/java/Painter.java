import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a Graphics and holds the loaded images and the fonts. Images are kept as Object so the
 * callers can pass them on without casting.
 */
public final class Painter {
    /**
     * Image i is read from "/i.png" by ZooMIDlet.loadAll: 2 is the soft key label, 13 to 15 the
     * backgrounds and 17 the busy image.
     */
    public static final Object[] images = new Object[18];

    /**
     * 0 the text, 2 and 3 the small and the large title, 4 the soft keys.
     */
    public static final Font[] fonts = new Font[]{
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getDefaultFont(),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)
    };

    /**
     * When the last screen was built or the frame clock was reset.
     */
    public static long timestamp;

    /**
     * The Graphics comes from the canvas or from a mutable image.
     */
    private final Graphics graphics;

    /**
     * Translation and clip kept by saveState: tx, ty, x, y, width, height.
     */
    private final int[] saved = new int[6];

    private Painter(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Only a mutable image gives a Graphics; an immutable one throws IllegalStateException.
     */
    public static Painter wrap(Image image) {
        return new Painter(image.getGraphics());
    }

    public static Painter wrap(Graphics graphics) {
        return new Painter(graphics);
    }

    /**
     * A mutable image; the last argument is not needed here.
     */
    public static Image createImage(int width, int height, int n) {
        return Image.createImage(width, height);
    }

    /**
     * A width x height image tiled with background kind 1, 2 or 3, that is images[12 + kind].
     */
    public static Object createBackground(int kind, int width, int height, int n) {
        // A kind outside 1 to 3 reads a slot that is not a background.
        Image tile = (Image) images[12 + kind];
        Image background = Image.createImage(width, height);
        Graphics g = background.getGraphics();
        // The last tile in a row or column runs past the edge, and the image bounds clip it. The
        // tile's width and height must be positive or the loop never ends.
        for (int y = 0; y < height; y += tile.getHeight()) {
            for (int x = 0; x < width; x += tile.getWidth()) {
                g.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        return background;
    }

    public static Image loadImage(String name) {
        return AssetStore.loadImage(name);
    }

    public static Object getImage(int i) {
        return images[i];
    }

    public static int fontHeight(int font) {
        return fonts[font].getHeight();
    }

    /**
     * Starts the frame clock again; the width is not needed here.
     */
    public static void reset(int width) {
        timestamp = System.currentTimeMillis();
    }

    public void setFontStyle(int font) {
        graphics.setFont(fonts[font]);
    }

    public void setColor(int color) {
        graphics.setColor(color);
    }

    public void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public void drawString(String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }

    public void drawImage(Object image, int x, int y, int anchor) {
        // An Object that is not an Image throws ClassCastException here.
        graphics.drawImage((Image) image, x, y, anchor);
    }

    public void drawSprite(int i, int x, int y, int anchor) {
        drawImage(images[i], x, y, anchor);
    }

    public void translate(int dx, int dy) {
        graphics.translate(dx, dy);
    }

    public int getTranslateX() {
        return graphics.getTranslateX();
    }

    public int getTranslateY() {
        return graphics.getTranslateY();
    }

    public void clipRect(int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    public void saveState() {
        saved[0] = graphics.getTranslateX();
        saved[1] = graphics.getTranslateY();
        // The clip is read in the current translation's coordinates.
        saved[2] = graphics.getClipX();
        saved[3] = graphics.getClipY();
        saved[4] = graphics.getClipWidth();
        saved[5] = graphics.getClipHeight();
    }

    /**
     * The clip is put back after the translation, since it was read in that translation.
     */
    public void restoreState(boolean unused) {
        // translate is relative, so the difference takes it back to the saved translation.
        graphics.translate(saved[0] - graphics.getTranslateX(), saved[1] - graphics.getTranslateY());
        graphics.setClip(saved[2], saved[3], saved[4], saved[5]);
    }

    /**
     * Centres the title across width, in the small title font when style is -1 and the large one
     * otherwise, on a white plate so that it reads where it crosses the box's top edge. Returns
     * the height it took.
     */
    public int drawTitle(int x, int y, int width, String title, int style) {
        setFontStyle(style == -1 ? 2 : 3);
        Font font = graphics.getFont();
        // The plate is 8 pixels wider than the text, 4 on each side. Text 60 wide gives a 68-pixel
        // plate, so across a width of 176 it starts 54 in.
        int plate = font.stringWidth(title) + 8;
        int left = x + ((width - plate) >> 1);
        int height = font.getHeight();
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(left, y, plate, height);
        graphics.setColor(0);
        // drawRect covers plate pixels with plate - 1, so the border lies on the plate's edge.
        graphics.drawRect(left, y, plate - 1, height - 1);
        // The text and the plate share a centre, so the text sits inside the plate's margins.
        graphics.drawString(title, x + (width >> 1), y, Graphics.HCENTER | Graphics.TOP);
        return height;
    }
}
