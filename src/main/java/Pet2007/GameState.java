/*
 * Holds nearly all of the game's mutable state and the logic that runs on it, all tied to one
 * PetCanvas used for key input, prompts and repainting. The constructor sets every field to a
 * default, sizes the map storage and calls loadData before the animation and event queues exist.
 * The methods read and write the same shared fields instead of passing results around. The message
 * string gathers text for showMessage, and menuTitles, menuItems, detailLines and cursor are set
 * before each repaint. Time advances only through the pendingTime request and the
 * timeAdvancePending flag, and a day change starts the daily resets and the one-time award checks.
 */
package Pet2007;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameState {
    private boolean[] dualFlags;
    private boolean locked;
    public boolean active;
    private boolean waiting;
    private boolean blinking;
    private boolean soundOn;
    private boolean paused;
    private boolean showHints;
    private boolean scrolled;
    public boolean busy;
    public boolean battleMode;
    private boolean loaded;
    private boolean[] slotFlags;
    private boolean menuOpen;
    /**
     * Allows at most one award check for each day change in advanceTime; the check clears it
     * before testing, and it is set only outside the code shown.
     */
    private boolean awardCheckPending;
    private boolean dragging;
    private boolean fading;
    private boolean[] unlockedFlags;
    public boolean finished;
    public boolean eventActive;
    public boolean tutorialShown;
    private boolean alarmSet;
    private boolean shopOpen;
    public boolean visible;
    private boolean autoSave;
    /**
     * Set together with pendingTime to ask advanceTime for one clock advance; advanceTime clears
     * it before doing any work, so one request never runs twice.
     */
    private boolean timeAdvancePending;
    public boolean redraw;
    private short[] viewRect;
    boolean initialized;
    public boolean canMove;
    private byte[] selectedSlots;
    private byte[] targetSlots;
    private Point[] points;
    private short[] targetIds;
    private short[] scrollOffset;
    private byte[][] lineStyles;
    private byte[][] lineParams;
    private byte[][] lineAligns;
    private short[][] lineSizes;
    private short[][] linePositions;
    private short[][] lineOffsets;
    private short frameCounter;
    private short frameLimit;
    private short[][] anchors;
    public byte scene;
    protected short[] values;
    byte[][] eightDirections;
    protected PetCanvas canvas;
    protected Vector queue;
    private short[] counters;
    private int[] totals;
    private String[] labels;
    private byte[] indices;
    private short[] ranges;
    private String[] captions;
    private long startTime;
    private long lastTime;
    private short[] origin;
    private short[] extent;
    private byte[] glyphRange;
    private byte stepCount;
    private byte stepIndex;
    private int[][] grid;
    public int score;
    public byte[] levels;
    public byte variant;
    protected byte[] tileSize;
    protected Pet player;
    private byte[] buffer;
    private byte selectedIndex;
    private int[] timers;
    private byte pageCount;
    private short[] position;
    public short[] effects;
    /**
     * Holds the clock unit in index 0 and the amount in index 1 for the next advanceTime call;
     * units 2 and 3 are the ones that advanceTime turns into minutes.
     */
    private int[] pendingTime;
    private boolean highlighted;
    private int tick;
    private int elapsed;
    private byte phase;
    public byte step;
    private byte focusIndex;
    private Image[] images;
    private byte[] dailyItems;
    public byte[] dailyOffers;
    private byte[] offerPrices;
    protected byte[] tileMap;
    protected short[] layers;
    private int animFrame;
    private short[] frameTable;
    private short frameDelay;
    private Image backdrop;
    static byte[][] directionFlags = {{0,1}, {1,0}, {0,-1}, {-1,0}}; //下(0,1)右(1,0)上(0,-1)左(-1,0)
    private int scrollX;
    private int scrollY;
    protected int[] cameraPos;
    private int[] keyBuffer;
    protected int[][] regions;
    private byte dialogState;
    protected int[][] paths;
    protected int[] route;
    private byte menuLevel;
    private int[] rewards;
    private byte[][] mapData;
    protected byte[][] layerData;
    private byte[] menuOffsets;
    public short[] scroll;
    /**
     * Index 0 is the title cursor and index 1 the item cursor of the current menu; the choosers
     * save both and restore them when the menu closes.
     */
    public byte[] cursor;
    private byte tabIndex;
    private short[] itemCounts;
    public short[] limits;
    public short[] bounds;
    protected short[] stats;
    private short[] dragStart;
    protected Vector animations;
    private Pet opponent;
    private byte[][] patterns;
    private PetInfo selectedPet;
    public byte[] gauges;
    private byte battleTurn;
    private short minValue;
    private short maxValue;
    private short[] priceList;
    private Random random;
    public short[] savedDate;
    private short eventId;
    private int pendingEvent;
    Image icon;
    public byte[] itemIds;
    private byte[] listOffsets;
    private short[][] waypoints;
    private short[] clipRect;
    public int selection;
    private int[] prices;
    private short[] quantities;
    private String[] questNames;
    private byte[] questProgress;
    private short[] questTargets;
    private String[] questTexts;
    /**
     * Shared text buffer: the choosers, tryCapture and advanceTime write to it and then pass it to
     * showMessage, so any call can overwrite what an earlier call left.
     */
    public String message;
    private String[] lines;
    public String statusText;
    private String[] replies;
    private String[] prompts;
    public String headerText;
    public String footerText;
    private String[] subLines;
    private String speaker;
    public String[] menuTitles;
    public String[] menuItems;
    public String[] detailLines;
    protected String[][] textTable;
    protected String recordName;
    private String hint;
    private String prefix = "p7";
    private String[] names;
    private String[] descriptions;
    private short[] slots;
    private short[] colors;
    private int[] spawnTimes;
    private String[] shopNames;
    private byte[] shopPages;
    private short[] shopCursor;
    private String[] shopLabels;
    private short[] listPos;
    private short[] listSize;
    /**
     * The constructor creates only the two-slot array, so each list stays null until other code
     * fills it; tryCapture removes a caught pet from slot 1.
     */
    private Vector[] encounterLists;
    private Vector pendingMessages;
    public Vector pets;
    public int[] scoreTable;
    public short[] clock;
    private Panel panel;
    private byte panelState;
    private byte shopMode;
    private Overlay overlay;
    private short questTimer;

    /**
     * Every field gets its default before the map storage is sized, and loadData runs last but
     * three, so anything loadData touches must not be animations or queue, which are still null at
     * that point.
     */
    public GameState(PetCanvas canvas, int mapCount) {
        tileSize = new byte[]{24, 24};
        finished = false;
        keyBuffer = new int[32];
        cameraPos = new int[3];
        player = null;
        random = new Random();
        loaded = false;
        // Eight neighbour offsets that start at (1, 0) and turn one neighbour at a time around the
        // compass, so index i+1 is the neighbour next to index i.
        eightDirections = new byte[][]{{1, 0}, {1, -1}, {0, -1}, {-1, -1}, {-1, 0}, {-1, 1}, {0, 1}, {1, 1}};
        pets = new Vector<>();
        variant = 0;
        levels = new byte[]{0, 0, 0};
        encounterLists = new Vector[2];
        savedDate = new short[]{0, 0, 0, 0, 0, 0};
        clock = new short[]{2007, 3, 8, 7, 0};
        dailyOffers = null;
        offerPrices = null;
        dailyItems = null;
        shopMode = 0;
        priceList = null;
        score = 0;
        scoreTable = null;
        message = "";
        redraw = true;
        eventActive = false;
        showHints = true;
        alarmSet = false;
        soundOn = true;
        itemCounts = null;
        prices = null;
        quantities = null;
        eventId = 0;
        animFrame = 0;
        maxValue = 0;
        // Both bounds end up at 0, because minValue copies maxValue after maxValue has been set.
        minValue = maxValue;
        menuTitles = null;
        menuItems = null;
        detailLines = null;
        speaker = null;
        dualFlags = new boolean[]{false, false};
        limits = new short[]{0, 0};
        scroll = new short[]{0, 0};
        effects = new short[]{0, 0, 0, 0};
        menuOffsets = new byte[]{0, 0};
        listOffsets = new byte[]{0, 0};
        cursor = new byte[]{0, 0};
        itemIds = null;
        selectedPet = null;
        gauges = new byte[]{80, 80};
        pendingMessages = new Vector<>();
        opponent = null;
        waiting = false;
        paused = false;
        phase = 0;
        step = 0;
        rewards = new int[]{0, 0};
        // The slot and target selections start at -1, outside any array index, instead of 0.
        selectedSlots = new byte[]{-1, -1};
        targetSlots = new byte[]{-1, -1};
        targetIds = new short[]{-1, -1};
        points = null;
        battleTurn = 0;
        stepIndex = 0;
        stepCount = 0;
        fading = false;
        overlay = null;
        battleMode = false;
        position = new short[]{0, 0};
        patterns = null;
        scene = 0;
        timeAdvancePending = false;
        pendingTime = new int[]{0, 0};
        names = null;
        waypoints = null;
        shopOpen = false;
        clipRect = new short[]{0, 0, 0, 0};
        menuLevel = 0;
        lines = new String[]{"", "", ""};
        // The per-line style, position, offset, size, align and parameter tables are all sized
        // from lines.length (3), so they keep one row for each text line; changing the number of
        // lines resizes them all.
        lineStyles = new byte[lines.length][2];
        linePositions = new short[lines.length][2];
        lineOffsets = new short[lines.length][2];
        lineSizes = new short[lines.length][2];
        lineAligns = new byte[lines.length][2];
        lineParams = new byte[lines.length][5];
        panel = null;
        panelState = 0;
        hint = null;
        dragStart = new short[]{0, 0};
        viewRect = new short[]{0, 0, 0, 0};
        timers = null;
        slotFlags = new boolean[9];
        blinking = false;
        unlockedFlags = null;
        subLines = new String[]{"", "", ""};
        busy = false;
        active = false;
        canMove = true;
        tutorialShown = false;
        awardCheckPending = false;
        menuOpen = false;
        dialogState = 0;
        glyphRange = new byte[]{16, 49};
        selectedIndex = -1;
        headerText = "";
        footerText = "";
        statusText = "";
        selection = -1;
        focusIndex = -1;
        visible = true;
        scrolled = false;
        anchors = new short[3][2];
        scrollOffset = new short[]{0, 0};
        prompts = null;
        replies = null;
        buffer = null;
        highlighted = false;
        pendingEvent = -1;
        dragging = false;
        locked = false;
        questProgress = new byte[]{0, 0};
        questTexts = null;
        questNames = null;
        questTargets = new short[]{0, 0};
        autoSave = true;
        tabIndex = 0;
        slots = new short[]{0, 0, 0, 0, 0, 0, 0, 0};
        frameTable = null;
        descriptions = null;
        pageCount = 0;
        origin = new short[]{0, 0};
        extent = new short[]{0, 0};
        counters = new short[]{0, 0, 0};
        totals = new int[]{0, 0};
        indices = new byte[]{0, 0};
        captions = null;
        labels = null;
        ranges = new short[]{0, 0};
        shopLabels = null;
        shopNames = null;
        shopCursor = new short[]{0, 0};
        colors = new short[]{0, 0, 0};
        spawnTimes = new int[]{0, 0};
        shopPages = new byte[]{0, 0};
        listSize = new short[]{0, 0};
        listPos = new short[]{0, 0};
        scrollY = 0;
        scrollX = 0;
        grid = null;
        this.canvas = canvas;
        stats = new short[12];
        layerData = new byte[2][];
        // The bounds start as the full screen: x and y at 0, then the canvas width and height.
        bounds = new short[4];
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = PetCanvas.screenWidth;
        bounds[3] = PetCanvas.screenHeight;
        // One row for each map, with each row left null until it is loaded; mapCount must not be
        // negative or the array allocation throws.
        mapData = new byte[mapCount][];
        loadData();
        animations = new Vector<>();
        queue = new Vector<>();
        // The generator is seeded from the current time, so random walks and capture rolls differ
        // from run to run.
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Writes a non-negative number in base n, where n is the length of GameData.symbols, and
     * returns null for negatives. Digits are collected least significant first and then reversed;
     * with 36 symbols, 100 gives 100 % 36 = 28 and then 100 / 36 = 2, so res is
     * symbols[28]+symbols[2], which reverses to symbols[2]+symbols[28]. Zero gives the single
     * symbols[0].
     */
    private static String encodeBase(long num) {
        if(num < 0) return null;
        String res = "";
        long scale = GameData.symbols.length;
        long ln = num;
        while(ln >= scale) {
            long mod = ln % scale;
            res = res + GameData.symbols[(int)mod];
            ln = ln/scale;
        }
        res=res+GameData.symbols[(int)ln];
        String strRes = "";
        int l = res.length();
        for(int i=0; i<l ; i++){
            strRes = strRes+res.charAt(l-1-i);
        }
        return strRes;
    }
    /**
     * Reads digits left to right as a base-n number by multiplying and adding, and returns -1 for
     * null or empty text. If charIndex gives a character's position in GameData.symbols, this
     * undoes encodeBase: symbols[2]+symbols[28] gives 2*36+28 = 100 with 36 symbols. Text long
     * enough to pass the long range wraps without any error.
     */
    private long decodeBase(String text) {
        if(text == null || text.length()<=0) return -1;
        int scale = GameData.symbols.length;
        long lnt = charIndex(text.charAt(0));
        if(text.length()<=1) return lnt;
        for(int i=1; i<text.length(); i++) {
            int value = charIndex(text.charAt(i));
            lnt = lnt*scale + value;
        }
        return lnt;
    }

    // Lets the characters of the current scene wander one step in a random direction.
    private void moveActors() {
        try {
            // Nobody wanders in scene 3, in scenes 11 through 17, or in scenes 25 and 26; every
            // other scene lets its pets move.
            if (scene != 3 && (scene < 11 || scene > 17) && scene != 25 && scene != 26) {
                for (byte index = 0; index < pets.size(); index++) {
                    Pet pet = (Pet) pets.elementAt(index);
                    // A negative location means the pet has no place yet, so it gets a value from
                    // its schedule at an index chosen by randomInt with the location array's
                    // length as the bound.
                    if (pet.location[0] < 0) {
                        pet.location[0] = (short) pet.schedule[randomInt(pet.location.length)];
                    }
                    // In scenes 0 and 1, a pet placed in either of those two areas is moved into
                    // the current one, so both scenes show the same group of pets.
                    if ((scene == 0 || scene == 1) && (pet.location[0] == 0 || pet.location[0] == 1)) {
                        pet.location[0] = (short) scene;
                    }
                    // Only pets in the current scene move, and in scenes 0 and 1 they also need
                    // either a first schedule entry above 7 or the game not to be paused.
                    if (pet.location[0] == scene && (scene >= 2 || pet.schedule[0] > 7 || !isPaused())) {
                        // Starts from the pet's current position, with a direction index bounded
                        // by directionFlags.length and a second random value of 0 or 1 as the
                        // bound allows.
                        walk(pet, false, pet.pos[0], pet.pos[1], randomInt(directionFlags.length), randomInt(2), false, false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when a day change has started an award event, and false in every other
     * case, including no pending request, a refused clock advance or an exception. The pet passed
     * in has its team timers drained, while the daily and award logic uses the player field.
     */
    private boolean advanceTime(Pet pet) {
        try {
            if (!timeAdvancePending) {
                return false;
            }
            timeAdvancePending = false;
            int unit = pendingTime[0];
            int amount = pendingTime[1];
            byte oldDay = (byte) clock[2];
            byte oldHour = (byte) clock[3];
            // Everything below runs only if advanceClock accepts the advance, and the day and hour
            // read just above are kept to spot a rollover.
            if (advanceClock(unit, amount, true)) {
                // convert the amount into minutes
                for (byte u = 3; u >= unit; u--) {
                    // Starting at the hour level and working up toward the given unit, each step
                    // multiplies: unit 3 gives amount*60, and unit 2 gives amount*60*24, so 1 day
                    // becomes 1440 minutes. A larger unit number skips the loop and leaves the
                    // amount as it is.
                    switch (u) {
                        case 2:
                            amount *= 24;
                            break;
                        case 3:
                            amount *= 60;
                            break;
                        default:
                            break;
                    }
                }
                for (byte index = 0; index < pet.team.size(); index++) {
                    // The message is cleared for each team member, so each member's popup shows
                    // only the text its own update produced.
                    message = "";
                    PetInfo info = (PetInfo) pet.team.elementAt(index);
                    for (byte timer = 1; timer <= 3; timer++) {
                        if (info.getTimer(timer) > 0) {
                            // Only timers that are still running are drained, by the absolute
                            // amount, so a negative request still counts down.
                            info.changeTimer(timer, -Math.abs(amount), true);
                            if (info.getTimer(timer) <= 0) {
                                // A timer that hits zero or goes below changes the pet's
                                // condition: timer 2 sets condition 4 and timer 3 sets condition
                                // 2, while timer 1 only runs out.
                                switch (timer) {
                                    case 2:
                                        info.setCondition(4);
                                        break;
                                    case 3:
                                        info.setCondition(2);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    if (clock[3] != oldHour) {
                        int hour;
                        // hours passed, counting across midnight
                        for (hour = clock[3]; hour < oldHour; hour += 24) {}
                        if (info.getValue(2, 0) > 0 && info.hasStatus(2)) {
                            // Drains value (2,0) by the stat from calcStatValue(info, 0) times the
                            // hours passed, divided by 8, and passes 0 and 32767 as the last two
                            // arguments; a stat of 40 over 5 hours gives 40*5/8 = 25.
                            info.changeValue(2, 0, -calcStatValue(info, 0) * (hour - oldHour) / 8, true, 0, 32767);
                        }
                    }
                    // A popup appears only when something in this member's update wrote more than
                    // one character into the shared message.
                    if (message.length() > 1) {
                        showMessage(message, info.getName(), info.getImage(0), 0, true);
                        canvas.refreshSprite(info.sprite);
                    }
                }
                // When state 5 is 2 and state 0 is not negative, state 4 counts down by the
                // minutes that passed; once it goes below zero, state 5 is given the value 0.
                if (pet.getState(0) >= 0 && pet.getState(5) == 2 && pet.getState(5) != 1) {
                    pet.changeState(4, -Math.abs(amount), true);
                    if (pet.getState(4) < 0) {
                        pet.changeState(5, 0, false);
                    }
                }
                adjustStat(1, randomRange((byte) 3, (byte) 4), 1, -1, 3, 6);
                // A day change rebuilds the daily state: new day, events and NPCs, and cleared
                // offer and item lists so the shop builds them again. Scenes 0 through 2 spawn
                // fresh actors before the scene is redrawn.
                if (clock[2] != oldDay) {
                    startNewDay(player);
                    rollDailyEvents();
                    refreshNpcs();
                    dailyOffers = null;
                    dailyItems = null;
                    if (scene >= 0 && scene <= 2) {
                        spawnActors();
                    }
                    redrawScene(false, 0, 0);
                    // The award check runs only when the player has no active quest, the scene is
                    // 2, a check is pending and the game is not paused, and it clears the pending
                    // flag before testing.
                    if (player.quest == null && scene == 2 && awardCheckPending && !isPaused()) {
                        awardCheckPending = false;
                        boolean found = false;
                        // Award 0 is given the first time any team pet has value (3,2) of 10 or
                        // more, and award 3 the first time the player reaches level 7. Each flag
                        // is set before its event starts, so each award fires at most once, and
                        // the early return lets only one award through on each day change.
                        if (!player.awards[0]) {
                            for (byte index = 0; index < player.team.size(); index++) {
                                PetInfo info = (PetInfo) player.team.elementAt(index);
                                if (info.getValue(3, 2) >= 10) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                player.awards[0] = true;
                                startEvent(22, 6, 2, 3, true, true);
                                return true;
                            }
                        }
                        if (!player.awards[3] && player.level >= 7) {
                            player.awards[3] = true;
                            startEvent(23, 6, 2, 3, true, true);
                            return true;
                        }
                        return false;
                    }
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Shows the items of one category and returns the chosen item id, or -13.
    private byte chooseItem(Pet pet, byte category) {
        try {
            switch (category) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    // Categories 0 to 4 collect ordinary items filtered by the category, and 5 and
                    // 6 collect books, using the same category number to index the name table
                    // below.
                    itemIds = collectItems(1, new int[]{category}, pet);
                    break;
                case 5:
                case 6:
                    itemIds = collectBooks(category, pet);
                    break;
                default:
                    return -13;
            }
            String[] categoryNames = {"\u98df\u7269", "\u9972\u6599", "\u539f\u6599", "\u9053\u5177", "\u5bb6\u5177",
                    "\u9972\u80b2\u4e66", "\u6280\u80fd\u4e66"};
            if (itemIds == null) {
                message = "\u6ca1\u6709\u7269\u54c1\uff01";
                showMessage(message, null, null, -1, false);
                return -13;
            }
            menuTitles = new String[1];
            menuTitles[0] = categoryNames[category];
            menuItems = itemNames(itemIds, category);
            // The menu uses the lower two thirds of the screen, starting one third of the way
            // down.
            setViewport(0, PetCanvas.screenHeight / 3, PetCanvas.screenWidth, PetCanvas.screenHeight - PetCanvas.screenHeight / 3);
            // The caller's cursor positions are saved so that the menu can reset them to 0 now and
            // put them back when it closes.
            byte[] savedCursor = {cursor[0], cursor[1]};
            cursor[0] = moveCursor(0, 0, menuTitles.length, 0, 0, 1, true, false);
            cursor[1] = moveCursor(1, 0, 0, menuItems.length, 0, 2, false, true);
            detailLines = describeItem(itemIds[cursor[1]], category, pet);
            boolean choosing = true;
            byte chosen = -13;
            while (choosing) {
                // Blocks on the next canvas key, which mapKey turns into a menu action: 1 and 2
                // move the item cursor, 5 confirms and 6 cancels.
                int key = mapKey(canvas.readKey());
                cursor[1] = moveCursor(1, cursor[1], 0, menuItems.length, key, 2, false, false);
                if (key == 1 || key == 2) {
                    // Only cursor moves rebuild the detail lines, so other keys don't rebuild the
                    // description on every loop.
                    detailLines = describeItem(itemIds[cursor[1]], category, pet);
                }
                switch (key) {
                    case 5:
                        chosen = itemIds[cursor[1]];
                        // confirming also closes the menu
                    case 6:
                        choosing = false;
                        break;
                    default:
                        break;
                }
                canvas.repaintScreen();
                // While the menu stays open each frame is flushed and then held for 200 ms; once
                // it closes the flush and pause are skipped.
                if (choosing) {
                    canvas.flushScreen();
                    canvas.pause(200);
                }
            }
            // Restores the saved cursors through moveCursor with the final flag set the same way
            // as the reset above.
            cursor[0] = moveCursor(0, savedCursor[0], menuTitles.length, 0, 0, 1, true, false);
            cursor[1] = moveCursor(1, savedCursor[1], 0, menuItems.length, 0, 2, false, true);
            clearMenu();
            return chosen;
        } catch (Exception e) {
            e.printStackTrace();
            return -13;
        }
    }

    // Shows the given item list and returns the chosen item id, or -13.
    private byte chooseFromList(Pet pet, byte category, byte[] items) {
        try {
            String[] categoryNames = {"\u98df\u7269", "\u9972\u6599", "\u539f\u6599", "\u9053\u5177", "\u5bb6\u5177",
                    "\u9972\u80b2\u4e66", "\u6280\u80fd\u4e66"};
            if (items == null) {
                message = "\u6ca1\u6709\u7269\u54c1\uff01";
                showMessage(message, null, null, -1, false);
                return -13;
            }
            menuTitles = new String[1];
            menuTitles[0] = categoryNames[category];
            menuItems = itemNames(items, category);
            setViewport(0, PetCanvas.screenHeight / 3, PetCanvas.screenWidth, PetCanvas.screenHeight - PetCanvas.screenHeight / 3);
            byte[] savedCursor = {cursor[0], cursor[1]};
            cursor[0] = moveCursor(0, 0, menuTitles.length, 0, 0, 1, true, false);
            cursor[1] = moveCursor(1, 0, 0, menuItems.length, 0, 2, false, true);
            // The description is built for the first entry before any key is read, so the detail
            // panel is never empty when the menu opens.
            detailLines = describeItem(items[cursor[1]], category, pet);
            boolean choosing = true;
            byte chosen = -13;
            while (choosing) {
                int key = mapKey(canvas.readKey());
                cursor[1] = moveCursor(1, cursor[1], 0, menuItems.length, key, 2, false, false);
                if (key == 1 || key == 2) {
                    detailLines = describeItem(items[cursor[1]], category, pet);
                }
                switch (key) {
                    case 5:
                        chosen = items[cursor[1]];
                        // confirming also closes the menu
                    case 6:
                        choosing = false;
                        break;
                    default:
                        break;
                }
                canvas.repaintScreen();
                if (choosing) {
                    canvas.flushScreen();
                    canvas.pause(200);
                }
            }
            cursor[0] = moveCursor(0, savedCursor[0], menuTitles.length, 0, 0, 1, true, false);
            cursor[1] = moveCursor(1, savedCursor[1], 0, menuItems.length, 0, 2, false, true);
            clearMenu();
            return chosen;
        } catch (Exception e) {
            e.printStackTrace();
            return -13;
        }
    }

    /**
     * Passes the id and kind through to GameData.lookup, and returns -13 if the lookup throws.
     */
    private short lookupValue(int id, int kind) {
        try {
            // kinds 1 and 2 depend on the current variant
            if (kind == 1 || kind == 2) {
                kind = variant;
            }
            return GameData.lookup(id, kind);
        } catch (Exception e) {
            e.printStackTrace();
            return -13;
        }
    }

    /**
     * Returns true only when canvas.ask returns 1, the second of the two options, and false for
     * the other answer or an exception.
     */
    private boolean confirmAbandonQuest() {
        try {
            String[] options = new String[2];
            options[0] = "\u4e0d\u3002";
            options[1] = "\u662f\u3002";
            if (canvas.ask("\u4f60\u60f3\u653e\u5f03\u4efb\u52a1\uff1f", options, null) == 1) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A pet counts as living when its value (2,0) is above zero; an empty list or an exception
     * gives false.
     */
    private static boolean hasLivingPet(Vector list) {
        try {
            for (byte index = 0; index < list.size(); index++) {
                PetInfo info = (PetInfo) list.elementAt(index);
                if (info.getValue(2, 0) > 0) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the calendar in GMT+8, fills one field for each entry of savedDate through
     * calendarField, and returns what timesMatch reports for the stored and current arrays.
     */
    private boolean dateUnchanged() {
        Calendar now = Calendar.getInstance();
        now.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        short[] current = new short[savedDate.length];
        for (byte index = 0; index < current.length; index++) {
            current[index] = calendarField(index, now);
        }
        return timesMatch(savedDate, current);
    }

    /**
     * Checks a pet against event entry statusIndex. Field 0 of the entry, when not zero, must
     * equal the pet's stage from GameData.getStat; field 6 picks the test and field 7 gives the
     * threshold. A negative threshold passes any pet of the right stage. For example, type 3 with
     * threshold 20 passes when calcStatValue gives 25. Unknown types and exceptions give false.
     */
    public boolean meetsCondition(PetInfo pet, int statusIndex) {
        try{

            byte event = GameData.getEvent(statusIndex, 0);
            byte stage = GameData.getStat(pet.getValue(3, 0), 0);
            if(stage != event && event!=0) return false;

            byte endValue;
            int value;
            byte type = GameData.getEvent(statusIndex, 6);
            endValue = GameData.getEvent(statusIndex, 7);
            if(endValue<0) return true;
            switch(type){
                case 0:
                    // Type 0 needs value (3,0) to equal the threshold exactly, while types 1 to 5
                    // need the value to reach it or go above it.
                    if(pet.getValue(3, 0) == endValue) return true;
                    return false;
                case 1:
                case 2:
                case 3:
                case 4:
                    value = calcStatValue(pet, type);
                    if(value >= endValue) return true;
                    return false;
                case 5:
                    if(pet.getValue(2, 1) >= endValue)
                        return true;
                    return false;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true only when the pet is rolled as caught and stored. A failed roll, full storage
     * or an exception gives false, and each outcome except an exception also shows a message.
     */
    private boolean tryCapture(PetInfo wild) {
        try {
            // The chance rises as the wild pet loses value (2,0) and falls as the player's rank
            // goes up. Rank 0, 30 of 60, and a species factor of 60 give 3000/60 = 50, then 50*2/3
            // = 33, then (100-33)*60/100 = 40, plus 10 = 50. A calcStatValue of 0 throws, which
            // the catch turns into false.
            int chance = (1 - player.rank) * 10 + (100 - wild.getValue(2, 0) * 100 / calcStatValue(wild, 0) * 2 / 3) * GameData.getStat(wild.getValue(3, 0), 6) / 100;
            int bonus = wild.hasStatus(0) ? 0 : 5;
            // A pet without status 0 adds 5, and the final +1 widens the range, so the roll fails
            // only when randomInt(100) is above chance+bonus+1, which is 56 in the example.
            if (randomInt(100) > chance + bonus + 1) {
                message = "\u6355\u83b7\u5931\u8d25\uff01";
                showMessage(message, null, null, -1, false);
                return false;
            }
            boolean caught = false;
            // The team takes the pet only while it holds fewer than petLimits[0]-1 pets; after
            // that the pet goes to boarding, up to petLimits[1], and otherwise it is refused.
            if (player.team.size() < GameData.petLimits[0] - 1) {
                message = "\u6355\u83b7\u6210\u529f\uff01";
                wild.ownerId = player.id;
                wild.setValue(1, player.getTag(0), false);
                player.team.addElement(wild);
                caught = true;
            } else if (player.boarded.size() < GameData.petLimits[1]) {
                message = "\u8eab\u4e0a\u7684\u5b9d\u8d1d\u6570\u5df2\u6ee1\uff0c\u6682\u653e\u5728\u5bc4\u517b\u6240\u91cc\u3002";
                wild.ownerId = player.id;
                wild.setValue(1, player.getTag(0), false);
                player.boarded.addElement(wild);
                caught = true;
            } else {
                message = "\u8eab\u4e0a\u548c\u5bc4\u517b\u6240\u7684\u5b9d\u8d1d\u6570\u5df2\u6ee1\uff0c\u653e\u4e0d\u4e0b\u4e86\uff01";
            }
            showMessage(message, null, null, -1, false);
            // The wild pet is taken out of encounter list 1 only after it has been stored, so a
            // failed roll leaves it there to be tried again.
            if (caught) {
                encounterLists[1].removeElement(wild);
            }
            return caught;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only the title and item lists are cleared; detailLines and cursor keep their last values.
     */
    private void clearMenu() {
        menuTitles = null;
        menuItems = null;
    }
}
