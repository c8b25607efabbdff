import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends BaseCanvas implements Runnable, CommandListener {
    // all possible values. Subset of these appear on the soft keys depending
    // on use
    public static Command commands[];
    public Widget firstItem;    // linked-list of widgets
    public short width;
    public short height;
    // commands currently shown on the left (0) and right (1) soft keys
    public Command[] softKeys = new Command[ 2 ];
    public Command[] prevSoftKeys = new Command[ 2 ];
    public Widget currentItem;
    public static Vector pendingEvents = new Vector();
    private boolean repaintDone;
    public boolean interrupted;
    public boolean showBackground;
    // if set to true, the background image is not drawn and the white
    // background is not filled either
    public boolean suppressBackground;
    // set while a modal screen is being prepared: shows the busy image and
    // removes the soft key commands
    public boolean busy;
    public Image backBuffer;
    public boolean inRefresh;
    public Image frontBuffer;
    private String[] textLines;
    private boolean rightAligned;
    private short[] textPos = new short[ 2 ];
    public final static int MSG_NONE = -1;
    // the currently active message style that was chosen in showTip()
    // (MSG_NONE = none)
    public byte messageStyle = MSG_NONE;
    private short[] textSize = new short[ 2 ];

    private long messageStart, messageEnd; // in ms

    private Object pendingImage;   // the next image to be rendered
    private String pendingText;
    public Object cachedBackground;
    public static long lastFrameTime;
    public static boolean paused;
    public final static int EVENT_COMMAND = 0, // a command index
            EVENT_KEY_PRESSED = 1,
            EVENT_KEY_RELEASED = 2,
            EVENT_KEY_REPEATED = 3,
            EVENT_RESULT = 4; // clears the queue; returned by a modal poll
    public boolean loading;
    // once set, the idle loop waits at least 80 ms per frame
    public boolean throttled;

    public boolean hidden = true;

    /**
     * Given a command present in the commands array, find its index
     *
     * @param command
     * @return the index, or -1 if not found
     */
    public final static int indexOfCommand( Command command ) {
        int i;
        for ( i = 0; i < commands.length; ++i ) // avoid calling equals()
            if ( commands[ i ] == command ) {
                return i;
            }
        return -1;
    }
    public boolean ready = false;         // if the system is up and running

    public MainCanvas() {
        ZooMIDlet.canvas = this;
    }

    public final void setSize( int w, int h ) {
        width = ( short ) w;
        // The height argument is ignored: the buffers are always 208 pixels tall while the width
        // follows the argument, narrowed to a short.
        height = 208;
        loadBuffers();
    }

    public final void sizeChanged( int w, int h ) {
    }

    public final void loadBuffers() {
        backBuffer = Painter.createImage( width, height, 0 );
        frontBuffer = Painter.createImage( width, height, 1 );
    }

    public final void showNotify() {
        hidden = false;
    }

    public final void hideNotify() {
        hidden = true;
        paused = true;
        // let the current screen handle command 25
        postEvent( EVENT_COMMAND, 25 );

        Strings.stopTune( 0 );
    }

    /**
     * Moves the back buffer contents out of the current area to the given dx,
     * dy position copy contents to alternate framebuffer
     */
    public final void scrollBuffer( int dx, int dy ) {
        if ( dx == 0 && dy == 0 ) {
            return;
        }

        Graphics gc = frontBuffer.getGraphics();
        gc.setClip( 0, 0, frontBuffer.getWidth(), frontBuffer.getHeight() );
        gc.drawImage( backBuffer, dx, dy, Graphics.TOP | Graphics.LEFT );

        // swap buffers
        Image temp = backBuffer;
        backBuffer = frontBuffer;
        frontBuffer = temp;
    }

    /**
     * Renders the entire canvas to the given Graphics object.
     */
    public final void renderFrame( Graphics gc ) {
        // Resets any translation left by the caller so every drawing below uses screen coordinates
        // from the top-left corner.
        gc.translate( -gc.getTranslateX(), -gc.getTranslateY() );
        gc.setClip( 0, 0, width, height );
        Painter bgGc = Painter.wrap( backBuffer );

        // (Re-)render background
        if ( firstItem == null || !firstItem.visible ) {
            if ( pendingImage != null ) {
                bgGc.setColor( 0x00FFFFFF );
                bgGc.fillRect( 0, 0, width, height );
                bgGc.drawImage( pendingImage, width >> 1, height >> 1,
                        Graphics.HCENTER | Graphics.VCENTER );
            } else if ( pendingText != null ) {
                int fontHeight;
                bgGc.setColor( 0x00FFFFFF );
                bgGc.fillRect( 0, 0, width, height );
                bgGc.setColor( 0 );

                bgGc.setFontStyle( 0 );
                fontHeight = Painter.fontHeight( 0 );

                String[] lines = ZooMIDlet.wrapText( pendingText, 0, null,
                        width - 30 );

                int y = 0, x = width >> 1;
                // Centres the block of wrapped lines vertically, e.g. 3 lines of 14 pixels on a
                // 208-pixel screen start at (208 - 42) / 2 = 83.
                y = ( height - ( lines.length * Painter.fontHeight( 0 ) ) ) >> 1;

                for ( int i = 0; i < lines.length; i++ ) {
                    bgGc.drawString( lines[ i ], x, y,
                            Graphics.HCENTER | Graphics.TOP );

                    y += fontHeight;
                }
            } else if ( showBackground ) {
                // if no background specified, render default (white)
                if ( Painter.getImage( 13 ) == null ) {
                    if ( !suppressBackground ) {
                        bgGc.setColor( 0x00FFFFFF );
                        bgGc.fillRect( 0, 0, width, height );
                    }
                } else {
                    // generate the background once and cache it
                    if ( cachedBackground == null ) {
                        int sceneObject = ZooMIDlet.backgroundKind( 8 );

                        // Scene kinds 0 and 7 share background 1, and kinds 4 to 6 share
                        // background 3; any other kind is passed on unchanged.
                        if ( sceneObject == 0 || sceneObject == 7 ) {
                            sceneObject = 1;
                        } else if ( sceneObject == 4 || sceneObject == 5 ||
                                sceneObject == 6 ) {
                            sceneObject = 3;
                        }

                        cachedBackground = Painter.createBackground(
                                sceneObject, width, height, 1 );
                    }

                    if ( !suppressBackground ) {

                        bgGc.drawImage( cachedBackground, 0, 0,
                                Graphics.TOP | Graphics.LEFT );
                    }


                }
            } else {
                // Dropping the cache forces the background to be generated again the next time
                // showBackground is set.
                cachedBackground = null;
            }
        }

        boolean renderFull = false;

        if ( currentItem != null ) {
            Widget itm = firstItem;


            // Walks the stack from the bottom up to, but not including, the current widget; once
            // one widget is redrawn, every widget above it is redrawn too so it ends up on top
            // again.
            while ( itm != currentItem ) {
                // avoid re-rendering all items
                // assuming they are not transparent on top of opaque items
                if ( renderFull || !itm.visible ) {
                    itm.visible = true;
                    // everything above must be rendered again
                    renderFull = true;
                    itm.render( bgGc );
                }

                itm = itm.sibling;
            } // (Re)prepare the visible front item


            // The current widget is only prepared into the back buffer here; its live content is
            // drawn on the screen after the buffer is copied.
            if ( renderFull || !currentItem.visible ) {
                currentItem.visible = true;
                currentItem.prepare( bgGc );
            }

        }

        Painter painter = Painter.wrap( gc );
        // render buffer
        painter.drawImage( backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );

        if ( currentItem != null ) {
            currentItem.renderContent( painter );
        }

        // render messages (if any). This is automatically cleared once its time is over
        long globalTime = -1;
        // A message shows only between messageStart and messageEnd; once the end has passed, the
        // style is reset so later code sees no message.
        if ( ( globalTime = System.currentTimeMillis() ) >= messageStart ) {
            if ( globalTime < messageEnd ) {
                drawPopup( painter );
            } else {
                messageStyle = MSG_NONE;
            }
        }

        if ( busy ) {
            // render busy image in the middle of the screen
            if ( Painter.getImage( 17 ) != null ) {
                painter.drawSprite( 17, width >> 1,
                        height >> 1, Graphics.HCENTER | Graphics.TOP );
            }
        }

        // render soft keys
        drawSoftKeys( gc );

        // Lets repaintAndWait() stop waiting: it loops until paint() has rendered a frame or given
        // up on it.
        repaintDone = true;

        gc.translate( -gc.getTranslateX(), -gc.getTranslateY() );
        gc.setClip( 0, 0, width, height );
    }

    public final synchronized void paint( Graphics gc ) {
        try // for low memory
        {
            // On any failure while rendering, both buffers are dropped and recreated, then the
            // whole frame is tried once more; a second failure, or one during recreation, ends
            // paint() silently, so a frame that always fails holds neither the UI thread nor the
            // game thread waiting in repaintAndWait().
            for ( int tries = 2; tries > 0; --tries ) {
                try {
                    renderFrame( gc );
                } catch ( Throwable t ) {
                    // drop the buffers, free memory and retry
                    backBuffer = frontBuffer = null;
                    Menu.settleGc();
                    Menu.settleGc();

                    loadBuffers();
                    continue;
                }
                // Soft key commands are synced only after a frame has rendered without error.
                updateCommands();
                return;
            }
        } catch ( Throwable e ) {
        }
        repaintDone = true;
    }

    public final void drawSoftKeys( Graphics gc ) {
        // Nothing is drawn unless both soft keys are set.
        if ( softKeys[ 1 ] == null || softKeys[ 0 ] == null ) {
            return;
        }

        int keyRight = indexOfCommand( softKeys[ 1 ] );
        int keyLeft = indexOfCommand( softKeys[ 0 ] );

        gc.setFont( Painter.fonts[ 4 ] );
        int fontHeight = Painter.fontHeight( 4 );

        int fontY = height - 1;

        gc.setColor( 0 );

        // the first two commands carry no label
        if ( keyRight > 1 ) {
            String keyName = Strings.get( Strings.keys[ keyRight ] );

            // Equals width - 1, so the right label ends one pixel inside the edge.
            int startX = width - 3 + 2;

            if ( Painter.images[ 2 ] != null ) {
                drawLabel( gc, Graphics.RIGHT, fontHeight + 2, keyName );
            }

            gc.drawString( keyName, startX, fontY + 1,
                    Graphics.RIGHT | Graphics.BOTTOM );
        }

        if ( keyLeft > 1 ) {
            String keyName = Strings.get( Strings.keys[ keyLeft ] );
            if ( Painter.images[ 2 ] != null ) {
                drawLabel( gc, Graphics.LEFT, fontHeight + 2, keyName );
            }
            gc.drawString( keyName, 3, fontY + 1,
                    Graphics.LEFT | Graphics.BOTTOM );
        }
    }

    /**
     * @param anchorPoint Graphics.LEFT or otherwise, to say where to display it
     * @param y height of the label above the bottom edge
     */
    public final void drawLabel( Graphics gc, int anchorPoint, int y,
            String keyName ) {
        Image softKeysImg = ( Image ) Painter.images[ 2 ];

        // width of the left and right caps of the label image
        int capWidth = 3;
        // The image holds a 3-pixel left cap, a middle part and a 3-pixel right cap; middleWidth is
        // the width of the middle part.
        int middleWidth = softKeysImg.getWidth() - capWidth - capWidth;
        // Label width is the text width plus 15 pixels of margin; the left label starts at -9 so
        // part of that margin lies off-screen.
        int labelWidth = gc.getFont().stringWidth( keyName ) + 9 + 6;

        int xx = anchorPoint == Graphics.LEFT ? -9 : width - labelWidth + 9;
        int yy = height - y;

        gc.setClip( xx, 0, capWidth, height );
        gc.drawImage( softKeysImg, xx, yy, Graphics.TOP | Graphics.LEFT );
        // repeat the middle part of the image across the label
        for ( int iter = capWidth; iter < labelWidth - capWidth; iter += middleWidth ) {
            // Each step clips to one middle tile, and the last tile is cut to whatever width
            // remains before the right cap.
            gc.setClip( xx + iter, 0, iter <= labelWidth - middleWidth -
                    capWidth ? middleWidth : labelWidth - capWidth - iter, height );

            gc.drawImage( softKeysImg, xx + iter - capWidth, yy,
                    Graphics.TOP | Graphics.LEFT );
        }
        gc.setClip( xx + labelWidth - capWidth, 0, capWidth, height );
        // Shifts the image so that only its right cap lands inside the 3-pixel clip.
        gc.drawImage( softKeysImg, xx + labelWidth - capWidth -
                middleWidth - capWidth, yy, Graphics.TOP | Graphics.LEFT );

        // Restores the full-screen clip that the caps and tiles narrowed.
        gc.setClip( 0, 0, width, height );
    }

    public final void keyPressed( int key ) {
        if ( key == 0 ) {
            return;
        }
        // Keys are ignored until run() has built the commands array, since the code below indexes
        // it.
        if ( !ready ) {
            return;
        }

        boolean digit = key >= '0' && key <= '9';
        int cmd = -1;

        // soft keys and fire trigger the commands shown on the soft keys
        if ( key == -6 || key == 6 ) {
            cmd = indexOfCommand( softKeys[ 0 ] );
        } else if ( key == -7 || key == 7 ) {
            cmd = indexOfCommand( softKeys[ 1 ] );
        } else if ( !digit && mapKey( key ) == FIRE ) {
            cmd = indexOfCommand( softKeys[ 0 ] );
        }

        // A key that is not bound to a soft key goes to the current widget and also interrupts a
        // splash or logo wait.
        if ( cmd == -1 ) {
            postEvent( EVENT_KEY_PRESSED, key );
            interrupted = true;
            return;
        }

        // Commands 0 and 1 are the unlabelled defaults and are never posted.
        if ( cmd > 1 ) {
            postEvent( EVENT_COMMAND, cmd );
        }
    }

    public final void keyReleased( int key ) {
        postEvent( EVENT_KEY_RELEASED, key );
    }

    public final void keyRepeated( int key ) {
        postEvent( EVENT_KEY_REPEATED, key );
    }

    // consume command events
    public final void commandAction( Command command, Displayable displayable ) {
        if ( !ready ) {
            return;
        }
    }

    /**
     * Pushes an item on top of the item stack and makes it the current one.
     */
    public final void addItem( Widget item ) {
        // Any pending or visible hint is cancelled whenever the stack changes.
        resetTimers();

        // unlink it first in case it is already in the stack
        removeItem( item );

        if ( currentItem == null ) {
            currentItem = item;
            firstItem = item;
        } else {
            currentItem.sibling = item;

            item.parent = currentItem;
            currentItem = item;
        }

        // set keys as defined by the item, else the defaults
        softKeys[ 0 ] = commands[ currentItem.leftCommand >= 0 ? currentItem.leftCommand : 0 ];
        softKeys[ 1 ] = commands[ currentItem.rightCommand >= 0 ? currentItem.rightCommand : 1 ];

        // Marks the new top widget as invisible so the next frame prepares it into the back
        // buffer.
        currentItem.visible = false;

        if ( currentItem.parent != null ) {
            // Draws the live content of the widget below into the back buffer, so it stays as the
            // backdrop behind the new widget.
            currentItem.parent.renderContent(
                    Painter.wrap( backBuffer ) );
        }

        synchronized ( pendingEvents ) {
            // Events that were queued for the previous top widget are dropped so they never reach
            // the new one.
            pendingEvents.removeAllElements();
        }
    }

    /**
     * Removes an item from the stack and marks all items for re-rendering
     */
    public final void removeItem( Widget item ) {
        resetTimers();

        // not in the stack
        if ( item.sibling == null && item.parent == null &&
                item != firstItem ) {
            return;
        }

        // Splices the item out of the chain by linking its neighbours to each other.
        if ( item.sibling != null ) {
            item.sibling.parent = item.parent;
        }

        if ( item.parent != null ) {
            item.parent.sibling = item.sibling;
        }

        // The bottom of the stack moves up to the next widget.
        if ( item == firstItem ) {
            firstItem = item.sibling;
        }

        // set current item to parent
        if ( item == currentItem ) {
            currentItem = item.parent;

            if ( currentItem == null ) {
                firstItem = null;
                softKeys[ 0 ] = commands[ 0 ];
                softKeys[ 1 ] = commands[ 1 ];
            } else {
                // set keys as defined by the item, else the defaults
                softKeys[ 0 ] = commands[ currentItem.leftCommand >= 0 ? currentItem.leftCommand : 0 ];
                softKeys[ 1 ] = commands[ currentItem.rightCommand >= 0 ? currentItem.rightCommand : 1 ];
            }
        }

        item.parent = null;
        item.sibling = null;
        // Every remaining widget is marked invisible so the next frame redraws the whole stack
        // from the bottom up.
        for ( Widget itm = firstItem; itm != null; itm = itm.sibling ) {
            itm.visible = false;
        }

        synchronized ( pendingEvents ) {
            pendingEvents.removeAllElements();
        }
    }

    /**
     * Runs system in modal mode, returning code when a result event is
     * posted.
     *
     * @param item
     * @return the result
     */
    public final int runModal( Widget item ) {
        int result;
        addItem( item );
        repaintAndWait();
        while ( ( result = pollEvent( true ) ) == -1 );

        repaintAndWait();
        removeItem( item );
        synchronized ( pendingEvents ) {
            pendingEvents.removeAllElements();
        }

        return result;
    }

    public final void showSplash( String filename ) throws IOException {
        // Both fields are set, but renderFrame() prefers pendingImage, so the filename text only
        // shows when no image is loaded.
        pendingImage = Painter.loadImage( filename );
        pendingText = filename;
        long timeout = System.currentTimeMillis() + 2000;

        interrupted = false;
        repaintAndWait();
        // Repaints until loading is cleared, 2 seconds pass, or a key press sets interrupted; at
        // least one frame is always drawn.
        do {
            repaint();
            Thread.yield();
        } while ( loading && System.currentTimeMillis() < timeout &&
                !interrupted );
        repaintAndWait();

        interrupted = false;

        pendingImage = null;
        pendingText = null;
    }

    public final void pruneEvents() {
        synchronized ( pendingEvents ) {
            int i = 0;
            int pair[];

            // The index only moves on when nothing was removed, since removing an element shifts
            // the next one into slot i.
            for ( ; i < pendingEvents.size(); ) {
                pair = ( int[] ) pendingEvents.elementAt( i );

                // remove pending command events
                if ( pair[ 0 ] == EVENT_COMMAND ) {
                    pendingEvents.removeElementAt( i );
                } else {
                    i++;
                }
            }
        }
    }

    public final void setRightCommand( int cmdIndex ) {
        // An index of 0 or below clears the key; updateCommands() later puts the default command
        // back into it.
        softKeys[ 1 ] = cmdIndex <= 0 ? null : commands[ cmdIndex ];

        // Drops queued commands that came from the key bindings being replaced.
        pruneEvents();
    }

    public final void setLeftCommand( int cmdIndex ) {
        softKeys[ 0 ] = cmdIndex <= 0 ? null : commands[ cmdIndex ];

        pruneEvents();
    }

    private final boolean updateCommands() {
        // While busy, the previous commands are removed from the screen and prevSoftKeys is left
        // untouched, so the normal branch runs again once the busy state ends.
        if ( busy ) {
            if ( commands[ 0 ] == prevSoftKeys[ 0 ] &&
                    commands[ 1 ] == prevSoftKeys[ 1 ] ) {
                return false;
            }

            for ( int i = 0; i < 2; ++i ) {
                if ( prevSoftKeys[ i ] != null ) {
                    try {
                        removeCommand( prevSoftKeys[ i ] );
                    } catch ( Exception ex ) {
                    }
                }
            }

            pruneEvents();

            return true;
        }

        if ( softKeys[ 0 ] == prevSoftKeys[ 0 ] &&
                softKeys[ 1 ] == prevSoftKeys[ 1 ] ) {
            return false;
        }

        for ( int i = 0; i < 2; ++i ) {
            if ( softKeys[ i ] != null ) {
                prevSoftKeys[ i ] = softKeys[ i ];
            } else {
                // An empty slot is filled with default command 0 or 1, so both softKeys entries
                // are non-null after this.
                softKeys[ i ] = prevSoftKeys[ i ] = commands[ i ];
            }

        }
        pruneEvents();

        return true;
    }

    public final int showDialog( String title, String text, int rightCommand,
            int leftCommand, int titleStyle ) {
        beginBusy();

        Menu items = new Menu( title, titleStyle );
        items.rightCommand = rightCommand;
        items.leftCommand = leftCommand;
        items.titleColor = 0x393C39;

        TextBlock label = new TextBlock();
        // The text width is the screen width less 25 pixels of padding and frame.
        label.setText( text, ZooMIDlet.canvas.width - 4 - 2 - 11 - 2 - 4 - 2 );
        int yy;
        // Vertical padding that centres the text in the menu area, never less than 2; it is worked
        // out again after setPadding() because the padding changes bounds[1].
        yy = ( items.bounds[ 1 ] -
                ( label.lines.length * Painter.fontHeight( label.font ) ) ) >> 1;

        if ( yy < 2 ) {
            yy = 2;
        }


        items.setPadding( 4, yy >> 1, 4, yy >> 1, false );
        yy = ( items.bounds[ 1 ] - ( label.lines.length * Painter.fontHeight( label.font ) ) ) >> 1;
        if ( yy < 2 ) {
            yy = 2;
        }

        label.padding = 4;
        label.centered = true;
        label.anchor = Graphics.VCENTER;
        label.setBounds( 2, yy, 2, yy, false );
        items.addChild( label );
        Strings.playTune( 4 );

        if ( Stats.current != null ) {
            // reset the stats offsets
            Stats.current.offsetsX[ 0 ] = Stats.current.offsetsY[ 0 ] =
                    Stats.current.offsetsX[ 1 ] = Stats.current.offsetsY[ 1 ] =
                    0;
        }

        endBusy();
        return runModal( items );
    }

    public final int showMessage( String title, String text, int rightCommand,
            int leftCommand, int titleStyle ) {
        beginBusy();

        Menu items = new Menu( title, titleStyle );
        items.rightCommand = rightCommand;
        items.leftCommand = leftCommand;
        items.titleColor = 0x393C39;

        TextBlock label = new TextBlock();
        label.setText( text, width - 20 );

        label.padding = 4;
        label.centered = true;
        label.anchor = 0;
        label.setBounds( 2, 2, 2, 2, false );
        items.addChild( label );
        Strings.playTune( 4 );

        endBusy();
        return runModal( items );
    }

    public final void postEvent( int event, int data ) {
        synchronized ( pendingEvents ) {
            // A result replaces everything still in the queue, so runModal() finds it first.
            if ( event == EVENT_RESULT ) {
                pendingEvents.removeAllElements();
            }
            pendingEvents.addElement( new int[]{
                        event, data
                    } );
        }
    }

    public final int pollEvent( boolean updateOnly ) {
        int[] event = null;
        long time;

        try {
            synchronized ( pendingEvents ) {
                if ( pendingEvents.size() != 0 ) {
                    event = ( int[] ) pendingEvents.elementAt( 0 );
                    pendingEvents.removeElementAt( 0 );
                }
            }

            // no events (or no item to receive them): advance a frame
            if ( event == null || currentItem == null ) {
                time = System.currentTimeMillis();

                // avoid re-entering the update of the current item
                if ( !inRefresh ) {
                    lastFrameTime = time;

                    if ( currentItem != null ) {
                        inRefresh = true;
                        currentItem.update();
                        inRefresh = false;
                    }
                }

                repaintAndWait();

                // Once throttled is set, each idle frame takes at least 80 ms, so the loop runs at
                // about 12 frames per second or slower.
                if ( throttled ) {
                    while ( System.currentTimeMillis() - time < 80 ) {
                        Thread.yield();
                    }
                }
            } else if ( event[ 0 ] == EVENT_COMMAND ) {
                currentItem.onCommand( event[ 1 ] );
            } else if ( event[ 0 ] == EVENT_KEY_PRESSED ) {
                currentItem.onKeyPressed( event[ 1 ] );
            } else if ( event[ 0 ] == EVENT_KEY_RELEASED ) {
                currentItem.onKeyReleased( event[ 1 ] );
            } else if ( event[ 0 ] == EVENT_RESULT &&
                    updateOnly ) {
                return event[ 1 ];
            }
        } catch ( Throwable e ) {
            throw e;
        }

        return -1;
    }

    public final void drawPopup( Painter gc ) {
        // background box size
        int bgWidth = textSize[ 0 ] + 4;
        int bgHeight = textSize[ 1 ] + 2;
        int tx, ty;

        tx = textPos[ 0 ];
        ty = textPos[ 1 ];

        int gcX = gc.getTranslateX();
        int gcY = gc.getTranslateY();

        if ( rightAligned ) {
            tx -= bgWidth;
        }

        // Keeps the box 4 pixels inside the right and bottom edges and at least 2 pixels from the
        // left; the top edge is not limited.
        if ( tx + bgWidth + 4 > width ) {
            tx = width - bgWidth - 4;
        }

        if ( tx < 2 ) {
            tx = 2;
        }

        if ( ty + bgHeight + 4 > height ) {
            ty = height - bgHeight - 4;
        }

        // Moves the origin to the box corner, whatever translation the Graphics already had.
        gc.translate( tx - gcX, ty - gcY );
        int fontHeight = Painter.fontHeight( 0 );
        int yy;

        gc.setFontStyle( 0 );
        gc.setColor( 0x2E3B30 );
        // A shadow drawn 3 pixels down and right, then covered by the box itself.
        gc.fillRect( 3, 3, bgWidth, bgHeight );

        gc.setColor( 0x796832 );
        gc.fillRect( 0, 0, bgWidth, bgHeight );

        gc.setColor( 0xFFD95A );
        gc.drawRect( 0, 0, bgWidth, bgHeight );

        gc.setColor( 0xFFFFFF );
        yy = 2;

        for ( int i = 0; i < textLines.length; i++ ) {
            ZooMIDlet.drawText( gc, textLines[ i ], 2, yy,
            Graphics.TOP | Graphics.LEFT );
            yy += fontHeight;
        }

        // Puts back the translation the Graphics had on entry.
        gc.translate( gcX - gc.getTranslateX(), gcY - gc.getTranslateY() );
    }

    public final void resetTimers() {
        messageStart = messageEnd = 0;
    }

    /**
     * @param instant show the hint now for 2 seconds; otherwise only extend
     * a hint that is already visible
     */
    public final void showHint( String message, boolean instant ) {
        textLines = ZooMIDlet.wrapText( message, 0, textSize, width - 15 );
        if ( !instant ) {
            if ( isHintVisible() ) {
                messageEnd = System.currentTimeMillis() + 2000;
            }
        } else {
            messageStart = System.currentTimeMillis();
            messageEnd = messageStart + 2000;
        }
    }

    public final boolean isHintVisible() {
        long globalTime = -1;

        if ( ( globalTime = System.currentTimeMillis() ) >= messageStart ) {
            if ( globalTime <= messageEnd ) {
                return true;
            }
        }

        return false;
    }

    /**
     * @param x position, or first point to line-up next to
     * @param y position, or first point to line-up next to
     * @param delay time in ms before the tip appears
     * @param duration time in ms the tip stays visible
     */
    public final void showTip( String message, int x, int y,
            boolean rightAlign, int layer, int delay, int duration ) {
        showHint( message, false );

        textPos[ 0 ] = ( short ) x;
        textPos[ 1 ] = ( short ) y;

        // Keeps the tip above the 20-pixel soft key strip, with 4 pixels to spare.
        if ( y + textSize[ 1 ] > height - 20 - 4 ) {
            textPos[ 1 ] = ( short ) ( height - 20 - textSize[ 1 ] - 4 );
        }

        // Overrides the timing that showHint() set: the tip appears after delay ms and lasts
        // duration ms.
        messageStart = System.currentTimeMillis() + delay;
        messageEnd = messageStart + duration;
        rightAligned = rightAlign;
        // will be displayed on next paint() call
        messageStyle = ( byte ) layer;
    }

    public final void showTipDefault( String message, int x, int y,
            boolean rightAlign, int layer ) {
        showTip( message, x, y, rightAlign, layer, 800, 2000 );
    }

    public final void showTipQuick( String message, int x, int y,
            boolean rightAlign, int layer ) {
        showTip( message, x, y, rightAlign, layer, 0, 2000 );
    }

    public final void beginBusy() {
        System.gc();
        Thread.yield();
        busy = true;
        repaintAndWait();
    }

    public final void endBusy() {
        System.gc();
        Thread.yield();
        busy = false;
        repaintAndWait();
        // Drops key and command events queued while busy; this is done without locking
        // pendingEvents.
        pendingEvents.removeAllElements();
    }

    public final void run() {
        try {
            Strings logo;
            try {
                showSplash( "/clock.png" );

                loading = true;

                Strings.load();

                String prefix = Strings.get( 117 );
                String bar = Strings.get( 23 );
                ZooMIDlet.choices = new String[][]{
                            {
                                "", bar, prefix + "1", prefix + "2", prefix + "3"
                            },
                            {
                                "", prefix + "1", prefix + "2", prefix + "3", prefix + "4"
                            },
                            {
                                "", prefix + "1", prefix + "2", prefix + "3", prefix + "4", prefix + "5"
                            }
                        };

                // One command is created for each entry in Strings.keys; a negative key gives an
                // empty label.
                commands = new Command[ Strings.keys.length ];

                for ( int i = 0; i < commands.length; ++i ) {
                    String label = ( Strings.keys[ i ] >= 0 ? Strings.get(
                            Strings.keys[ i ] ) : "" );

                    commands[ i ] = new Command( label, Strings.types[ i ],
                            1 );
                }

                // Keys are accepted from here on, once commands exists.
                ready = true;

                showSplash( "/if.png" );
                showSplash( "/bf.png" );
                showSplash( "/ms.png" );

                ZooMIDlet.loadAll();

                showSplash( Strings.get( 245 ) );

                ZooMIDlet.startGame();

                ZooMIDlet.initSound();

                logo = new Strings();
                showBackground = true;

                addItem( logo );

                Strings.logo = Painter.loadImage( "/newzoologo.png" );
                ( ( Strings ) firstItem ).layout();

                Painter.reset( width );
            } catch ( Throwable t ) {
                // An IllegalThreadStateException ends the app without showing the error dialog.
                if ( !( t instanceof IllegalThreadStateException ) ) {
                    showDialog( null, Strings.get( 258 ), -1, 23, -1 );
                }

                ZooMIDlet.midlet.notifyDestroyed();

                return;
            }

            long timeout = System.currentTimeMillis() + 2000;
            new Intro();

            Transition t = Transition.forIndex( 0 );

            interrupted = false;

            // show the logo for up to 2 seconds, or until a key is pressed
            while ( System.currentTimeMillis() < timeout && !interrupted ) {
                repaint();
                Thread.yield();
            }

            interrupted = false;
            removeItem( logo );
            addItem( t );

            Strings.logo = null;
            if ( !hidden ) {
                Strings.playTune( 0 );
            }

            paused = false;
            pendingEvents.removeAllElements();

            this.throttled = true;
            while ( pollEvent( false ) == -1 );

            removeItem( t );

            ZooMIDlet.finishApp();
        } catch ( Throwable t ) {
            if ( !( t instanceof IllegalThreadStateException ) ) {
                t.printStackTrace();
                showMessage( null, "Exception:\n" + t.toString(), -1, 4, -1 );
            }

            ZooMIDlet.midlet.notifyDestroyed();
        }
    }

    public final int mapKey( int keyCode ) {
        // digits, '#' and '*' are passed through unchanged
        if ( ( ( keyCode >= '0' && keyCode <= '9' ) ||
                keyCode == '#' || keyCode == '*' ) ) {
            return keyCode;
        }

        try {
            return getGameAction( keyCode );
        } catch ( Throwable t ) {
            return keyCode;
        }
    }

    public final void repaintAndWait() {
        try {
            repaintDone = false;
            repaint();
            while ( true ) {
                serviceRepaints();
                if ( repaintDone ) {
                    return;
                }
                Thread.yield();
            }
        } catch ( Throwable t ) {
            t.printStackTrace();
            repaintDone = true;
        }

    }

    public final int showChoice( int titleStyle, String title, Object[][] items, byte alignment ) {
        beginBusy();
        Menu menu = new Menu( title, titleStyle );

        menu.setPadding( 4, 2, 4, 4, false );

        ImageBox box = new ImageBox();
        int width = ((Image) items[ 0 ][ 0 ]).getWidth();
        int height = ((Image) items[ 0 ][ 0 ]).getHeight();

        // extra border on both sides
        box.width = width + ( 2 << 1 );
        box.height = height + ( 2 << 1 );
        box.centered = true;
        box.frames = items;

        box.padding = 4;
        box.setBounds( 2, 2, 2, 2, false );

        menu.addChild( box );

        menu.leftCommand = 7;
        menu.rightCommand = 4;
        menu.titleColor = 0x393C39;
        menu.alignment = alignment;


        endBusy();
        // The selection is returned only when the modal ends with command 7, the left key; any
        // other result gives -1.
        return runModal( menu ) == 7 ? box.selected : -1;
    }
}
