/*
 * Runs the pet game's menu screens (quest board, quest hand-in, record and photo viewer, pet
 * storage, shop) and a scripted dialogue sequence as step machines. Each handler branches on
 * state[0], moves to the next step with setState, and repaints through canvas.updateFrame and
 * paintFrame. Any exception falls back to accessState(0, errorCode, true). The handlers share
 * several fields: selection holds the tab and row, options, itemNames and details hold the text to
 * draw, and moveCursor keeps the row cursor and its scroll window in counters4 and offsets.
 * showDialogue plays one entry of dialogs[0] per call, and layoutItems picks random rectangles for
 * its scrolling step.
 */
package Pet2007;

import java.util.Vector;

public final class GameState {
    /**
     * Only handleQuest touches these two flags, clearing both whenever the tab changes.
     */
    private boolean[] choiceFlags;
    public boolean visible;
    public boolean paused;
    private boolean dialogueEnded;
    public boolean dirty2;
    public boolean enabled;
    public boolean finished;
    private boolean highlightOthers;
    public boolean boxVisible;
    private boolean centered;
    public boolean finished2;

    boolean ready;

    public byte stage;
    protected GameCanvas canvas;
    protected Vector items;
    public byte[] state; // [0] 当前步骤
    public byte level;
    protected Pet2 player;
    /**
     * Even offset into buttonLabels that layoutItems moves forward in steps of two; showDialogue
     * sets it to -2 so the first advance lands on 0.
     */
    private byte pageIndex;
    public short[] sizes;
    public byte errorCode;
    /**
     * Quest types offered on the board, one per row; handleQuestReward reads mapData[row] as the
     * type that picks entries in dialogs[0].
     */
    private byte[] mapData;
    /**
     * Shop stock, one item id per row; a negative id marks that row as sold.
     */
    public byte[] buffer2;
    protected short[] edgeMasks;
    /**
     * Rectangle chosen by layoutItems and copied into bounds on every layoutItems call; only its
     * first four entries are filled, as x1, y1, x2, y2.
     */
    private short[] menuRect;
    protected int[] attributes;
    protected int[][] grid;
    private int[] counters3;
    /**
     * [0] keeps the last index set by a left/right move, and [1] is the first row of the visible
     * list window, both kept by moveCursor.
     */
    private byte[] counters4;
    public short[] offsets;
    public byte[] selection; // [0] 主菜单项 [1] 子菜单项
    private byte flip;
    public short[] stats;
    public short[] bounds;
    protected Vector queue;
    private Pet selectedItem;
    /**
     * Prices parallel to buffer2, row for row.
     */
    private short[] prices;
    /**
     * Remembered row for each tab, indexed by selection[0], so switching tabs returns to the row
     * last used there.
     */
    private byte[] selectedIndex;
    private String[] dialogueLines;
    /**
     * [0] is the dialogs[0] entry being played and [1] the line within it; setting [1] to the line
     * count ends the line loop early.
     */
    private byte[] lineCursor;
    private short[] textPos;
    private String[] descriptions;
    public String message;
    public String[] itemNames;
    public String[] options;
    public String[] details;
    protected String[][] dialogs;
    private String[] buttonLabels;
    /**
     * [0],[1] origin, [2],[3] width and height, [4],[5] a second copy of the origin, [6],[7] the
     * maximum width and height.
     */
    private short[] dialogRect;
    public Vector pets;
    private byte menuIndex2;
    private Dialog currentTarget;

    /**
     * Record viewer with two tabs: tab 0 shows two parallel lists from layoutItemsFor, and tab 1
     * shows photo entries from buildSummaryLines. The action codes from toAction are 1/2 for
     * up/down, 3/4 for left/right, 5 for confirm and 6 for cancel.
     */
    private void handleQuest(int key, Pet2 pet) {
        try {
            int key2 = toAction(key);
            switch (state[0]) {
                case 0 : // 开始
                    // Step 0 puts both tabs, the remembered rows and the preview back at the start
                    // before the lists are built.
                    selectedIndex[0] = 0;
                    selectedIndex[1] = 0;
                    selection[0] = 0;
                    selection[1] = selectedIndex[0];
                    highlightOthers = false;
                    selectedItem = null;
                    setState(1);
                    break;
                case 1 :
                    options = layoutItemsFor(pet, 0);
                    itemNames = new String[2];
                    itemNames[0] = "统计";
                    itemNames[1] = "照片";

                    setBounds(0, GameCanvas.screenHeight / 3,
                                  GameCanvas.screenWidth,
                                  GameCanvas.screenHeight - GameCanvas.screenHeight / 3);
                    details = layoutItemsFor(pet, 1);
                    // With the last flag true, moveCursor skips any movement and only brings the
                    // scroll window in line with row 0.
                    selection[1] = moveCursor(1, 0, 0,
                                                     options.length,
                                                     key2, 2, false, true);

                    setState(2);
                    break;
                case 2 :
                    // A tab change rebuilds the row list, so the row goes back to 0 and only the
                    // scroll window is recomputed.
                    if (key2 == 3 || key2 == 4) { // 左右切换
                        choiceFlags[0] = false;
                        choiceFlags[1] = choiceFlags[0];
                        selection[0] = moveCursor(0, selection[0],
                                                         itemNames.length, 0,
                                                         key2, 1, false,
                                                         false);
                        selection[1] = moveCursor(1, 0, 0,
                                                         options.length,
                                                         key2, 2, false,
                                                         true);
                        switch (selection[0]) {
                        case 0 : // 统计
                            options = layoutItemsFor(pet, 0);
                            details = layoutItemsFor(pet, 1);

                            selectedItem = null;
                            break;
                        case 1 : // 照片
                            // The photo tab has no detail column, so details is cleared so the old
                            // statistics are not drawn.
                            options = buildSummaryLines(pet, null);

                            details = null;

                            break;
                        }
                    } else if (key2 == 1 || key2 == 2) { // 上下移动
                        selection[1] = moveCursor(1, selection[1], 0,
                                                         options.length,
                                                         key2, 2, false,
                                                         false);
                        // Dropping the preview here lets the photo check below create one for the
                        // newly selected row.
                        selectedItem = null;
                    } else if (key2 == 5) {
                        // 确认键在此无操作
                    } else if (key2 == 6) { // 取消
                        // Cancel first clears the highlight if one is set; only a second cancel
                        // leaves the screen.
                        if (highlightOthers) {
                            highlightOthers = false;
                        } else {
                            accessState(0, errorCode, true);
                        }
                    }

                    // The preview is created lazily and only for rows where the pet has a photo.
                    // It is kept while the row stays the same and cleared on rows without one.
                    if (selection[0] == 1) { // 照片
                        if (pet.hasPhoto(selection[1])) {
                             if (selectedItem == null) {
                                 selectedItem = createEntry(selection[1], 1,
                                     null,
                                     -1L, false);
                             }
                        } else {
                             selectedItem = null;
                        }
                    }
                    break;
                default:
                    break;
            }
            canvas.updateFrame();
            canvas.paintFrame();
        } catch (Exception e) {
            e.printStackTrace();
            accessState(0, errorCode, true);
        }
    }

    /**
     * Moves cursor cy1 along axis k (0 for tabs, counted by cx2; 1 for rows, counted by max) with
     * wraparound, then keeps the row inside the visible window. ly forces the tab index to be
     * stored, and m1 skips movement but still adjusts the window. c is the number of line slots
     * kept out of the window.
     */
    private byte moveCursor(int k, int cy1, int cx2,
                               int max,
                               int move, int c, boolean ly, boolean m1) { // 选项 指针/拖动
        // Wraparound example: with 5 rows, moving up from 0 gives 4, and moving down from 4 gives
        // 0. A count of 1 or less leaves the cursor where it is.
        if (! ly && !m1) {
            switch (move) {
            case 1 : // 向上移动指针
                if (k == 1 && max > 1) {
                    if (--cy1 < 0) {
                        cy1 = max - 1;
                    }
                    // A row move resets both entries of offsets, while a tab move below resets
                    // only offsets[1].
                    offsets[0] = 0;
                    offsets[1] = 0;
                }
                break;
            case 2 : // 向下移动指针
                if (k == 1 && max > 1) {
                    if (++cy1 >= max) {
                        cy1 = 0;
                    }
                    offsets[0] = 0;
                    offsets[1] = 0;
                }
                break;
            case 3 : // 向左移动指针
                if (k == 0 && cx2 > 1) {
                    if (--cy1 < 0) {
                        cy1 = cx2 - 1;
                    }
                    offsets[1] = 0;
                }
                break;
            case 4 : // 向右移动指针
                if (k == 0 && cx2 > 1) {
                    if (++cy1 >= cx2) {
                        cy1 = 0;
                    }
                    offsets[1] = 0;
                }
                break;
            }
        }

        // This runs for any left/right action, whatever the axis.
        if (move == 3 || move == 4 || ly) {
            counters4[0] = (byte)cy1;
        }

        if (move == 1 || move == 2 || m1) { // 拖动目录
            // If the cursor is above the window, the window top moves up to it. Otherwise the
            // window shows sizes[3] / lineHeight - c rows. Example: sizes[3]=160 and lineHeight=16
            // give 10, and c=2 leaves 8. With the top at 0 and the cursor at 12, 0 + 8 < 12, so
            // the top becomes 4.
            if (counters4[1] > cy1) {
                counters4[1] = (byte)cy1;
            } else {
                int cy2 = (sizes[3] / canvas.lineHeight) - c;
                if (counters4[1] + cy2 < cy1) {
                    counters4[1] = (byte)(cy1 - cy2);
                }
            }
            // A negative top is clamped into 0..max, and the cursor is pulled to the same row.
            if (counters4[1] < 0) {
                counters4[1] = (byte)clamp(counters4[1], 0, max);
                cy1 = counters4[1];
            }
        }
        return (byte) cy1;
    }

    /**
     * Returns true once pageIndex sits on the last pair of buttonLabels. With reset set, it first
     * advances to the next pair and picks a new random rectangle with a width in minX..maxX and a
     * height in minY..maxY. Example: with 6 labels, pageIndex runs 0, 2, 4, and 4 >= 4 reports the
     * end.
     */
    private boolean layoutItems(boolean reset, int minX, int maxX, int minY, int maxY) {
        if (reset) {
            // On the last pair, nothing advances and bounds is left as it was.
            if (pageIndex >= buttonLabels.length - 2) {
                return true;
            }
            pageIndex += 2;
            // Reversed ranges are swapped so randomInRange always gets the smaller bound first.
            if (minX > maxX) {
                int minX2 = minX;
                minX = maxX;
                maxX = minX2;
            }
            if (minY > maxY) {
                int minY2 = minY;
                minY = maxY;
                maxY = minY2;
            }
            int width = randomInRange(minX, maxX);
            int height = randomInRange(minY, maxY);
            menuRect = new short[bounds.length];
            // The origin is chosen so the rectangle fits across the screen and stays above the
            // bottom four text lines.
            menuRect[0] = (short) randomInRange(0, GameCanvas.screenWidth - width);
            menuRect[1] = (short) randomInRange(0,
                    GameCanvas.screenHeight - canvas.lineHeight * 4 - height);
            menuRect[2] = (short) (menuRect[0] + width);
            menuRect[3] = (short) (menuRect[1] + height);

        }
        // This copy runs even without reset, so menuRect must already hold a rectangle from an
        // earlier reset call.
        for (byte i = 0; i < bounds.length; i++) {
            bounds[i] = menuRect[i];
        }
        if (pageIndex >= buttonLabels.length - 2) {
            return true;
        }
        return false;
    }

    /**
     * Quest board. Step 0 either settles the active quest or lists new ones, step 1 moves the
     * cursor, and step 2 builds and accepts the chosen quest. Quest data slots: 0 type (-1 when
     * none), 1 text variant, 2 target, 3 count, 4 time, 5 status, 6 money reward, 7 record id.
     */
    private void handleQuestReward(int key, Pet2 pet) {
        try {
            switch (state[0]) {
                case 0 : { // 任务结束
                    short questState = pet.getQuestData(0); // 任务进程
                    // A type of 0 or more means a quest is active, since accepting stores the
                    // quest type, 0 to 3, in slot 0.
                    if (questState >= 0) {
                        switch (pet.getQuestData(5)) {
                        // Status 0 means failed: the pet is told off and the quest and its name
                        // substitutions are cleared.
                        case 0 :
                            message = "很遗憾，任务没能完成，下次努力！";
                            setWrappedText(message, currentTarget.getSpeaker(), null,
                                      -1, true);
                            pet.setQuestData(0, -1, false);
                            pet.names = null;
                            break;
                        case 2 :
                            // Type 1 quests complete when the pet holds at least the required
                            // count of the target item. The items are removed with a negative
                            // addItem count.
                            if (questState == 1
                                && pet.getItemCount(pet.getQuestData(2)) >= pet.getQuestData(3)) {
                                // Setting status 1 here lets the reward block below pay out in
                                // this same visit.
                                pet.setQuestData(5, 1, false);
                                message = "";
                                pet.addItem(pet.getQuestData(2), -pet.getQuestData(3), true);
                                setWrappedText(message, currentTarget.getSpeaker(), null,
                                          -1, true);
                                break;
                            }
                            if (confirmQuit()) {
                                message = "砸了我的生意，好好反省一下再来吧！";
                                setWrappedText(message, currentTarget.getSpeaker(), null,
                                          -1, true);
                                pet.setQuestData(0, -1, false);
                                pet.names = null;
                            }
                            break;
                        default :
                            break;
                        }

                        // Pays the money in slot 6, adds one to the record in slot 7, then clears
                        // the quest.
                        if (pet.getQuestData(5) == 1) {
                            message = "小子干得不错，这是你的报酬。";
                            setWrappedText(message, currentTarget.getSpeaker(), null,
                                      -1, true);
                            pet.addValue(0, pet.getQuestData(6), true);
                            pet.addRecord(pet.getQuestData(7), 1, true);
                            setWrappedText(message, currentTarget.getSpeaker(), null,
                                      -1, true);
                            pet.setQuestData(0, -1, false);
                            pet.names = null;
                        }
                        // Whatever the outcome, the screen closes after settling; a new quest can
                        // only be picked on a later visit.
                        currentTarget = null;
                        accessState(0, errorCode, true);
                        return;
                    } else { // 新任务选择
                        prepareMenu();
                        // The row is reset only on the first visit, when no list exists yet.
                        if (itemNames == null) {
                            selection[1] = 0;
                        }

                        itemNames = new String[mapData.length];
                        options = new String[mapData.length];
                        for (byte i = 0; i < itemNames.length; i++) {
                            itemNames[i] = new
                                           StringBuffer().append(i + 1).append(
                                    ". ").append(GameCanvas.getLine(dialogs[0][0],
                                    mapData[i] * 2 + menuIndex2)).toString();

                            // Each type owns five entries of dialogs[0], starting at type*5+2. The
                            // reward amount comes from type*5+4, picked by row i.
                            options[i] = new
                                         StringBuffer().append(GameCanvas.getLine(dialogs[
                                                               0][
                                                               mapData[i] *
                                                               5 +
                                                               4], i)).append(
                                    "元").
                                    toString();
                        }
                        layoutText();
                        message = "您想接什么任务吗？";

                        canvas.showMessage(message, (int[])null);
                        setState(1);
                    }
                    break;
                }
                // The early return skips the repaint after the switch, since this step already
                // repainted.
                case 1 : {
                    int key2 = toAction(key);
                    // A c of 1 here leaves one more visible row than the c of 2 used by the other
                    // lists.
                    selection[1] = moveCursor(1, selection[1], 0,
                                                     options.length, key2, 1, false,
                                                     false);
                    switch (key2) {
                    case 5 :
                        canvas.finishSelection(0, 0);
                        setState(2);
                        break;
                    case 6 : // 取消
                        accessState(0, errorCode, true);
                        break;
                    }
                    canvas.updateFrame();
                    canvas.paintFrame();
                    return;
                }
                case 2 :
                    // An out-of-range row skips quest creation and just closes the screen.
                    if (selection[1] >= 0 && selection[1] < mapData.length) {
                        // The eight values line up with the quest slots listed above. Slot 4 is
                        // the entry of dialogs[0][1] for this type times 60, and slot 5 starts at
                        // 2, the in-progress status that step 0 checks. A string that is not a
                        // number throws, and the catch block closes the screen.
                        short[] qData = {
                            (short)mapData[selection[1]],
                            (short)menuIndex2,
                            (short) Integer.parseInt(GameCanvas.getLine(dialogs[0][
                                                     mapData[selection[1]] *
                                                     5 + 2], selection[1])),
                            (short) Integer.parseInt(GameCanvas.getLine(dialogs[0][
                                                     mapData[selection[1]] *
                                                     5 + 3], selection[1])),

                            (short) (60 * Integer.parseInt(GameCanvas.getLine(dialogs[0][1],
                                mapData[selection[1]]))), 2,
                            (short) Integer.parseInt(GameCanvas.getLine(dialogs[0][
                                                     mapData[selection[1]] *
                                                     5 + 4], selection[1])),
                            (short)selection[1] };
                        message = GameCanvas.getLine(dialogs[0][mapData[selection[1]] * 5 +
                                                  5], qData[1]);
                        switch (mapData[selection[1]]) {
                        // Type 0 targets a random pet from pets: that pet's health value replaces
                        // the target slot, and its text 0 becomes the name put into the message.
                        case 0 : {
                            byte index = (byte) nextRandom(pets.size());
                            Pet2 pet2 = (Pet2) pets.elementAt(index);
                            qData[2] = (short) pet2.health;
                            pet.names = new String[1];
                            pet.names[0] = pet2.getText(0);
                            break;
                        }
                        case 1 :
                            // Types 1 and 2 supply the required count and the target's name, read
                            // from different tables of canvas.strings.
                            pet.names = new String[2];
                            pet.names[0] = String.valueOf(qData[3]);
                            pet.names[1] = GameCanvas.getLine(canvas.strings[10], qData[2]);
                            break;
                        case 2 :
                            pet.names = new String[2];
                            pet.names[0] = String.valueOf(qData[3]);
                            pet.names[1] = GameCanvas.getLine(canvas.strings[8], qData[2]);
                            break;
                        case 3 :
                            pet.names = new String[1];
                            pet.names[0] = GameCanvas.getLine(canvas.strings[11], qData[2]);
                            break;
                        }
                        pet.setQuestText(2, GameCanvas.getLine(dialogs[0][0], mapData[selection[1]] *
                                       2 +
                                       qData[1]), false);
                        pet.setQuestText(3, GameCanvas.getLine(dialogs[0][mapData[selection[1]] *
                                               5 +
                                               6], qData[1]), false);


                        // Quest data is written only after the player confirms the formatted
                        // description, so declining leaves any earlier state untouched.
                        if (canvas.confirm(GameCanvas.formatString(message, pet.names))) {
                            for (byte b = 0; b < qData.length; b++) {
                                pet.setQuestData(b, qData[b], false);
                            }
                            message = "注意要在规定时间内完成任务！";
                            setWrappedText(message, null, null, -1, false);
                        } else {
                            // Declining returns to the quest list, and this break skips the
                            // accessState call below, so the screen stays open.
                            setState(0);
                            break;
                        }
                    }
                    accessState(0, errorCode, true);
                    break;
                default:
                    break;
            }
            canvas.updateFrame();
            canvas.paintFrame();
        } catch (Exception e) {
            e.printStackTrace();
            accessState(0, errorCode, true);
        }

    }

    /**
     * Gives a pointer event to the queued dialogs in order; the first whose handlePointer returns
     * true takes it, and later dialogs never see it.
     */
    private void dispatchEvent(int x, int y) {
        for (int i = 0; i < queue.size(); i++) {
            if (((Dialog) queue.elementAt(i)).handlePointer(x, y)) {
                return;
            }
        }
    }

    /**
     * Pet storage with two tabs: carried pets and boarded pets. A pet can be moved between the
     * lists, up to the capacity in GameConfig.petLimits, or discarded. Each tab remembers its own
     * row in selectedIndex.
     */
    private void handleTreasureMenu2(int key, Pet2 pet) { // 宝贝/寄养
        try {
            int key2 = toAction(key);
            switch (state[0]) {
                case 0 : // 开始
                    // Only the first tab's remembered row is reset, so the boarded tab keeps its
                    // row between visits.
                    selectedIndex[0] = 0;
                    selection[0] = 0;
                    selection[1] = selectedIndex[0];
                    highlightOthers = false;
                    setState(1);
                    break;
                case 1 : { // 宝贝/寄养
                    Vector targetList = (selection[0] == 0) ? pet.carriedPets : pet.boardedPets;
                    options = buildSummaryLines(pet, targetList);
                    // A null list from buildSummaryLines is treated as empty: a single placeholder
                    // row is shown and no pet is selected.
                    if (options == null) {
                        options = new String[1];
                        options[0] = "没有宝贝";
                        selectedItem = null;
                    } else {
                        selectedItem = (Pet) targetList.elementAt(selectedIndex[selection[0]]);
                    }
                    itemNames = new String[2];
                    itemNames[0] = "宝贝";
                    itemNames[1] = "寄养";

                    setBounds(0, GameCanvas.screenHeight / 3,
                                  GameCanvas.screenWidth,
                                  GameCanvas.screenHeight - GameCanvas.screenHeight / 3);
                    details = buildStatusLines(selectedItem, pet, targetList);
                    // Action 0 with the last flag true moves nothing; it places the remembered row
                    // and brings the window in line with it.
                    selection[1] = moveCursor(1, selectedIndex[selection[0]], 0,
                            options.length, 0, 1, false, true);

                    setState(2);
                    break;
                }
                case 2 :
                    if (key2 == 3 || key2 == 4) { // 左右切换
                        selection[0] = moveCursor(0, selection[0],
                                                         itemNames.length, 0,
                                                         key2, 1, false,
                                                         false);
                        Vector targetList2 = (selection[0] == 0) ? pet.carriedPets : pet.boardedPets;
                        options = buildSummaryLines(pet, (selection[0] == 0) ? pet.carriedPets : pet.boardedPets);
                        if (options == null) {
                            options = new String[1];
                            options[0] = "没有宝贝";
                            selectedItem = null;
                        } else {
                            selectedItem = (Pet) targetList2.elementAt(selectedIndex[selection[0]]);
                        }
                        details = buildStatusLines(selectedItem, pet, targetList2);
                        int[] iamge = new int[options.length];
                        // Column widths are measured again because the new list can have different
                        // text widths.
                        stats[1] = (short) canvas.measureWidths(options, iamge);
                        selection[1] = moveCursor(1, selectedIndex[selection[0]], 0,
                                options.length, 0, 1, false, true);

                    } else if (key2 == 1 || key2 == 2) { // 上下移动
                        selection[1] = moveCursor(1, selection[1], 0,
                                                         options.length,
                                                         key2, 2, false,
                                                         false);

                        selectedIndex[selection[0]] = selection[1];
                        Vector targetList2 = (selection[0] == 0) ? pet.carriedPets : pet.boardedPets;
                        // An empty list returns at once, which also skips the repaint below.
                        if (targetList2.size() <= 0) {
                            return;
                        }
                        selectedItem = (Pet)targetList2.elementAt(selectedIndex[selection[0]]);

                        details = buildStatusLines(selectedItem,
                                                   pet, targetList2);
                    } else if (key2 == 5) { // 选择
                        Vector targetList = (selection[0] == 0) ? pet.carriedPets : pet.boardedPets;
                        if (targetList.size() <= 0) {
                            return;
                        }
                        // The first command depends on the tab: move to boarding from the carried
                        // list, or take out from the boarded list. Either way the pet is added to
                        // the target list before it leaves the source list.
                        String[] command = new String[] {
                                selection[0] == 0 ? "寄养" : "领出", "丢弃"
                        };

                        boolean b5 = false;
                        switch (canvas.runMenu(command, 0, -1, -1, true, false)) {

                        case 0 :
                            switch (selection[0]) {
                            case 0 :
                                // petLimits[1] caps the boarded list and petLimits[0] caps the
                                // carried list. When the target is full, a message is shown and
                                // nothing moves.
                                if (pet.boardedPets.size() < GameConfig.petLimits[1]) {
                                    pet.boardedPets.addElement(selectedItem);
                                    pet.carriedPets.removeElement(selectedItem);
                                    b5 = true;
                                } else {
                                    message = "寄养所空间已满！";
                                    setWrappedText(message, null, null, -1, false);
                                }
                                break;
                            case 1 :
                                if (pet.carriedPets.size() < GameConfig.petLimits[0]) {
                                    pet.carriedPets.addElement(selectedItem);
                                    pet.boardedPets.removeElement(selectedItem);
                                    b5 = true;
                                } else {
                                    message = "随身宝贝数量已满！";
                                    setWrappedText(message, null, null, -1, false);
                                }
                                break;
                            }
                            break;
                        case 1 :
                            message = "真的要丢弃吗？";
                            if (canvas.confirm(message)) {
                                switch (selection[0]) {
                                case 0 :
                                    pet.carriedPets.removeElement(selectedItem);
                                    b5 = true;
                                    break;
                                case 1 :
                                    pet.boardedPets.removeElement(selectedItem);
                                    b5 = true;
                                    break;
                                }
                            }
                            break;

                        }
                        // After any change the list shrinks, so the remembered row goes back to 0,
                        // and step 1 rebuilds the lists and the selection.
                        if (b5) {
                            selectedIndex[selection[0]] = 0;
                            setState(1);
                        }
                    } else if (key2 == 6) { // 取消
                        accessState(0, errorCode, true);
                    }
                    break;
                default:
                    break;
            }
            canvas.updateFrame();
            canvas.paintFrame();
        } catch (Exception e) {
            e.printStackTrace();
            accessState(0, errorCode, true);
        }
    }

    /**
     * Shop screen: lists the stock with prices, lets the player pick a row, buys it, and returns
     * to step 0 so the list shows the new sold state.
     */
    private void handleShopMenu(int key, Pet2 pet) { // 购买
        try {
            switch (state[0]) {
                case 0 : { // 开始
                    if (itemNames == null) {
                        selection[1] = 0;
                    }
                    // Stock and prices are generated only while these fields are null, so the same
                    // stock stays for later visits until something clears them.
                    if (buffer2 == null) {
                        selectChoices(pet);

                    }
                    if (prices == null) {
                        computeWeights();
                    }
                    itemNames = new String[buffer2.length];
                    options = new String[buffer2.length];

                    for (byte i = 0; i < itemNames.length; i++) {
                        if (buffer2[i] >= 0) {

                            itemNames[i] = GameCanvas.getLine(canvas.strings[10], buffer2[i]);

                            options[i] = new StringBuffer().append(prices[i]).append("元").toString();
                        } else {
                            itemNames[i] = "已售";
                            options[i] = "--";
                        }
                    }
                    layoutText();
                    // %0 is replaced by the pet's money, value slot 0, through formatString.
                    message = "我还有%0元，买些什么好呢？";
                    String[] texts2 = new String[1];
                    texts2[0] = String.valueOf(pet.getValue(0));
                    canvas.showMessage(GameCanvas.formatString(message, texts2), (int[])null);
                    setState(1);
                    break;
                }
                case 1 : {
                    int key2 = toAction(key);
                    selection[1] = moveCursor(1, selection[1], 0,
                                                     options.length, key2, 1, false,
                                                     false);
                    switch (key2) {
                    case 5 :
                        canvas.finishSelection(0, 0);
                        setState(2);
                        break;
                    case 6 : // 取消
                        accessState(0, errorCode, true);
                        break;
                    }
                    canvas.updateFrame();
                    canvas.paintFrame();
                    return;
                }
                case 2 :
                    // A sold row is bought with its negative id; the outcome depends on buyItem.
                    buyItem(buffer2[selection[1]], prices[selection[1]], true, pet);
                    setState(0);

                    break;
            }

            canvas.updateFrame();
            canvas.paintFrame();
        } catch (Exception e) {
            e.printStackTrace();
            accessState(0, errorCode, true);
        }
    }

    /**
     * Plays entry state[0] of the script, whose lines sit at dialogs[0][state[0] + 2]. Step 0
     * types out text, step 1 scrolls text over random rectangles, and step 2 shows each line in a
     * text box. When no entry is left, it hides the box and starts the battle.
     */
    private void showDialogue() {
        if (state[0] + 2 >= dialogs[0].length) { // 结束了
            boxVisible = false;
            startBattle(18, 3, 32, 1, false, true);
            rebuildVisible();
            return;
        }
        lineCursor[0] = state[0];
        lineCursor[1] = 0;
            dialogueLines = GameCanvas.splitLines(dialogs[0][lineCursor[0] + 2]);
            while (lineCursor[1] < dialogueLines.length) {
                switch (state[0]) {
                case 0 :
                    menuRect = null;
                    textPos[0] = (short) (GameCanvas.screenWidth / 2);
                    textPos[1] = (short) (GameCanvas.screenHeight / 2 - canvas.lineHeight);

                    // Text wraps to the bounds width minus 20 pixels, and the typed-out length is
                    // the sum of the wrapped line lengths.
                    descriptions = canvas.wrapText(dialogueLines[lineCursor[1]], (bounds[2] - bounds[0]) - 20);
                    byte b = 0;
                    for (byte j = 0; j < descriptions.length; j++) {
                        b += descriptions[j].length();
                    }
                    counters3[0] = 0;
                    // 逐字显示，直到全部文字出现或被跳过
                    while (counters3[0] < b) {
                        advanceTimer(20);
                        canvas.paintFrame();
                        // This only ends the outer line loop after the current line; the character
                        // loop still runs until the count is reached.
                        if (isSpecialDate()) {
                            lineCursor[1] = (byte)dialogueLines.length;
                        }
                    }
                    canvas.sleepMillis(1000);
                    flip = 0;
                    dialogRect[6] = 176;
                    dialogRect[7] = 89;
                    // The box takes the smaller of the fixed size in [6],[7] and 5/6 of the screen
                    // width or half its height. It is centered across and placed at a quarter of
                    // the spare height. Example: on 240x320 it is 176 wide at x=32 and 89 high at
                    // y=(320-89)/4=57.
                    dialogRect[2] = (short) Math.min(dialogRect[6], GameCanvas.screenWidth * 5 / 6);
                    dialogRect[3] = (short) Math.min(GameCanvas.screenHeight / 2,
                                                  dialogRect[7]);
                    dialogRect[0] = (short) ((GameCanvas.screenWidth -
                                      dialogRect[2]) /
                                     2);
                    dialogRect[1] = (short) ((GameCanvas.screenHeight -
                                      dialogRect[3]) / 4);
                    dialogRect[4] = dialogRect[0];
                    dialogRect[5] = dialogRect[1];
                    centered = true;
                    break;

                case 1 : // 文字向上滚动
                    // The scroll starts with the text just below the screen. Labels from
                    // dialogs[0][5] are consumed two at a time, starting from pageIndex -2.
                    textPos[1] = GameCanvas.screenHeight;
                    pageIndex = -2;
                    buttonLabels = GameCanvas.splitLines(dialogs[0][5]);
                    descriptions = canvas.wrapText(
                            dialogueLines[lineCursor[1]], (bounds[2] - bounds[0]) - 20);
                        layoutItems(true,
                                         GameCanvas.screenWidth / 4,
                                         GameCanvas.screenWidth / 2,
                                         GameCanvas.screenWidth / 4,
                            GameCanvas.screenHeight - canvas.lineHeight * 4);

                    boolean pp = false;
                    // This loop ends only through one of the returns, so this step never falls
                    // into step 2. Both returns skip setting dialogueEnded.
                    do {
                        // A new rectangle is chosen every 100 frames of attributes[0]. The step
                        // ends once the last label pair is shown and the text finished a pass on
                        // the previous frame.
                        if (layoutItems(attributes[0] % 100 == 0,
                                             GameCanvas.screenWidth / 4,
                                             GameCanvas.screenWidth / 2,
                                             GameCanvas.screenWidth / 4,
                                GameCanvas.screenHeight - canvas.lineHeight * 4) &&
                            pp) {
                            // The final resting place puts the bottom of the text block, with
                            // three extra lines of margin, one pixel below the screen bottom.
                            textPos[1] = (short)(GameCanvas.screenHeight + 1 -
                                         (descriptions.length + 3) *
                                         canvas.lineHeight);

                            lineCursor[1] = (byte)dialogueLines.length;
                            state[0]++;
                            return;
                        }

                        pp = false;

                        // When the player's key handling returns false, the visible items are
                        // rebuilt.
                        if (!player.handleKey(-1, toAction(canvas.pollKey()))) {
                            rebuildVisible();
                        }
                        attributes[0]++;
                        advanceTimer(20);
                        // The text rises 2 pixels per frame only while counters3[1] is 0.
                        if (counters3[1] == 0) {
                            textPos[1] -= 2;
                            // Once the block plus three lines has risen fully above the screen
                            // bottom, one pass is complete. pp marks it and the text starts again
                            // from the bottom.
                            if (textPos[1] + (descriptions.length + 3)*canvas.lineHeight <
                                GameCanvas.screenHeight) {
                                pp = true;
                                textPos[1] = GameCanvas.screenHeight;
                            }

                        }


                        canvas.paintFrame();
                        if (isSpecialDate()) {
                            textPos[1] = (short)(GameCanvas.screenHeight + 1 -
                                         (descriptions.length + 3) *
                                         canvas.lineHeight);

                            lineCursor[1] = (byte)dialogueLines.length;
                            state[0]++;
                            return;
                        }
                    } while (true);
                case 2:
                    // Step 2 clears the rectangle and shows each line as wrapped box text, one
                    // after another.
                    menuRect = null;
                    setWrappedText(dialogueLines[lineCursor[1]], null, null, -1, false);
                    break;
                }
                lineCursor[1]++;
            }
            // Each call finishes one script entry, so the next call plays the following entry or
            // starts the battle.
            state[0]++;
            dialogueEnded = true;
    }
}
