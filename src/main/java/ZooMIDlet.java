import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The class the host starts. It shows the canvas, whose run() boots the game and then runs the
 * main loop, and holds the helpers the canvas calls during the boot.
 */
public final class ZooMIDlet extends MIDlet {
    public static ZooMIDlet midlet;

    public static MainCanvas canvas;

    public static String[][] choices;

    /**
     * The tunes Strings.playTune plays, by number; only 0 and 4 are played.
     */
    public static Player[] players = new Player[5];

    private static final Random random = new Random();

    /**
     * A later call is a resume from pauseApp, so the canvas and its thread already exist.
     */
    protected void startApp() {
        if (midlet == null) {
            midlet = this;
            new MainCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            // Nothing else creates the canvas's buffers.
            canvas.setSize(canvas.getWidth(), canvas.getHeight());
            // The loop thread starts only after the canvas is current and its buffers exist.
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    /**
     * hideNotify already pauses the game and stops the tune.
     */
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Strings.stopTune(0);
    }

    /**
     * Reads the asset pack, then takes image i from "/i.png" for every slot: from the pack when
     * it holds that name, else from the JAR.
     */
    public static void loadAll() {
        // The pack is read first, so loadImage can find names in it before falling back to the
        // JAR.
        AssetStore.loadResources("/pack.bin", midlet);
        // A name found in neither place leaves the slot null.
        for (int i = 0; i < Painter.images.length; i++) {
            Painter.images[i] = Painter.loadImage("/" + i + ".png");
        }
    }

    public static void startGame() {
        Stats.current = new Stats();
    }

    /**
     * A machine with no sound device refuses the players; the game then goes on silent.
     */
    public static void initSound() {
        // A step of 4 over 5 slots creates only players 0 and 4; the rest stay null.
        for (int i = 0; i < players.length; i += 4) {
            try {
                // A missing file or a format the device refuses ends in the catch and leaves the
                // slot null.
                InputStream tune = midlet.getClass().getResourceAsStream("/" + i + ".mid");
                players[i] = Manager.createPlayer(tune, "audio/midi");
            } catch (Exception e) {
                players[i] = null;
            }
        }
    }

    public static void finishApp() {
        // notifyDestroyed does not call destroyApp, so the tune is stopped here.
        Strings.stopTune(0);
        midlet.notifyDestroyed();
    }

    /**
     * A random int in [0, n).
     */
    public static int backgroundKind(int n) {
        // n must be positive, or nextInt throws IllegalArgumentException.
        return random.nextInt(n);
    }

    /**
     * Breaks at spaces and '\n'. A word wider than maxWidth keeps a line of its own. When size is
     * given it gets the widest line's width and the height of all lines.
     */
    public static String[] wrapText(String text, int font, short[] size, int maxWidth) {
        Font f = Painter.fonts[font];
        Vector lines = new Vector();
        String line = null;
        int start = 0;
        // i runs one past the end with a '\n' standing in, so the last word and line are flushed.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c != ' ' && c != '\n') {
                continue;
            }
            // Two spaces in a row give an empty word, which keeps an extra space in the line.
            // Empty text gives one empty line.
            String word = text.substring(start, i);
            start = i + 1;
            // The first word of a line is always taken, even when it is wider than maxWidth.
            if (line == null) {
                line = word;
            } else if (f.stringWidth(line + ' ' + word) <= maxWidth) {
                line = line + ' ' + word;
            } else {
                lines.addElement(line);
                line = word;
            }
            // A '\n' always ends the line, so "\n\n" gives an empty line.
            if (c == '\n') {
                lines.addElement(line);
                line = null;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        if (size != null) {
            int widest = 0;
            for (int i = 0; i < result.length; i++) {
                widest = Math.max(widest, f.stringWidth(result[i]));
            }
            size[0] = (short) widest;
            // For example, 3 lines of a 14-pixel font give 42.
            size[1] = (short) (result.length * f.getHeight());
        }
        return result;
    }

    public static void drawText(Painter painter, String text, int x, int y, int anchor) {
        painter.drawString(text, x, y, anchor);
    }
}
