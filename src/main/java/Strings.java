import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The text table, the command table, the logo screen, the CRC-32 of PNG chunks and the tunes.
 */
public final class Strings extends Widget {
    /**
     * String id of each command's label, by command index; -1 means no label.
     */
    public static final int[] keys = new int[]{
        -1, -1, -1, -1, 1, -1, -1, 2, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 3, -1, -1
    };

    /**
     * Command type by command index, parallel to keys; both hold 26 entries, one for each command.
     */
    public static final int[] types = new int[]{
        Command.SCREEN, Command.SCREEN, Command.SCREEN, Command.SCREEN, Command.BACK,
        Command.SCREEN, Command.SCREEN, Command.OK, Command.SCREEN, Command.SCREEN,
        Command.SCREEN, Command.SCREEN, Command.SCREEN, Command.SCREEN, Command.SCREEN,
        Command.SCREEN, Command.SCREEN, Command.SCREEN, Command.SCREEN, Command.SCREEN,
        Command.SCREEN, Command.SCREEN, Command.SCREEN, Command.OK, Command.SCREEN,
        Command.SCREEN
    };

    public static Image logo;

    private static String[] texts;

    private static Player playing;

    private static final int[] crcTable = new int[256];

    /**
     * CRC-32 starts from all ones, and checksum() inverts the result.
     */
    private static int crc = -1;

    static {
        // This is the reflected CRC-32 table for polynomial 0xEDB88320, the one PNG chunks use.
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            crcTable[n] = c;
        }
    }

    private int logoX;

    private int logoY;

    /**
     * One string a line; line n is string n.
     */
    public static void load() throws IOException {
        String all = new String(AssetStore.readAll("/strings.txt"), "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        // Only '\n' splits, so a '\r' before it stays at the end of the line.
        for (int end; (end = all.indexOf('\n', start)) != -1; start = end + 1) {
            lines.addElement(all.substring(start, end));
        }
        // The part after the last '\n' is the final line; text ending in '\n' gives a last empty
        // string.
        lines.addElement(all.substring(start));
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    public static String get(int id) {
        // texts is null until load() has run; an id outside the table throws.
        return texts[id];
    }

    /**
     * The logo is drawn centred on its anchor, so its size is not needed here.
     */
    public void layout() {
        // Half the canvas size puts the logo's centre in the middle of the screen.
        logoX = canvas.width >> 1;
        logoY = canvas.height >> 1;
    }

    public void renderContent(Painter painter) {
        if (logo != null) {
            painter.drawImage(logo, logoX, logoY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public static void put(byte b) {
        // & 0xFF drops the sign extension of b. >>> shifts zeros in, as the reflected algorithm
        // needs.
        crc = crcTable[(crc ^ b) & 0xFF] ^ (crc >>> 8);
    }

    public static void put(byte[] bytes, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            put(bytes[i]);
        }
    }

    /**
     * The CRC-32 of the bytes put since the last clear().
     */
    public static int checksum() {
        return ~crc;
    }

    public static void clear() {
        crc = -1;
    }

    /**
     * Plays tune n from its start, stopping the one before. A tune that could not be created, or
     * that the machine cannot play, leaves the game silent.
     */
    public static void playTune(int tune) {
        // The previous tune is stopped first, so at most one tune plays.
        stopTune(0);
        playing = ZooMIDlet.players[tune];
        if (playing != null) {
            try {
                playing.setMediaTime(0);
                playing.start();
            } catch (Exception e) {
                // With playing null, a later stopTune leaves the failed player alone.
                playing = null;
            }
        }
    }

    /**
     * Stops the tune that is playing.
     */
    public static void stopTune(int unused) {
        if (playing != null) {
            try {
                playing.stop();
            } catch (Exception e) {
            }
            // playing is cleared even when stop() throws.
            playing = null;
        }
    }
}
