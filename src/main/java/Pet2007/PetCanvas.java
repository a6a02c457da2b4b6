/*
 * Loads one packed resource file into memory at construction, keeps its tables of strings, sprite
 * rectangles, composite frames, animations and levels, and draws sprites, panels, menus and
 * dialogs from them on a full-screen canvas. A worker thread started at the end of the constructor
 * runs `run()`: a splash countdown, a title screen with a sound toggle, then a main loop of at
 * least 50 ms per frame that switches on `screenState`. Blocking helpers such as `runMenu`,
 * `runDialog` and `runScrollList` run on that thread. They set fields that `paint` reads, poll
 * keys and repaint until done, then clear those fields. Key callbacks from the UI thread only
 * record the held key and timers, which `pollKey` turns into one key code per tick. Images are
 * reference-counted per id and loaded on demand from "/<id>.png" behind a progress bar.
 */
package Pet2007;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Two threads touch this object: the platform calls `paint`, `keyPressed`, `keyReleased` and the
 * show/hide callbacks, while `run` and every blocking helper execute on the thread created in the
 * constructor.
 */
public final class PetCanvas extends FullCanvas implements Runnable {

    private boolean menuCancelable;
    public boolean showProgress;
    public boolean menuHidden;
    private boolean iconFramed;
    private boolean[] choiceEnabled;
    private boolean hidden;
    public boolean soundOn;
    private boolean quit;
    /**
     * Defaults that the optional settings block of the resource file may overwrite; the
     * constructor then replaces both with the canvas size anyway.
     */
    static short screenHeight = 128;
    static short screenWidth = 128;
    protected Image[] images;
    protected Font font;
    /**
     * [0] is the horizontal and [1] the vertical gap in pixels that `drawMenuList` keeps from the
     * screen edges.
     */
    public byte[] margins;
    public GameState state;
    /**
     * Frame shown for the dialog icon; a negative value makes the icon follow `frameCounter` and
     * so animate.
     */
    private int iconFrame;
    private int[] iconSprite;
    /**
     * Flat list of (device code, game code) byte pairs from the settings block; null when the file
     * has none.
     */
    private byte[] keyMap;
    /**
     * [0],[1] centre of the progress sprite; [2],[3] left and top of its bounds; [4],[5] width and
     * height, which `paint` fills from the bottom as `progress` rises.
     */
    private short[] progressBox;
    public CatMID midlet;
    /**
     * Two ints per sprite id. The first packs the image index in bits 24-31 and source x and y in
     * two 12-bit fields biased by 2048. The second packs a draw type, then width and height in 12
     * bits each.
     */
    public int[] spriteData;
    private byte transition;
    /**
     * Reached from a frame entry whose sign bit is set; each row lists packed parts in the same
     * format as a plain frame entry.
     */
    protected int[][] compositeFrames;
    protected int[] frameIndex;
    /**
     * Reference count per image id; when `updateImageRefs` runs with bit 1, images with a count of
     * 0 or less are dropped and the rest are loaded.
     */
    private byte[] imageRefs;
    private short panelHeight;
    private byte selectedChoice;
    /**
     * Copy of the `runDialog` flags: bits 0-2 pick the buttons and labels, and bit 3 asks
     * `finishSelection` for a redraw.
     */
    private byte dialogFlags;
    private short panelWidth;
    private short panelY;
    /**
     * Key currently held, as written by `keyPressed`; 0 means none.
     */
    private int heldKey;
    protected byte lineHeight;
    /**
     * Percentage shown by the progress overlay while above 0; `updateImageRefs` sets it to -1 when
     * loading ends.
     */
    public byte progress;
    /**
     * Number of scroll positions `cursor[1]` may take in the current dialog or scroll list; 0
     * means no scrolling.
     */
    private int scrollLimit;
    private byte visibleRows;
    private int menuX;
    private int menuY;
    protected int[][][] animations;
    protected int[] animIds;
    /**
     * [0] is the highlighted menu item, or -1 after a cancelled menu; [1] is the scroll offset in
     * lines for dialogs and scroll lists.
     */
    public int[] cursor;
    private byte transitionPos;
    /**
     * Negative marks a fresh press whose first report arms the repeat delay; positive counts the
     * polls left in that delay.
     */
    private byte repeatTimer;
    /**
     * Counts down once per poll after a release; while it is above 0, a new press skips the repeat
     * delay.
     */
    private byte pressDelay;
    private byte[] resourceData;
    /**
     * One offset table per count in the file header; table 3 sizes the image arrays, table 4
     * locates sprite sets and table 5 locates levels.
     */
    public int[][] resourceIndex;
    /**
     * Chooses what `paint` draws and what the main loop does: 0 and 1 splash, 2 a scrolling list,
     * 3 help, 101 play, 102 ending, 103 title.
     */
    private byte screenState;
    /**
     * Non-zero when a release is waiting for the next `pollKey` to clear the held key.
     */
    private int keyReleaseFlag;
    /**
     * Splash countdown at start-up and the ending countdown later; otherwise a tick counter that
     * drives animation frames and blinking.
     */
    private int frameCounter;
    private Player music;
    private int musicId;
    protected String[] strings;
    private String[] helpLines;
    private String[] messageLines;
    public String title;
    private String[] menuItems;
    private String[] choices;
    private String resourcePath = "/p7.png";
    private Thread thread;
    /**
     * The four sprite vectors hold the image id list of their set at element 0 and its frame table
     * at element 1, or nothing when released.
     */
    public Vector mainSprites;
    private Vector progressSprites;
    public Vector arrowSprites;
    protected Vector listSprites;

    public PetCanvas(CatMID app) {
        showProgress = true;
        keyMap = null;
        heldKey = 0;
        repeatTimer = 0;
        pressDelay = 0;
        keyReleaseFlag = 0;
        frameCounter = 9;
        cursor = new int[] { 0, 0 };
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        lineHeight = (byte) (font.getHeight() + 2);
        screenState = 103;
        arrowSprites = new Vector();
        mainSprites = new Vector();
        listSprites = new Vector();
        quit = false;
        hidden = false;
        menuCancelable = true;
        iconFramed = false;
        menuItems = null;
        iconFrame = 0;
        margins = (new byte[]{3, 8});
        progressSprites = new Vector();
        progressBox = (new short[]{0, 0, 0, 0, 0, 0});
        soundOn = true;
        music = null;
        musicId = -1;
        menuHidden = false;
        choiceEnabled = null;
        messageLines = null;
        choices = null;
        iconSprite = null;
        title = null;
        transition = -1;
        try {
            midlet = app;
            // The whole file is copied into `resourceData` so that later loads can jump to any
            // offset through a fresh stream instead of reopening the resource.
            InputStream resourceStream = getClass().getResourceAsStream(resourcePath);
            DataInputStream fileIn;
            int header;
            // header: top byte = table count, bit 23 = extra settings follow, low 23 bits = data size
            boolean hasSettings = (((header = (fileIn = new DataInputStream(resourceStream)).readInt()) >> 23) & 1) != 0;
            // The header count creates the tables; each table holds absolute byte offsets into
            // `resourceData`. For example, `loadSprites` skips `resourceIndex[4][setId]` bytes
            // from the start.
            resourceIndex = new int[header >> 24][];
            // The data size covers the header too. A header with top byte 6 and low bits 1024
            // gives six tables and a 1024-byte buffer, of which 1020 bytes are read from the
            // stream.
            int length = (resourceData = new byte[header &= 8388607]).length;
            // The read starts at offset 4 so the header slot stays empty but positions still line
            // up with the file; readFully reads until the buffer is full.
            fileIn.readFully(resourceData, 4, length - 4);
            fileIn.close();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(resourceData));
            // The first four bytes of the buffer are the empty header slot, so they are skipped.
            in.skip(4L);
            for (int k = 0; k < resourceIndex.length; k++) {
                resourceIndex[k] = (int[]) readArray(in, 0, 1);
            }

            // Images are counted by the length of table 3, and every reference count starts at 1.
            images = new Image[resourceIndex[3].length];
            imageRefs = new byte[images.length];
            for (int i = 0; i < imageRefs.length; i++) {
                imageRefs[i] = 1;
            }

            // A UTF string is read here and discarded.
            in.readUTF();
            strings = (String[]) readArray(in, 0, 0);
            frameIndex = (int[]) readArray(in, 0, 1);
            // The stored short counts sprites, and each sprite takes two ints. The next line
            // passes that explicit length, so `readArray` reads no count prefix and replaces this
            // placeholder array.
            spriteData = new int[in.readShort() << 1];
            spriteData = (int[]) readArray(in, spriteData.length, 1);
            short compositeCount;
            compositeFrames = new int[compositeCount = in.readShort()][];
            for (int i = 0; i < compositeCount; i++) {
                compositeFrames[i] = (int[]) readArray(in, 0, 1);
            }

            int animCount;
            // `readByte` is signed, so counts of 128-255 come back negative; adding 256 restores
            // them, e.g. -56 becomes 200.
            if ((animCount = in.readByte()) < 0) {
                animCount += 256;
            }
            animIds = new int[animCount];
            animations = new int[animCount][][];
            for (int anim = 0; anim < animCount; anim++) {
                animIds[anim] = in.readInt();
                short frameCount = in.readByte();
                animations[anim] = new int[frameCount][];
                for (int frame = 0; frame < frameCount; frame++) {
                    animations[anim][frame] = (int[]) readArray(in, 0, 1);
                }

            }

            // Settings layout: one ignored byte, width, height, a pair count and that many pairs
            // of key bytes.
            if (hasSettings) {
                in.readByte();
                screenWidth = in.readShort();
                screenHeight = in.readShort();
                byte keyPairCount;
                if ((keyPairCount = in.readByte()) > 0) {
                    keyMap = (byte[]) readArray(in, keyPairCount << 1, 3);
                }
            }
            in.close();
            in.close();
            // The canvas size wins over the file values, so every later layout uses the real
            // screen.
            screenWidth = (short) getWidth();
            screenHeight = (short) getHeight();
            // The progress sprite set is loaded right away because the overlay may be needed
            // during any later image load.
            loadSprites(4, progressSprites, true);
            short bounds[];
            (bounds = new short[4])[0] = 0;
            bounds[1] = 0;
            bounds[2] = 0;
            bounds[3] = 0;
            // On a 128x128 screen the centre is (64,64). If the sprite bounds there come out as
            // (50,40,78,88), the bar box becomes left 50, top 40, width 28 and height 48.
            progressBox[0] = (short) (screenWidth >> 1);
            progressBox[1] = (short) (screenHeight >> 1);
            computeVectorBounds(progressBox[0], progressBox[1],
                    progressSprites, 0, bounds);
            progressBox[2] = bounds[0];
            progressBox[3] = bounds[1];
            progressBox[4] = (short) (bounds[2] - bounds[0]);
            progressBox[5] = (short) (bounds[3] - bounds[1]);
            (thread = new Thread(this)).start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void showAddFriendForm() {
        // The screen is repainted before the form replaces this canvas on the display.
        refreshScreen();
        AddFriendForm form = new AddFriendForm(this);
        Display.getDisplay(midlet).setCurrent(form);
    }

    /**
     * Flags 8 mean no buttons plus a redraw on close, so any select or cancel key dismisses it
     * with result 4. The icon settings and caption are read by `drawDialog` while the dialog is
     * up.
     */
    final void showDialog(String text, int icon[], String caption, int frame, boolean framed) {
        iconFramed = framed;
        iconFrame = frame;
        title = caption;
        runDialog(text, 8, 0, null, icon, false);
    }

    final boolean confirm(String text) {
        // Flags 11 show both labels and redraw on close. Select returns 1 and cancel returns 2, so
        // only select yields true.
        if (runDialog(text, 11, 0, null, null,
                false) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Clearing all four input fields makes the next `pollKey` return 0 until a new press arrives,
     * so a key that closed one screen does not act again on the next.
     */
    protected final void resetInput() {
        keyReleaseFlag = 0;
        heldKey = 0;
        repeatTimer = 0;
        pressDelay = 0;
    }

    public final int finishSelection(int result, int flags) {
        resetInput();
        iconSprite = null;
        title = null;
        // The chosen option goes above the low byte. Result 1 with `selectedChoice` 2 becomes
        // 0x201 (513), and `askChoice` shifts it back out.
        if (choices != null) {
            result |= selectedChoice << 8;
        }
        // Clearing `messageLines` and `choices` removes the panel from the next paint.
        messageLines = null;
        choices = null;
        if ((flags & 8) != 0) {
            refreshScreen();
        }
        return result;
    }

    public final void showTrackingNumberForm(boolean inputMode) {
        refreshScreen();
        TrackingNumberForm form = new TrackingNumberForm(this,
                inputMode);
        Display.getDisplay(midlet).setCurrent(form);
    }

    public final void showHelp() {
        byte previousState = screenState;
        // Screen 3 makes `paint` draw `helpLines`; the previous state is passed on and restored
        // when the list closes.
        screenState = 3;
        // Scroll positions are the help lines plus five, minus the rows that fit. With 40 lines, a
        // 128-pixel screen and 16-pixel lines that is 40 + 5 - 8 = 37.
        int scrollSteps = helpLines.length + 5 - screenHeight / lineHeight;
        if (scrollSteps < 0) {
            scrollSteps = 0;
        }
        runScrollList(scrollSteps, previousState);
    }

    static void drawShadowText(String text, int x, int y, Graphics g, int color,
            int shadowColor, int anchor) {
        // 1414250 is used as a "none" colour: passing it skips the shadow, which is otherwise
        // drawn one pixel right and down, under the text.
        if (shadowColor != 1414250) {
            g.setColor(shadowColor);
            g.drawString(text, x + 1, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws a bordered frame from arrowSprites frame set style: four corners, then edge pieces
     * tiled every stepX pixels across and stepY pixels down; style 4 uses tighter steps and a
     * 3-pixel right offset.
     */
    protected final void drawPanel(Graphics g, int x, int y, int w, int h,
            int fillColor, int style) {
        int rightInset = 4;
        int stepX = 10;
        int stepY = 8;
        if (style == 4) {
            rightInset = 3;
            stepX = 11;
            stepY = 11;
        }
        // Full-screen clip is restored first because callers such as `drawDialog` may leave a
        // smaller clip set.
        g.setClip(0, 0, screenWidth, screenHeight);
        // The same "none" colour value skips the fill and leaves only the border.
        if (fillColor != 1414250) {
            g.setColor(fillColor);
            g.fillRect(x, y, w, h);
        }
        // Parts 0-3 of the style frame are the top-left, top-right, bottom-right and bottom-left
        // corners.
        drawVectorSprite(g, arrowSprites, x, y, style, 0);
        drawVectorSprite(g, arrowSprites, x + w, y, style, 1);
        drawVectorSprite(g, arrowSprites, x + w, y + h, style, 2);
        drawVectorSprite(g, arrowSprites, x, y + h, style, 3);
        // Top (part 4) and bottom (part 6) edges are tiled. With w 50 and stepX 10, pieces go at
        // offsets 10, 20 and 30, and 40 stops because it reaches w - stepX. The bottom piece sits
        // 4 pixels below the box.
        int offset = stepX;
        do {
            if (offset >= w - stepX) {
                break;
            }
            drawVectorSprite(g, arrowSprites, offset + x, y, style, 4);
            drawVectorSprite(g, arrowSprites, offset + x, (y + h) + 4, style, 6);
            offset += stepX;
        } while (true);
        // Left (part 5) and right (part 7) edges follow the same rule vertically; the right piece
        // is shifted by `rightInset`.
        offset = stepY;
        do {
            if (offset >= h - stepY) {
                break;
            }
            drawVectorSprite(g, arrowSprites, x, y + offset, style, 5);
            drawVectorSprite(g, arrowSprites, (w + x) + rightInset, y + offset, style, 7);
            offset += stepY;
        } while (true);
    }

    /**
     * The frame index wraps around the set; each part packs sprite id in bits 20-30 and x, y
     * offsets in two 10-bit fields biased by 512, so 512 means no offset. part >= 0 draws only
     * that one part.
     */
    final void drawSpriteSet(Graphics g, int frames[], int x, int y, int frame,
            int part, short clip[]) {
        frame %= frames.length;
        // A plain entry is wrapped in a one-element array so that plain and composite frames share
        // the loop below.
        int parts[] = new int[] { frames[frame] };
        // a negative entry refers to a composite frame
        if (parts[0] >> 31 != 0) {
            parts = compositeFrames[parts[0] & 2147483647];
        }
        for (int i = 0; i < parts.length; i++) {
            if (part < 0 || i == part) {
                // For example, sprite 3 drawn 2 pixels right and 1 pixel up of (x, y) is stored as
                // (3 << 20) | (514 << 10) | 511.
                int spriteId = (parts[i] >> 20) & 2047;
                int dx = (parts[i] >> 10) & 1023;
                int dy = parts[i] & 1023;
                drawSprite(g, spriteId, (x + dx) - 512, (y + dy) - 512, clip, 0);
            }
        }

    }

    final void drawSprite(Graphics g, int spriteId, int x, int y, short clip[],
            int srcOffsetX) {
        // Each sprite id owns two consecutive ints in `spriteData`, hence the doubling.
        int base = spriteId << 1;
        Image image = images[(spriteData[base] >> 24) & 255];
        // Source coordinates are biased by 2048 so that offsets in the sheet can be negative;
        // `srcOffsetX` shifts the source window sideways.
        int srcX = ((spriteData[base] >> 12) & 4095) - 2048 + srcOffsetX;
        int srcY = (spriteData[base] & 4095) - 2048;
        int type = (spriteData[base + 1] >> 24) & 255;
        int w = (spriteData[base + 1] >> 12) & 4095;
        int h = spriteData[base + 1] & 4095;
        // An image whose count dropped to zero, or which failed to load, is null; the sprite is
        // then skipped without error.
        if (image == null) {
            return;
        }
        // Sprites are centred on (x, y); odd sizes put the extra pixel on the right or bottom.
        int drawX = x - (w >> 1);
        int drawY = y - (h >> 1);
        int left = drawX;
        int top = drawY;
        int right = w + left;
        int bottom = h + top;
        // When a clip box [left, top, right, bottom] is given, the sprite rectangle is narrowed to
        // it.
        if (clip != null) {
            if (left < clip[0]) {
                left = clip[0];
            }
            if (top < clip[1]) {
                top = clip[1];
            }
            if (right > clip[2]) {
                right = clip[2];
            }
            if (bottom > clip[3]) {
                bottom = clip[3];
            }
        }
        if (right > left && bottom > top) {
            // Nothing is drawn when the box is empty or lies wholly off screen.
            if (left < screenWidth && top < screenHeight && right > 0 && bottom > 0) {
                g.setClip(left, top, right - left, bottom - top);
                switch (type) {
                case 0:
                    // The whole sheet is drawn shifted so that its source rectangle lands at
                    // (drawX, drawY), and the clip shows only that rectangle. With srcX 32 and
                    // drawX 10, the sheet is drawn at x -22.
                    g.drawImage(image, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
                    break;

                default:
                    System.out.println("Error Image");
                    break;
                }
                // The clip is put back to the full screen so that later drawing is not cut to this
                // sprite.
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        }
    }

    private void drawLabel(int x, int y, Graphics g, String text, boolean rightAligned) {
        int labelWidth;
        int labelHeight;
        // The label box is the text width plus 8 by one line plus 4. Right alignment moves x left
        // by that width, so the label ends at the x given.
        labelWidth = font.stringWidth(text) + 8;
        labelHeight = lineHeight + 4;
        if (rightAligned) {
            x -= labelWidth;
        }
        // Text is drawn above y: with `lineHeight` 16 the box is 20 high and the text top is at y
        // - 17. The shadow colour is the "none" value, so no shadow is drawn.
        drawShadowText(text, x + 4, y - labelHeight + 3, g, 16037718, 1414250,
                Graphics.TOP | Graphics.LEFT);
    }

    private void drawMenuList(Graphics g, String items[], int x, int y, int rows,
            int tick) {
        if (menuHidden) {
            return;
        }
        int widths[] = new int[items.length];
        // The box is the widest item plus 8 pixels on each side.
        int boxW = measureWidths(items, widths);
        boxW += 16;
        if (rows <= 0) {
            rows = items.length;
        }
        int boxH = rows * this.lineHeight;
        // Rows are dropped until the box fits inside the vertical margins. With 16-pixel lines, a
        // 128-pixel screen and margin 8 the limit is 112, so 8 rows (128) become 7 (112).
        do {
            if (boxH <= screenHeight - margins[1] * 2) {
                break;
            }
            rows--;
            boxH = rows * this.lineHeight;
        } while (true);
        int boxX;
        // x of 0 centres the box; shift binds looser than minus, so this is (screenWidth - boxW) /
        // 2. A negative x hugs the left margin and a positive x the right one; y works the same
        // way.
        if (x == 0) {
            boxX = screenWidth - boxW >> 1;
        } else {
            boxX = x < 0 ? margins[0] : screenWidth - margins[0] - boxW;
        }
        int boxY;
        if (y == 0) {
            boxY = screenHeight - boxH >> 1;
        } else {
            boxY = y < 0 ? margins[1] : screenHeight - margins[1] - boxH;
        }
        drawPanel(g, boxX, boxY, boxW, boxH, 4934493, 4);
        // first visible row keeps the cursor on screen
        int firstRow;
        if ((firstRow = cursor[0] - rows + 1) < 0) {
            firstRow = 0;
        }
        int rowY = boxY + 1;
        int centerX = boxX + boxW / 2;
        for (int row = 0; row < rows; row++) {
            // The modulo keeps the item index inside the array when a row runs past the last item.
            int item = (row + firstRow) % items.length;
            drawShadowText(items[item], centerX - widths[item] / 2, rowY,
                    g, item == cursor[0] ? 16711680 : 16777215, 2177598,
                    Graphics.TOP | Graphics.LEFT);
            if (item == cursor[0]) {
                // The arrows sit 1 to 3 pixels beyond the text and step outward every two ticks:
                // ticks 0-1 give 1, 2-3 give 2, 4-5 give 3, then it repeats.
                int arrowGap = tick / 2 % 3 + 1 + widths[item] / 2;
                drawVectorSprite(g, arrowSprites, centerX - arrowGap, rowY + this.lineHeight / 2,
                        2, 0);
                drawVectorSprite(g, arrowSprites, centerX + arrowGap, rowY + this.lineHeight / 2,
                        2, 1);
            }
            rowY += this.lineHeight;
        }
    }

    private void drawDialog(Graphics g, int x, int y, int w, int h,
            String lines[], int scroll, int icon[]) {
        drawPanel(g, x, y, w, h, 4934493, 4);
        int indent = margins[0] + 2;
        if (icon != null) {
            short iconBox[] = new short[4];
            iconBox[0] = 0;
            iconBox[1] = 0;
            iconBox[2] = 0;
            iconBox[3] = 0;
            // The icon's bounds are measured at the origin to size the frame: width plus 4, height
            // plus 8.
            computeSpriteBounds(0, 0, icon[0], iconBox, -1);
            int frameW = iconBox[2] - iconBox[0] + 4;
            int frameH = iconBox[3] - iconBox[1] + 8;
            // The icon is centred on the panel's top-right corner; framed icons are raised 8
            // pixels and get their own panel behind them.
            int iconX = x + w - frameW / 2;
            int iconY = y - frameH / 2;
            if (iconFramed) {
                iconY -= 8;
                drawPanel(g, iconX - frameW / 2 - 1, iconY - frameH / 2 - 1, frameW, frameH,
                        4934493, 4);
            }
            // A negative `iconFrame` animates the icon with `frameCounter`; `-1` draws every part
            // of the frame.
            drawSpriteSet(g, icon, iconX, iconY, iconFrame < 0 ? frameCounter : iconFrame, -1,
                    null);
        }
        // The caption tab sits one and a half lines above the panel and is sized to its text.
        if (title != null) {
            int titleW = font.stringWidth(title) + 4;
            int titleY = y - lineHeight * 3 / 2;
            drawPanel(g, x, titleY, titleW, lineHeight, 4934493, 0);
            g.setColor(16777215);
            g.drawString(title, x + 2, titleY, Graphics.TOP | Graphics.LEFT);
        }
        // Text is clipped to the panel so that long lines do not spill over the border.
        g.setClip(x, y, w, h);
        int rowY = y + 1;
        int rows = h / lineHeight;
        // When buttons are shown, one row is kept free for their labels.
        if (messageLines != null && (dialogFlags & 7) != 0) {
            rows--;
        }
        int index;
        // Drawing starts at line `scroll` and stops at the last line or the last row that fits.
        for (int row = 0; row < rows && (index = row + scroll) < lines.length; row++) {
            // lines starting with '#' are headings
            if (lines[index].length() > 0 && lines[index].charAt(0) == '#') {
                rowY++;
                // Headings are drawn one pixel lower with one extra pixel after them, in their own
                // colours, without the '#'.
                drawShadowText(lines[index].substring(1), x + indent + 1, rowY, g,
                        127, 13619151, Graphics.TOP | Graphics.LEFT);
                rowY++;
            } else {
                drawShadowText(lines[index], indent + x + 1, rowY, g, 16777215, 2177598,
                        Graphics.TOP | Graphics.LEFT);
            }
            rowY += lineHeight;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Scroll hints at the bottom centre: one appears when scrolled down, the other while more
        // lines remain below.
        if (cursor[1] > 0) {
            drawVectorSprite(g, arrowSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
        }
        if (cursor[1] + 1 < scrollLimit) {
            drawVectorSprite(g, arrowSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
        }
    }

    private void drawMenuFrame(Graphics g) {
        // Part 0 of frame 1 marks the left soft key when no menu is open; with a menu, part 1 is
        // drawn there, and part 2 at the right only when cancel is allowed.
        if (menuItems == null) {
            drawVectorSprite(g, arrowSprites, 1, screenHeight - 1, 1, 0);
        } else {
            drawVectorSprite(g, arrowSprites, 1, screenHeight - 1, 1, 1);
            if (menuCancelable) {
                drawVectorSprite(g, arrowSprites, screenWidth - 1, screenHeight - 1, 1, 2);
            }
            drawMenuList(g, menuItems, menuX, menuY, visibleRows, frameCounter);
        }
    }

    final void drawVectorSprite(Graphics g, Vector sprites, int x, int y,
            int frame, int part) {
        // A vector with fewer than two elements is released or failed to load, so nothing is
        // drawn.
        if (sprites.size() < 2) {
            return;
        } else {
            drawSpriteSet(g, (int[]) sprites.elementAt(1), x, y,
                    frame, part, null);
            return;
        }
    }

    /**
     * A '%' followed by a non-digit keeps that character and drops the '%'; a trailing '%' throws
     * StringIndexOutOfBoundsException.
     */
    static String formatString(String template, String args[]) {
        String result = "";
        for (int i = 0; i < template.length(); i++) {
            char ch;
            // Characters are appended one at a time; "Wait %0s" with args {"5"} gives "Wait 5s".
            if ((ch = template.charAt(i)) != '%') {
                result = result + ch;
            } else {
                i++;
                char next;
                // "%0".."%9" are replaced by the matching argument
                if ((next = template.charAt(i)) >= '0' && next <= '9') {
                    int argIndex;
                    // An index past the end of `args`, or a null argument, drops the placeholder
                    // and adds nothing.
                    if ((argIndex = next - '0') < args.length && args[argIndex] != null) {
                        result = result + args[argIndex];
                    }
                } else {
                    result = result + next;
                }
            }
        }
        return result;
    }

    final void releaseLevel(GameState game) {
        // The level's image references are only decremented (mode 0). The images stay in memory
        // until a later call with bit 1 unloads those whose count reached zero.
        game.pendingSprites.removeAllElements();
        game.pendingFrames.removeAllElements();
        updateImageRefs(game.imageIds, 0);
        game.imageIds = null;
        game.caption = null;
        game.tiles = null;
        game.masks = null;
        game.edgeMasks = null;
        game.dialogs = null;
        game.scripts = null;
        game.cells = null;
    }

    /**
     * Element 0 of a sprite vector is its image id list, so releasing it removes those references.
     */
    // The battle code sets a screen mode and a selection, and accessState resets the soft keys;
    // paint reads none of them and FullCanvas shows no soft-key labels, so these do nothing.
    final void setMode(int mode) {
    }

    final void setSelection(int index, int offset) {
    }

    final void setSoftKeys(int leftLabel, int rightLabel) {
    }

    final void releaseSprites(Vector sprites) {
        // Like `releaseLevel`, this only decrements counts; emptying the vector makes
        // `drawVectorSprite` skip the set.
        if (sprites.size() > 0) {
            updateImageRefs((short[]) sprites.elementAt(0), 0);
        }
        sprites.removeAllElements();
    }

    final void computeSpriteBounds(int x, int y, int frame, short out[], int part) {
        // `out` receives the union [left, top, right, bottom] of the chosen parts. Parts at
        // (0,0,10,10) and (5,-4,20,6) give (0,-4,20,10).
        short partBox[] = { 0, 0, 0, 0 };
        int parts[] = { frame };
        int started = 0;
        if (frame >> 31 != 0) {
            parts = compositeFrames[frame & 2147483647];
        }
        // With an empty composite, or a `part` index matching nothing, `out` is left as the caller
        // set it; callers zero it first.
        if (parts.length <= 0) {
            return;
        }
        for (int i = 0; i < parts.length; i++) {
            if (part < 0 || i == part) {
                int spriteId = (parts[i] >> 20) & 2047;
                int dx = ((parts[i] >> 10) & 1023) - 512;
                int dy = (parts[i] & 1023) - 512;
                // The first matching part sets `out` directly so that the starting zeros do not
                // enlarge the union.
                if (started == 0) {
                    computeFrameBounds(x + dx, y + dy, spriteId, out);
                    started = 1;
                } else {
                    computeFrameBounds(x + dx, y + dy, spriteId, partBox);
                    if (out[0] > partBox[0]) {
                        out[0] = partBox[0];
                    }
                    if (out[1] > partBox[1]) {
                        out[1] = partBox[1];
                    }
                    if (out[2] < partBox[2]) {
                        out[2] = partBox[2];
                    }
                    if (out[3] < partBox[3]) {
                        out[3] = partBox[3];
                    }
                }
            }
        }
    }

    private void computeFrameBounds(int x, int y, int spriteId, short out[]) {
        int base = spriteId << 1;
        int w = (spriteData[base + 1] >> 12) & 4095;
        int h = spriteData[base + 1] & 4095;
        // The box is centred like `drawSprite`: width 11, height 7 at (20,20) gives (15,17,26,24).
        out[0] = (short) (x - (w >> 1));
        out[1] = (short) (y - (h >> 1));
        out[2] = (short) (out[0] + w);
        out[3] = (short) (out[1] + h);
    }

    final void computeVectorBounds(int x, int y, Vector sprites, int frame, short out[]) {
        if (sprites.size() < 2) {
            return;
        }
        int frames[] = (int[]) sprites.elementAt(1);
        // The frame index wraps, so a growing `frameCounter` cycles through the set.
        computeSpriteBounds(x, y, frames[frame % frames.length], out, -1);
    }

    /**
     * Trace for one press: the first poll returns the key and arms a four-poll delay. The next
     * four polls return -1000, and after that the key comes back on every poll while held.
     */
    protected final int pollKey() {
        int key = 0;
        if (pressDelay > 0) {
            pressDelay--;
        }
        // -1000 is reported while the repeat delay runs
        if (repeatTimer > 0) {
            repeatTimer--;
            key = -1000;
        } else if (heldKey != 0) {
            key = heldKey;
            if (repeatTimer < 0) {
                repeatTimer = 4;
            }
        }
        // A pending release is applied after the key for this poll is chosen, so the released key
        // is still reported once unless the caller resets input.
        if (keyReleaseFlag != 0) {
            keyReleaseFlag = 0;
            heldKey = 0;
            repeatTimer = 0;
            pressDelay = 16;
        }
        return key;
    }

    final int measureWidths(String items[], int widths[]) {
        // Returns the widest text width and fills `widths` per item when given; null items after
        // the first count as 0.
        if (items == null) {
            return 0;
        }
        int widest = font.stringWidth(items[0]);
        if (widths != null) {
            widths[0] = widest;
        }
        for (int i = 1; i < items.length; i++) {
            int itemWidth = items[i] == null ? 0 : font.stringWidth(items[i]);
            if (widths != null) {
                widths[i] = itemWidth;
            }
            if (widest < itemWidth) {
                widest = itemWidth;
            }
        }

        return widest;
    }

    /**
     * Blocks until the menu is confirmed or cancelled and returns the chosen index, or -1 on
     * cancel; visibleRows caps visible rows at the item count.
     */
    final int runMenu(String items[], int rows, int x, int y, boolean cancelable,
            boolean hideList) {
        menuHidden = hideList;
        if (rows > items.length) {
            rows = items.length;
        }
        menuCancelable = cancelable;
        menuItems = items;
        cursor[0] = 0;
        frameCounter = 0;
        visibleRows = (byte) rows;
        menuX = x;
        menuY = y;
        resetInput();
        int running = 1;
        while (running != 0) {
            // Music is chosen on every tick: track 6 for action 10, track 5 for stages 0-10,
            // otherwise whatever is already playing continues.
            if (state.action == 10) {
                playMusic(6);
            } else if (state.stage >= 0 && state.stage <= 10) {
                playMusic(5);
            }
            frameCounter++;
            int key;
            if ((key = pollKey()) != 0) {
                // Flags 7 move with both key axes and wrap at the ends of the list.
                cursor[0] = navigateCursor(cursor[0], menuItems.length, key, 7);
                switch (key) {
                // The right soft key cancels only when the menu allows it, leaving -1 in
                // `cursor[0]`. Select, the left soft key and 5 confirm the highlighted item.
                case -8:
                case -7:
                    if (!menuCancelable) {
                        break;
                    }
                    running = 0;
                    cursor[0] = -1;
                    break;
                case -6:
                case -5:
                case KEY_NUM5:
                    running = 0;
                    break;
                default:
                    break;
                }
                // Input is cleared after every handled key, so a held key moves the cursor one
                // step only.
                resetInput();
            }
            if (running != 0) {
                refreshScreen();
                sleepMillis(200);
            }
        }
        resetInput();
        // Clearing `menuItems` before the final redraw removes the list and its soft-key icons
        // from the screen.
        menuItems = null;
        if (screenState != 100) {
            refreshScreen();
        }
        return cursor[0];
    }

    public final void showNameInputForm() {
        refreshScreen();
        NameInputForm form = new NameInputForm(this);
        Display.getDisplay(midlet).setCurrent(form);
    }

    final String getString(int id, int line) {
        // Out-of-range ids give null. A line of 0 or more picks that line through `getLine`; a
        // negative line returns the whole entry.
        if (id < 0 || id >= strings.length) {
            return null;
        }
        return line >= 0 ? getLine(strings[id], line) : strings[id];
    }

    /**
     * Returns line number index (counting from 0) of a newline-separated string, or "" when there
     * are fewer lines.
     */
    static String getLine(String text, int index) {
        // "a\nb\nc" with index 1 returns "b"; index 5 runs out of text and returns "".
        do {
            if (text.length() <= 0) {
                return "";
            }
            int newline;
            String line;
            if ((newline = text.indexOf('\n')) < 0) {
                line = text;
                text = "";
            } else {
                line = text.substring(0, newline);
                text = text.substring(newline + 1);
            }
            if (index <= 0) {
                return line;
            }
            index--;
        } while (true);
    }

    public static int countFrames(Vector sprites) {
        if (sprites != null) {
            // A non-null vector must hold its frame table at element 1.
            return ((int[]) sprites.elementAt(1)).length;
        }
        return 0;
    }

    protected final void hideNotify() {
        // While hidden, the main loop only sleeps in 50 ms steps and skips game logic.
        hidden = true;
    }

    /**
     * Clips box in place to its overlap with area; box is changed even when false is
     * returned, and only partly if the x test fails.
     */
    static boolean intersects(short area[], short box[]) {
        // Area (0,0,128,128) and box (-10,20,30,200) leave box as (0,20,30,128) and return true.
        box[0] = (short) Math.max(area[0], box[0]);
        box[2] = (short) Math.min(area[2], box[2]);
        if (box[2] <= box[0]) {
            return false;
        }
        box[1] = (short) Math.max(area[1], box[1]);
        box[3] = (short) Math.min(area[3], box[3]);
        if (box[3] <= box[1]) {
            return false;
        } else {
            return true;
        }
    }

    protected final void keyPressed(int keyCode) {
        // optional device key remapping, stored as pairs
        if (keyMap != null) {
            for (int i = 0; i < keyMap.length; i += 2) {
                if (keyCode == keyMap[i]) {
                    keyCode = keyMap[i + 1];
                    break;
                }
            }
        }
        // On the splash screen a press shortens the countdown instead of being queued: 9 drops to
        // 6, the next press to 3, then to 1.
        if (screenState == 0 && frameCounter > 1) {
            if (frameCounter > 6) {
                frameCounter = 6;
            } else if (frameCounter > 3) {
                frameCounter = 3;
            } else {
                frameCounter = 1;
            }
            return;
        }
        // Only a change of key is recorded; repeated calls for the same held key change nothing. A
        // fresh press with no recent release gets the repeat delay, and a quick re-press does not.
        if (heldKey != keyCode) {
            if (heldKey == 0 && pressDelay <= 0) {
                repeatTimer = -1;
            } else {
                repeatTimer = 0;
            }
            heldKey = keyCode;
            // A new press cancels a release that `pollKey` has not yet handled.
            keyReleaseFlag = 0;
        }
    }

    protected final void keyReleased(int keyCode) {
        // Releases are recorded rather than applied, so `pollKey` on the game thread does the
        // clearing. A short re-press window starts here unless one is already running.
        if (heldKey != 0) {
            keyReleaseFlag = -1;
            if (pressDelay <= 0) {
                pressDelay = 8;
            }
        }
    }

    protected static Object readArray(DataInputStream in,
            int length, int type) throws Exception {
        // With no explicit length a short count prefix is read; a count of 0 or less returns null,
        // as written by `writeArray` for null or empty arrays.
        if (length <= 0) {
            length = in.readShort();
        }
        if (length <= 0) {
            return null;
        }
        int i;
        // Type codes: 0 UTF strings, 1 ints, 2 shorts, 3 raw bytes, 4 booleans, 5 longs; any other
        // code returns null.
        switch (type) {
        case 0:
            i = 0;
            String texts[];
            for (texts = new String[length]; i < length; i++) {
                texts[i] = in.readUTF();
            }

            return texts;

        case 1:
            i = 0;
            int ints[] = new int[length];
            do {
                if (i >= length) {
                    break;
                }
                ints[i] = in.readInt();
                i++;
            } while (true);
            return ints;

        case 2:
            i = 0;
            short shorts[] = new short[length];
            do {
                if (i >= length) {
                    break;
                }
                shorts[i] = in.readShort();
                i++;
            } while (true);
            return shorts;

        case 3:
            byte bytes[] = new byte[length];
            in.read(bytes);
            return bytes;

        case 4:
            i = 0;
            boolean flags[] = new boolean[length];
            do {
                if (i >= length) {
                    break;
                }
                flags[i] = in.readBoolean();
                i++;
            } while (true);
            return flags;

        case 5:
            i = 0;
            long longs[] = new long[length];
            do {
                if (i >= length) {
                    break;
                }
                longs[i] = in.readLong();
                i++;
            } while (true);
            return longs;
        }
        return null;
    }

    public final void beginPlay(boolean loadTutorial) {
        // Any running track and the current main sprite set are dropped before the saved game is
        // loaded.
        stopMusic();
        releaseSprites(mainSprites);
        if (!state.loadGame(loadTutorial)) {
            loadSprites(1, mainSprites, true);
            showDialog(getLine(strings[4], 2), null, null, -1, false);
            if (!state.reset()) {
                loadSprites(1, mainSprites, true);
                return;
            }
            screenState = 101;
        }
        screenState = 101;
    }

    public final void startNewGame() {
        releaseSprites(mainSprites);
        if (!state.reset()) {
            showDialog(getLine(strings[4], 3), null, null, -1, false);
            return;
        } else {
            screenState = 101;
            return;
        }
    }

    protected final void paint(Graphics g) {
        g.setFont(font);
        switch (screenState) {
        case 0:
        case 1:
            // The background switches to a light colour once the countdown reaches 4.
            g.setColor(frameCounter < 4 ? 855309 : 16580348);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (mainSprites.size() > 0) {
                drawVectorSprite(g, mainSprites, screenWidth / 2, screenHeight / 2, frameCounter, -1);
            }
            drawShadowText(screenState == 0 ? formatString(
                    getLine(strings[4], 0),
                    new String[] { "" + frameCounter })
                    : getLine(strings[4], 1), 2, screenHeight - lineHeight, g, 3166256, 14737632,
                    Graphics.TOP | Graphics.LEFT);
            break;

        case 2:
        {
            String lines[] = splitLines(strings[2]);
            short box[] = { 0, 0, 0, 0 };
            g.setColor(855309);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // When the sprite plus the lines are taller than the screen, the content is scrolled
            // by `cursor[1]` lines; otherwise it is centred vertically.
            computeVectorBounds(0, 0, listSprites, frameCounter, box);
            int contentH = 4 + box[3] - box[1] + lines.length * lineHeight;
            int rowY = contentH > screenHeight ? -cursor[1] * lineHeight + 2
                    : (screenHeight - contentH) / 2;
            drawVectorSprite(g, listSprites, screenWidth / 2, rowY, frameCounter, -1);
            rowY += box[3] - box[1] + 2;
            g.setColor(16777184);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], screenWidth / 2, rowY, Graphics.TOP | Graphics.HCENTER);
                rowY += lineHeight;
            }

            drawVectorSprite(g, arrowSprites, screenWidth - 1, screenHeight - 1, 1, 2);
            if (cursor[1] > 0) {
                drawVectorSprite(g, arrowSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
            }
            if (cursor[1] + 1 < scrollLimit) {
                drawVectorSprite(g, arrowSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
            }
            break;
        }

        case 3:
            // Help fills the screen minus a 4-pixel border and scrolls by `cursor[1]`; frame 1,
            // part 2 marks the key that closes it.
            drawDialog(g, 4, 4, screenWidth - 8, screenHeight - 8, helpLines, cursor[1], null);
            drawVectorSprite(g, arrowSprites, screenWidth - 4, screenHeight - 1, 1, 2);
            break;

        case 101:
            state.drawPet(g);
            break;

        case 102:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawVectorSprite(g, mainSprites, screenWidth / 2, screenHeight / 2, frameCounter, -1);
            // For the first five ticks a band with two fixed text lines covers the middle of the
            // ending picture.
            if (frameCounter < 5) {
                g.setColor(855309);
                g.fillRect(0, screenHeight / 2 - 10, screenWidth, screenHeight / 2 + 10);
                g.setColor(14540253);
                g.drawString("\u611f \u8c22 \u60a8 \u4f7f \u7528", screenWidth / 2,
                        screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                g.drawString("\u661f \u5149 \u6e38 \u620f \u5de5 \u4f5c \u5ba4", screenWidth / 2,
                        screenHeight / 2 + lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
            break;

        case 103:
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // The title uses frame 0 of the main set, part by part. Part 4 is drawn 10 pixels up,
            // beside part 1, when sound is on, and 10 pixels down, beside part 2, when it is off.
            int spriteY = screenHeight / 4;
            drawVectorSprite(g, mainSprites, screenWidth / 2, spriteY, 0, 0);
            spriteY = screenHeight * 2 / 3;
            drawVectorSprite(g, mainSprites, screenWidth / 2, spriteY - 10, 0, 1);
            drawVectorSprite(g, mainSprites, screenWidth / 2, spriteY + 10, 0, 2);
            drawVectorSprite(g, mainSprites, screenWidth / 2 - 25,
                    spriteY + 10 * (soundOn ? -1 : 1), 0, 4);
            drawVectorSprite(g, mainSprites, 18, screenHeight - 10, 0, 3);
            break;
        }

        default:
            break;
        }
        // The progress overlay hides everything beneath it. At 50 percent with a 48-pixel box, the
        // bar is 24 high and starts 24 pixels below the box top.
        if (progress > 0 && showProgress) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16714056);
            int barH = progress * progressBox[5] / 100;
            int barY = progressBox[3] + progressBox[5] - barH;
            g.fillRect(progressBox[2], barY, progressBox[4], barH);
            drawVectorSprite(g, progressSprites, progressBox[0], progressBox[1], frameCounter, -1);
            drawShadowText(progress + "%", progressBox[0], progressBox[1], g, 16777215, 0,
                    Graphics.TOP | Graphics.HCENTER);
        } else if (messageLines != null) {
            // The message panel is centred horizontally at `panelY`, as set by `runDialog`.
            int panelX = (screenWidth - panelWidth) / 2;
            short panelTop = panelY;
            int panelBottom = panelTop + panelHeight;
            drawDialog(g, panelX, panelTop, panelWidth, panelHeight, messageLines, cursor[1],
                    iconSprite);
            g.setClip(panelX, panelTop, panelWidth, panelHeight);
            if (choices != null) {
                // Choices start after the message lines and are clipped to the panel. Disabled
                // ones are greyed, and the selected one is highlighted with arrows on both sides.
                int choiceY = panelTop + (messageLines.length * lineHeight + 2);
                int centerX = panelX + panelWidth / 2;
                for (int choice = 0; choice < choices.length && choiceY < panelBottom;
                        choiceY += lineHeight, choice++) {
                    int halfWidth = font.stringWidth(choices[choice]) / 2;
                    int color = 16777215;
                    if (choiceEnabled != null && !choiceEnabled[choice]) {
                        color = 12698049;
                    }
                    drawShadowText(choices[choice], centerX - halfWidth, choiceY, g,
                            choice == selectedChoice ? 3866367 : color, 0,
                            Graphics.TOP | Graphics.LEFT);
                    if (choice == selectedChoice) {
                        drawVectorSprite(g, arrowSprites, centerX - halfWidth - 2,
                                choiceY + lineHeight / 2, 2, 0);
                        drawVectorSprite(g, arrowSprites, centerX + halfWidth + 2,
                                choiceY + lineHeight / 2, 2, 1);
                    }
                }

            }
            int labelY = panelBottom - 2;
            g.setClip(0, 0, screenWidth, screenHeight);
            String labels[] = splitLines(strings[5]);
            // With no buttons, a blinking "continue" arrow is shown for two of every three 3-tick
            // steps.
            if ((dialogFlags & 7) == 0 && frameCounter / 3 % 3 != 0) {
                drawVectorSprite(g, arrowSprites, screenWidth - 1, panelBottom + 2, 1, 3);
            }
            if ((dialogFlags & 4) == 4) {
                drawLabel(screenWidth - 8, labelY, g, labels[3], true);
            }
            if ((dialogFlags & 2) == 2) {
                drawLabel(screenWidth - 8, labelY, g, labels[1], true);
            }
            if ((dialogFlags & 1) == 1) {
                drawLabel(8, labelY, g, labels[0], false);
            }
        }
        // On the play screen the soft-key icons and any open menu are drawn over the game when no
        // round is running or a menu is open.
        if (screenState == 101 && (!state.isOngoing() || menuItems != null)) {
            drawMenuFrame(g);
        }
        // The wipe draws black bands every 10 pixels, each `transitionPos` wide. Direction 1 runs
        // top-down, 3 bottom-up, 0 from the left, and 2 (the default branch) from the right. With
        // `transitionPos` 4 on a 128-wide screen, bands cover x 0-3, 10-13, ..., 120-123.
        if (transition >= 0) {
            boolean more = true;
            for (int offset = 0; more; offset += 10) {
                int bandY;
                int bandX;
                short bandW;
                short bandH;
                switch (transition) {
                case 1:
                case 3:
                    if (offset + 10 >= screenHeight) {
                        more = false;
                    }
                    bandY = transition != 1 ? (screenHeight - offset) - transitionPos : offset;
                    bandX = 0;
                    bandW = screenWidth;
                    bandH = transitionPos;
                    break;

                default:
                    if (offset + 10 >= screenWidth) {
                        more = false;
                    }
                    bandX = transition != 0 ? (screenWidth - offset) - transitionPos : offset;
                    bandY = 0;
                    bandW = transitionPos;
                    bandH = screenHeight;
                    break;
                }
                g.setColor(0);
                g.fillRect(bandX, bandY, bandW, bandH);
            }

        }
    }

    public final void playMusic(int track) {
        // Sound off or a track outside 0-9 stops playback rather than doing nothing.
        if (!soundOn || track < 0 || track >= 10) {
            stopMusic();
            return;
        }
        // A player is created only when the track changes. If creation fails, `music` stays null,
        // so the next call tries again.
        if (music == null || musicId != track) {
            try {
                if (music != null) {
                    music.stop();
                    music.close();
                    music = null;
                }
                music = Manager.createPlayer(
                        getClass().getResourceAsStream("/s" + track + ".mid"),
                        "audio/midi");
            } catch (Exception exception) {
            }
            musicId = track;
        }
        if (music == null) {
            return;
        }
        // Only a prefetched or unrealized player is started; a started player is left alone.
        if (music.getState() == Player.PREFETCHED || music.getState() == Player.UNREALIZED) {
            try {
                music.start();
            } catch (MediaException exception) {
            }
        }
    }

    public final void showEnding() {
        // The level's image references are released before the ending picture set is loaded;
        // switching to screen 102 lets the main loop run the ending countdown.
        releaseLevel(state);
        loadSprites(3, mainSprites, true);
        screenState = 102;
    }

    final boolean loadLevel(int levelId, GameState game, boolean loadNow) {
        releaseLevel(game);
        // An invalid level id returns false before anything is read, after the old level has been
        // released.
        if (resourceIndex[5] == null
                || levelId < 0
                || levelId >= resourceIndex[5].length) {
            return false;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(resourceData));
        try {
            try {
                // Record layout: caption, image ids, first dialog lines and script, 12 tile bytes,
                // 5 mask ints without a count, edge pairs, two animation id lists, further
                // dialog/script pairs, then the cell grid.
                in.skip(resourceIndex[5][levelId]);
                game.caption = in.readUTF();
                game.imageIds = (short[]) readArray(in, 0, 2);
                String dialog[] = (String[]) readArray(in, 0, 0);
                int script[] = (int[]) readArray(in, 0, 1);
                game.tiles = new byte[12];
                in.read(game.tiles);
                // An explicit length means five ints are read with no count prefix.
                game.masks = (int[]) readArray(in, 5, 1);
                short edgeCount;
                if ((edgeCount = in.readShort()) > 0) {
                    // Edges come in pairs, so `edgeCount` 3 reads six shorts.
                    game.edgeMasks = (short[]) readArray(in, edgeCount * 2, 2);
                }
                for (int i = 0; i < 2; i++) {
                    short idCount = in.readShort();
                    game.animIds[i] = new byte[idCount];
                    in.read(game.animIds[i]);
                }
                short pairCount = in.readShort();
                // Slot 0 holds the lines and table read near the start; the remaining pairCount
                // pairs follow.
                game.dialogs = new String[pairCount + 1][];
                game.scripts = new int[pairCount + 1][];
                game.dialogs[0] = dialog;
                game.scripts[0] = script;
                for (int i = 0; i < pairCount; i++) {
                    game.dialogs[i + 1] = (String[]) readArray(in, 0, 0);
                    game.scripts[i + 1] = (int[]) readArray(in, 0, 1);
                }
                byte columns = in.readByte();
                byte rows = in.readByte();
                game.cells = new int[rows][];
                for (int row = 0; row < rows; row++) {
                    game.cells[row] = (int[]) readArray(in, columns, 1);
                }
                // Grid extents are built from tile step values. With 10 columns, 8 rows,
                // `tiles[6]` 16 and `tiles[9]` 8, `mapView[8]` is 160 + 64 = 224.
                game.mapView[8] = (short) (columns * game.tiles[6] + rows * game.tiles[9]);
                game.mapView[9] = (short) (rows * game.tiles[8] + columns * game.tiles[7]);
                game.mapView[10] = columns;
                game.mapView[11] = rows;
            } catch (Exception exception) {
            }
            in.close();
            updateImageRefs(game.imageIds, loadNow ? 3 : 1);
        } catch (Exception exception) {
        }
        return true;
    }

    final boolean loadSprites(int setId, Vector sprites, boolean loadNow) {
        // The previous set in this vector is released first, so reusing a vector does not leak
        // references.
        releaseSprites(sprites);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(resourceData));
        short imageIds[] = null;
        try {
            try {
                // The set's offset comes from table 4; the record holds the image id list followed
                // by the frame table, each with a count prefix.
                in.skip(resourceIndex[4][setId]);
                imageIds = (short[]) readArray(in, 0, 2);
                int frames[] = (int[]) readArray(in, 0, 1);
                sprites.addElement(imageIds);
                sprites.addElement(frames);
            } catch (Exception exception) {
            }
            in.close();
            // loadNow true adds references and loads images now; false only counts them.
            updateImageRefs(imageIds, loadNow ? 3 : 1);
        } catch (Exception exception) {
        }
        return true;
    }

    // bit 0: add (else remove) references, bit 1: load missing and drop unused images
    private void updateImageRefs(short imageIds[], int mode) {
        if (imageIds != null) {
            for (int i = 0; i < imageIds.length; i++) {
                short id;
                // Ids outside the image table are ignored.
                if ((id = imageIds[i]) < 0 || id >= images.length) {
                    continue;
                }
                if ((mode & 1) != 0) {
                    imageRefs[id]++;
                } else {
                    imageRefs[id]--;
                }
            }

        }
        // With bit 1 set, images whose count is 0 or less are dropped and the ones still needed
        // are loaded, with the overlay shown when `screenState` is 1 or more.
        if ((mode & 2) != 0) {
            int missing = 0;
            for (int i = 0; i < imageRefs.length; i++) {
                if (imageRefs[i] <= 0) {
                    images[i] = null;
                } else if (images[i] == null) {
                    missing++;
                }
            }
            if (missing > 0) {
                if (screenState >= 1) {
                    progress = 10;
                    refreshScreen();
                }
                int loaded = 0;
                try {
                    for (int i = 0; i < imageRefs.length; i++) {
                        if (imageRefs[i] > 0
                                && images[i] == null) {
                            images[i] = Image
                                    .createImage("/" + i + ".png");
                            loaded++;
                            if (screenState >= 1) {
                                // With four images missing, progress reads 32, 55, 77 and 100
                                // after each load, since 10 + 90 * loaded / missing.
                                progress = (byte) (10 + 90 * loaded / missing);
                                refreshScreen();
                            }
                        }
                    }
                    // Setting -1 hides the overlay. If `createImage` throws, the loop ends and the
                    // later images stay unloaded.
                    if (progress >= 0) {
                        progress = -1;
                    }
                } catch (Exception exception) {
                }
            }
        }
    }

    public final void run() {
        screenState = 0;
        loadSprites(1, mainSprites, true);
        // The splash runs roughly 500 ms per tick from 10 down; a key press can cut the count
        // through `keyPressed`. When it reaches 0 the title set replaces the splash set.
        frameCounter = 10;
        while (frameCounter >= 0) {
            frameCounter--;
            if (frameCounter <= 0) {
                loadSprites(0, mainSprites, true);
                screenState = 103;
                resetInput();
                continue;
            }
            sleepMillis(500);
            refreshScreen();
        }

        boolean onTitle = true;
        soundOn = true;
        while (onTitle) {
            // Select keys leave the title; up/down keys toggle sound. Input is reset every 50 ms
            // tick, so each press acts once.
            switch (pollKey()) {
            case -6:
            case -5:
            case KEY_NUM5:
                onTitle = false;
                break;

            case -2:
            case -1:
            case KEY_NUM2:
            case KEY_NUM8:
                soundOn = !soundOn;
                break;
            default:
                break;
            }
            if (onTitle) {
                resetInput();
                refreshScreen();
                sleepMillis(50);
            } else {
                // Screen 1 is shown while the arrow set used for panels and menus is loaded.
                screenState = 1;
                releaseSprites(mainSprites);
                loadSprites(2, arrowSprites, true);
                refreshScreen();
                sleepMillis(500);
            }
        }

        // Help text is wrapped once to the screen width minus 16, and the source string is dropped
        // to free memory.
        helpLines = wrapText(strings[3], screenWidth - 16);
        strings[3] = null;
        // The level count passed in is the length of table 5, or 0 when the file has no level
        // table.
        state = new GameState(this, resourceIndex[5] == null ? 0
                : resourceIndex[5].length);
        screenState = 101;
        state.startBattle(26, 0, 0, 0, false, true);
        refreshScreen();
        try {
            long tickStart = System.currentTimeMillis();
            while (!quit) {
                if (hidden) {
                    sleepMillis(50);
                } else {
                    switch (screenState) {
                    case 101:
                    {
                        int key = pollKey();
                        // A true result from the game restarts it from the same starting call used
                        // above.
                        if (state.handleKey(key)) {
                            state.restartFlag = false;
                            state.startBattle(26, 0, 0, 0, false, true);
                            break;
                        }
                        // The command menu opens only when the stage is below 26 and no round is
                        // running. It lists the lines of `strings[1]`, right-aligned at the top,
                        // and can be cancelled (index -1).
                        if (state.stage < 26 && key != 0 && !state.isOngoing()) {
                            switch (key) {
                            case -9:
                            case -6:
                                state.handleCommand(runMenu(splitLines(strings[1]), 0, 1, -1,
                                        true, false));
                                resetInput();
                                break;
                            default:
                                break;
                            }
                        }
                        break;
                    }

                    case 102:
                        // The ending counts eight 500 ms ticks, but only once the set has both
                        // elements; any key ends it early and the application exits.
                        loadSprites(3, mainSprites, true);
                        frameCounter = 8;
                        while (frameCounter > 0) {
                            if (mainSprites.size() >= 2) {
                                frameCounter--;
                            }
                            sleepMillis(500);
                            refreshScreen();
                            if (pollKey() != 0) {
                                frameCounter = 0;
                            }
                        }

                        quit = true;
                        stopMusic();
                        CatMID.exit();
                        break;

                    default:
                        break;
                    }
                }
                // keep a frame time of at least 50 ms
                long now;
                if ((now = System.currentTimeMillis()) - tickStart < 50L) {
                    Thread.sleep(50L - (now - tickStart));
                }
                tickStart = System.currentTimeMillis();
                // `frameCounter` advances once per main-loop frame and drives animation on the
                // play screen.
                frameCounter++;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    final void startTransition(int step) {
        // The wipe direction is picked at random from 0-3.
        transition = (byte) state.nextRandom(4);
        // A positive step shrinks the bands from 9 until negative, e.g. step 3 draws at 9, 6, 3,
        // 0, and then ends the wipe. A negative step grows them from 1 past 10 and leaves
        // `transition` set, so the screen stays covered. A step of 0 never ends either loop.
        if (step > 0) {
            transitionPos = 9;
            do {
                if (transitionPos < 0) {
                    break;
                }
                refreshScreen();
                sleepMillis(10);
                transitionPos -= step;
            } while (true);
            transition = -1;
        } else {
            transitionPos = 1;
            do {
                if (transitionPos > 10) {
                    break;
                }
                refreshScreen();
                sleepMillis(10);
                transitionPos -= step;
            } while (true);
        }
    }

    // flags: 1 = left/right keys, 2 = up/down keys, 4 = wrap around
    private static int navigateCursor(int index, int count, int key, int flags) {
        // Down/right advance; up/left go back; without wrap the index stops at 0 or count-1.
        if ((key == -2 || key == KEY_NUM8) && (flags & 2) != 0
                || (key == -4 || key == KEY_NUM6) && (flags & 1) != 0) {
            if (index + 1 < count) {
                index++;
            } else if ((flags & 4) != 0) {
                index = 0;
            }
        }
        if ((key == -1 || key == KEY_NUM2) && (flags & 2) != 0
                || (key == -3 || key == KEY_NUM4) && (flags & 1) != 0) {
            if (index > 0) {
                index--;
            } else if ((flags & 4) != 0) {
                index = count - 1;
            }
        }
        return index;
    }

    private void runScrollList(int count, byte returnState) {
        // Positions run from 0 to count - 1 without wrap, and the screen is redrawn only after a
        // key.
        scrollLimit = (short) count;
        cursor[1] = 0;
        int running = 1;
        frameCounter = 0;
        refreshScreen();
        while (running != 0) {
            int key;
            if ((key = pollKey()) != 0) {
                cursor[1] = navigateCursor(
                        cursor[1], count, key, 2);
                switch (key) {
                // Cancel keys and select close the list and restore the screen state given by the
                // caller.
                case -8:
                case -7:
                case -5:
                    running = 0;
                    screenState = returnState;
                    resetInput();
                    break;
                default:
                    break;
                }
                refreshScreen();
            }
            frameCounter++;
            sleepMillis(50);
        }
    }

    final int askChoice(String text, String options[], boolean enabled[]) {
        // The enabled flags only change the colour `paint` uses; navigation and the returned index
        // do not check them.
        choiceEnabled = enabled;
        int result;
        // Anything other than select (result 1 in the low byte) returns -1; otherwise the chosen
        // option is taken from bits 8 and up.
        if (((result = runDialog(text, 11, 0, options, null, false)) & 0xff) != 1) {
            return -1;
        }
        return result >> 8;
    }

    /**
     * Blocking message dialog; flags bits 0..2 choose buttons, bit 3 forces a redraw on close.
     * With drawOnly true it only draws once and returns 0 at once.
     */
    private int runDialog(String text, int flags, int timeout, String options[], int icon[],
            boolean drawOnly) {
        // `state.redraw` is held false while the dialog is up and set true again on exit.
        state.redraw = false;
        panelWidth = (short) (screenWidth - 8);
        iconSprite = icon;
        int textWidth = panelWidth - 8;
        int minHeight = lineHeight * 2;
        dialogFlags = (byte) flags;
        messageLines = wrapText(text, textWidth);
        // The panel is at least two lines high; buttons add a line plus 8 pixels, and each option
        // after the first adds a line.
        panelHeight = (short) Math.max(messageLines.length * lineHeight, minHeight);
        if ((dialogFlags & 7) != 0) {
            panelHeight += lineHeight + 8;
        }
        if (options != null) {
            choices = options;
            panelHeight += (options.length - 1) * lineHeight;
        }
        // Panels taller than the screen minus 24 are cut to that height and scroll. With a
        // 128-pixel screen, 16-pixel lines, 8 text lines and buttons, 152 - 128 + 24 = 48 gives 3
        // steps, plus 2 for the buttons = 5, and the panel is 104 high.
        if (panelHeight > screenHeight - 24) {
            scrollLimit = (panelHeight - screenHeight + 24) / lineHeight;
            panelHeight = (short) (screenHeight - 24);
            if ((dialogFlags & 7) != 0) {
                scrollLimit += 2;
            }
        } else {
            scrollLimit = 0;
        }
        int result = 0;
        cursor[1] = 0;
        selectedChoice = 0;
        panelY = screenHeight;
        // The panel sits 4 pixels above the bottom edge: 128 - 104 - 4 gives `panelY` 20.
        panelY = (short) (screenHeight - panelHeight - 4);
        int ticks = 0;
        refreshScreen();
        resetInput();
        while (result == 0 && !drawOnly) {
            int key;
            if ((key = pollKey()) != 0) {
                if (options != null) {
                    selectedChoice = (byte) navigateCursor(selectedChoice, options.length, key, 6);
                    // With options, moving the selection also scrolls down one line when more
                    // options remain from it than scroll steps are left.
                    if (scrollLimit > 0 && options.length - selectedChoice > scrollLimit - cursor[1]) {
                        cursor[1]++;
                    }
                } else if (scrollLimit > 0) {
                    cursor[1] = navigateCursor(cursor[1], scrollLimit, key, 2);
                }
                switch (key) {
                // Without buttons, either key closes with 4. Cancel returns 2 when bit 1 is set,
                // before bit 2 is checked; select returns 1 for bit 0, but bit 2 overrides it with
                // 4.
                case -8:
                case -7:
                    if ((dialogFlags & 7) == 0) {
                        result = 4;
                    }
                    if ((dialogFlags & 2) == 2) {
                        result = 2;
                        break;
                    }
                    if ((dialogFlags & 4) == 4) {
                        result = 4;
                    }
                    break;
                case -6:
                case -5:
                case KEY_NUM5:
                    if ((dialogFlags & 7) == 0) {
                        result = 4;
                    }
                    if ((dialogFlags & 1) == 1) {
                        result = 1;
                    }
                    if ((dialogFlags & 4) == 4) {
                        result = 4;
                    }
                    break;
                default:
                    break;
                }
                resetInput();
            }
            refreshScreen();
            sleepMillis(50);
            ticks++;
            frameCounter++;
            // a timed dialog closes by itself
            if (timeout > 0 && ticks > timeout && ((dialogFlags & 4) == 4 || dialogFlags == 0)) {
                result = 1;
            }
        }
        // A draw-only call skips `finishSelection`, so its text stays on screen until a later
        // dialog clears it.
        if (!drawOnly) {
            result = finishSelection(result, flags);
        }
        state.redraw = true;
        state.statusText = "";
        return result;
    }

    protected final void showNotify() {
        hidden = false;
    }

    final void showMessage(String text, int icon[]) {
        runDialog(text, 8, 0, null, icon, true);
    }

    final void sleepMillis(int millis) {
        // An interrupted sleep just returns early.
        try {
            Thread.sleep(millis);
        } catch (Exception exception) {
        }
    }

    /**
     * Greedy per-character wrap to maxWidth pixels; newlines always break and a trailing empty line
     * is dropped.
     */
    final String[] wrapText(String text, int maxWidth) {
        Vector lineList = new Vector();
        int length = text.length();
        String line = "";
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            // Each newline ends a line, so "a\n\nb" yields "a", "" and "b".
            if (ch == '\n') {
                lineList.addElement(line);
                line = "";
                continue;
            }
            String candidate = line + ch;
            // A character that would overflow the width starts a new line.
            if (font.stringWidth(candidate) > maxWidth) {
                lineList.addElement(line);
                line = "" + ch;
            } else {
                line = candidate;
            }
        }

        if (line.length() > 0) {
            lineList.addElement(line);
        }
        String lines[] = new String[lineList.size()];
        for (int i = 0; i < lineList.size(); i++) {
            lines[i] = (String) lineList.elementAt(i);
        }

        lineList.removeAllElements();
        return lines;
    }

    static String[] splitLines(String text) {
        Vector lineList = new Vector();
        int newline;
        // Splitting stops at a newline in position 0. "a\nb" gives ["a","b"], while "a\n\nb" gives
        // ["a","\nb"] because the rest begins with a newline.
        for (; (newline = text.indexOf('\n')) > 0; text = text.substring(newline + 1)) {
            lineList.addElement(text.substring(0, newline));
        }

        lineList.addElement(text);
        String lines[] = new String[lineList.size()];
        for (int i = 0; i < lineList.size(); i++) {
            lines[i] = (String) lineList.elementAt(i);
        }

        lineList.removeAllElements();
        return lines;
    }

    public final void stopMusic() {
        if (music == null) {
            return;
        }
        // If `stop` throws, `close` is skipped and the player reference is kept.
        try {
            music.stop();
            music.close();
            music = null;
        } catch (MediaException exception) {
            return;
        }
    }

    final void refreshScreen() {
        // The flag tells the game state to redraw fully.
        if (state != null) {
            state.redraw = true;
        }
        // `serviceRepaints` waits for `paint` to finish, so the blocking loops show each frame
        // before they sleep.
        repaint();
        serviceRepaints();
    }

    protected static void writeArray(DataOutputStream out,
            Object array, int type) throws Exception {
        // Null writes a zero count, which `readArray` reads back as null; an empty array does the
        // same.
        if (array == null) {
            out.writeShort(0);
            return;
        }
        // Each array gets a short count followed by its elements, in the same type codes
        // `readArray` uses.
        switch (type) {
        case 0:
            String texts[] = (String[]) array;
            out.writeShort(texts.length);
            for (int i = 0; i < texts.length; i++) {
                out.writeUTF(texts[i]);
            }

            break;

        case 1:
            int ints[] = (int[]) array;
            out.writeShort(ints.length);
            for (int i = 0; i < ints.length; i++) {
                out.writeInt(ints[i]);
            }

            break;

        case 2:
            short shorts[] = (short[]) array;
            out.writeShort(shorts.length);
            for (int i = 0; i < shorts.length; i++) {
                out.writeShort(shorts[i]);
            }

            break;

        case 3:
            byte bytes[] = (byte[]) array;
            out.writeShort(bytes.length);
            out.write(bytes);
            break;

        case 4:
            boolean flags[] = (boolean[]) array;
            out.writeShort(flags.length);
            for (int i = 0; i < flags.length; i++) {
                out.writeBoolean(flags[i]);
            }

            break;

        case 5:
            long longs[] = (long[]) array;
            out.writeShort(longs.length);
            for (int i = 0; i < longs.length; i++) {
                out.writeLong(longs[i]);
            }

            break;
        }
    }

}
