/*
 * Tests what the boot leaves, how keys reach the current screen and how the screen stack hands
 * soft keys and frames from one screen to another. The game is booted once for the class; each
 * test that pushes probes removes them in a finally block, so a failing assertion does not leave
 * them on the stack. Probes record the commands and keys they receive, which the tests compare as
 * text. The last test also empties the back buffer and breaks a probe's paint to see that ticks
 * keep reaching the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start, the keys and the screen stack.
 */
public class GameTest {
    private static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Host.boot();
    }

    @Test
    public void bootReachesTheMainScreenWithTheCommandsBuilt() {
        assertTrue(canvas.ready);
        // 26 commands, one for each entry of Strings.keys and Strings.types; command 7's label is
        // string keys[7], that is string 2.
        assertEquals(26, MainCanvas.commands.length);
        assertEquals("Select", MainCanvas.commands[7].getLabel());
        assertEquals("Loading...", Strings.get(245));
        assertEquals("The game could not start.", Strings.get(258));
        assertEquals("#3", ZooMIDlet.choices[1][3]);
        assertNotNull(Stats.current);
        assertNull(Strings.logo);
        assertFalse(MainCanvas.paused);
        // The main screen shows a background built from the pack's tiles.
        assertTrue(canvas.cachedBackground instanceof Image);
    }

    @Test
    public void keysReachTheCurrentScreenAsCommandsOrKeyEvents() throws Exception {
        Host.Probe probe = Host.push(7, 4);
        try {
            // With soft keys 7 and 4, -6 gives command 7, -7 command 4 and FIRE the left command 7
            // again; digits arrive as key events with their character codes.
            canvas.keyPressed(-6);
            canvas.keyPressed(-7);
            canvas.keyPressed(-5);
            canvas.keyPressed('1');
            // A key pressed while the canvas is not ready is dropped, so no "key 50" appears.
            canvas.ready = false;
            canvas.keyPressed('2');
            canvas.ready = true;
            canvas.keyPressed('3');
            // Keys reach the probe on the game's thread, so the test waits for the last one before
            // comparing.
            Host.waitFor(() -> probe.received.contains("key 51"));
            assertEquals("[command 7, command 4, command 7, key 49, key 51]", probe.received.toString());

            canvas.hideNotify();
            assertTrue(MainCanvas.paused);
            // Pausing sends command 25 to the current screen.
            Host.waitFor(() -> probe.received.contains("command 25"));
        } finally {
            canvas.showNotify();
            MainCanvas.paused = false;
            canvas.removeItem(probe);
        }
    }

    @Test
    public void theStackGivesEachScreenItsSoftKeysAndPaintRecovers() throws Exception {
        Widget bottom = canvas.firstItem;
        Host.Probe below = Host.push(7, 4);
        Host.Probe above = Host.push(-1, 23);
        try {
            // A left soft key given as -1 shows command 0.
            assertSame(MainCanvas.commands[0], canvas.softKeys[0]);
            assertSame(MainCanvas.commands[23], canvas.softKeys[1]);
            canvas.removeItem(above);
            assertSame(below, canvas.currentItem);
            assertSame(MainCanvas.commands[7], canvas.softKeys[0]);
            assertSame(MainCanvas.commands[4], canvas.softKeys[1]);

            // A frame that fails drops both buffers and builds them again.
            canvas.backBuffer = null;
            int ticks = below.ticks;
            Host.waitFor(() -> below.ticks > ticks + 2);
            assertNotNull(canvas.backBuffer);

            // A frame that fails every time is given up, and the game goes on.
            below.broken = true;
            int failing = below.ticks;
            Host.waitFor(() -> below.ticks > failing + 2);
            below.broken = false;
            int mended = below.ticks;
            Host.waitFor(() -> below.ticks > mended + 2);

            // Taking the bottom screen out makes the next one the bottom.
            canvas.addItem(above);
            canvas.removeItem(bottom);
            assertSame(below, canvas.firstItem);
        } finally {
            below.broken = false;
            canvas.removeItem(above);
            canvas.removeItem(below);
            // Puts the boot's screen back after the probes are gone.
            canvas.addItem(bottom);
        }
    }
}
