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
 * Full-screen MIDP canvas that owns the packed resource table, image cache, menus, dialogs, key
 * repeat and the game thread; the constructor parses the resource file and then starts run() on
 * its own thread.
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
    static short screenHeight = 128;
    static short screenWidth = 128;
    protected Image[] images;
    protected Font font;
    public byte[] margins;
    public GameState state;
    private int iconFrame;
    private int[] iconSprite;
    private byte[] keyMap;
    private short[] progressBox;
    public CatMID midlet;
    public int[] spriteData;
    private byte transition;
    protected int[][] compositeFrames;
    protected int[] frameIndex;
    private byte[] imageRefs;
    private short panelHeight;
    private byte selectedChoice;
    private byte dialogFlags;
    private short panelWidth;
    private short panelY;
    private int heldKey;
    protected byte lineHeight;
    public byte progress;
    private int scrollLimit;
    private byte visibleRows;
    private int menuX;
    private int menuY;
    protected int[][][] animations;
    protected int[] animIds;
    public int[] cursor;
    private byte transitionPos;
    private byte repeatTimer;
    private byte pressDelay;
    private byte[] resourceData;
    public int[][] resourceIndex;
    private byte screenState;
    private int keyReleaseFlag;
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
    public Vector mainSprites;
    private Vector progressSprites;
    public Vector arrowSprites;
    protected Vector listSprites;

    public PetCanvas(CatMID midlet1) {
        showProgress = true;
        keyMap = null;
        heldKey = 0;
        repeatTimer = 0;
        pressDelay = 0;
        keyReleaseFlag = 0;
        frameCounter = 9;
        cursor = new int[] { 0, 0 };
        font = Font.getFont(0, 0, 0);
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
            midlet = midlet1;
            InputStream inputstream = getClass().getResourceAsStream(resourcePath);
            DataInputStream datainputstream;
            int i1;
            // header: top byte = table count, bit 23 = extra settings follow, low 23 bits = data size
            boolean flag = (((i1 = (datainputstream = new DataInputStream(inputstream)).readInt()) >> 23) & 1) != 0;
            resourceIndex = new int[i1 >> 24][];
            byte[] abyte0;
            // The buffer is the whole resource including the 4 header bytes, so offsets stored in
            // resourceIndex are measured from the start of the file.
            int k1 = (abyte0 = resourceData = new byte[i1 &= 8388607]).length;
            // The read starts at offset 4 so the header slot stays empty but positions still line
            // up with the file; readFully reads until the buffer is full.
            datainputstream.readFully(abyte0, 4, k1 - 4);
            datainputstream.close();
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
                    resourceData);
            DataInputStream datainputstream1;
            (datainputstream1 = new DataInputStream(bytearrayinputstream))
                    .skip(4L);
            for (int k = 0; k < resourceIndex.length; k++) {
                resourceIndex[k] = (int[]) (int[]) readArray(datainputstream1,
                        0, (byte) 1);
            }

            // Table 3 only sizes the image cache; every image slot starts with one reference.
            images = new Image[resourceIndex[3].length];
            imageRefs = new byte[images.length];
            for (int i2 = 0; i2 < imageRefs.length; i2++) {
                imageRefs[i2] = 1;
            }

            // This string is read only to advance the stream past it.
            datainputstream1.readUTF();
            strings = (String[]) (String[]) readArray(datainputstream1, 0,
                    (byte) 0);
            frameIndex = (int[]) (int[]) readArray(datainputstream1, 0,
                    (byte) 1);
            // Each sprite uses two ints, so the stored count is doubled before the fixed-length
            // read.
            spriteData = new int[datainputstream1.readShort() << 1];
            spriteData = (int[]) (int[]) readArray(datainputstream1,
                    spriteData.length, (byte) 1);
            short word0;
            compositeFrames = new int[word0 = datainputstream1.readShort()][];
            for (int i3 = 0; i3 < word0; i3++) {
                compositeFrames[i3] = (int[]) (int[]) readArray(
                        datainputstream1, 0, (byte) 1);
            }

            int j2;
            // The animation count is stored as an unsigned byte, so negative values are lifted
            // into 128..255.
            if ((j2 = datainputstream1.readByte()) < 0) {
                j2 += 256;
            }
            animIds = new int[j2];
            animations = new int[j2][][];
            for (int i4 = 0; i4 < j2; i4++) {
                animIds[i4] = datainputstream1.readInt();
                // A frame count read as a signed byte is negative above 127, which would make the
                // array allocation throw.
                short word1 = (short) datainputstream1
                        .readByte();
                animations[i4] = new int[word1][];
                for (int j5 = 0; j5 < word1; j5++) {
                    animations[i4][j5] = (int[]) (int[]) readArray(
                            datainputstream1, 0, (byte) 1);
                }

            }

            if (flag) {
                datainputstream1.readByte();
                screenWidth = datainputstream1.readShort();
                screenHeight = datainputstream1.readShort();
                byte byte0;
                if ((byte0 = datainputstream1.readByte()) > 0) {
                    // Remap entries are byte pairs (from, to), hence twice the stored pair count.
                    keyMap = (byte[]) (byte[]) readArray(
                            datainputstream1, byte0 << 1, (byte) 3);
                }
            }
            datainputstream1.close();
            datainputstream1.close();
            // The real canvas size always overrides any width and height read from the settings
            // block.
            screenWidth = (short) getWidth();
            screenHeight = (short) getHeight();
            loadSprites(4, progressSprites, true);
            short aword[];
            (aword = new short[4])[0] = 0;
            aword[1] = 0;
            aword[2] = 0;
            aword[3] = 0;
            progressBox[0] = (short) (screenWidth >> 1);
            progressBox[1] = (short) (screenHeight >> 1);
            computeVectorBounds(progressBox[0], progressBox[1],
                    progressSprites, 0, aword);
            progressBox[2] = aword[0];
            progressBox[3] = aword[1];
            // progressBox holds centre x, y, then left, top, width and height of the progress
            // sprite; paint fills this box bottom-up by percentage.
            progressBox[4] = (short) (aword[2] - aword[0]);
            progressBox[5] = (short) (aword[3] - aword[1]);
            (thread = new Thread(this)).start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void showAddFriendForm() {
        refreshScreen();
        AddFriendForm addfriendform = new AddFriendForm(this);
        Display.getDisplay(midlet).setCurrent(addfriendform);
    }

    final void showDialog(String s, int ai[], String s1, int i1, boolean flag) {
        iconFramed = flag;
        iconFrame = i1;
        title = s1;
        runDialog(s, 8, 0, null, ai, false);
    }

    final boolean confirm(String s) {
        if (runDialog(s, 11, 0, null, null,
                false) == 1) {
            return true;
        }
        return false;
    }

    protected final void resetInput() {
        keyReleaseFlag = 0;
        heldKey = 0;
        repeatTimer = 0;
        pressDelay = 0;
    }

    /**
     * Clears dialog state and returns the result code; when choices were shown the chosen index is
     * packed into bits 8 and up, which askChoice reads back.
     */
    public final int finishSelection(int previousScreen, int flags) {
        resetInput();
        iconSprite = null;
        title = null;
        if (choices != null) {
            previousScreen |= selectedChoice << 8;
        }
        messageLines = null;
        choices = null;
        if ((flags & 8) != 0) {
            refreshScreen();
        }
        return previousScreen;
    }

    public final void showTrackingNumberForm(boolean flag) {
        refreshScreen();
        TrackingNumberForm trackingnumberform = new TrackingNumberForm(this,
                flag);
        Display.getDisplay(midlet).setCurrent(trackingnumberform);
    }

    public final void showHelp() {
        byte byte0 = screenState;
        screenState = 3;
        // Number of scroll positions: the help lines plus five spare rows, less the rows that fit;
        // never negative.
        int i1 = helpLines.length + 5 - screenHeight / lineHeight;
        if (i1 < 0) {
            i1 = 0;
        }
        runScrollList(i1, byte0);
    }

    static void drawShadowText(String s, int i1, int j1, Graphics g1, int k1,
            int l1, int i2) {
        // 1414250 acts as a "no shadow" colour: the offset copy is skipped.
        if (l1 != 1414250) {
            g1.setColor(l1);
            g1.drawString(s, i1 + 1, j1 + 1, i2);
        }
        g1.setColor(k1);
        g1.drawString(s, i1, j1, i2);
    }

    /**
     * Draws a bordered frame from arrowSprites frame set j2: four corners, then edge pieces tiled
     * every l2 pixels across and i3 pixels down; style 4 uses tighter steps and a 3-pixel right
     * offset.
     */
    protected final void drawPanel(Graphics g1, int i1, int j1, int k1, int l1,
            int i2, int j2) {
        int k2 = 4;
        int l2 = 10;
        int i3 = 8;
        if (j2 == 4) {
            k2 = 3;
            l2 = 11;
            i3 = 11;
        }
        g1.setClip(0, 0, screenWidth, screenHeight);
        // The same 1414250 value here means "no fill", leaving the background visible.
        if (i2 != 1414250) {
            g1.setColor(i2);
            g1.fillRect(i1, j1, k1, l1);
        }
        drawVectorSprite(g1, arrowSprites, i1, j1, j2, 0);
        drawVectorSprite(g1, arrowSprites, i1 + k1, j1, j2, 1);
        drawVectorSprite(g1, arrowSprites, i1 + k1, j1 + l1, j2, 2);
        drawVectorSprite(g1, arrowSprites, i1, j1 + l1, j2, 3);
        int j3 = l2;
        do {
            if (j3 >= k1 - l2) {
                break;
            }
            drawVectorSprite(g1, arrowSprites, j3 + i1, j1, j2, 4);
            drawVectorSprite(g1, arrowSprites, j3 + i1, (j1 + l1) + 4, j2, 6);
            j3 += l2;
        } while (true);
        j3 = i3;
        do {
            if (j3 >= l1 - i3) {
                break;
            }
            drawVectorSprite(g1, arrowSprites, i1, j1 + j3, j2, 5);
            drawVectorSprite(g1, arrowSprites, (k1 + i1) + k2, j1 + j3, j2, 7);
            j3 += i3;
        } while (true);
    }

    /**
     * Frame index k1 wraps around the set; each part packs sprite id in bits 20-30 and x, y
     * offsets in two 10-bit fields biased by 512, so 512 means no offset. l1 >= 0 draws only that
     * one part.
     */
    final void drawSpriteSet(Graphics g1, int ai[], int i1, int j1, int k1,
            int l1, short aword[]) {
        k1 %= ai.length;
        int ai1[] = new int[] { ai[k1] };
        // a negative entry refers to a composite frame
        if (ai1[0] >> 31 != 0) {
            ai1 = (int[]) compositeFrames[ai1[0] & 2147483647];
        }
        for (int i2 = 0; i2 < ai1.length; i2++) {
            if (l1 < 0 || i2 == l1) {
                int k2 = (ai1[i2] >> 20) & 2047;
                int i3 = (ai1[i2] >> 10) & 1023;
                int j3 = ai1[i2] & 1023;
                drawSprite(g1, k2, (i1 + i3) - 512, (j1 + j3) - 512, aword, 0);
            }
        }

    }

    final void drawSprite(Graphics g1, int i1, int j1, int k1, short aword[],
            int l1) {
        // Each sprite owns two ints: the first holds image slot (top byte) and a 12-bit source x
        // and y biased by 2048; the second holds a type byte, width and height.
        int i2 = i1 << 1;
        Image image = images[(spriteData[i2] >> 24) & 255];
        int j2 = ((spriteData[i2] >> 12) & 4095) - 2048 + l1;
        int k2 = (spriteData[i2] & 4095) - 2048;
        int l2 = (spriteData[i2 + 1] >> 24) & 255;
        int i3 = (spriteData[i2 + 1] >> 12) & 4095;
        int j3 = spriteData[i2 + 1] & 4095;
        // An image not yet loaded or already released is silently skipped.
        if (image == null) {
            return;
        }
        // Sprites are drawn centred on the given point.
        int k3 = j1 - (i3 >> 1);
        int l3 = k1 - (j3 >> 1);
        int left = k3;
        int top = l3;
        int right = i3 + left;
        int bottom = j3 + top;
        // An optional clip box narrows the drawn area further; nothing is drawn if it leaves no
        // area.
        if (aword != null) {
            if (left < aword[0]) {
                left = aword[0];
            }
            if (top < aword[1]) {
                top = aword[1];
            }
            if (right > aword[2]) {
                right = aword[2];
            }
            if (bottom > aword[3]) {
                bottom = aword[3];
            }
        }
        if (right > left && bottom > top) {
            if (left < screenWidth && top < screenHeight && right > 0 && bottom > 0) {
                g1.setClip(left, top, right - left, bottom - top);
                // Only type 0 is drawn; other types only log.
                switch (l2) {
                case 0: // '\0'
                    // The whole sheet is drawn shifted so the clip exposes just this sprite's
                    // cell.
                    g1.drawImage(image, k3 - j2, l3 - k2, 20);
                    break;

                default:
                    System.out.println("Error Image");
                    break;
                }
                // Restores the full-screen clip that the rest of the drawing code assumes.
                g1.setClip(0, 0, screenWidth, screenHeight);
            }
        }
    }

    private void drawLabel(int i1, int j1, Graphics g1, String s, boolean flag) {
        int k1;
        int l1;
        k1 = font.stringWidth(s) + 8;
        l1 = lineHeight + 4;
        if (flag) {
            i1 -= k1;
        }
        drawShadowText(s, i1 + 4, j1 - l1 + 3, g1, 16037718, 1414250, 20);
    }

    private void drawMenuList(Graphics g1, String as[], int i1, int j1, int k1,
            int l1) {
        if (menuHidden) {
            return;
        }
        int ai[] = new int[as.length];
        // Panel width is the widest item plus 16 pixels of padding.
        int i2 = measureWidths(as, ai);
        i2 += 16;
        if (k1 <= 0) {
            k1 = as.length;
        }
        byte byte0 = this.lineHeight;
        int k2 = k1 * byte0;
        // Drops visible rows until the list fits between the vertical margins.
        do {
            if (k2 <= screenHeight - margins[1] * 2) {
                break;
            }
            k1--;
            k2 = k1 * byte0;
        } while (true);
        int l2;
        // Negative position values hug the left or top margin, positive the right or bottom, zero
        // centres.
        if (i1 == 0) {
            l2 = screenWidth - i2 >> 1;
        } else {
            l2 = i1 < 0 ? margins[0] : screenWidth - margins[0] - i2;
        }
        int i3;
        if (j1 == 0) {
            i3 = screenHeight - k2 >> 1;
        } else {
            i3 = j1 < 0 ? margins[1] : screenHeight - margins[1] - k2;
        }
        drawPanel(g1, l2, i3, i2, k2, 4934493, 4);
        // first visible row keeps the cursor on screen
        int j3;
        if ((j3 = cursor[0] - k1 + 1) < 0) {
            j3 = 0;
        }
        int k3 = i3 + 1;
        int l3 = l2 + i2 / 2;
        for (int j2 = 0; j2 < k1; j2++) {
            // The modulo keeps the index in range as the window scrolls.
            int i4 = (j2 + j3) % as.length;
            drawShadowText(as[i4], l3 - ai[i4] / 2, k3,
                    g1, i4 == cursor[0] ? 16711680 : 16777215, 2177598, 20);
            if (i4 == cursor[0]) {
                // The cursor arrows sit just outside the text and step 1..3 pixels with the
                // animation counter.
                int j4 = l1 / 2 % 3 + 1 + ai[i4] / 2;
                drawVectorSprite(g1, arrowSprites, l3 - j4, k3 + this.lineHeight / 2, 2, 0);
                drawVectorSprite(g1, arrowSprites, l3 + j4, k3 + this.lineHeight / 2, 2, 1);
            }
            k3 += this.lineHeight;
        }
    }

    private void drawDialog(Graphics g1, int i1, int j1, int k1, int l1,
            String as[], int i2, int ai[]) {
        drawPanel(g1, i1, j1, k1, l1, 4934493, 4);
        int j2 = margins[0] + 2;
        if (ai != null) {
            short aword[] = new short[4];
            aword[0] = 0;
            aword[1] = 0;
            aword[2] = 0;
            aword[3] = 0;
            // The icon bounds set the size of the optional frame drawn above the dialog's
            // top-right corner.
            computeSpriteBounds(0, 0, ai[0], aword, -1);
            int j4 = aword[2] - aword[0] + 4;
            int k4 = aword[3] - aword[1] + 8;
            int l4 = i1 + k1 - j4 / 2;
            int i5 = j1 - k4 / 2;
            if (iconFramed) {
                i5 -= 8;
                drawPanel(g1, l4 - j4 / 2 - 1, i5 - k4 / 2 - 1, j4, k4, 4934493, 4);
            }
            drawSpriteSet(g1, ai, l4, i5, iconFrame < 0 ? frameCounter : iconFrame, -1,
                    null);
        }
        if (title != null) {
            int j5 = font.stringWidth(title) + 4;
            byte byte0 = lineHeight;
            int k5 = i1;
            int l5 = j1 - byte0 * 3 / 2;
            drawPanel(g1, k5, l5, j5, byte0, 4934493, 0);
            g1.setColor(16777215);
            g1.drawString(title, k5 + 2, l5, 20);
        }
        g1.setClip(i1, j1, k1, l1);
        int k2 = j1 + 1;
        // Visible rows follow the panel height, with one row kept for button labels when any
        // button flag is set.
        int l2 = l1 / lineHeight;
        if (messageLines != null && (dialogFlags & 7) != 0) {
            l2--;
        }
        int i3;
        for (int j3 = 0; j3 < l2 && (i3 = j3 + i2) < as.length; j3++) {
            // lines starting with '#' are headings
            if (as[i3].length() > 0 && as[i3].charAt(0) == '#') {
                k2++;
                drawShadowText(as[i3].substring(1), i1 + j2 + 1, k2, g1,
                        127, 13619151, 20);
                k2++;
            } else {
                drawShadowText(as[i3], j2 + i1 + 1, k2, g1, 16777215, 2177598,
                        20);
            }
            k2 += lineHeight;
        }
        g1.setClip(0, 0, screenWidth, screenHeight);
        // cursor[1] is the scroll offset; arrows hint that more text is above or below.
        if (cursor[1] > 0) {
            drawVectorSprite(g1, arrowSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
        }
        if (cursor[1] + 1 < scrollLimit) {
            drawVectorSprite(g1, arrowSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
        }
    }

    private void drawMenuFrame(Graphics g1) {
        if (menuItems == null) {
            drawVectorSprite(g1, arrowSprites, 1, screenHeight - 1, 1, 0);
        } else {
            drawVectorSprite(g1, arrowSprites, 1, screenHeight - 1, 1, 1);
            if (menuCancelable) {
                drawVectorSprite(g1, arrowSprites, screenWidth - 1, screenHeight - 1, 1, 2);
            }
            drawMenuList(g1, menuItems, menuX, menuY, visibleRows, frameCounter);
        }
    }

    final void drawVectorSprite(Graphics g1, Vector vector, int i1, int j1,
            int k1, int l1) {
        if (vector.size() < 2) {
            return;
        } else {
            drawSpriteSet(g1, (int[]) (int[]) vector.elementAt(1), i1, j1,
                    k1, l1, null);
            return;
        }
    }

    /**
     * A '%' followed by a non-digit keeps that character and drops the '%'; a trailing '%' throws
     * StringIndexOutOfBoundsException.
     */
    static String formatString(String s, String as[]) {
        String s1 = "";
        for (int i1 = 0; i1 < s.length(); i1++) {
            char c1;
            if ((c1 = s.charAt(i1)) != '%') {
                s1 = s1 + c1;
            } else {
                i1++;
                char c2;
                // "%0".."%9" are replaced by the matching argument
                if ((c2 = s.charAt(i1)) >= '0' && c2 <= '9') {
                    int j1;
                    // An index beyond the argument array or a null argument expands to nothing.
                    if ((j1 = c2 - 48) < as.length && as[j1] != null) {
                        s1 = s1 + as[j1];
                    }
                } else {
                    s1 = s1 + c2;
                }
            }
        }
        return s1;
    }

    /**
     * Drops every level resource and the image references loadLevel added; the pending vectors
     * must be non-null.
     */
    final void releaseLevel(GameState gamestate) {
        gamestate.pendingSprites.removeAllElements();
        gamestate.pendingFrames.removeAllElements();
        updateImageRefs(gamestate.imageIds, 0);
        gamestate.imageIds = null;
        gamestate.caption = null;
        gamestate.tiles = null;
        gamestate.masks = null;
        gamestate.edgeMasks = null;
        gamestate.dialogs = null;
        gamestate.scripts = null;
        gamestate.cells = null;
    }

    /**
     * Element 0 of a sprite vector is its image id list, so releasing it removes those references.
     */
    // The battle code sets a screen mode and a selection, and accessState resets the soft keys;
    // paint reads none of them and FullCanvas shows no soft-key labels, so these do nothing.
    final void setMode(int i1) {
    }

    final void setSelection(int i1, int j1) {
    }

    final void setSoftKeys(int i1, int j1) {
    }

    final void releaseSprites(Vector vector) {
        if (vector.size() > 0) {
            updateImageRefs(((short[]) (short[]) vector.elementAt(0)), 0);
        }
        vector.removeAllElements();
    }

    final void computeSpriteBounds(int i1, int j1, int k1, short aword[], int l1) {
        short aword1[] = { 0, 0, 0, 0 };
        int ai[] = { k1 };
        int i2 = 0;
        // A set bit 31 marks a composite frame id, masked down to an index into compositeFrames.
        if (k1 >> 31 != 0) {
            ai = compositeFrames[k1 & 2147483647];
        }
        if (ai.length <= 0) {
            return;
        }
        for (int j2 = 0; j2 < ai.length; j2++) {
            if (l1 < 0 || j2 == l1) {
                int k2 = (ai[j2] >> 20) & 2047;
                int l2 = ((ai[j2] >> 10) & 1023) - 512;
                int i3 = (ai[j2] & 1023) - 512;
                // The first part sets the box; later parts only widen it, giving their union.
                if (i2 == 0) {
                    computeFrameBounds(i1 + l2, j1 + i3, k2, aword);
                    i2 = 1;
                } else {
                    computeFrameBounds(i1 + l2, j1 + i3, k2, aword1);
                    if (aword[0] > aword1[0]) {
                        aword[0] = aword1[0];
                    }
                    if (aword[1] > aword1[1]) {
                        aword[1] = aword1[1];
                    }
                    if (aword[2] < aword1[2]) {
                        aword[2] = aword1[2];
                    }
                    if (aword[3] < aword1[3]) {
                        aword[3] = aword1[3];
                    }
                }
            }
        }
    }

    private void computeFrameBounds(int i1, int j1, int k1, short aword[]) {
        int l1 = k1 << 1;
        int i2 = (spriteData[l1 + 1] >> 12) & 4095;
        int j2 = spriteData[l1 + 1] & 4095;
        aword[0] = (short) (i1 - (i2 >> 1));
        aword[1] = (short) (j1 - (j2 >> 1));
        aword[2] = (short) (aword[0] + i2);
        aword[3] = (short) (aword[1] + j2);
    }

    final void computeVectorBounds(int i1, int j1, Vector vector, int k1, short aword[]) {
        if (vector.size() < 2) {
            return;
        }
        int ai[] = (int[]) vector.elementAt(1);
        computeSpriteBounds(i1, j1, ai[k1 % ai.length], aword, -1);
    }

    /**
     * Called once per loop tick: returns the held key, or 0 when none, and turns a pending release
     * into a cooldown of 16 ticks.
     */
    protected final int pollKey() {
        int i1 = 0;
        if (pressDelay > 0) {
            pressDelay--;
        }
        // -1000 is reported while the repeat delay runs
        if (repeatTimer > 0) {
            repeatTimer--;
            i1 = -1000;
        } else if (heldKey != 0) {
            i1 = heldKey;
            // A fresh press (-1) is returned once, then waits 4 ticks before repeating.
            if (repeatTimer < 0) {
                repeatTimer = 4;
            }
        }
        if (keyReleaseFlag != 0) {
            keyReleaseFlag = 0;
            heldKey = 0;
            repeatTimer = 0;
            pressDelay = 16;
        }
        return i1;
    }

    final int measureWidths(String as[], int ai[]) {
        if (as == null) {
            return 0;
        }
        int j1 = font.stringWidth(as[0]);
        if (ai != null) {
            ai[0] = j1;
        }
        for (int i1 = 1; i1 < as.length; i1++) {
            int k1 = as[i1] == null ? 0 : font.stringWidth(as[i1]);
            if (ai != null) {
                ai[i1] = k1;
            }
            if (j1 < k1) {
                j1 = k1;
            }
        }

        return j1;
    }

    /**
     * Blocks until the menu is confirmed or cancelled and returns the chosen index, or -1 on
     * cancel; visibleRows caps visible rows at the item count.
     */
    final int runMenu(String as[], int i1, int j1, int k1, boolean flag, boolean flag1) {
        menuHidden = flag1;
        if (i1 > as.length) {
            i1 = as.length;
        }
        menuCancelable = flag;
        menuItems = as;
        cursor[0] = 0;
        frameCounter = 0;
        visibleRows = (byte) i1;
        menuX = j1;
        menuY = k1;
        resetInput();
        int l1 = 1;
        while (l1 != 0) {
            // Picks background music while the menu is open; playMusic does nothing if that track
            // is already loaded.
            if (state.action == 10) {
                playMusic(6);
            } else if (state.stage >= 0 && state.stage <= 10) {
                playMusic(5);
            }
            frameCounter++;
            int i2;
            if ((i2 = pollKey()) != 0) {
                // 7 means up, down, left and right all move the cursor, with wrap-around.
                cursor[0] = navigateCursor(cursor[0], menuItems.length, i2, 7);
                switch (i2) {
                case -8:
                case -7:
                    if (!menuCancelable) {
                        break;
                    }
                    l1 = 0;
                    cursor[0] = -1;
                    break;
                case -6:
                case -5:
                case 53:
                    l1 = 0;
                    break;
                default:
                    break;
                }
                resetInput();
            }
            if (l1 != 0) {
                refreshScreen();
                sleepMillis(200);
            }
        }
        resetInput();
        menuItems = null;
        // State 100 skips the final redraw.
        if (screenState != 100) {
            refreshScreen();
        }
        return cursor[0];
    }

    public final void showNameInputForm() {
        refreshScreen();
        NameInputForm nameinputform = new NameInputForm(this);
        Display.getDisplay(midlet).setCurrent(nameinputform);
    }

    /**
     * Returns the whole string for a negative line number, or null for an out-of-range id.
     */
    final String getString(int i1, int j1) {
        if (i1 < 0 || i1 >= strings.length) {
            return null;
        }
        return j1 >= 0 ? getLine(strings[i1], j1) : strings[i1];
    }

    /**
     * Returns the i1-th line of a newline-separated string, or "" when there are fewer lines.
     */
    static String getLine(String s, int i1) {
        do {
            if (s.length() <= 0) {
                return "";
            }
            int j1;
            String s1;
            if ((j1 = s.indexOf('\n')) < 0) {
                s1 = s;
                s = "";
            } else {
                s1 = s.substring(0, j1);
                s = s.substring(j1 + 1);
            }
            if (i1 <= 0) {
                return s1;
            }
            i1--;
        } while (true);
    }

    /**
     * Assumes a loaded sprite vector holding at least two elements; element 1 is the frame array.
     */
    public static int countFrames(Vector vector) {
        if (vector != null) {
            return ((int[]) vector.elementAt(1)).length;
        }
        return 0;
    }

    protected final void hideNotify() {
        hidden = true;
    }

    /**
     * Clips aword1 in place to its overlap with aword; aword1 is changed even when false is
     * returned, and only partly if the x test fails.
     */
    static boolean intersects(short aword[], short aword1[]) {
        aword1[0] = (short) Math.max(aword[0], aword1[0]);
        aword1[2] = (short) Math.min(aword[2], aword1[2]);
        if (aword1[2] <= aword1[0]) {
            return false;
        }
        aword1[1] = (short) Math.max(aword[1], aword1[1]);
        aword1[3] = (short) Math.min(aword[3], aword1[3]);
        if (aword1[3] <= aword1[1]) {
            return false;
        } else {
            return true;
        }
    }

    protected final void keyPressed(int i1) {
        // optional device key remapping, stored as pairs
        if (keyMap != null) {
            for (int j1 = 0; j1 < keyMap.length; j1 += 2) {
                if (i1 == keyMap[j1]) {
                    i1 = keyMap[j1 + 1];
                    break;
                }
            }
        }
        // On the countdown screen a key shortens the count to 6, 3 or 1 rather than being queued.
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
        // A new key after release or cooldown repeats at once (-1); otherwise repeat is held off.
        if (heldKey != i1) {
            if (heldKey == 0 && pressDelay <= 0) {
                repeatTimer = -1;
            } else {
                repeatTimer = 0;
            }
            heldKey = i1;
            keyReleaseFlag = 0;
        }
    }

    /**
     * Release is deferred to the next pollKey so a quick tap is still seen once.
     */
    protected final void keyReleased(int i1) {
        if (heldKey != 0) {
            keyReleaseFlag = -1;
            if (pressDelay <= 0) {
                pressDelay = 8;
            }
        }
    }

    /**
     * Reads an array of the given type (0 String, 1 int, 2 short, 3 byte, 4 boolean, 5 long); a
     * length of 0 or less reads a short prefix, and a stored length of 0 yields null.
     */
    protected static Object readArray(DataInputStream datainputstream,
            int i1, int j1) throws Exception {
        if (i1 <= 0) {
            i1 = datainputstream.readShort();
        }
        if (i1 <= 0) {
            return null;
        }
        switch (j1) {
        case 0: // '\0'
            j1 = 0;
            String as[];
            for (as = new String[i1]; j1 < i1; j1++) {
                as[j1] = datainputstream.readUTF();
            }

            return as;

        case 1: // '\001'
            j1 = 0;
            int ai[] = new int[i1];
            do {
                if (j1 >= i1) {
                    break;
                }
                ai[j1] = datainputstream.readInt();
                j1++;
            } while (true);
            return ai;

        case 2: // '\002'
            j1 = 0;
            short aword[] = new short[i1];
            do {
                if (j1 >= i1) {
                    break;
                }
                aword[j1] = datainputstream.readShort();
                j1++;
            } while (true);
            return aword;

        case 3: // '\003'
            byte abyte0[] = new byte[i1];
            // One read call may return fewer bytes than the array holds.
            datainputstream.read(abyte0);
            return abyte0;

        case 4: // '\004'
            j1 = 0;
            boolean aflag[] = new boolean[i1];
            do {
                if (j1 >= i1) {
                    break;
                }
                aflag[j1] = datainputstream.readBoolean();
                j1++;
            } while (true);
            return aflag;

        case 5: // '\005'
            j1 = 0;
            long al[] = new long[i1];
            do {
                if (j1 >= i1) {
                    break;
                }
                al[j1] = datainputstream.readLong();
                j1++;
            } while (true);
            return al;
        }
        return null;
    }

    public final void beginPlay(boolean flag) {
        stopMusic();
        releaseSprites(mainSprites);
        // When loading fails a dialog is shown over the loading sprites; the screen state becomes
        // 101 on every path except when the state is still not ready.
        if (!state.loadGame(flag)) {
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

    protected final void paint(Graphics g1) {
        g1.setFont(font);
        switch (screenState) {
        case 0: // '\0'
        case 1: // '\001'
            g1.setColor(frameCounter < 4 ? 855309 : 16580348);
            g1.fillRect(0, 0, screenWidth, screenHeight);
            if (mainSprites.size() > 0) {
                drawVectorSprite(g1, mainSprites, screenWidth / 2, screenHeight / 2, frameCounter, -1);
            }
            drawShadowText(screenState == 0 ? formatString(
                    getLine(strings[4], 0),
                    new String[] { "" + frameCounter })
                    : getLine(strings[4], 1), 2, screenHeight - lineHeight, g1, 3166256, 14737632, 20);
            break;

        case 2: // '\002'
        {
            String as1[] = splitLines(strings[2]);
            short aword[] = { 0, 0, 0, 0 };
            g1.setColor(855309);
            g1.fillRect(0, 0, screenWidth, screenHeight);
            computeVectorBounds(0, 0, listSprites, frameCounter, aword);
            int j1 = 4 + aword[3] - aword[1] + as1.length * lineHeight;
            int i1 = j1 > screenHeight ? -cursor[1] * lineHeight + 2 : (screenHeight - j1) / 2;
            drawVectorSprite(g1, listSprites, screenWidth / 2, i1, frameCounter, -1);
            i1 += aword[3] - aword[1] + 2;
            g1.setColor(16777184);
            for (int k1 = 0; k1 < as1.length; k1++) {
                g1.drawString(as1[k1], screenWidth / 2, i1, 17);
                i1 += lineHeight;
            }

            drawVectorSprite(g1, arrowSprites, screenWidth - 1, screenHeight - 1, 1, 2);
            if (cursor[1] > 0) {
                drawVectorSprite(g1, arrowSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
            }
            if (cursor[1] + 1 < scrollLimit) {
                drawVectorSprite(g1, arrowSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
            }
            break;
        }

        case 3: // '\003'
            drawDialog(g1, 4, 4, screenWidth - 8, screenHeight - 8, helpLines, cursor[1], null);
            drawVectorSprite(g1, arrowSprites, screenWidth - 4, screenHeight - 1, 1, 2);
            break;

        case 101: // 'e'
            state.drawPet(g1);
            break;

        case 102: // 'f'
            g1.setColor(0);
            g1.fillRect(0, 0, screenWidth, screenHeight);
            drawVectorSprite(g1, mainSprites, screenWidth / 2, screenHeight / 2, frameCounter, -1);
            if (frameCounter < 5) {
                g1.setColor(855309);
                g1.fillRect(0, screenHeight / 2 - 10, screenWidth, screenHeight / 2 + 10);
                g1.setColor(14540253);
                g1.drawString("\u611f \u8c22 \u60a8 \u4f7f \u7528", screenWidth / 2, screenHeight / 2, 17);
                g1.drawString("\u661f \u5149 \u6e38 \u620f \u5de5 \u4f5c \u5ba4", screenWidth / 2,
                        screenHeight / 2 + lineHeight, 17);
            }
            break;

        case 103: // 'g'
        {
            g1.setColor(0);
            g1.fillRect(0, 0, screenWidth, screenHeight);

            int k2 = screenHeight / 4;
            drawVectorSprite(g1, mainSprites, screenWidth / 2, k2, 0, 0);
            k2 = screenHeight * 2 / 3;
            drawVectorSprite(g1, mainSprites, screenWidth / 2, k2 - 10, 0, 1);
            drawVectorSprite(g1, mainSprites, screenWidth / 2, k2 + 10, 0, 2);
            drawVectorSprite(g1, mainSprites, screenWidth / 2 - 25, k2 + 10 * (soundOn ? -1 : 1), 0, 4);
            drawVectorSprite(g1, mainSprites, 18, screenHeight - 10, 0, 3);
            break;
        }

        default:
            break;
        }
        // The progress overlay replaces the whole screen while images load.
        if (progress > 0 && showProgress) {
            g1.setClip(0, 0, screenWidth, screenHeight);
            g1.setColor(0);
            g1.fillRect(0, 0, screenWidth, screenHeight);
            g1.setColor(16714056);
            // Example: 40% of a 50-pixel box gives a 20-pixel bar drawn from the bottom up.
            int k1 = progress * progressBox[5] / 100;
            int i1 = progressBox[3] + progressBox[5] - k1;
            g1.fillRect(progressBox[2], i1, progressBox[4], k1);
            drawVectorSprite(g1, progressSprites, progressBox[0], progressBox[1], frameCounter, -1);
            drawShadowText(progress + "%", progressBox[0], progressBox[1], g1, 16777215, 0, 17);
        } else if (messageLines != null) {
            int k1 = (screenWidth - panelWidth) / 2;
            short l2 = panelY;
            int l11 = l2 + panelHeight;
            drawDialog(g1, k1, l2, panelWidth, panelHeight, messageLines, cursor[1], iconSprite);
            g1.setClip(k1, l2, panelWidth, panelHeight);
            if (choices != null) {
                int j3 = l2 + (messageLines.length * lineHeight + 2);
                int i3 = k1 + panelWidth / 2;
                for (int i4 = 0; i4 < choices.length && j3 < l11; j3 += lineHeight, i4++) {
                    int i1 = font.stringWidth(choices[i4]) / 2;
                    int j4 = 16777215;
                    if (choiceEnabled != null && !choiceEnabled[i4]) {
                        j4 = 12698049;
                    }
                    drawShadowText(choices[i4], i3 - i1, j3, g1, i4 == selectedChoice ? 3866367 : j4, 0, 20);
                    if (i4 == selectedChoice) {
                        drawVectorSprite(g1, arrowSprites, i3 - i1 - 2, j3 + lineHeight / 2, 2, 0);
                        drawVectorSprite(g1, arrowSprites, i3 + i1 + 2, j3 + lineHeight / 2, 2, 1);
                    }
                }

            }
            int k3 = l11 - 2;
            g1.setClip(0, 0, screenWidth, screenHeight);
            String as2[] = splitLines(strings[5]);
            // Without buttons, a blinking arrow marks that a key continues.
            if ((dialogFlags & 7) == 0 && frameCounter / 3 % 3 != 0) {
                drawVectorSprite(g1, arrowSprites, screenWidth - 1, l11 + 2, 1, 3);
            }
            if ((dialogFlags & 4) == 4) {
                drawLabel(screenWidth - 8, k3, g1, as2[3], true);
            }
            if ((dialogFlags & 2) == 2) {
                drawLabel(screenWidth - 8, k3, g1, as2[1], true);
            }
            if ((dialogFlags & 1) == 1) {
                drawLabel(8, k3, g1, as2[0], false);
            }
        }
        if (screenState == 101 && (!state.isOngoing() || menuItems != null)) {
            drawMenuFrame(g1);
        }
        if (transition >= 0) {
            boolean flag = true;
            // Paints black bands in 10-pixel steps across the screen, each transitionPos pixels
            // thick; even directions sweep columns, odd ones rows, and 0 or 1 start from the near
            // edge.
            for (int l1 = 0; flag; l1 += 10) {
                int j2;
                int i2;
                short word0;
                short word1;
                switch (transition) {
                case 1: // '\001'
                case 3: // '\003'
                    if (l1 + 10 >= screenHeight) {
                        flag = false;
                    }
                    j2 = transition != 1 ? (screenHeight - l1) - transitionPos : l1;
                    i2 = 0;
                    word0 = screenWidth;
                    word1 = transitionPos;
                    break;

                default:
                    if (l1 + 10 >= screenWidth) {
                        flag = false;
                    }
                    i2 = transition != 0 ? (screenWidth - l1) - transitionPos : l1;
                    j2 = 0;
                    word0 = transitionPos;
                    word1 = screenHeight;
                    break;
                }
                g1.setColor(0);
                g1.fillRect(i2, j2, word0, word1);
            }

        }
    }

    public final void playMusic(int i1) {
        // Tracks 0..9 play as /s<n>.mid; muted or out-of-range ids stop playback.
        if (!soundOn || i1 < 0 || i1 >= 10) {
            stopMusic();
            return;
        }
        if (music == null || musicId != i1) {
            try {
                if (music != null) {
                    music.stop();
                    music.close();
                    music = null;
                }
                music = Manager.createPlayer(
                        getClass().getResourceAsStream("/s" + i1 + ".mid"),
                        "audio/midi");
            } catch (Exception exception) {
            }
            // The id is stored even when creating the player failed, so a failed track is retried
            // only after a different one is requested.
            musicId = i1;
        }
        if (music == null) {
            return;
        }
        // 300 and 100 are the MMAPI PREFETCHED and UNREALIZED states; a started player is left
        // alone.
        if (music.getState() == 300 || music.getState() == 100) {
            try {
                music.start();
            } catch (MediaException mediaexception) {
            }
        }
    }

    public final void showEnding() {
        releaseLevel(state);
        loadSprites(3, mainSprites, true);
        screenState = 102;
    }

    final boolean loadLevel(int i1, GameState gamestate, boolean flag) {
        // Old level resources are always dropped first, even if the id turns out to be invalid.
        releaseLevel(gamestate);
        if (resourceIndex[5] == null
                || i1 < 0
                || i1 >= resourceIndex[5].length) {
            return false;
        }
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
                resourceData);
        DataInputStream datainputstream = new DataInputStream(
                bytearrayinputstream);
        try {
            try {
                // Offsets in table 5 are absolute into resourceData.
                datainputstream.skip(resourceIndex[5][i1]);
                gamestate.caption = datainputstream.readUTF();
                gamestate.imageIds = (short[]) (short[]) readArray(
                        datainputstream, 0, (byte) 2);
                String as[] = (String[]) readArray(datainputstream, 0, (byte) 0);
                int ai[] = (int[]) readArray(datainputstream, 0, (byte) 1);
                gamestate.tiles = new byte[12];
                datainputstream.read(gamestate.tiles);
                // The values array has a fixed length of 5 with no length prefix.
                gamestate.masks = (int[]) readArray(datainputstream, 5, (byte) 1);
                short word0;
                if ((word0 = datainputstream.readShort()) > 0) {
                    gamestate.edgeMasks = (short[]) readArray(datainputstream, word0 * 2, (byte) 2);
                }
                for (int i2 = 0; i2 < 2; i2++) {
                    short word1 = datainputstream.readShort();
                    gamestate.animIds[i2] = new byte[word1];
                    datainputstream.read(gamestate.animIds[i2]);
                }
                short word2 = datainputstream.readShort();
                // Slot 0 holds the lines and table read near the start; the remaining word2 pairs
                // follow.
                gamestate.dialogs = new String[word2 + 1][];
                gamestate.scripts = new int[word2 + 1][];
                gamestate.dialogs[0] = as;
                gamestate.scripts[0] = ai;
                for (int i3 = 0; i3 < word2; i3++) {
                    gamestate.dialogs[i3 + 1] = (String[]) readArray(datainputstream, 0, (byte) 0);
                    gamestate.scripts[i3 + 1] = (int[]) readArray(datainputstream, 0, (byte) 1);
                }
                byte byte2 = datainputstream.readByte();
                byte byte3 = datainputstream.readByte();
                gamestate.cells = new int[byte3][];
                for (int i4 = 0; i4 < byte3; i4++) {
                    gamestate.cells[i4] = (int[]) readArray(datainputstream, byte2, (byte) 1);
                }
                // Derived extents from grid columns and rows mixed with the level's cell sizes in
                // data[6..9].
                gamestate.mapView[8] = (short) (byte2 * gamestate.tiles[6] + byte3 * gamestate.tiles[9]);
                gamestate.mapView[9] = (short) (byte3 * gamestate.tiles[8] + byte2 * gamestate.tiles[7]);
                gamestate.mapView[10] = (short) byte2;
                gamestate.mapView[11] = (short) byte3;
            } catch (Exception exception) {
            }
            datainputstream.close();
            updateImageRefs(gamestate.imageIds, flag ? 3 : 1);
        } catch (Exception exception1) {
        }
        return true;
    }

    /**
     * Stores [image ids, frame ids] from table 4 into the vector; on failure the vector stays
     * empty and true is still returned.
     */
    final boolean loadSprites(int i1, Vector vector, boolean flag) {
        releaseSprites(vector);
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
                resourceData);
        DataInputStream datainputstream = new DataInputStream(
                bytearrayinputstream);
        short aword[] = null;
        try {
            try {
                datainputstream.skip(resourceIndex[4][i1]);
                aword = (short[]) (short[]) readArray(datainputstream,
                        0, (byte) 2);
                int ai[] = (int[]) (int[]) readArray(datainputstream, 0,
                        (byte) 1);
                vector.addElement(aword);
                vector.addElement(ai);
            } catch (Exception exception) {
            }
            datainputstream.close();
            // Flag true adds references and loads images now; false only counts them.
            updateImageRefs(aword, flag ? 3 : 1);
        } catch (Exception exception1) {
        }
        return true;
    }

    // bit 0: add (else remove) references, bit 1: load missing and drop unused images
    private void updateImageRefs(short aword[], int i1) {
        if (aword != null) {
            for (int j1 = 0; j1 < aword.length; j1++) {
                short l1;
                if ((l1 = aword[j1]) < 0 || l1 >= images.length) {
                    continue;
                }
                if ((i1 & 1) != 0) {
                    imageRefs[l1]++;
                } else {
                    imageRefs[l1]--;
                }
            }

        }
        if ((i1 & 2) != 0) {
            int k1 = 0;
            for (int i2 = 0; i2 < imageRefs.length; i2++) {
                // Unreferenced images are dropped to free memory before new ones are loaded.
                if (imageRefs[i2] <= 0) {
                    images[i2] = null;
                } else if (images[i2] == null) {
                    k1++;
                }
            }
            if (k1 > 0) {
                // Progress is shown only after the first splash, scaled from 10 to 100 over the
                // missing images.
                if (screenState >= 1) {
                    progress = 10;
                    refreshScreen();
                }
                int j2 = 0;
                try {
                    for (int i3 = 0; i3 < imageRefs.length; i3++) {
                        if (imageRefs[i3] > 0
                                && images[i3] == null) {
                            images[i3] = Image
                                    .createImage("/" + i3 + ".png");
                            j2++;
                            if (screenState >= 1) {
                                progress = (byte) (10 + 90 * j2 / k1);
                                refreshScreen();
                            }
                        }
                    }
                    // -1 hides the overlay; if an image fails to load the catch skips this and the
                    // bar stays up.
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
        frameCounter = 10;
        // Ten half-second ticks of countdown, then the title screen loads.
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

        boolean flag = true;
        soundOn = true;
        while (flag) {
            switch (pollKey()) {
            case -6:
            case -5:
            case 53:
                flag = false;
                break;

            case -2:
            case -1:
            case 50:
            case 56:
                soundOn = !soundOn;
                break;
            default:
                break;
            }
            if (flag) {
                resetInput();
                refreshScreen();
                sleepMillis(50);
            } else {
                screenState = 1;
                releaseSprites(mainSprites);
                loadSprites(2, arrowSprites, true);
                refreshScreen();
                sleepMillis(500);
            }
        }

        // Help text is wrapped once and the source string freed.
        helpLines = wrapText(strings[3], screenWidth - 16);
        strings[3] = null;
        state = new GameState(this, resourceIndex[5] == null ? 0
                : resourceIndex[5].length);
        screenState = 101;
        state.startBattle(26, 0, 0, 0, false, true);
        refreshScreen();
        try {
            long l1 = System.currentTimeMillis();
            while (!quit) {
                if (hidden) {
                    sleepMillis(50);
                } else {
                    switch (screenState) {
                    case 101:
                    {
                        int i1 = pollKey();
                        if (state.handleKey(i1)) {
                            state.restartFlag = false;
                            state.startBattle(26, 0, 0, 0, false, true);
                            break;
                        }
                        if (state.stage < 26 && i1 != 0 && !state.isOngoing()) {
                            switch (i1) {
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
                long l2;
                // Example: a 30 ms tick sleeps 20 ms more; slower ticks do not sleep.
                if ((l2 = System.currentTimeMillis()) - l1 < 50L) {
                    Thread.sleep(50L - (l2 - l1));
                }
                l1 = System.currentTimeMillis();
                frameCounter++;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Positive steps shrink the bands from 9 to below 0 and clear the effect; zero or negative
     * steps grow them from 1 past 10 and leave the screen covered.
     */
    final void startTransition(int i1) {
        transition = (byte) state.nextRandom(4);
        if (i1 > 0) {
            transitionPos = 9;
            do {
                if (transitionPos < 0) {
                    break;
                }
                refreshScreen();
                sleepMillis(10);
                transitionPos -= i1;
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
                transitionPos -= i1;
            } while (true);
        }
    }

    // flags: 1 = left/right keys, 2 = up/down keys, 4 = wrap around
    private static int navigateCursor(int i1, int j1, int k1, int l1) {
        // Down/right advance; up/left go back; without wrap the index stops at 0 or j1-1.
        if ((k1 == -2 || k1 == 56) && (l1 & 2) != 0 || (k1 == -4 || k1 == 54) && (l1 & 1) != 0) {
            if (i1 + 1 < j1) {
                i1++;
            } else if ((l1 & 4) != 0) {
                i1 = 0;
            }
        }
        if ((k1 == -1 || k1 == 50) && (l1 & 2) != 0 || (k1 == -3 || k1 == 52) && (l1 & 1) != 0) {
            if (i1 > 0) {
                i1--;
            } else if ((l1 & 4) != 0) {
                i1 = j1 - 1;
            }
        }
        return i1;
    }

    /**
     * Blocks until a close key is pressed, then restores the previous screen state.
     */
    private void runScrollList(int i1, byte byte0) {
        scrollLimit = (short) i1;
        cursor[1] = 0;
        int j1 = 1;
        frameCounter = 0;
        refreshScreen();
        while (j1 != 0) {
            int k1;
            if ((k1 = pollKey()) != 0) {
                cursor[1] = navigateCursor(
                        cursor[1], i1, k1, 2);
                switch (k1) {
                case -8:
                case -7:
                case -5:
                    j1 = 0;
                    screenState = byte0;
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

    /**
     * Returns the chosen choice index, or -1 unless the dialog ended with result 1.
     */
    final int askChoice(String s, String as[], boolean aflag[]) {
        choiceEnabled = aflag;
        int i1;
        if (((i1 = runDialog(s, 11, 0, as, null, false)) & 0xff) != 1) {
            return -1;
        }
        return i1 >> 8;
    }

    /**
     * Blocking message dialog; flags bits 0..2 choose buttons, bit 3 forces a redraw on close.
     * With flag true it only draws once and returns 0 at once.
     */
    private int runDialog(String s, int i1, int j1, String as[], int ai[], boolean flag) {
        state.redraw = false;
        panelWidth = (short) (screenWidth - 8);
        iconSprite = ai;
        int k1 = panelWidth - 8;
        int l1 = lineHeight * 2;
        dialogFlags = (byte) i1;
        messageLines = wrapText(s, k1);
        panelHeight = (short) Math.max(messageLines.length * lineHeight, l1);
        if ((dialogFlags & 7) != 0) {
            panelHeight += lineHeight + 8;
        }
        if (as != null) {
            choices = as;
            panelHeight += (as.length - 1) * lineHeight;
        }
        // Too tall text is capped 24 pixels short of the screen and scrolled by line, with two
        // extra positions when buttons take space.
        if (panelHeight > screenHeight - 24) {
            scrollLimit = (panelHeight - screenHeight + 24) / lineHeight;
            panelHeight = (short) (screenHeight - 24);
            if ((dialogFlags & 7) != 0) {
                scrollLimit += 2;
            }
        } else {
            scrollLimit = 0;
        }
        int i2 = 0;
        cursor[1] = 0;
        selectedChoice = 0;
        int j2 = 0;
        panelY = screenHeight;
        panelY = (short) (screenHeight - panelHeight - 4);
        int k2 = 0;
        refreshScreen();
        resetInput();
        while (i2 == 0 && !flag) {
            int l2;
            if ((l2 = pollKey()) != 0) {
                if (as != null) {
                    // 6 means up and down only, with wrap-around.
                    selectedChoice = (byte) navigateCursor(selectedChoice, as.length, l2, 6);
                    int i3;
                    if (scrollLimit > 0 && (i3 = as.length - selectedChoice) > scrollLimit - cursor[1]) {
                        cursor[1]++;
                    }
                } else if (scrollLimit > 0) {
                    cursor[1] = navigateCursor(cursor[1], scrollLimit, l2, 2);
                }
                switch (l2) {
                case -8:
                case -7:
                    if ((dialogFlags & 7) == 0) {
                        i2 = 4;
                    }
                    if ((dialogFlags & 2) == 2) {
                        i2 = 2;
                        break;
                    }
                    if ((dialogFlags & 4) == 4) {
                        i2 = 4;
                    }
                    break;
                case -6:
                case -5:
                case 53:
                    if ((dialogFlags & 7) == 0) {
                        i2 = 4;
                    }
                    if ((dialogFlags & 1) == 1) {
                        i2 = 1;
                    }
                    if ((dialogFlags & 4) == 4) {
                        i2 = 4;
                    }
                    break;
                default:
                    break;
                }
                resetInput();
            }
            refreshScreen();
            sleepMillis(50);
            k2++;
            frameCounter++;
            // a timed dialog closes by itself
            if (j1 > 0 && k2 > j1 && ((dialogFlags & 4) == 4 || dialogFlags == 0)) {
                i2 = 1;
            }
        }
        if (!flag) {
            i2 = finishSelection(i2, i1);
        }
        state.redraw = true;
        state.statusText = "";
        return i2;
    }

    protected final void showNotify() {
        hidden = false;
    }

    final void showMessage(String s, int ai[]) {
        runDialog(s, 8, 0, null, ai, true);
    }

    final void sleepMillis(int i1) {
        try {
            Thread.sleep(i1);
        } catch (Exception exception) {
        }
    }

    /**
     * Greedy per-character wrap to i1 pixels; newlines always break and a trailing empty line is
     * dropped.
     */
    final String[] wrapText(String s1, int i1) {
        Vector vector = new Vector();
        int j1 = s1.length();
        String s3 = "";
        for (int k1 = 0; k1 < j1; k1++) {
            char c1 = s1.charAt(k1);
            if (c1 == '\n') {
                vector.addElement(s3);
                s3 = "";
                continue;
            }
            String s2 = s3 + c1;
            if (font.stringWidth(s2) > i1) {
                vector.addElement(s3);
                s3 = "" + c1;
            } else {
                s3 = s2;
            }
        }

        if (s3.length() > 0) {
            vector.addElement(s3);
        }
        String as[] = new String[vector.size()];
        for (int l1 = 0; l1 < vector.size(); l1++) {
            as[l1] = (String) vector.elementAt(l1);
        }

        vector.removeAllElements();
        return as;
    }

    static String[] splitLines(String s) {
        Vector vector = new Vector();
        int i1;
        // A newline at index 0 stops the split, so that line and the rest stay as one element.
        for (; (i1 = s.indexOf('\n')) > 0; s = s.substring(i1 + 1)) {
            vector.addElement(s.substring(0, i1));
        }

        vector.addElement(s);
        String as[] = new String[vector.size()];
        for (int j1 = 0; j1 < vector.size(); j1++) {
            as[j1] = (String) vector.elementAt(j1);
        }

        vector.removeAllElements();
        return as;
    }

    public final void stopMusic() {
        if (music == null) {
            return;
        }
        try {
            music.stop();
            music.close();
            music = null;
        } catch (MediaException mediaexception) {
            return;
        }
    }

    /**
     * Blocks until the paint has run, so callers see the frame drawn before continuing.
     */
    final void refreshScreen() {
        if (state != null) {
            state.redraw = true;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Writes the length-prefixed form readArray reads; null writes length 0, which reads back as
     * null.
     */
    protected static void writeArray(DataOutputStream dataoutputstream,
            Object obj, int i1) throws Exception {
        if (obj == null) {
            dataoutputstream.writeShort(0);
            return;
        }
        switch (i1) {
        case 0: // '\0'
            String as[] = (String[]) obj;
            dataoutputstream.writeShort(as.length);
            for (i1 = 0; i1 < as.length; i1++) {
                dataoutputstream.writeUTF(as[i1]);
            }

            break;

        case 1: // '\001'
            int ai[] = (int[]) obj;
            dataoutputstream.writeShort(ai.length);
            for (i1 = 0; i1 < ai.length; i1++) {
                dataoutputstream.writeInt(ai[i1]);
            }

            break;

        case 2: // '\002'
            short aword[] = (short[]) obj;
            dataoutputstream.writeShort(aword.length);
            for (i1 = 0; i1 < aword.length; i1++) {
                dataoutputstream.writeShort(aword[i1]);
            }

            break;

        case 3: // '\003'
            byte abyte0[] = (byte[]) obj;
            dataoutputstream.writeShort(abyte0.length);
            dataoutputstream.write(abyte0);
            break;

        case 4: // '\004'
            boolean aflag[] = (boolean[]) obj;
            dataoutputstream.writeShort(aflag.length);
            for (i1 = 0; i1 < aflag.length; i1++) {
                dataoutputstream.writeBoolean(aflag[i1]);
            }

            break;

        case 5: // '\005'
            long al[] = (long[]) obj;
            dataoutputstream.writeShort(al.length);
            for (i1 = 0; i1 < al.length; i1++) {
                dataoutputstream.writeLong(al[i1]);
            }

            break;
        }
    }

}
