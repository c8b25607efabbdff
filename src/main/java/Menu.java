/*
 * Implements a full-screen container, sized to the canvas width and the canvas height minus 20,
 * that owns a singly linked chain of child components. layoutChildren stacks the children at the
 * top, at the bottom or as fill by their dock value, and paintChildren runs it lazily after
 * addChild or invalidate clears laidOut. paintMenu draws an optional background and title, shrinks
 * the client area by the title height, then paints inside a translated clip. Key presses either
 * fire the left command or go to the focused child, and commands are posted to the canvas as
 * result events unless commandMask blocks them.
 */
import javax.microedition.lcdui.Canvas;

/**
 * A screen container with a title, a singly linked child list and command handling.
 */
public final class Menu extends Component {
    /**
     * One bit per ImageBox kind; command 7 is withheld when the active form's kind bit is set.
     */
    public long commandMask;

    /**
     * Time base for the one-second throttle in update, started at construction.
     */
    public long lastTick;

    public ImageBox activeForm;

    public String title;

    public int titleStyle;

    /**
     * paintMenu fills a background only when the top byte is zero, so this default turns the
     * background off; a 0x00RRGGBB value turns it on.
     */
    public int titleColor = 0xFF000000;

    public Component firstChild;

    public Component focusedChild;

    public boolean laidOut;

    /**
     * When false, digit keys, 5 included, reach the focused child instead of firing the left
     * command.
     */
    public boolean numericInput = true;


    /**
     * Runs a collection and then blocks the calling thread for 300 ms; the constructor calls it,
     * so creating any Menu pauses that long.
     */
    public static final void settleGc() {
        System.gc();
        try {
            Thread.sleep(300L);
        } catch (InterruptedException e) {}
    }

    public Menu(String title, int titleStyle) {
        settleGc();
        Painter.timestamp = lastTick = System.currentTimeMillis();
        this.title = title;
        // Screens shorter than 120 pixels get style -1, for which paintMenu measures the title
        // offset with font 2 instead of font 3.
        if (canvas.height >= 120) {
            this.titleStyle = titleStyle;
        } else {
            this.titleStyle = -1;
        }
        // Sets the same size that getBounds reports, then onFrameChanged lets the component react
        // to it.
        frame[2] = canvas.width;
        frame[3] = (short) (canvas.height - 20);
        onFrameChanged();
    }

    /**
     * Marks the menu to be drawn again only when more than a second has passed since the last
     * tick.
     */
    public final void update() {
        if (System.currentTimeMillis() - lastTick > 1000L) {

            // Resetting lastTick here limits this to at most once per second.
            visible = false;
            lastTick = System.currentTimeMillis();
        }
    }

    /**
     * Appends to the end of the chain and marks the layout for recomputation. focusedChild is set
     * only when the list was empty, so key events go to the first child added.
     */
    public final void addChild(Component child) {
        if (inheritedFlag) {
            child.inheritedFlag = true;
        }

        Component last = firstChild;
        while (last != null && last.next != null) {
            last = last.next;
        }
        // Cleared so a child taken from another chain doesn't bring its old successors along.
        child.next = null;
        if (last != null) {
            last.next = child;
        } else {
            firstChild = child;
            focusedChild = child;
        }
        laidOut = false;
        child.setActive(true);
    }

    public final void getBounds(short[] bounds) {
        bounds[0] = canvas.width;
        bounds[1] = (short) (canvas.height - 20);
    }

    public final void layoutChildren() {
        short left = clientRect[0];
        int top = clientRect[1];
        short right = clientRect[2];
        int bottom = clientRect[3];
        for (Component child = firstChild; child != null; child = child.next) {
            // Height comes from the child's current frame, so it must be set before layout; for
            // docks 1, 3 and 4 the width becomes the client width.
            int height = child.frame[3] - child.frame[1];
            // Dock 1 stacks downward from the top and dock 3 upward from the bottom, each
            // shrinking the free band; dock 4 fills whatever band is left at that point, so fill
            // children should follow the others in the chain. With client top 20 and bottom 200, a
            // dock-1 child of height 30 gets 20 to 50, a dock-3 child of height 40 gets 160 to
            // 200, and a later dock-4 child gets 50 to 160. Other dock values keep their frame.
            switch (child.dock) {
                case 1:
                    child.frame[0] = left;
                    child.frame[1] = (short) top;
                    child.frame[2] = right;
                    child.frame[3] = (short) (top += height);
                    break;
                case 3:
                    child.frame[0] = left;
                    child.frame[2] = right;
                    child.frame[3] = (short) bottom;
                    child.frame[1] = (short) (bottom -= height);
                    break;
                case 4:
                    child.frame[0] = left;
                    child.frame[1] = (short) top;
                    child.frame[2] = right;
                    child.frame[3] = (short) bottom;
                    break;
            }
            child.onFrameChanged();
        }
        laidOut = true;
    }

    public final void paintMenu(Painter painter) {
        if ((titleColor & 0xFF000000) == 0) {

            // Half the title font's height, so the frame starts through the middle of the title
            // line.
            int offset = 0;
            painter.setColor(titleColor);
            if (title != null) {
                if (titleStyle == -1) {
                    offset = Painter.fontHeight(2) >> 1;
                } else {
                    offset = Painter.fontHeight(3) >> 1;
                }
            }

            painter.fillRect(0, offset, clientSize[0], clientSize[1] - offset);
            painter.setColor(0);
            painter.drawRect(0, offset, clientSize[0] - 1, clientSize[1] - offset - 1);
        }
        if (title != null) {
            painter.setFontStyle(2);
            // Drawn before the client size is recomputed; the returned height pushes the client
            // top below the title.
            clientRect[1] += painter.drawTitle(0, 0, clientSize[0], title, titleStyle);
        }
        clientSize[0] = (short) (clientRect[2] - clientRect[0]);
        clientSize[1] = (short) (clientRect[3] - clientRect[1]);
        painter.saveState();
        // Translating by the difference moves the origin to clientRect's corner, whatever the
        // current translation is.
        painter.translate(clientRect[0] - painter.getTranslateX(), clientRect[1] - painter.getTranslateY());
        painter.clipRect(0, 0, clientSize[0], clientSize[1]);
        super.paintMenu(painter);
        painter.restoreState(true);
    }

    public final void paintChildren(Painter painter) {
        // Layout is deferred to the first paint after addChild or invalidate.
        if (!laidOut) {
            layoutChildren();
        }
        for (Component child = firstChild; child != null; child = child.next) {
            child.render(painter);
        }
    }

    public final void invalidate() {
        laidOut = false;
    }

    public final void onKeyPressed(int keyCode) {
        // Key '5' or FIRE fires the left command. With numericInput false,
        // digit keys go to the child instead.
        if ((canvas.mapKey(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) && (numericInput || keyCode < '0' || keyCode > '9')) {
            onCommand(leftCommand);
        } else {
            // focusedChild is set only by the first addChild, so a menu needs a child before key
            // events arrive.
            focusedChild.onKeyPressed(keyCode);
        }
    }

    public final void onKeyReleased(int key) {
        focusedChild.onKeyReleased(key);
    }

    public final void onCommand(int command) {
        // Command 25 is dropped without posting anything.
        if (command == 25) {
            return;
        }
        // Instead of posting, shows a dialog with string 199 and empties pendingEvents while
        // holding its lock.
        if (activeForm != null && command == 7 && (commandMask & 1 << activeForm.kind) != 0L) {
            this.canvas.showDialog(null, Strings.get(199), -1, 23, -1);
            synchronized (MainCanvas.pendingEvents) {
                MainCanvas.pendingEvents.removeAllElements();
            }
        } else {
            this.canvas.postEvent(MainCanvas.EVENT_RESULT, command);
        }
    }

    /**
     * Lays the children out, measures their bounding box, and shifts this menu's base frame so the
     * box is centred in availableSize.
     */
    public final void centerChildren() {
        layoutChildren();
        short minX = canvas.width;
        short minY = (short) (canvas.height - 20);
        short maxX = 0;
        short maxY = 0;
        Component child = firstChild;
        while (child != null) {
            if (child.frame[0] < minX) {
                minX = child.frame[0];
            }
            if (child.frame[1] < minY) {
                minY = child.frame[1];
            }
            if (child.frame[2] > maxX) {
                maxX = child.frame[2];
            }
            if (child.frame[3] > maxY) {
                maxY = child.frame[3];
            }
            child = child.next;
        }
        // Subtraction binds tighter than the shift, so this is half the free space: an available
        // width of 176 with children spanning 100 gives 38.
        int deltaX = availableSize[0] - (maxX - minX) >> 1;
        int deltaY = availableSize[1] - (maxY - minY) >> 1;
        setFrame(baseFrame[0] + deltaX, baseFrame[1] + deltaY, baseFrame[2] + deltaX, baseFrame[3] + deltaY, false);
    }
}
