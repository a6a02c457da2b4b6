/*
 * Holds the pet game's session state and drives several blocking UI sequences on PetCanvas: a
 * scripted scene advanced one step per call, a grid menu whose cursor is moved by polled keys,
 * list and detail panels filled from Pet data, and speech-bubble label placement. It also keeps an
 * in-game calendar with carry between minutes, hours, days, months and years. It scrolls the tile
 * view by recomputing a clamped offset and visible tile range, and packs per-tile values into
 * bitfields. It serializes its state plus every Pet into a single record store record. Most
 * methods share the same small arrays (selection, bounds, bounds2, sizes, stats, itemIds, options,
 * details) as indexed slots, so the slot meanings must stay consistent across all of them, and the
 * loops in advanceScene and selectMenu poll input, redraw and sleep until done, blocking the
 * calling thread.
 */
package Pet2007;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

public final class GameState
{
    public boolean enabled;
    private boolean visible;
    private boolean ready;
    public boolean awaitingReply;
    private boolean[] doneFlags;
    private boolean[] flags;
    public boolean paused;
    public boolean finished;
    public boolean animating;
    private boolean greeted;
    boolean dirty;
    public boolean hasSaveData;
    /**
     * Per-label rows indexed by the slot passed to setLabel: alignments holds the two alignment
     * signs, animStates the animation fields, levelTable the text width and line height, and the
     * three position arrays the label point, the anchor point and the last position.
     */
    private byte[][] alignments;
    private byte[][] animStates;
    private byte[][] levelTable;
    private short[][] lastPos;
    private short[][] labelPos;
    private short[][] anchorPos;
    /**
     * Values 4 to 6 make setLabel fill slot 0's text with buttons[stage - 4].
     */
    public byte stage;
    byte[][] directions;
    protected PetCanvas canvas;
    protected Vector items;
    public int action;
    /**
     * state[0] is the step counter of advanceScene; setState sets it and zeroes state[1] and
     * state[2].
     */
    public byte[] state;
    public byte level;
    protected Pet player;
    /**
     * Panel rectangle as x, y, width, height; layoutText computes it and setBounds sets it
     * directly.
     */
    public short[] sizes;
    public byte[] buffer2;
    private byte[] choices;
    /**
     * tiles[0] below 2 enables visible-range culling in adjustView, tiles[1] to tiles[5] are the
     * bit shifts setCell uses for fields 0 to 4, and tiles[10] and tiles[11] divide pixel offsets
     * into tile columns and rows.
     */
    protected byte[] tiles;
    private short month;

    /**
     * Four unit steps; opposite directions sit two entries apart, which setLabel relies on when it
     * adds half the table length to reach the reverse step.
     */
    static byte[][] DIRECTIONS = new byte[][]{
        {0, 1},
        {1, 0},
        {0, -1},
        {-1, 0},
    };

    protected int[] attributes;
    private int[] timers;
    protected int[][] grid;
    /**
     * One packed int per tile, indexed cells[y][x]; setCell writes bitfields into it, and saveGame
     * refuses to run while it is null.
     */
    protected int[][] cells;
    /**
     * Masks for the five bitfields of a cell; a zero mask makes setCell reject that field.
     */
    protected int[] masks;
    private byte cellWidth;
    private byte[][] cache;
    private byte[] counters4;
    public short[] offsets;
    /**
     * selection[0] is the grid cursor of selectMenu and selection[1] the list cursor used by the
     * load methods.
     */
    public byte[] selection;
    /**
     * stats[0] and stats[1] are the widths of the name column and the option column set by
     * layoutText.
     */
    public short[] stats;
    /**
     * View rectangle; adjustView reads [0] and [2] as the horizontal edges and [1] and [3] as the
     * vertical edges.
     */
    public short[] bounds;
    /**
     * Scroll data: [0] and [1] a scratch screen position, [2] to [5] the first and end tile column
     * and row in view, [6] and [7] the scroll offset, [8] and [9] the extent that limits
     * scrolling, [10] and [11] the tile counts the range is clamped to.
     */
    protected short[] bounds2;
    private PetInfo selectedItem;
    public short[] counters;
    public byte[] itemIds;
    private short[][] cellPos;
    /**
     * Menu box as left margin, top, inner width and height, filled by selectMenu.
     */
    private short[] frame;
    private String[] bubbleTexts;
    private String[] buttons;
    public String[] itemNames;
    public String[] options;
    public String[] details;
    protected String[][] dialogs;

    /**
     * Name of the record store that saveGame replaces on each save.
     */
    private String saveName = "p7";

    private String[] choices2;
    private short[] animIds2;
    private int[] counters5;
    private String[] extras;
    private byte[] colors;
    private short[] creditsPos;
    private String[] creditLines;
    private short[] bannerOffset;
    private short[] colCounts;
    public Vector pets;
    public short[] clock;
    private ParticleEffect effect;
    private byte difficulty;
    private short year;

    /**
     * Runs one step of the scene chosen by state[0] and then advances state[0], so repeated calls
     * walk steps 0 to 4; the loops inside block with redraws and sleeps until their movement ends.
     * Only step 4 returns a value, from handleMenuAction, and it does so without advancing; every
     * other step returns false.
     */
    private boolean advanceScene()
    {
        boolean ret = false;
        switch (state[0])
        {
            case 0:
                canvas.loadSprites(randomInRange(20, 25), canvas.mainSprites, true);
                canvas.playMusic(9);
                colors[0] = 0;
                extras = PetCanvas.splitLines(dialogs[0][colors[0]]);
                creditsPos[0] = (short) (PetCanvas.screenWidth / 2);
                creditsPos[1] = 0;
                // Resets every animation counter so the first line's ramp starts from 0.
                for (byte i = 0; i < animIds2.length; ++i)
                {
                    animIds2[i] = 0;
                }

                break;
            case 1:
                {
                    colors[1] = 0;
                    while (colors[1] < extras.length)
                    {
                        // Even lines drift by +1 per frame and odd lines by -1, so consecutive
                        // lines move in opposite vertical directions.
                        byte dir = (colors[1] % 2 == 0 ? (byte) 1 : (byte) -1);

                        creditLines = canvas.wrapText(extras[colors[1]], bounds[2] - bounds[1] - 20);
                        // Raises the counters by 3 per frame while they are at most 252; from 0
                        // that is 85 frames ending at 255, and the next loop brings them back to 0
                        // in steps of 3, ready for the next line.
                        for (; animIds2[0] <= 252; )
                        {
                            canvas.refreshScreen();
                            for (byte k = 0; k < animIds2.length; ++k)
                            {
                                animIds2[k] += 3;
                            }

                            creditsPos[1] += dir;

                            // Key 5 skips the remaining lines: setting colors[1] to the line count
                            // makes the outer while end after this line.
                            if (normalizeKey(canvas.pollKey()) == 5)
                            {
                                colors[1] = (byte) extras.length;
                                break;
                            }
                            canvas.sleepMillis(10);
                        }

                        for (; animIds2[0] >= 3; )
                        {
                            canvas.refreshScreen();
                            for (byte k = 0; k < animIds2.length; ++k)
                            {
                                animIds2[k] -= 3;
                            }

                            creditsPos[1] += dir;

                            // This loop also ends early when isSpecialDate returns true, which
                            // likewise cuts off all remaining lines.
                            if (isSpecialDate() == true)
                            {
                                colors[1] = (byte) extras.length;
                                break;
                            }
                            canvas.sleepMillis(10);
                        }

                        ++colors[1];
                    }

                    // Sets the start values for steps 2 and 3; bannerOffset[1] is the amount step
                    // 2 subtracts from the screen height.
                    creditsPos[1] = (short) (PetCanvas.screenHeight / 2);
                    bannerOffset[0] = PetCanvas.screenWidth;
                    bannerOffset[1] = 89;
                    colCounts[0] = (short) (PetCanvas.screenWidth / 2);
                    colCounts[1] = (short) (PetCanvas.screenHeight / 2);
                }
                break;
            case 2:
                {
                    // Moves the text up one pixel every 20 ms until it is below (screenHeight -
                    // bannerOffset[1]) / 2; with a 320-pixel screen the bound is 115, so starting
                    // from 160 it stops at 114.
                    for (; creditsPos[1] >= (PetCanvas.screenHeight - bannerOffset[1]) / 2; )
                    {
                        canvas.refreshScreen();
                        --creditsPos[1];

                        canvas.sleepMillis(20);
                    }

                    counters5[0] = 0;
                    counters5[1] = 0;
                }
                break;
            case 3:
                // Holds for 15 frames of 30 ms before the second movement.
                for (; counters5[1] < 15; )
                {
                    canvas.refreshScreen();
                    ++counters5[1];
                    canvas.sleepMillis(30);
                }

                // Moves colCounts[1] and the text up together until colCounts[1] falls below a
                // third of the screen height.
                for (; colCounts[1] >= PetCanvas.screenHeight / 3; )
                {
                    canvas.refreshScreen();
                    --colCounts[1];
                    --creditsPos[1];

                    canvas.sleepMillis(30);
                }

                break;
            case 4:
                // state[0] stays at 4 here, so later calls show this menu again.
                int i = canvas.runMenu(PetCanvas.splitLines(canvas.strings[0]), 1, 0, 1, false, true);
                return handleMenuAction(i);
        }
        ++state[0];
        return ret;
    }

    /**
     * Serializes the session into a byte array and stores it as the only record of the store named
     * saveName, returning true only when the record was added. Fields go out in a fixed order,
     * with writeArray type codes 1, 2, 3, 4 and 0 matching int, short, byte, boolean and String
     * arrays, so reading must follow the same sequence.
     */
    private boolean saveGame()
    {
        if (cells == null)
        {
            return false;
        }

        boolean saved = false;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try
        {
            try
            {
                PetCanvas.writeArray(out, attributes, 1);
                // Each cache row is written as a length byte followed by its bytes; a null row
                // becomes a lone 0, the same as an empty row.
                for (int index = 0; index < cache.length; index++)
                {
                    if (cache[index] == null)
                    {
                        out.writeByte(0);
                    }
                    else
                    {
                        out.writeByte(cache[index].length);
                        out.write(cache[index]);
                    }
                }
                PetCanvas.writeArray(out, this.timers, 1);
                out.writeBoolean(ready);
                out.writeByte(level);
                // refreshState runs here, after level and before counters and clock are written.
                refreshState();
                PetCanvas.writeArray(out, counters, 2);
                PetCanvas.writeArray(out, clock, 2);
                PetCanvas.writeArray(out, buffer2, 3);
                PetCanvas.writeArray(out, choices, 3);
                out.writeBoolean(this.finished);
                out.writeByte(difficulty);
                PetCanvas.writeArray(out, flags, 4);
                PetCanvas.writeArray(out, doneFlags, 4);
                PetCanvas.writeArray(out, buttons, 0);
                out.writeBoolean(visible);
                out.writeInt(action);
                out.writeBoolean(hasSaveData);
                player.writeTo(out);

                // The pet count goes out as one byte, followed by each pet's own serialized form
                // in Vector order.
                byte count = (byte) pets.size();
                out.writeByte(count);
                for (int index = 0; index < count; index++)
                {
                    ((Pet) pets.elementAt(index)).writeTo(out);
                }

                // the old store is replaced by a fresh one below
                RecordStore.deleteRecordStore(saveName);
            }
            catch (Exception e)
            {
                // Failures while writing or deleting, such as the store not existing on the first
                // save, are only printed; whatever was buffered is still stored below.
                e.printStackTrace();
            }

            out.close();
            byte[] data = stream.toByteArray();
            // Opening with create set to true makes a new empty store after the delete, so it
            // holds just this one record.
            RecordStore store = RecordStore.openRecordStore(saveName, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            saved = true;
        }
        catch (Exception e)
        {
        }
        // Any failure while opening or adding the record leaves saved false.
        return saved;
    }

    /**
     * Lays out strings as a grid of equal cells inside bounds, then loops on polled keys moving
     * selection[0] until key 5 or 6, returning the cursor, or -1 when key 6 ends it with flag set
     * or when layout throws. aInt is the starting cursor, b puts the box at the bottom of bounds
     * instead of 4 pixels from the top, and b0 enables moves by whole rows.
     */
    private byte selectMenu(int aInt, String[] strings, boolean flag, boolean b, boolean b0)
    {
        try
        {
            selection[0] = (byte) aInt;
            choices2 = strings;

            greeted = flag;

            int[] r = new int[choices2.length];
            cellPos = new short[choices2.length][2];
            // Every cell is as wide as the widest string plus one line height.
            cellWidth = (byte) (canvas.measureWidths(choices2, r) + canvas.lineHeight);

            frame[0] = 4;
            frame[2] = (short) (bounds[2] - bounds[0] - (frame[0] * 2));

            // Columns that fit the inner width, and rows rounded up: 5 items in 2 columns give 5 /
            // 2 + 1 = 3 rows. If a cell is wider than the inner width, cols is 0 and the division
            // throws, so the catch returns -1.
            int cols = frame[2] / cellWidth;
            int rows = choices2.length / cols + (choices2.length % cols > 0 ? 1 : 0);

            // Left of the first cell, centred on the span covered by the cells' left edges and
            // shifted by the 4-pixel margin.
            cellPos[0][0] = (short) (((frame[2] - cellWidth * (cols - 1)) / 2) + frame[0]);
            // Box height is one line per row plus 10 pixels of padding.
            frame[3] = (short) (canvas.lineHeight * rows + 6 + 4);
            frame[1] = (b ? (short) (bounds[3] - frame[3]) : (short) 4);

            cellPos[0][1] = (short) (frame[1] + 3);

            for (byte index = 1; index < choices2.length; ++index)
            {
                // Cells are placed side by side; once a cell's centre would reach the right edge
                // of bounds it is moved back by cols cells and down one line.
                int x = cellPos[0][0] + cellWidth * index;
                int y = cellPos[0][1];

                if (x + cellWidth / 2 >= bounds[2])
                {
                    x = cellPos[0][0] + cellWidth * (index - cols);
                    y += canvas.lineHeight;
                }

                cellPos[index][0] = (short) (x);
                cellPos[index][1] = (short) (y);
            }

            boolean flags = true;
            for (; flags; )
            {
                // While action is 8, playMusic(0) is called on every pass of the loop.
                if (action == 8)
                {
                    canvas.playMusic(0);
                }

                int aByte;
                switch (aByte = normalizeKey(canvas.pollKey()))
                {
                    case 5:
                        flags = false;
                        break;
                    case 6:
                        // Key 6 always ends the loop; only with greeted set does it report -1
                        // instead of the current cursor.
                        if (greeted)
                        {
                            selection[0] = -1;
                            flags = false;
                            break;
                        }
                        flags = false;
                        break;
                    // Keys 3 and 4 step one cell back or forward, wrapping between the first and
                    // last item.
                    case 3:
                        --selection[0];
                        if (selection[0] < 0)
                        {
                            selection[0] = (byte) (choices2.length - 1);
                        }

                        break;
                    case 4:
                        ++selection[0];
                        if (selection[0] >= choices2.length)
                        {
                            selection[0] = 0;
                        }

                        break;
                    case 1:
                        // Upward row moves wrap to the last item rather than to the same column of
                        // the last row.
                        if (b0)
                        {
                            selection[0] -= cols;
                            if (selection[0] < 0)
                            {
                                selection[0] = (byte) (choices2.length - 1);
                            }
                        }

                        break;
                    case 2:
                        // Downward moves jump one row; with 5 items in 2 columns, 3 goes to 5,
                        // past the end but under cols * rows = 6, so it lands on 4, while 4 goes
                        // to 6 and wraps to 0.
                        if (b0)
                        {
                            selection[0] += cols;
                            if (selection[0] >= cols * rows)
                            {
                                selection[0] = 0;
                                break;
                            }

                            if (selection[0] >= choices2.length)
                            {
                                selection[0] = (byte) (choices2.length - 1);
                            }
                        }
                        break;
                }

                // Input state is reset after every poll, and the screen is redrawn unless the key
                // was 6.
                canvas.resetInput();

                if (aByte != 6)
                {
                    canvas.refreshScreen();
                }
                canvas.sleepMillis(50);
            }

            // The layout arrays exist only while the menu runs and are released before returning.
            choices2 = null;

            cellPos = null;
            return selection[0];
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Scrolls the view so the point (aInt, aInt0) sits at the centre of bounds, clamped so the
     * offset never goes past the left or top edge nor leaves the far side beyond bounds2[8] and
     * bounds2[9], then recomputes the visible tile range. With flag set the arguments are tile
     * coordinates, converted to a screen position first. Returns false without touching the range
     * when the offset is unchanged and b is false.
     */
    final boolean adjustView(int aInt, int aInt0, boolean flag, boolean b)
    {
        if (flag)
        {
            getTileScreenPos(aInt, aInt0, bounds2);
            aInt = bounds2[0];
            aInt0 = bounds2[1];
        }

        short oS = bounds2[6];
        short oS0 = bounds2[7];

        // The shift binds looser than the addition, so this is the midpoint of the horizontal
        // edges minus the target; with edges 0 and 240 and target 300 it is 120 - 300 = -180, kept
        // while 240 + 180 does not exceed bounds2[8].
        bounds2[6] = (short) ((bounds[2] + bounds[0] >> 1) - aInt);
        if (bounds2[6] > bounds[0])
        {
            bounds2[6] = bounds[0];
        }

        if (bounds[2] - bounds2[6] > bounds2[8])
        {
            bounds2[6] = (short) (bounds[2] - bounds2[8]);
        }

        bounds2[7] = (short) ((bounds[3] + bounds[1] >> 1) - aInt0);
        if (bounds2[7] > bounds[1])
        {
            bounds2[7] = bounds[1];
        }

        if (bounds[3] - bounds2[7] > bounds2[9])
        {
            bounds2[7] = (short) (bounds[3] - bounds2[9]);
        }

        if (!b && oS == bounds2[6] && oS0 == bounds2[7])
        {
            return false;
        }

        if (tiles[0] < 2)
        {
            // The first column rounds down and the end column rounds up; with offset -180 and a
            // divisor of 16 that is 180 / 16 = 11 and (240 + 180 + 15) / 16 = 27, after which both
            // ends are clamped to 0 and the counts in bounds2[10] and bounds2[11].
            bounds2[2] = (short) ((bounds[0] - bounds2[6]) / tiles[10]);
            bounds2[4] = (short) ((bounds[2] - bounds2[6] + tiles[10] - 1) / tiles[10]);

            bounds2[3] = (short) ((bounds[1] - bounds2[7]) / tiles[11]);
            bounds2[5] = (short) ((bounds[3] - bounds2[7] + tiles[11] - 1) / tiles[11]);

            if (bounds2[2] < 0)
            {
                bounds2[2] = 0;
            }
            if (bounds2[3] < 0)
            {
                bounds2[3] = 0;
            }

            if (bounds2[5] > bounds2[11])
            {
                bounds2[5] = bounds2[11];
            }
            if (bounds2[4] > bounds2[10])
            {
                bounds2[4] = bounds2[10];
            }
        }
        else
        {
            // Without culling the whole map is treated as visible.
            bounds2[3] = bounds2[2] = 0;
            bounds2[4] = bounds2[10];
            bounds2[5] = bounds2[11];
        }

        return true;
    }

    /**
     * Fills label slot aInt with text s, its animation fields and its placement. aInt0 and aInt1
     * are alignment signs: 0 centres on that axis, a positive value starts at the far screen edge
     * and a negative one at 0, and the text is then shifted back by three quarters of its width
     * and half its height per unit of the sign. aInt3 is the direction index into directions.
     */
    private void setLabel(int aInt, String s, int aInt0, int aInt1, int aInt2, int aInt3)
    {
        try
        {
            if (aInt == 1)
            {
                // Setting slot 1 also clears slot 2's text.
                bubbleTexts[2] = null;
            }
            bubbleTexts[aInt] = s;

            if (aInt == 0 && stage >= 4 && stage <= 6)
            {
                String[] strings = new String[1];
                // For stages 4 to 6 slot 0's text is formatted with one argument: that stage's
                // button text, or a fixed placeholder when it is empty.
                strings[0] = (buttons[stage - 4].length() <= 0 ? "空" : buttons[stage - 4]);
                bubbleTexts[aInt] = PetCanvas.formatString(bubbleTexts[aInt], strings);
            }

            animStates[aInt][0] = (byte) aInt2;
            animStates[aInt][1] = 20;
            animStates[aInt][2] = (byte) aInt3;
            animStates[aInt][3] = -1;
            animStates[aInt][4] = 0;

            alignments[aInt][0] = (byte) aInt0;
            alignments[aInt][1] = (byte) aInt1;

            short[] rs = new short[]{0, 0};
            rs[0] = (short) (alignments[aInt][0] == 0 ? PetCanvas.screenWidth / 2 : (alignments[aInt][0] > 0 ? PetCanvas.screenWidth : 0));
            rs[1] = (short) (alignments[aInt][1] == 0 ? PetCanvas.screenHeight / 2 : (alignments[aInt][1] > 0 ? PetCanvas.screenHeight : 0));

            levelTable[aInt][0] = (byte) canvas.font.stringWidth(bubbleTexts[aInt]);
            levelTable[aInt][1] = canvas.lineHeight;

            rs[0] -= (alignments[aInt][0] * levelTable[aInt][0] * 3 / 4);
            rs[1] -= (alignments[aInt][1] * levelTable[aInt][1] / 2);

            // labelPos sits half the text size away along the opposite direction, found half the
            // table further on; with four entries like DIRECTIONS, direction 0 {0, 1} pairs with
            // entry 2 {0, -1}, while anchorPos goes along the direction itself.
            labelPos[aInt][0] = (short) (rs[0] + levelTable[aInt][0] / 2 * directions[(animStates[aInt][2] + directions.length / 2) % directions.length][0]);
            labelPos[aInt][1] = (short) (rs[1] + levelTable[aInt][1] / 2 * directions[(animStates[aInt][2] + directions.length / 2) % directions.length][1]);
            anchorPos[aInt][0] = (short) (rs[0] + levelTable[aInt][0] / 2 * directions[animStates[aInt][2]][0]);
            anchorPos[aInt][1] = (short) (rs[1] + levelTable[aInt][1] / 2 * directions[animStates[aInt][2]][1]);

            // The last position starts at the label position.
            lastPos[aInt][0] = labelPos[aInt][0];
            lastPos[aInt][1] = labelPos[aInt][1];
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clears details when flag is set and the list cursor equals aInt - 1; otherwise, with a
     * cursor of 0 or more, shows a two-line detail of a fixed label and the pet's alias at the
     * cursor. A negative cursor leaves details unchanged.
     */
    private void setInfo(int aInt, Pet pet, boolean flag)
    {
        if (flag && selection[1] == aInt - 1)
        {
            details = null;
            return;
        }

        if (selection[1] >= 0)
        {
            details = new String[2];
            details[0] = "\u59d3\u540d";
            details[1] = pet.aliases[selection[1]];
        }
    }

    /**
     * Fills itemIds, options and details for category aByte: categories below 5 come from
     * selectUnitIds and the rest from collectSlots.
     */
    private void loadOptions(byte aByte, Pet pet)
    {
        if (aByte < 5)
        {
            itemIds = selectUnitIds(1, new int[]{aByte}, pet);
        }
        else
        {
            itemIds = collectSlots(aByte, pet);
        }

        // An empty result becomes one negative id, -(aByte + 1), e.g. -1 for category 0 and -7 for
        // category 6, so the list is never empty and its single negative id leaves details null.
        if (itemIds == null)
        {
            itemIds = new byte[1];
            itemIds[0] = (byte) (-(aByte + 1));
        }

        options = describeItems(itemIds, aByte);

        // Clamps the kept cursor so switching to a shorter list stays in range.
        selection[1] = (byte) clamp(selection[1], 0, itemIds.length - 1);

        details = itemIds[selection[1]] >= 0 ? buildDetailLines(itemIds[selection[1]], aByte, pet) : null;

        offsets[1] = 0;
    }

    /**
     * Like loadOptions, but tab 0 selects units by the current level, tab 3 lists the pet's
     * pending mails, and any other tab maps to category aByte + 4 for collectSlots, so tab 1 uses
     * 5 and tab 2 uses 6.
     */
    private void loadMenu(byte aByte, Pet pet)
    {
        itemIds = null;
        if (aByte == 0)
        {
            itemIds = selectUnitIds(0, new int[]{level}, pet);
        }
        else
        {
            if (aByte == 3)
            {
                options = buildSummaryLines(pet, pet.pendingMails);

                // With no mails the list shows a single fixed message and the id -3 marks it as
                // empty.
                if (options == null)
                {
                    options = new String[1];
                    options[0] = "\u6ca1\u6709\u5b9d\u8d1d";

                    details = null;

                    itemIds = new byte[1];
                    itemIds[0] = (byte) (-aByte);

                    return;
                }

                // The cursor passes through moveCursor and is then clamped before it indexes
                // pendingMails.
                selection[1] = moveCursor(1, selection[1], 0, options.length, 0, 1, false, true);
                selection[1] = (byte) clamp(selection[1], 0, pet.pendingMails.size());

                details = buildStatusLines((PetInfo) pet.pendingMails.elementAt(selection[1]), pet, pet.pendingMails);

                // Mail rows use their own position as id.
                itemIds = new byte[options.length];
                for (byte i = 0; i < itemIds.length; ++i)
                {
                    itemIds[i] = i;
                }
                return;
            }

            aByte += 4;

            itemIds = collectSlots(aByte, pet);
        }

        if (itemIds == null)
        {
            itemIds = new byte[1];
            itemIds[0] = (byte) (-(aByte + 1));
        }

        options = describeItems(itemIds, aByte);

        selection[1] = moveCursor(1, selection[1], 0, options.length, 0, 1, false, true);
        selection[1] = (byte) clamp(selection[1], 0, itemIds.length - 1);

        details = itemIds[selection[1]] >= 0 ? buildDetailLines(itemIds[selection[1]], aByte, pet) : null;
        offsets[1] = 0;
    }

    /**
     * Builds options and details for page aInt of the selected item; flag restarts the page with
     * the cursor at 0. Pages outside 0 to 5 return without changing anything, and stats[1] gets
     * the measured width of the new options.
     */
    private void loadList(int aInt, Pet pet, Vector vector, boolean flag)
    {
        if (flag)
        {
            selection[1] = 0;
        }

        switch (aInt)
        {
            case 0:
                options = buildSummaryLines(pet, vector);
                break;

            case 1:
                options = buildOwnerLines(selectedItem, pet, vector);
                break;

            case 2:
                options = buildAttributeLines(selectedItem, pet, vector);
                break;

            // Page 3 replaces itemIds with the learned indices, which setDetail then indexes with
            // the cursor.
            case 3:
                itemIds = collectLearnedIndices(selectedItem);

                options = buildSkillLabels(itemIds);
                break;

            case 4:
                options = buildStatLabels(selectedItem, pet, vector);
                break;

            case 5:
                itemIds = selectUnitIds(1, new int[]{0}, pet);

                // No units gives the single id -1, which describeItems receives like any other id.
                if (itemIds == null)
                {
                    itemIds = new byte[1];
                    itemIds[0] = -1;
                }
                options = describeItems(itemIds, (byte) 0);
                break;

            default:
                return;
        }

        setDetail(aInt, pet, vector, selectedItem);

        int wid[] = new int[options.length];
        stats[1] = (short) canvas.measureWidths(options, wid);

        if (flag)
        {
            selection[1] = moveCursor(1, (byte) 0, 0, options.length, 0, 2, false, true);
        }
    }

    /**
     * Picks the detail lines for page aInt; pages 1 and 2 never show details, and page 3 shows
     * none when itemIds is the single negative placeholder.
     */
    private void setDetail(int aInt, Pet pet, Vector vector, PetInfo petInfo)
    {
        switch (aInt)
        {
            case 0:
                details = buildStatusLines(petInfo, pet, vector);
                break;

            case 1:
            case 2:
                details = null;
                break;

            case 3:
                if (itemIds.length == 1 && itemIds[0] < 0)
                {
                    details = null;
                }
                else
                {
                    details = buildAttributeLabels(itemIds[selection[1]], petInfo);
                }

                break;
            case 4:
                details = buildEffortLabels(petInfo);
                break;

            case 5:
                details = buildDetailLines(itemIds[selection[1]], (byte) 0, pet);
        }
    }

    /**
     * Writes aInt1 into bitfield index of the packed cell at (x, y), keeping the other fields.
     * Returns false for an index outside 0 to 4, a field with a zero mask, or a cell outside the
     * grid.
     */
    private boolean setCell(int x, int y, int index, int aInt1)
    {
        if (index < 0 || index > 4)
        {
            return false;
        }

        int mask;
        if ((mask = masks[index]) == 0)
        {
            return false;
        }

        byte shift = tiles[index + 1];
        if (x < 0 || y < 0 || y >= cells.length || x >= cells[y].length)
        {
            return false;
        }

        // The value is cut to the mask, the field's old bits are cleared, then the new ones are
        // set; with mask 7 and shift 4, value 13 stores 13 & 7 = 5 as 0x50 in bits 4 to 6.
        int flag = aInt1 & mask;
        cells[y][x] &= ~(mask << shift);
        cells[y][x] |= (flag << shift);

        return true;
    }

    private void setBounds(int aInt, int aInt0, int xOffset, int yOffset)
    {
        sizes[0] = (short) aInt;
        sizes[1] = (short) aInt0;
        sizes[2] = (short) xOffset;
        sizes[3] = (short) yOffset;
    }

    /**
     * Sizes and places a two-column panel of itemNames beside options: width is both column widths
     * plus one line height, capped at screenWidth - lineHeight by narrowing the name column;
     * height is one line per option, capped at three lines short of the screen; the panel is
     * centred horizontally and within that cap vertically.
     */
    private void layoutText()
    {
        int wid[] = new int[options.length];
        stats[0] = (short) canvas.measureWidths(itemNames, wid);
        stats[1] = (short) canvas.measureWidths(options, wid);

        sizes[2] = (short) (stats[0] + stats[1] + canvas.lineHeight);

        final short maxWidth = (short) (PetCanvas.screenWidth - canvas.lineHeight);
        if (sizes[2] > maxWidth)
        {
            sizes[2] = maxWidth;
            stats[0] = (short) (sizes[2] - (stats[1] + canvas.lineHeight));
        }

        sizes[3] = (short) (options.length * canvas.lineHeight);

        final short maxHeight = (short) (PetCanvas.screenHeight - canvas.lineHeight * 3);
        if (sizes[3] > maxHeight)
        {
            sizes[3] = maxHeight;
        }

        sizes[0] = (short) ((PetCanvas.screenWidth - sizes[2]) / 2);
        sizes[1] = (short) ((maxHeight - sizes[3]) / 2);

        // Pushes a zero or negative top down in half-line steps; with a 240-pixel screen, 16-pixel
        // lines and 12 options the height equals the 192-pixel cap, the top starts at 0, and one
        // step moves it to 8.
        for (; sizes[1] <= 0; )
        {
            sizes[1] += (canvas.lineHeight / 2);
        }

        counters4[1] = 0;
    }

    /**
     * Jumps the sequence to step index and restarts its two sub-counters.
     */
    private void setState(int index)
    {
        state[0] = (byte) index;
        state[1] = 0;
        state[2] = 0;
    }

    // clock: 0 year, 1 month, 2 day, 3 hour, 4 minute; with flag set the value is added and carried over
    private boolean addTime(int index, int count, boolean flag)
    {
        // Without flag the value is validated and stored as is: minute 0 to 59, hour 0 to 23, day
        // 1 to the days of the clock's month, month 1 to 12, and a year of 0 becomes 1; a rejected
        // value or unknown index returns false.
        try
        {
            if (flag)
            {
                boolean res = false;

                int diff = 0;
                // Minutes wrap into 0 to 59, counting each wrap in diff, and the carry goes to
                // hours; 50 + 25 = 75 becomes 15 with diff 1, so addTime(3, 1, true) follows.
                if (index == 4)
                {
                    clock[index] += count;

                    for (; clock[index] < 0 || clock[index] >= 60; )
                    {
                        if (clock[index] < 0)
                        {
                            clock[index] += 60;
                            --diff;
                        }
                        else if (clock[index] >= 60)
                        {
                            clock[index] -= 60;
                            ++diff;
                        }
                    }

                    if (diff == 0)
                    {
                        res = true;
                    }
                    else
                    {
                        res = addTime(3, diff, flag);
                    }
                }

                if (index == 3)
                {
                    clock[index] += count;

                    // Hours wrap into 0 to 23 the same way, so 23 + 2 becomes 1 and carries one
                    // day.
                    for (; clock[index] < 0 || clock[index] >= 24; )
                    {
                        if (clock[index] < 0)
                        {
                            clock[index] += 24;
                            --diff;
                        }
                        else if (clock[index] >= 24)
                        {
                            clock[index] -= 24;
                            ++diff;
                        }
                    }

                    if (diff == 0)
                    {
                        res = true;
                    }
                    else
                    {
                        res = addTime(2, diff, flag);
                    }
                }

                if (index == 2)
                {
                    clock[index] += count;

                    // The year and month fields are loaded from the clock so daysInMonth works on
                    // the clock's current month; each wrap moves the month field so the next bound
                    // uses the neighbouring month.
                    year = clock[0];
                    month = clock[1];

                    byte max = daysInMonth();
                    for (; clock[index] < 1 || clock[index] > max; )
                    {
                        if (clock[index] < 1)
                        {
                            clock[index] += max;
                            --month;

                            max = daysInMonth();
                            --diff;
                        }
                        else if (clock[index] >= max)
                        {
                            clock[index] -= max;
                            ++month;

                            max = daysInMonth();
                            ++diff;
                        }
                    }

                    if (diff == 0)
                    {
                        res = true;
                    }
                    else
                    {
                        res = addTime(1, diff, flag);
                    }
                }

                if (index == 1)
                {
                    clock[index] += count;

                    // Months wrap into 1 to 12, so 12 + 1 becomes 1 and carries one year.
                    for (; clock[index] < 1 || clock[index] > 12; )
                    {
                        if (clock[index] < 1)
                        {
                            clock[index] += 12;
                            --diff;
                        }
                        else if (clock[index] > 12)
                        {
                            clock[index] -= 12;
                            ++diff;
                        }
                    }

                    if (diff == 0)
                    {
                        res = true;
                    }
                    else
                    {
                        res = addTime(0, diff, flag);
                    }
                }

                if (index == 0)
                {
                    clock[index] += count;

                    // The year skips 0: a result of 0 becomes 1 when moving forward and -1 when
                    // moving back, so -1 + 1 gives 1.
                    if (clock[index] == 0)
                    {
                        if (count > 0)
                        {
                            clock[index] = 1;
                        }
                        else if (count < 0)
                        {
                            clock[index] = (short) -1;
                        }
                    }

                    res = true;
                }

                return res;
            }

            byte max;
            switch (index)
            {
                case 4:
                    if (count < 0 || count >= 60)
                    {
                        return false;
                    }
                    break;
                case 3:
                    if (count < 0 || count >= 24)
                    {
                        return false;
                    }
                    break;
                case 2:
                    year = clock[0];
                    month = clock[1];

                    if (count < 1)
                    {
                        return false;
                    }

                    max = daysInMonth();
                    if (count <= max)
                    {
                        break;
                    }
                    return false;
                case 1:
                    if (count < 1 || count > 12)
                    {
                        return false;
                    }
                    break;
                case 0:
                    if (count == 0)
                    {
                        count = 1;
                    }
                    break;
                default:
                    return false;
            }

            clock[index] = (short) count;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sets player.training and difficulty either from weighted random draws or, with flag set,
     * from aInt0 and aInt, then creates the ParticleEffect only for difficulty 2 or more.
     */
    private void randomizeType(boolean flag, int aInt, int aInt0)
    {
        if (!flag)
        {
            byte r = (byte) nextRandom(100);

            // Walks the weights as a running total: for weights 20, 60, 20 a draw below 20 picks
            // 0, below 80 picks 1 and below 100 picks 2.
            byte[] probs = new byte[]{20, 60, 20};
            byte value = probs[0];

            for (byte index = 0, size = (byte) probs.length; index < size; ++index)
            {
                if (r < value)
                {
                    player.training = index;
                    break;
                }

                if (index < size - 1)
                {
                    value += probs[index + 1];
                }
            }

            // Difficulty uses cut-offs 40, 70, 90 and 100, so a draw of 75 gives 2.
            probs = new byte[]{40, 30, 20, 10};
            r = (byte) nextRandom(100);

            value = probs[0];
            for (byte index = 0, size = (byte) probs.length; index < size; ++index)
            {
                if (r < value)
                {
                    difficulty = index;
                    break;
                }

                if (index < size - 1)
                {
                    value += probs[index + 1];
                }
            }
        }
        else
        {
            difficulty = (byte) aInt;
            player.training = (byte) aInt0;
        }

        // ParticleEffect receives difficulty - 2, so difficulty 2 passes 0 and 3 passes 1; lower
        // values drop any earlier effect.
        if (difficulty >= 2)
        {
            effect = new ParticleEffect(this, difficulty - 2);
        }
        else
        {
            effect = null;
        }
    }
}
