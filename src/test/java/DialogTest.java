/*
 * Tests modal dialogs, the image choice, tips and Menu layout, with the game booted once and a
 * fresh probe pushed on the screen stack before each test and removed after it. Modal calls run
 * through probe.run, so they block the game's thread as a screen's call would, and come back as
 * FutureTasks. The answer helper waits until the modal menu has been painted with its soft keys,
 * presses the given keys on the canvas and then takes the task's result. Key codes -3 and -4
 * browse left and right, -6 confirms and -7 goes back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Dialogs, the image choice, tips and Menu, run on the game's thread as its screens run them.
 */
public class DialogTest {
    private static MainCanvas canvas;

    private Host.Probe probe;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Host.boot();
    }

    @Before
    public void pushProbe() throws Exception {
        probe = Host.push(-1, -1);
    }

    @After
    public void popProbe() {
        // Each test leaves the stack as the boot left it, so the next test's probe is again the
        // current screen.
        canvas.removeItem(probe);
    }

    /**
     * Waits for the modal menu to be painted with its keys, presses the keys, and returns what
     * the modal call gave back.
     */
    private static <T> T answer(FutureTask<T> modal, int... keys) throws Exception {
        // Keys pressed before the menu is visible and painted with its soft keys would reach the
        // screen below it.
        Host.waitFor(() -> canvas.currentItem instanceof Menu && canvas.currentItem.visible
                && canvas.prevSoftKeys[0] == canvas.softKeys[0]);
        for (int key : keys) {
            canvas.keyPressed(key);
        }
        // The time limit turns a modal call that never returns into a failure rather than a hung
        // run.
        return modal.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void showDialogFitsItsTextAndReturnsTheCommandPressed() throws Exception {
        FutureTask<Integer> dialog = probe.run(() -> canvas.showDialog(null, "Two words", -1, 23, -1));
        Host.waitFor(() -> canvas.currentItem instanceof Menu);
        Menu menu = (Menu) canvas.currentItem;
        assertEquals(23, (int) answer(dialog, -6));
        // The box is centred in the menu area and the text's area is fitted to its one line.
        TextBlock label = (TextBlock) menu.firstChild;
        // Equal gaps above and below the client area show the box is centred vertically in the
        // menu.
        assertEquals(menu.frame[3] - menu.clientRect[3], menu.clientRect[1] - menu.frame[1]);
        assertArrayEquals(new String[]{"Two words"}, label.lines);
        // The text's area fits its single line, within 2 pixels.
        assertEquals(Painter.fontHeight(0), label.clientSize[1], 2);
    }

    @Test
    public void showChoiceReturnsTheBrowsedIndexOnSelectAndMinusOneOnBack() throws Exception {
        Image a = Image.createImage(10, 10);
        Image b = Image.createImage(10, 10);
        Object[][] items = {{a}, {b}, {a}};
        // LEFT from choice 0 wraps to (0 + 3 - 1) % 3 = 2 and RIGHT steps to 1; -7 gives -1
        // whatever was browsed.
        assertEquals(2, (int) answer(probe.run(() -> canvas.showChoice(0, "Pick", items, (byte) 0)), -3, -6));
        assertEquals(1, (int) answer(probe.run(() -> canvas.showChoice(0, "Pick", items, (byte) 0)), -4, -6));
        assertEquals(-1, (int) answer(probe.run(() -> canvas.showChoice(0, "Pick", items, (byte) 0)), -4, -7));
    }

    @Test
    public void aTipShowsOnlyWithinItsInterval() throws Exception {
        // showTipQuick shows its tip at once, while showTipDefault does not show it yet.
        canvas.showTipQuick("now", 10, 10, false, 1);
        assertTrue(canvas.isHintVisible());
        canvas.showTipDefault("later", 10, 10, false, 1);
        assertFalse(canvas.isHintVisible());

        // Not visible yet; 450 ms later it is, and 400 ms after that it has gone.
        canvas.showTip("soon", 10, 300, true, 1, 300, 300);
        assertFalse(canvas.isHintVisible());
        Thread.sleep(450);
        assertTrue(canvas.isHintVisible());
        Thread.sleep(400);
        assertFalse(canvas.isHintVisible());
        // Once the tip is over, a few ticks later the message style is back to MSG_NONE.
        int ticks = probe.ticks;
        Host.waitFor(() -> probe.ticks > ticks + 2);
        assertEquals(MainCanvas.MSG_NONE, canvas.messageStyle);
    }

    @Test
    public void menuDocksAndCentresItsChildren() throws Exception {
        // A new Menu's area is 176 x 188 here: the top child takes rows 0 to 20, the bottom child
        // takes 30 rows ending at 188 (158 to 188) and the dock-4 child fills the 20 to 158 left
        // between.
        Menu menu = new Menu(null, 0);
        TextBlock top = new TextBlock();
        TextBlock bottom = new TextBlock();
        TextBlock rest = new TextBlock();
        top.dock = 1;
        top.frame[3] = 20;
        bottom.dock = 3;
        bottom.frame[3] = 30;
        menu.addChild(top);
        menu.addChild(bottom);
        menu.addChild(rest);
        menu.layoutChildren();
        assertArrayEquals(new short[]{0, 0, 176, 20}, top.frame);
        assertArrayEquals(new short[]{0, 158, 176, 188}, bottom.frame);
        assertArrayEquals(new short[]{0, 20, 176, 158}, rest.frame);

        Menu centred = new Menu(null, 0);
        centred.setPadding(4, 2, 4, 4, false);
        TextBlock line = new TextBlock();
        line.dock = 1;
        line.frame[3] = 20;
        centred.addChild(line);
        // A second centerChildren must give the same result as one; the line keeps its 20 rows and
        // spans x 4 to 172, inside the side insets.
        centred.centerChildren();
        centred.centerChildren();
        centred.layoutChildren();
        assertArrayEquals(new short[]{4, 84, 172, 104}, line.frame);
    }

    @Test
    public void menuFiresItsLeftCommandAndBlocksCommandSevenByMask() throws Exception {
        Menu menu = new Menu(null, 0);
        ImageBox form = new ImageBox();
        form.frames = new Object[][]{{Image.createImage(4, 4)}};
        menu.addChild(form);
        menu.leftCommand = 7;
        String posted = probe.run(() -> {
            StringBuilder events = new StringBuilder();
            for (int key : new int[]{'5', -5}) {
                menu.numericInput = key == -5;
                menu.onKeyPressed(key);
                // Clearing after each key makes each count that key's events alone.
                events.append(MainCanvas.pendingEvents.size()).append(' ');
                MainCanvas.pendingEvents.removeAllElements();
            }
            menu.numericInput = true;
            menu.onKeyPressed('5');
            int[] event = (int[]) MainCanvas.pendingEvents.elementAt(0);
            MainCanvas.pendingEvents.removeAllElements();
            // The event posted for '5' carries 4 and then the command, 7.
            return events.append(event[0]).append(' ').append(event[1]).toString();
        }).get(10, TimeUnit.SECONDS);
        // '5' goes to the child while digits are not commands; FIRE and then '5' fire command 7.
        assertEquals("0 1 4 7", posted);

        form.kind = 3;
        menu.activeForm = form;
        // Bit 3 matches the form's kind, so command 7 is blocked while it is the active form.
        menu.commandMask = 1L << 3;
        // onCommand shows a modal dialog here, so it must run on the game's thread through the
        // probe.
        FutureTask<Integer> blocked = probe.run(() -> {
            menu.onCommand(7);
            return MainCanvas.pendingEvents.size();
        });
        Host.waitFor(() -> canvas.currentItem instanceof Menu);
        String[] lines = ((TextBlock) ((Menu) canvas.currentItem).firstChild).lines;
        // Instead of posting command 7 the menu shows string 199, and once that is dismissed
        // nothing has been posted.
        assertEquals(Strings.get(199), String.join(" ", lines));
        assertEquals(0, (int) answer(blocked, -6));
    }
}
