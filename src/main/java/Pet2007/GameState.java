/*
 * Holds nearly all of the game's mutable state and the logic that runs on it, all tied to one
 * PetCanvas used for key input, prompts and repainting. The constructor sets every field to a
 * default, sizes the map storage and calls loadData before the animation and event queues exist.
 * The methods read and write the same shared fields instead of passing results around. The message
 * string gathers text for showMessage, and menuTitles, menuItems, detailLines and cursor are set
 * before each repaint. Time advances only through the pendingTime request and the
 * timeAdvancePending flag, and a day change starts the daily resets and the one-time award checks.
 *
 * Holds the session state of a pet game and runs its event handlers: it creates rival pets with
 * their starting entries, runs shop purchases, fishing, status-move resolution, scripted dialogue
 * and the pause and sound menus. It also builds and redeems scrambled "express" codes that carry
 * items or a PetInfo entry between saves. Handlers report results through setWrappedText and the
 * shared message field, and they move between screens with accessState. Most handlers catch every
 * exception and print it, so a failure partway leaves whatever changes were already made.
 *
 * Holds the shared runtime state of the pet game and runs its main interactions: a conversation
 * chosen by hour and weekday, item use, skill-book learning, skill effects on targets, level-up
 * notices and the per-frame draw dispatch. The methods pass text through the shared `message`
 * field, which each step overwrites just before handing it to setWrappedText, scrollText or
 * canvas.showMessage. Small arrays such as `state`, `clock`, `order` and `selection` carry state
 * between calls. Each interaction catches its own exceptions, prints them and returns false or
 * does nothing, so a failure never reaches the caller.
 *
 * Keeps the map and battle state of the pet game and draws its tile map on a MIDP canvas.
 * drawScrolledBackground draws the map once into a screen-wide off-screen image through
 * drawMapRegion. After that it redraws only the strips that scrolling uncovers and copies the
 * image to the screen in four clipped pieces around a wrapping cursor. drawTiles instead draws
 * every visible tile straight to the screen. Tile geometry comes from tiles[], view ranges and
 * scroll offsets from mapView[], and per-tile images can be pre-rendered into frames[] once per
 * stage. Battle code builds turn order from the unit lists, finishBattle returns units to teams
 * before starting the next battle, and accessState packs small values into attributes[1] and
 * attributes[2], resetting menu state on every write.
 *
 * Holds the menu and mini-game state for the pet screens and builds the text lines those screens
 * show. Small collectors turn pet data or GameData tables into arrays of indices, and the label
 * builders turn those indices into strings. chooseSkill and locateSegment run their own blocking
 * loops, polling keys through canvas and redrawing each frame. Both loops share the public arrays
 * selection, options, itemNames and details with the drawing code. Failures are reported as -13,
 * and an index list with nothing in it holds the single marker -128, which the label builders and
 * chooseSkill check for.
 *
 * Holds the running state of the pet game: the current level, the packed map cells, sprite lists,
 * saved flags and the clock, plus helpers that turn pet data into display rows. startBattle is the
 * central entry point: it releases the previous level's sprites and stored pets' frames, loads a level
 * through the canvas, places the player and fills queue with avatars decoded from the map cells.
 * loadGame reads one saved record in a fixed field order and then calls startBattle with the
 * stored level. canStepTo and hasOverlap test movement against the pets and the player, and
 * insertSorted keeps items ordered by score. cells, tiles and masks are read together by all map
 * code, so they must come from the same loaded level.
 *
 * Holds the game's shared state and uses it both for rules arithmetic and for drawing. The pure
 * calculations (key folding, symbol lookup, stat, damage and experience formulas) read species and
 * move tables from GameData and per-pet values through Pet, and report failure with -13 or -1
 * instead of throwing. reset rebuilds the per-game arrays, lists, clock and player, and must run
 * before the drawing methods, which read those same arrays. Each draw method paints one screen
 * from state[0..2], selection[0] and the animTimer[0] timer, in a fixed back-to-front order.
 *
 * Paints the game's screens on a MIDP Graphics and tests collisions on a tile map. The painters
 * share layout arrays that this class only reads or nudges: sizes, index, listScroll, offsets,
 * timers, bounds and dialogRect. Several of them step timers or scroll offsets while they paint,
 * so each repaint also moves an animation forward. drawScene paints the map and sprites;
 * redrawScene calls it and then marks the whole screen in bounds, and the modal pages build on
 * these. findObjectAt turns a grid position into pixels and returns the player, a queued sprite,
 * the mover itself when it is blocked, or null when the box is free.
 *
 * Runs several menu screens as small state machines keyed by state[0]. One is a cooking screen
 * that fills ingredient slots from the pet's inventory and rolls a success chance. Another is a
 * scripted sequence that fades alpha levels and shows wrapped text lines on a timer. A dispatcher
 * picks a submenu handler, and a care screen feeds, trains, plays with or swaps the active
 * companion. Each handler reads a key, changes shared arrays such as selection, cookingSlots, menuItems
 * and lists, moves on through setState and asks the canvas to redraw. A caught exception sends the
 * screen to accessState with previousMode.
 *
 * Runs several menu-driven screens of the pet game plus one timed animation, each written as a
 * small state machine keyed on state[0]. Every handler turns the raw key into a key code with
 * normalizeKey, and each branch calls setState with the number of the next case of its switch. The
 * menus share the selection cursor, the itemNames tab labels, the options row texts and the
 * parallel itemIds array. Each begins at case 0, which resets the shared cursors, and leaves
 * through accessState(0, previousMode, true), which also serves as the fallback for any exception.
 *
 * Runs the pet game's menu screens (quest board, quest hand-in, record and photo viewer, pet
 * storage, shop) and a scripted dialogue sequence as step machines. Each handler branches on
 * state[0], moves to the next step with setState, and repaints through canvas.refreshScreen.
 * Any exception falls back to accessState(0, previousMode, true). The handlers share
 * several fields: selection holds the tab and row, options, itemNames and details hold the text to
 * draw, and moveCursor keeps the row cursor and its scroll window in listScroll and offsets.
 * showDialogue plays one entry of dialogs[0] per call, and layoutItems picks random rectangles for
 * its scrolling step.
 *
 * Holds the pet game's session state and drives several blocking UI sequences on PetCanvas: a
 * scripted scene advanced one step per call, a grid menu whose cursor is moved by polled keys,
 * list and detail panels filled from Pet data, and speech-bubble label placement. It also keeps an
 * in-game calendar with carry between minutes, hours, days, months and years. It scrolls the tile
 * view by recomputing a clamped offset and visible tile range, and packs per-tile values into
 * bitfields. It serializes its state plus every Pet into a single record store record. Most
 * methods share the same small arrays (selection, bounds, mapView, sizes, columnWidths, itemIds, options,
 * details) as indexed slots, so the slot meanings must stay consistent across all of them, and the
 * loops in advanceScene and selectMenu poll input, redraw and sleep until done, blocking the
 * calling thread.
 *
 * Keeps the dialog state of the pet game (the dialog rectangle, clock fields, current message and
 * caption) and turns game data into display text through a PetCanvas. setWrappedText and
 * scrollText drive the canvas directly. The first splits a message into two-line pages passed one
 * by one to canvas.showMessage. The second loops, redrawing a sliding caption, until key 5 or 6
 * arrives. The private helpers sort tables, build task and status text, format clock ranges and
 * sum arrays; most catch any exception, print it and return null or Integer.MIN_VALUE instead of
 * throwing.
 *
 * Runs one conversation between the player and a visiting neighbour in a village pet game. meetPet
 * first works out which of eight topics are allowed right now. It then picks a topic once per
 * neighbour, weighted by happiness, and falls back to small talk when that topic is not allowed.
 * Each topic shows speech and menus through the canvas and changes state shared with the player.
 * That state covers delivery cooldowns, item-request slots, adventure partner data, traded pet
 * records and the neighbour lists pets and queue.
 *
 * Scripts a pet's dialogue for challenges, outings and deliveries, and reads single date fields
 * from a Calendar. Each handler picks a message from the branch it takes, stores it in message,
 * and shows it through setWrappedText with the speaking pet's avatar and text. An accepted outing
 * moves the invited pet out of pets into player.child and to the end of queue; endBattle undoes
 * this, and it reads player.child, which only a successful respondInvite sets here. Every handler
 * catches and prints any exception, so a failure partway leaves the earlier steps applied.
 *
 * Interprets packed integer script commands against a shared game state. runCommands scans an int
 * array, keeps each command whose trigger kind and optional condition match, then dispatches on a
 * 4-bit action code: showing dialogue, changing maps, writing values or flag bits, placing pets,
 * and opening confirmations and option menus. The fields hold the world the commands act on: the
 * player, the pets list, the queued sprites, the items draw list, per-map obstacle tables, the
 * clock and the current stage's dialog strings. Confirmation and menu actions call runCommands
 * again on the same array with trigger kinds 9, 10 or 11, so one array can chain a choice into
 * further commands.
 *
 * GameState holds a canvas, an int grid and dialog strings. drawSprite chooses grid-backed or
 * canvas-backed command data and hands it to runCommands. decodeValues turns a scrambled saved
 * string into an array of longs, using decodeBase and encodeBase for each group.
 *
 * Runs a turn-based pet battle as a blocking state machine: each call of runBattleState carries
 * out the step chosen by state[0], plus the sub-steps in state[1] and state[2] where a step has
 * them, and it animates by refreshing the canvas and sleeping in place. Pets on the field live in
 * lists[0], where the player's active pet is always at index 0, and in lists[1] for enemies, while
 * the player's reserves stay in player.pets, so deploying a pet moves it between these vectors. A
 * round runs in this order: the encounter, deployment, the command menu, the player's skill pick,
 * random choices for every other pet, a turn order, and then a target, animate, apply and resolve
 * sequence for each actor. Results pass between steps through PetInfo values: attr 1 holds the
 * action type, attr 2 the skill or item id, attr 5 the target index, and a pending HP delta that
 * the resolve step applies. A battle ends through endBattle, and any exception leaves it through
 * accessState(0, previousMode, true).
 *
 * Holds the state that runBattleState carries from one call to the next: the state bytes, the two
 * field lists, the skill weighting of the active pet and the data of the current effect animation.
 */
package Pet2007;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameState {
    private boolean[] dualFlags;
    public boolean locked;
    public boolean active;
    public boolean waiting;
    private boolean blinking;
    private boolean soundOn;
    public boolean paused;
    private boolean showHints;
    private boolean scrolled;
    public boolean busy;
    public boolean battleMode;
    public boolean loaded;
    private boolean[] slotFlags;
    public boolean menuOpen;
    /**
     * Allows at most one award check for each day change in advanceTime; the check clears it
     * before testing, and rollDailyEvents sets it on each new day.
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
    public boolean visible = false;
    private boolean autoSave;
    /**
     * Set together with pendingTime to ask advanceTime for one clock advance; advanceTime clears
     * it before doing any work, so one request never runs twice.
     */
    private boolean timeAdvancePending;
    public boolean redraw;
    short[] viewRect;
    public boolean initialized;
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
    /**
     * Element 0 counts frames of the running battle animation. The loops run until advanceFrame
     * has moved it up to the frame count, and -1 is stored after the intro and before each effect
     * step.
     */
    private int[] frameCounter;
    private short frameLimit;
    private byte[] anchors;
    public byte scene;
    protected int[] values;
    byte[][] eightDirections;
    /**
     * Does all drawing and input for the battle. Every animation loop here blocks on its refresh
     * and sleepMillis calls.
     */
    protected PetCanvas canvas;
    /**
     * Cleared on every startBattle and refilled with the avatars found in the map cells.
     */
    /**
     * Units placed by placeUnit; while stage is 10 or less a unit whose text 0 matches a queued
     * one is kept out.
     */
    /**
     * An adventuring neighbour is moved to the end of this list after being removed from pets.
     */
    /**
     * Sprites of the current map. The map-change action re-adds each to the draw list, and action
     * 8 updates those whose data[8] matches a column.
     */
    protected Vector queue;
    public short[] counters;
    private int[] totals;
    private String[] labels;
    private byte[] bandRect;
    private short[] ranges;
    private String[] captions;
    private long startTime;
    private long lastTime;
    private short[] origin;
    private short[] extent;
    private byte[] glyphRange;
    private byte stepCount;
    private byte stepIndex;
    protected int[][] scripts;
    public int score;
    public byte[] levels;
    public byte variant;
    protected byte[] tileSize;
    /** 要显示的玩家伙伴 **/
    /**
     * Owns the reserve pets in pets, an optional partner, the level, the quest values and the seen
     * marks that encounters update.
     */
    protected Pet player;
    /** 关卡模块大小数组 **/
    /**
     * Two slots that startBattle derives from tiles[10] and tiles[11], depending on the layout in
     * tiles[0].
     */
    public byte[] buffer;
    /**
     * In the pet menu, element 0 is the pet shown in detail and element 1 is the row marked for a
     * move.
     */
    /**
     * Remembered row for each tab, indexed by selection[0], so switching tabs returns to the row
     * last used there.
     */
    private byte[] selectedIndex;
    /**
     * timers[0] picks animation frames and sets the arrow wobble; a pan step is taken only when
     * timers[1] is zero.
     */
    private int[] timers;
    private byte pageCount;
    private short[] position;
    /**
     * Point path for the effect of action 1; drawBattle reads index animTimer[0] * effectType, so
     * the array must be at least that long.
     */
    public Point[] effects;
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
    /**
     * Quest types offered on the board, one per row; handleQuestReward reads boardQuestTypes[row] as the
     * type that picks entries in dialogs[0].
     */
    protected byte[] boardQuestTypes;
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
    /**
     * Drawing rectangle as x1, y1, x2, y2; drawTiles clears and culls against it, and bounds[3] is
     * also the height of the background buffer.
     */
    /**
     * Drawing rectangle read as [0] left, [1] top, [2] right, [3] bottom, and passed as the clip
     * to every sprite call.
     */
    /**
     * Dirty rectangle stored as left, top, right, bottom.
     */
    /**
     * View rectangle; adjustView reads [0] and [2] as the horizontal edges and [1] and [3] as the
     * vertical edges.
     */
    // left, top, right, bottom of the dialog area
    public short[] bounds;
    /**
     * columnWidths[0] and columnWidths[1] are the widths of the name column and the option column set by
     * layoutText.
     */
    public short[] columnWidths;
    private short[] dragStart;
    protected Vector animations;
    /**
     * When this is null, a win in finishBattle marks the whole battle as over.
     */
    /**
     * Receives the happiness from a gift and is set to null whenever a menu is left.
     */
    /**
     * Set when a challenge is accepted or through setOpponent, and cleared when a challenge
     * closes.
     */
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
    /**
     * Item id per row, where a negative value marks a row with nothing to act on, so confirm is
     * ignored there.
     */
    public byte[] itemIds;
    private byte[] listOffsets;
    private short[][] waypoints;
    private short[] clipRect;
    /**
     * Cursor positions: slot 0 is the category column and slot 1 is the list column. chooseSkill
     * saves both on entry and restores them before it returns.
     */
    /**
     * selection[0] is the highlighted index in the menu, choice and battle-choice drawings.
     */
    /**
     * Element 0 is the current tab or category and element 1 is the highlighted row within it.
     */
    /**
     * selection[0] is the grid cursor of selectMenu and selection[1] the list cursor used by the
     * load methods.
     */
    public byte[] selection; // [0] 主菜单项 [1] 子菜单项
    /**
     * Prices parallel to shopStock, row for row.
     */
    private short[] prices;
    private short[] quantities;
    private String[] questNames;
    private byte[] questProgress;
    private short[] questTargets;
    private String[] questTexts;
    /**
     * Shared text buffer: the choosers, tryCapture and advanceTime write to it and then pass it to
     * showMessage, so any call can overwrite what an earlier call left.
     */
    /**
     * Text most recently built for display; nearly every branch below rewrites it right before
     * showing it, so its value is only meaningful until the next display call.
     */
    /**
     * The text of the last battle message, reused as a buffer when building new messages.
     */
    public String message;
    private String[] lines;
    public String statusText;
    private String[] replies;
    private String[] prompts;
    public String headerText;
    public String footerText;
    private String[] subLines;
    public String[] menuTitles;
    public String[] menuItems;
    public String[] detailLines;
    protected String[][] textTable;
    protected String recordName;
    public boolean inputFinished;
    public boolean inputCancelled;
    /** Set when the ending asks for the title again; PetCanvas clears it. */
    public boolean restartFlag;
    /** Scene 18 drives the player like a neighbour while this is set. */
    public boolean inCutscene;
    /** Image slots of the loaded level and the sprites and frames it holds. */
    public short[] imageIds;
    public Vector pendingSprites;
    public Vector pendingFrames;
    private String prefix = "p7";
    private String[] names;
    private String[] descriptions;
    private short[] slots;
    private short[] creditsCursor;
    private int[] spawnTimes;
    private String[] shopNames;
    private byte[] shopPages;
    private short[] shopCursor;
    private String[] shopLabels;
    private short[] listPos;
    private short[] listSize;
    private Vector pendingMessages;
    /**
     * Other pets on the map; hasOverlap checks them, and loadGame rebuilds this list from the
     * save.
     */
    /**
     * The neighbours in the village; delivery targets and the trade and adventure topics draw on
     * it.
     */
    /**
     * Pet entries whose kind is read from bits 4-9 of packed; the scripted handlers look for kinds
     * 1 and 2.
     */
    public Vector pets;
    public int[] scoreTable;
    /**
     * Entries 0 to 2 are passed to dayOfWeek, and entry 3 is compared with hour thresholds to pick
     * the conversation.
     */
    /**
     * Game clock as year, month, day, hour and minute, seeded randomly by reset and passed to
     * dayOfWeek in drawBubbles.
     */
    // year, month, day, hour, minute, second
    /**
     * clock[3] is compared against the opening window of stages 0 and 1 and sets the wait offset
     * in stage 20.
     */
    public short[] clock;
    private Object panel;
    private byte panelState;
    private byte shopMode;
    private Object overlay;
    private short questTimer;
    /**
     * Compared with 2 for at-home items, 0, 1 or 18 for outdoor items, and 26, 18 and 25 to choose
     * a full-screen renderer in drawPet.
     */
    /**
     * Values 4 to 6 make setLabel fill slot 0's text with buttons[stage - 4].
     */
    /**
     * Copied into encounterType when a challenge starts and into partner[1] on an accepted outing;
     * closing challenge messages appear only while it is 17 or below.
     */
    public byte stage = 0;
    public boolean enabled;
    public boolean ready;
    public boolean dirty;
    public String trackingNumber;
    /**
     * Shop stock, one item id per row; a negative id marks that row as sold.
     */
    public byte[] shopStock;
    /**
     * Direction factors per bubble, indexed by animStates[i][2]; the two values of a row scale the
     * x and y steps.
     */
    // four unit step offsets
    /**
     * Four step offsets indexed 0-3, each an (x, y) delta pair, shared by all instances.
     */
    static byte[][] directions = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    /**
     * Name of the RecordStore that the reset option in showSoundMenu deletes.
     */
    /**
     * Name of the record store that loadGame opens.
     */
    /**
     * Name of the record store that saveGame replaces on each save.
     */
    private String saveName = "p7";
    /**
     * Up to three names chosen by chooseEntries, one per k value 4 to 6; a non-empty slot is not
     * reassigned.
     */
    /**
     * An empty string here marks an entry that showPendingText still has to show.
     */
    /**
     * When a neighbour moves away, the entry at index genes[0] - 4 is set to an empty string.
     */
    private String[] buttons;
    /**
     * flags marks pet stages (3 to 8) already used and doneFlags marks sourceEntries indices
     * already used, so chooseEntries never picks the same one twice.
     */
    /**
     * Nine switches; reset recreates them with only index 0 set.
     */
    private boolean[] flags;
    /**
     * Sized by reset to the number of lines in canvas.strings[15], with only the first entry set.
     */
    private boolean[] doneFlags;
    public int selectedId;
    /**
     * state[0] picks the screen variant in every draw method; state[1] and state[2] narrow it
     * further in drawBattle.
     */
    /**
     * Element 0 is the phase that every handler switches on.
     */
    /**
     * state[0] is the step counter of advanceScene; setState sets it and zeroes state[1] and
     * state[2].
     */
    /** 战斗状态：0：主状态，1：回合内步骤，2：行动内步骤 */
    public byte[] state; // [0] 当前步骤
    /**
     * Overwritten with action when accessState writes section 0, and set to 4 when finishBattle
     * fails.
     */
    public byte previousMode;
    private boolean dialogueEnded;
    /**
     * dialogs[0] holds line groups for the current stage that the scripted handlers show with
     * showFormatted or split into lines.
     */
    /**
     * dialogs[0][0] holds the texts shown when a status ends, picked by status index, and
     * dialogs[0][skill + 1] holds the effect script of that skill.
     */
    protected String[][] dialogs;
    /** 全局数据参数 **/
    protected int[] attributes;
    /**
     * animIds[0][g] maps animation group g to its frame tables in canvas.animations. Group 1
     * serves the encounter intro, and skill effects use group param + 5.
     */
    protected byte[][] animIds;
    private short year;
    /**
     * Sprites kept in ascending computeScore order by insertSorted.
     */
    /**
     * Draw list that the map-change action rebuilds through insertSorted, starting with the player
     * and then each queued sprite.
     */
    protected Vector items;
    /**
     * Set only while chooseSkill runs during skill-book learning, naming the book being used, and
     * reset to null straight afterwards.
     */
    private String skillBookLabel;
    /**
     * Item indices for the shop conversation; three entries are read (indices 0 to 2), and it is
     * set to null after one visit so the shop is not offered again.
     */
    private byte[] choices;
    /**
     * Both entries are doubled when an item with attribute 13 is used.
     */
    public int[] careDeltas;
    /**
     * Read from the save; a value of 3 makes startBattle load level 1 when level 0 is requested.
     */
    private byte weather;
    private boolean selectCancelable;
    public boolean boxVisible;
    public boolean returnToTitle;
    public int action;
    public byte priceColumn;
    /**
     * Set to null when an attribute-14 item changes player.level.
     */
    /**
     * Off-screen ring buffer, one screen wide and bounds[3] high.
     */
    Image background;
    /**
     * Two choice flags that accessState clears, together with selectedIndex, keyCounters and
     * offsets, whenever it writes a value.
     */
    /**
     * One flag per arrow; for every true entry, arrow sprite j is drawn beside the selected
     * option.
     */
    /**
     * Index 0 and 1 are cleared on every tab change in the pet menu, and index 1 becomes true on the
     * effort tab while the selected entry still has points to spend.
     */
    /**
     * Only handleQuest touches these two flags, clearing both whenever the tab changes.
     */
    private boolean[] choiceFlags;
    /**
     * Used only when ended is set: true builds each cached frame from decoded sprite layers, false
     * draws the whole animation frame at once.
     */
    private boolean layered;
    /**
     * Set after showIntroText has chosen its entries, so the intro runs at most once.
     */
    public boolean introChosen;
    private boolean battleOver;
    /**
     * Selects the tile source: false draws sprites from edgeMasks, true draws the animations
     * listed in animIds[0]; it also changes how a tile value picks its cached frame.
     */
    private boolean animatedTiles;
    public boolean shown;
    /**
     * Wrap point of the ring-buffered background: buffer column cursorX and row cursorY are drawn
     * at the screen's top-left corner, and after each update they stay within 0..width and
     * 0..height.
     */
    private short cursorX;
    private short cursorY;
    /**
     * Counts enemies fought in the current encounter; finishBattle compares it with the area's
     * enemy count to decide whether another fight follows, and clears it when the encounter ends.
     */
    private byte currentEnemyIndex;
    /**
     * When true, drawMapRegion draws pre-rendered tile images from frames instead of drawing
     * sprites or animations every time.
     */
    private boolean cacheEnabled;
    /**
     * Scroll position, the negated mapView[6] and mapView[7], at which the background buffer was
     * last brought up to date.
     */
    private int baseX;
    private int baseY;
    /** 进入战斗时的种类 **/
    private byte encounterType;
    /** 动画帧缓存 **/
    private Image[] frames;
    /**
     * Tile geometry: [0] map kind (below 2 is a plain grid, 5 shifts alternate rows by half a
     * tile), [1] bit shift of the tile value inside a cell, [6]/[7] and [9]/[8] the x/y step per
     * column and per row, [10]/[11] tile width and height.
     */
    /**
     * tiles[1], tiles[2] and tiles[4] are bit shifts for the fields packed into each cells entry;
     * tiles[0] selects the layout.
     */
    /**
     * tiles[0] below 2 enables visible-range culling in adjustView, tiles[1] to tiles[5] are the
     * bit shifts setCell uses for fields 0 to 4, and tiles[10] and tiles[11] divide pixel offsets
     * into tile columns and rows.
     */
    public byte[] tiles;
    /**
     * Sprite ids for tile values: value v becomes index 2v and draws edgeMasks[2v - 2]. Only every
     * second entry is reached, so frames holds half as many images.
     */
    protected short[] edgeMasks;
    /**
     * Scratch image reused for each layer while layered frames are built.
     */
    private Image layerImage;
    /**
     * Unit steps for directions 0 to 3, used by getScreenPosition.
     */
    //行走的四个方向
    //Direction
    /**
     * Four unit steps; (i + length / 2) % length gives the opposite step, e.g. index 0 {0,1} maps
     * to index 2 {0,-1}, which is how the care screen reverses pet.state[9].
     */
    /**
     * Four unit steps; opposite directions sit two entries apart, which setLabel relies on when it
     * adds half the table length to reach the reverse step.
     */
    /** 关卡状态单元矩阵 **/
    /**
     * Packed per-tile values; one field is read with tiles[1] and masks[0], and two index fields
     * are read with tiles[2]/masks[1] and tiles[4]/masks[3].
     */
    /**
     * One packed int per tile, indexed cells[y][x]; setCell writes bitfields into it, and saveGame
     * refuses to run while it is null.
     */
    protected int[][] cells;
    /** 全局属性分隔值数组 **/
    /**
     * Masks for the five bitfields of a cell; a zero mask makes setCell reject that field.
     */
    protected int[] masks;
    /**
     * Per-stage byte tables read and written through layerValue; a null row reads as 7.
     */
    /**
     * One byte array per level number, or null for a level not yet visited; it is saved with a
     * length byte in front, where 0 stands for null.
     */
    private byte[][] cache;
    private byte[] keyCounters;
    /**
     * offsets[0] is the horizontal marquee shift of the selected name; offsets[1] is the vertical
     * scroll of the details column.
     */
    public short[] offsets;
    /**
     * Battle cache that finishBattle drops, together with cachedList and barWidths.
     */
    private short[] cache2;
    /**
     * Shared view data: [0]/[1] hold the last computed position, [2] and [4] bound the columns,
     * [3] and [5] the rows, [6]/[7] the scroll offset, and [10] is the value columns are mirrored
     * against in getTileScreenPos.
     */
    /**
     * mapView[10] and mapView[11] are the extents that random placement in placeUnit stays inside.
     */
    /**
     * Scroll data: [0] and [1] a scratch screen position, [2] to [5] the first and end tile column
     * and row in view, [6] and [7] the scroll offset, [8] and [9] the extent that limits
     * scrolling, [10] and [11] the tile counts the range is clamped to.
     */
    protected short[] mapView;
    /** 各区域的野外遭遇表，每 3 个字节一组：宠物、等级、是否特殊 */
    private byte[][] battleSlots;
    /**
     * Filled by updateClock with one date field per index.
     */
    public short[] clockValues;
    /**
     * Stage id whose tiles are currently held in frames; a different stage id forces them to be
     * rebuilt.
     */
    private int cachedStage;
    private int[] cachedList;
    /**
     * Widths of the bar segments, read left to right. locateSegment sums them into barTotal and
     * walks them to find the segment under barX.
     */
    /**
     * Widths of the coloured battle bar segments, drawn left to right; only four fill and border
     * colours exist, so at most four segments.
     */
    /**
     * Width in pixels of each skill's segment on the selection bar. The widths always add up to
     * exactly arena[2] - arena[0].
     */
    private short[] barWidths;
    /**
     * lists[0] and lists[1] hold the pets drawn in drawBattle; reset replaces both with empty
     * vectors.
     */
    /** 战场上的宠物：0：己方，1：敌方 */
    private Vector[] lists;
    /**
     * Emptied when a battle ends.
     */
    private Vector actionQueue;
    byte[][] tables;
    /**
     * Panel rectangle as x, y, width and height, used by the select panel and the option list.
     */
    /**
     * Panel rectangle as x, y, width, height; layoutText computes it and setBounds sets it
     * directly.
     */
    public short[] sizes;
    private int barTotal;
    private short barX;
    private short barStart;
    public String[] itemNames;
    public String[] options;
    public String[] details;
    public boolean animating;
    public boolean awaitingReply;
    //相邻格的方向偏移
    byte[][] neighbors;
    /**
     * Red, green and blue components of the bar filled in drawSelection.
     */
    private short[] bgColor;
    /**
     * selectionAnim[0] selects the animation and selectionAnim[1] the frame drawn by drawSelection.
     */
    private int[] selectionAnim;
    private byte[] barFlags;
    private short[] barSizes;
    private short[] barPositions;
    /**
     * Indexes both the five backdrop colours of drawBattle and the frames of its backdrop sprites,
     * so it must stay within 0..4.
     */
    private byte backdropIndex;
    private byte[] mapbuffer;
    private short month;
    /**
     * animTimer[0] is passed to every sprite call as the current step, its parity blinks the
     * choice cursor, and a negative value hides battle effects.
     */
    private int[] animTimer;
    /** 己方当前出战的宠物 */
    private PetInfo selectedItem;
    public boolean blocked;
    public boolean frozen;
    private boolean alerted;
    public boolean hidden;
    boolean idle;
    /**
     * actionCode[0] picks which effect drawBattle renders while state is 3, 3, 1; a negative value
     * draws no effect.
     */
    private byte[] actionCode;
    /**
     * actionTarget[0] selects the row of animIds[0] and actionTarget[1] the frame of that
     * animation used for the battle effect.
     */
    private byte[] actionTarget;
    /**
     * Current x and y of the battle effect sprite; action 1 rewrites it each frame, while actions
     * 0, 2, 3 and 4 draw at whatever it already holds.
     */
    private short[] effectPos;
    /**
     * Junction of the menu's connecting bars in drawMenu: [0] is its x, [1] its y.
     */
    private short[] menuJunction;
    /**
     * Per bubble: [0] movement mode (0 jumps, 1 half steps, 3 quarter steps), [1] delay countdown,
     * [2] row of directions, [3] phase and [4] steps taken, as drawBubbles uses them.
     */
    private byte[][] animStates;
    /**
     * Per bubble panel width [0] and height [1].
     */
    private byte[][] bubbleSizes;
    /**
     * Per bubble current centre, moved by drawBubbles between labelPos and anchorPos.
     */
    private short[][] lastPos;
    /** 己方出战宠物上场动画前的位置 */
    private short[] slidePos;
    private short[][] anchorPos;
    private short[][] labelPos;
    /**
     * Anchor points of the three menu items; drawMenu joins items 0 and 1 down to menuJunction and
     * runs a bar from there to item 2.
     */
    private short[][] gridPoints;
    private short[] selectionTextPos;
    /**
     * Text lines drawn under the sprite in the later drawSelection states; null draws no text.
     */
    private String[] currentLine;
    /**
     * Particle rows: columns 0 and 1 give the position and column 4 is both the liveness test and
     * the frame drawn by drawParticles.
     */
    /**
     * One row per rising entry, holding x, current y, target y, speed and age, in that order.
     */
    private int[][] entries;
    /**
     * Exclusive upper bound on a particle's column 4; rows at or above it are skipped.
     */
    private int maxAge;
    private byte effectType;
    private String[] dialogueLines;
    /**
     * Per bubble slot text; null or empty skips the slot, and drawBubbles sets it to null when the
     * slot's movement ends.
     */
    private String[] bubbleTexts;
    private String[] inputTexts;
    private String[] menuChoices;
    /**
     * Move mode of the pet list: false means the next confirm marks a row, true means it moves the
     * marked entry. Every handler clears it in its case 0.
     */
    public boolean moveMode;
    /**
     * Pan direction for the framed picture: true moves it left, false moves it right.
     */
    private boolean panningLeft;
    /**
     * Caption panel as x, y, width and height.
     */
    /**
     * Rectangle chosen by layoutItems and copied into bounds on every layoutItems call; only its
     * first four entries are filled, as x1, y1, x2, y2.
     */
    private short[] menuRect;
    protected short[] levelInfo;
    /**
     * Sprite-set data drawn centred above the caption panel; null draws nothing.
     */
    /**
     * Holds the keys array passed to scrollText only while it runs; it is cleared when the loop
     * ends.
     */
    private int[] captionSprite;
    /**
     * Even offset into buttonLabels that layoutItems moves forward in steps of two; showDialogue
     * sets it to -2 so the first advance lands on 0.
     */
    private byte pageIndex;
    public byte mode;
    /**
     * listScroll[1] is the first visible row of a list.
     */
    /**
     * [0] keeps the last index set by a left/right move, and [1] is the first row of the visible
     * list window, both kept by moveCursor.
     */
    private byte[] listScroll;
    /**
     * index[0] is the current tab and selects the palette; index[1] is the selected row.
     */
    public byte[] panelSelection;
    /**
     * Counts pan direction reversals in the start modal's picture page.
     */
    private byte flip;
    /**
     * mapDims[10] and mapDims[11] are the map's width and height in cells.
     */
    protected short[] mapDims;
    private short[] captionPos;
    private short[] textPos;
    /**
     * In the add-friend step, caption is the friend id and footer is the friend name; both must be
     * non-empty before anything is stored.
     */
    public String caption;
    private String[] buttonLabels;
    /**
     * [0..3] is the frame's x, y, width and height; [4] and [5] are the picture position; [6] is
     * the picture width used by the pan test.
     */
    /**
     * [0],[1] origin, [2],[3] width and height, [4],[5] a second copy of the origin, [6],[7] the
     * maximum width and height.
     */
    private short[] dialogRect;
    private short[] creditsColor;
    private int[] creditsAnim;
    private short[] creditsPos;
    private String[] creditLines;
    private short[] bannerOffset;
    private short[] creditsOrigin;
    private ParticleEffect effect;
    private boolean flagD;
    private short[] fadeSteps;
    private short[] alphaLevels;
    private int[] stepCounters;
    private String[] scriptLines;
    private byte[] scriptCursor;
    private long endTime;
    private byte[] cookingSlots;
    /**
     * battleMenu[0] keeps the last command chosen, so the menu reopens on it. It is reset to 0 at
     * each encounter.
     */
    private byte[] battleMenu;
    public byte menuIndex;
    protected short[] trainingPetPos;
    private String[] baseLabels;
    /**
     * Category chosen in the delivery menu, kept while selection[0] is reused for the single friends
     * tab and copied back afterwards.
     */
    private byte deliveryKind;
    private int entryCount;
    /**
     * Holds the tracking number built from sender, friend, kind and item, which is then handed to
     * decodeValues.
     */
    public String friendId;
    public String friendName;
    /**
     * [0] is the dialogs[0] entry being played and [1] the line within it; setting [1] to the line
     * count ends the line loop early.
     */
    private byte[] lineCursor;
    private byte menuIndex2;
    /**
     * Sprite remembered when dialogue falls through to the generic handler.
     */
    private PetSprite currentTarget;
    /**
     * Per-label rows indexed by the slot passed to setLabel: alignments holds the two alignment
     * signs, animStates the animation fields, bubbleSizes the text width and line height, and the
     * three position arrays the label point, the anchor point and the last position.
     */
    private byte[][] alignments;
    private byte cellWidth;
    private short[][] cellPos;
    /**
     * Menu box as left margin, top, inner width and height, filled by selectMenu.
     */
    private short[] frame;
    private short[] creditsFade;
    private int[] counters5;
    private String[] extras;
    private short[] colCounts;
    /**
     * Caption strip as x, y, width, height, computed by scrollText; it must already hold four
     * elements, and captionPos two, because scrollText writes into both without allocating them.
     */
    private short[] captionRect;
    private String caption2;
    public boolean closePage;
    public boolean showing;
    boolean pending;
    /**
     * Selects which half of handleChallenge runs; set by the challenge callers, cleared on a
     * refusal.
     */
    private boolean challenging = false;
    private byte battleStep;
    protected byte[] data;
    private byte savedStage;
    public boolean started;
    private boolean beating;
    /**
     * Latch for kind-0 dialogue: once set, later kind-0 dialogue is skipped while
     * accessState(2,0,false) reads below 2.
     */
    private boolean recovering;
    /**
     * Set when a competition entry passes every check in dialogue handler 1; finishBattle clears
     * it when the battle ends.
     */
    private boolean battleReady;
    public boolean dialogOpen;
    public boolean saving;
    public boolean focused;
    protected short[] tileValues;
    private byte stageState;
    public byte[] records;
    /**
     * Stage recorded before a map change or a mode-2 menu pick.
     */
    private byte sourceStage;
    /**
     * Bit flags: flag n lives in word n/32 at bit n%32 and is written by action 10. Its 10-bit
     * index reaches at most word 31.
     */
    private int[] bFlags;
    /**
     * Per-map byte tables indexed by map number and then column. Action 8 skips maps whose row is
     * null.
     */
    private byte[][] obstacles;
    public boolean response;
    /** 宠物被迫下场后为 false，此时换上新宠物不消耗回合 */
    private boolean switchCostsTurn;
    /** 战斗是否胜利 */
    private boolean battleWon;
    /** 战斗开始时自动派出第一只有体力的宠物 */
    private boolean firstDeploy;
    /**
     * Set to true when state 2 opens the command menu, and reset to false at each new encounter.
     * PetInfo draws the HP bars and levels while it is set.
     */
    public boolean commandMenuShown;
    /** 为 true 时命令菜单中没有逃跑和捕获 */
    private boolean escapeForbidden;
    public boolean buffering;
    /** 选择出战宠物时是否可以取消 */
    private boolean switchCancelable;
    /** 招式效果步骤：0：效果类型，1：参数 */
    private byte[] effectParams;
    /** 招式效果动画：0：动画组，1：动画序号 */
    private byte[] effectAnim;
    /**
     * Projectile path for a type 1 effect step, built from the actor to the target. It is null
     * outside such a step, because it is cleared before the message and again after every effect
     * step.
     */
    private Point[] effectPath;
    /** 招式效果的目标坐标 */
    private short[] effectTarget;
    byte[][] itemLocCache;
    /**
     * Index into battleSlots that picks the wild encounter table. It is only read when there is no
     * trainer opponent.
     */
    private byte areaIndex;
    /**
     * For type 3 quests, sceneId - 11 is compared with the quest target value.
     */
    private byte sceneId;
    /**
     * The scene that accessState(0, previousMode, true) returns to when a battle step throws.
     */
    public byte previousScene;
    /** 各招式上次使用的回合 */
    private short[] lastUsedTurn;
    public short[] healthRegenRate;
    /** 战斗区域：0：左，1：上，2：右，3：下 */
    public short[] arena;
    /**
     * Pixel size of one cell as (x, y). All pet positions are offsets of this size from the arena
     * edges.
     */
    public byte[] cellSize;
    /**
     * Step size through effectPath for a projectile effect. It is set to 5, which matches frames =
     * path length / 5.
     */
    private byte pathStep;
    /**
     * Counts rounds since the encounter began. It goes up at the start of each round and is
     * compared with lastUsedTurn to apply the repeat penalty.
     */
    private short turnCount;
    /**
     * Weight of each learned skill of the active pet, in the order that collectLearnedIndices
     * returns them. It is rebuilt whenever it is null, and it is set to null on every deployment.
     */
    private int[] skillWeights;
    /**
     * The order in which pets act this round, rebuilt every round. Each entry is an int[] of
     * {side, index into lists[side]}.
     */
    private Vector turnOrder;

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
        currentTarget = null;
        dualFlags = new boolean[]{false, false};
        limits = new short[]{0, 0};
        scroll = new short[]{0, 0};
        effects = null;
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
        inputCancelled = false;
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
        selectedIndex = new byte[2];
        headerText = "";
        footerText = "";
        statusText = "";
        selection = new byte[2];
        focusIndex = -1;
        visible = true;
        scrolled = false;
        anchors = new byte[2];
        trainingPetPos = new short[2];
        scrollOffset = new short[]{0, 0};
        prompts = null;
        replies = null;
        // The tile pixel size is one array under both names.
        buffer = tileSize;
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
        bandRect = new byte[]{0, 0};
        captions = null;
        labels = null;
        ranges = new short[]{0, 0};
        shopLabels = null;
        shopNames = null;
        shopCursor = new short[]{0, 0};
        creditsCursor = new short[]{0, 0, 0};
        spawnTimes = new int[]{0, 0};
        shopPages = new byte[]{0, 0};
        listSize = new short[]{0, 0};
        listPos = new short[]{0, 0};
        scrollY = 0;
        scrollX = 0;
        scripts = null;
        this.canvas = canvas;
        columnWidths = new short[12];
        animIds = new byte[2][];
        // The bounds start as the full screen: x and y at 0, then the canvas width and height.
        bounds = new short[4];
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = PetCanvas.screenWidth;
        bounds[3] = PetCanvas.screenHeight;
        // One row for each map, with each row left null until it is loaded; mapCount must not be
        // negative or the array allocation throws.
        cache = new byte[mapCount][];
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
     * with 36 symbols, 100 gives 100 % 36 = 28 and then 100 / 36 = 2, so reversed is
     * symbols[28]+symbols[2], which reverses to symbols[2]+symbols[28]. Zero gives the single
     * symbols[0].
     */
    private static String encodeBase(long num) {
        if(num < 0) return null;
        String reversed = "";
        long scale = GameData.symbols.length;
        long rest = num;
        while(rest >= scale) {
            reversed = reversed + GameData.symbols[(int) (rest % scale)];
            rest = rest/scale;
        }
        reversed=reversed+GameData.symbols[(int)rest];
        String result = "";
        int len = reversed.length();
        for(int i=0; i<len ; i++){
            result = result+reversed.charAt(len-1-i);
        }
        return result;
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
        long value = charIndex(text.charAt(0));
        if(text.length()<=1) return value;
        for(int i=1; i<text.length(); i++) {
            value = value * scale + charIndex(text.charAt(i));
        }
        return value;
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
                    // its schedule at an index chosen by nextRandom with the schedule's length as
                    // the bound.
                    if (pet.location[0] < 0) {
                        pet.location[0] = (short) pet.genes[nextRandom(pet.genes.length)];
                    }
                    // In scenes 0 and 1, a pet placed in either of those two areas is moved into
                    // the current one, so both scenes show the same group of pets.
                    if ((scene == 0 || scene == 1) && (pet.location[0] == 0 || pet.location[0] == 1)) {
                        pet.location[0] = (short) scene;
                    }
                    // Only pets in the current scene move, and in scenes 0 and 1 they also need
                    // either a first schedule entry above 7 or the game not to be paused.
                    if (pet.location[0] == scene && (scene >= 2 || pet.genes[0] > 7 || !paused)) {
                        // Starts from the pet's current position, with a direction index bounded
                        // by directions.length and a second random value of 0 or 1 as the
                        // bound allows. A pet not yet in this map's queue (startBattle empties it)
                        // has no position here and gets a free spot.
                        placeUnit(pet, false, queue.contains(pet) ? pet.pos[0] : -1, pet.pos[1], nextRandom(directions.length), nextRandom(2), false, false);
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
            // Everything below runs only if addTime accepts the advance, and the day and hour
            // read just above are kept to spot a rollover.
            if (addTime(unit, amount, true)) {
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
                for (byte index = 0; index < pet.carriedPets.size(); index++) {
                    // The message is cleared for each team member, so each member's popup shows
                    // only the text its own update produced.
                    message = "";
                    PetInfo info = (PetInfo) pet.carriedPets.elementAt(index);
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
                                        info.applyStatus(4);
                                        break;
                                    case 3:
                                        info.applyStatus(2);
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
                        if (info.getValue(2, 0) > 0 && info.getStatus(2)) {
                            // Drains value (2,0) by the stat from calcStatValue(info, 0) times the
                            // hours passed, divided by 8, and passes 0 and 32767 as the last two
                            // arguments; a stat of 40 over 5 hours gives 40*5/8 = 25.
                            info.changeValue(2, 0, -calcStatValue(info, 0) * (hour - oldHour) / 8, true, 0, 32767);
                        }
                    }
                    // A popup appears only when something in this member's update wrote more than
                    // one character into the shared message.
                    if (message.length() > 1) {
                        setWrappedText(message, info.getFrames(), info.getName(0), 0, true);
                        canvas.releaseSprites(info.frames);
                    }
                }
                // When state 5 is 2 and state 0 is not negative, state 4 counts down by the
                // minutes that passed; once it goes below zero, state 5 is given the value 0.
                if (pet.getStat(0) >= 0 && pet.getStat(5) == 2 && pet.getStat(5) != 1) {
                    pet.changeStat(4, -Math.abs(amount), true);
                    if (pet.getStat(4) < 0) {
                        pet.changeStat(5, 0, false);
                    }
                }
                setLabel(1, randomInRange(3, 4), 1, -1, 3, 6);
                // A day change rebuilds the daily state: new day, events and NPCs, and cleared
                // offer and item lists so the shop builds them again. Scenes 0 through 2 spawn
                // fresh actors before the scene is redrawn.
                if (clock[2] != oldDay) {
                    startNewDay(player);
                    rollDailyEvents();
                    refreshNpcs();
                    shopStock = null;
                    choices = null;
                    if (scene >= 0 && scene <= 2) {
                        spawnActors();
                    }
                    redraw = true;
                    // The award check runs only when the player has no active quest, the scene is
                    // 2, a check is pending and the game is not paused, and it clears the pending
                    // flag before testing.
                    if (player.getStat(0) < 0 && scene == 2 && awardCheckPending && !paused) {
                        awardCheckPending = false;
                        boolean found = false;
                        // Award 0 is given the first time any team pet has value (3,2) of 10 or
                        // more, and award 3 the first time the player reaches level 7. Each flag
                        // is set before its event starts, so each award fires at most once, and
                        // the early return lets only one award through on each day change.
                        if (!player.unlocks[0]) {
                            for (byte index = 0; index < player.carriedPets.size(); index++) {
                                PetInfo info = (PetInfo) player.carriedPets.elementAt(index);
                                if (info.getValue(3, 2) >= 10) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                player.unlocks[0] = true;
                                startBattle(22, 6, 2, 3, true, true);
                                return true;
                            }
                        }
                        if (!player.unlocks[3] && player.level >= 7) {
                            player.unlocks[3] = true;
                            startBattle(23, 6, 2, 3, true, true);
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
                    itemIds = selectUnitIds(1, new int[]{category}, pet);
                    break;
                case 5:
                case 6:
                    itemIds = collectSlots(category, pet);
                    break;
                default:
                    return -13;
            }
            String[] categoryNames = {"\u98df\u7269", "\u9972\u6599", "\u539f\u6599", "\u9053\u5177", "\u5bb6\u5177",
                    "\u9972\u80b2\u4e66", "\u6280\u80fd\u4e66"};
            if (itemIds == null) {
                message = "\u6ca1\u6709\u7269\u54c1\uff01";
                setWrappedText(message, null, null, -1, false);
                return -13;
            }
            itemNames = new String[1];
            itemNames[0] = categoryNames[category];
            options = buildItemNames(itemIds, category);
            // The menu uses the lower two thirds of the screen, starting one third of the way
            // down.
            setBounds(0, PetCanvas.screenHeight / 3, PetCanvas.screenWidth, PetCanvas.screenHeight - PetCanvas.screenHeight / 3);
            // The caller's selection positions are saved so that the menu can reset them to 0 now and
            // put them back when it closes.
            byte[] savedCursor = {selection[0], selection[1]};
            selection[0] = moveCursor(0, 0, itemNames.length, 0, 0, 1, true, false);
            selection[1] = moveCursor(1, 0, 0, options.length, 0, 2, false, true);
            details = describeItem(itemIds[selection[1]], category, pet);
            boolean choosing = true;
            byte chosen = -13;
            while (choosing) {
                // Blocks on the next canvas key, which normalizeKey turns into a menu action: 1 and 2
                // move the item cursor, 5 confirms and 6 cancels.
                int key = normalizeKey(canvas.pollKey());
                selection[1] = moveCursor(1, selection[1], 0, options.length, key, 2, false, false);
                if (key == 1 || key == 2) {
                    // Only selection moves rebuild the detail lines, so other keys don't rebuild the
                    // description on every loop.
                    details = describeItem(itemIds[selection[1]], category, pet);
                }
                switch (key) {
                    case 5:
                        chosen = itemIds[selection[1]];
                        // confirming also closes the menu
                    case 6:
                        choosing = false;
                        break;
                    default:
                        break;
                }
                canvas.refreshScreen();
                // While the menu stays open each frame is flushed and then held for 200 ms; once
                // it closes the flush and pause are skipped.
                if (choosing) {
                    canvas.refreshScreen();
                    canvas.sleepMillis(200);
                }
            }
            // Restores the saved cursors through moveCursor with the final flag set the same way
            // as the reset above.
            selection[0] = moveCursor(0, savedCursor[0], itemNames.length, 0, 0, 1, true, false);
            selection[1] = moveCursor(1, savedCursor[1], 0, options.length, 0, 2, false, true);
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
                setWrappedText(message, null, null, -1, false);
                return -13;
            }
            itemNames = new String[1];
            itemNames[0] = categoryNames[category];
            options = buildItemNames(items, category);
            setBounds(0, PetCanvas.screenHeight / 3, PetCanvas.screenWidth, PetCanvas.screenHeight - PetCanvas.screenHeight / 3);
            byte[] savedCursor = {selection[0], selection[1]};
            selection[0] = moveCursor(0, 0, itemNames.length, 0, 0, 1, true, false);
            selection[1] = moveCursor(1, 0, 0, options.length, 0, 2, false, true);
            // The description is built for the first entry before any key is read, so the detail
            // panel is never empty when the menu opens.
            details = describeItem(items[selection[1]], category, pet);
            boolean choosing = true;
            byte chosen = -13;
            while (choosing) {
                int key = normalizeKey(canvas.pollKey());
                selection[1] = moveCursor(1, selection[1], 0, options.length, key, 2, false, false);
                if (key == 1 || key == 2) {
                    details = describeItem(items[selection[1]], category, pet);
                }
                switch (key) {
                    case 5:
                        chosen = items[selection[1]];
                        // confirming also closes the menu
                    case 6:
                        choosing = false;
                        break;
                    default:
                        break;
                }
                canvas.refreshScreen();
                if (choosing) {
                    canvas.refreshScreen();
                    canvas.sleepMillis(200);
                }
            }
            selection[0] = moveCursor(0, savedCursor[0], itemNames.length, 0, 0, 1, true, false);
            selection[1] = moveCursor(1, savedCursor[1], 0, options.length, 0, 2, false, true);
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
            // kinds 1 and 2 read the day's price column, level
            if (kind == 1 || kind == 2) {
                kind = priceColumn;
            }
            return GameData.getCost(id, kind);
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
            if (canvas.askChoice("\u4f60\u60f3\u653e\u5f03\u4efb\u52a1\uff1f", options, null) == 1) {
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
     * getDateField, and returns what timesMatch reports for the stored and current arrays.
     */
    private boolean dateUnchanged() {
        Calendar now = Calendar.getInstance();
        now.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        short[] current = new short[savedDate.length];
        for (byte index = 0; index < current.length; index++) {
            current[index] = getDateField(index, now);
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
                    if(calcStatValue(pet, type) >= endValue) return true;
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
            int bonus = wild.getStatus(0) ? 0 : 5;
            // A pet without status 0 adds 5, and the final +1 widens the range, so the roll fails
            // only when nextRandom(100) is above chance+bonus+1, which is 56 in the example.
            if (nextRandom(100) > chance + bonus + 1) {
                message = "\u6355\u83b7\u5931\u8d25\uff01";
                setWrappedText(message, null, null, -1, false);
                return false;
            }
            boolean caught = false;
            // The team takes the pet only while it holds fewer than petLimits[0]-1 pets; after
            // that the pet goes to boarding, up to petLimits[1], and otherwise it is refused.
            if (player.carriedPets.size() < GameData.petLimits[0] - 1) {
                message = "\u6355\u83b7\u6210\u529f\uff01";
                wild.ownerId = player.idNumber;
                wild.setName(1, player.getText(0), false);
                player.carriedPets.addElement(wild);
                caught = true;
            } else if (player.boardedPets.size() < GameData.petLimits[1]) {
                message = "\u8eab\u4e0a\u7684\u5b9d\u8d1d\u6570\u5df2\u6ee1\uff0c\u6682\u653e\u5728\u5bc4\u517b\u6240\u91cc\u3002";
                wild.ownerId = player.idNumber;
                wild.setName(1, player.getText(0), false);
                player.boardedPets.addElement(wild);
                caught = true;
            } else {
                message = "\u8eab\u4e0a\u548c\u5bc4\u517b\u6240\u7684\u5b9d\u8d1d\u6570\u5df2\u6ee1\uff0c\u653e\u4e0d\u4e0b\u4e86\uff01";
            }
            setWrappedText(message, null, null, -1, false);
            // The wild pet is taken out of the enemy side lists[1] only after it has been stored,
            // so a failed roll leaves it there to be tried again.
            if (caught) {
                lists[1].removeElement(wild);
            }
            return caught;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only the title and item lists are cleared; details and selection keep their last values.
     */
    private void clearMenu() {
        itemNames = null;
        options = null;
    }

	/**
	 * Stage-2 pets get three entries of kinds 0, 3 and 6 at rank 5, each with every event cleared
	 * and then a fixed learned set, and all genes copied from genes[0]. Other stages get one
	 * random entry whose rank runs from 1 to the average of the player's entries, so player must
	 * already be set. If an exception is thrown before pets.addElement, the pet is never added.
	 */
	private void addPet(int stage, String name, boolean isFake, int type) {
		try {
			Pet pet = new Pet(this);
			pet.stage = (byte) stage;
			pet.setText(0, name, false);
			pet.idNumber = generateCode(2, 5, 6, 2, name);
			pet.health = nextUniqueId();
			pet.sleeping = isFake;
			pet.healthy = isFake;
			pet.genes[0] = (byte) type;
			pet.carriedPets.removeAllElements();
			if (pet.stage == 2) {
				byte[] skills = new byte[] { 0, 3, 6 };
				byte[][] learnedSkills = new byte[][] { { 0, 1, 2, 5 },
						{ 0, 1, 2, 12 }, { 0, 1, 2, 19 } };
				for (byte i = 0; i < skills.length; i++) {
					PetInfo skill;
					if ((skill = createEntry(skills[i], 5, name, pet.idNumber,
							false)) != null) {
						for (byte j = 0; j < GameData.eventCount; j++) {
							skill.setLearned(j, false, false);
						}
						for (byte j = 0; j < learnedSkills[i].length; j++) {
							skill.setLearned(learnedSkills[i][j], true, false);
						}
						pet.carriedPets.addElement(skill);
					}
				}
				for (byte i = 1; i < pet.genes.length; i++) {
					pet.genes[i] = pet.genes[0];
				}
			} else {
				PetInfo skill;
				if ((skill = createEntry(
						nextRandom(GameData.statCount - 1),
						randomInRange(1, averageStat(player.carriedPets)), name,
						pet.idNumber, false)) != null) {
					pet.carriedPets.addElement(skill);
				}
			}
			pets.addElement(pet);
			pet.slots[0] = -1;
			pet.slots[1] = -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the PetInfo constructor throws, which is why addPet checks the result
	 * before using it.
	 */
	public final PetInfo createEntry(int kind, int rank, String name, long seed, boolean active) {
		try {
			PetInfo info;
			return info = new PetInfo(this, kind, rank, name, seed, active);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A typeIndex or subTypeIndex of zero or less means roll one, and a given value that is
	 * already flagged is rolled again. Stages 6 and 7 draw names from index 10 up, other stages
	 * from 3 to 9; when subTypeIndex is given, isFakePet stays true, so any reroll uses the 3 to 9
	 * range. At least one unflagged choice must remain in each range, or the reroll loops keep
	 * going.
	 */
	private void chooseEntries(String[] sourceEntries, int typeIndex, int subTypeIndex, int nameIndex, boolean inUse) {
		try {
			int i = typeIndex;
			if (i <= 0) {
				i = (byte) randomInRange(3, 8);
			}
			while (flags[i]) {
				i = (byte) randomInRange(3, 8);
			}
			int j = subTypeIndex;
			int k = nameIndex;
			boolean isFakePet = true;
			if (j <= 0) {
				isFakePet = i != 6 && i != 7;
				if (isFakePet) {
					j = (byte) randomInRange(3, 9);
				} else {
					j = (byte) randomInRange(10, sourceEntries.length - 1);
				}
			}
			while (doneFlags[j]) {
				if (isFakePet) {
					j = (byte) randomInRange(3, 9);
				} else {
					j = (byte) randomInRange(10, sourceEntries.length - 1);
				}
			}
			if (k <= 0) {
				k = (byte) randomInRange(8, 10);
			}
			// A k of 4 to 6 claims buttons[k-4]; if that slot already has a name, k is rolled
			// again among 4 to 6 until an empty slot turns up.
			while (k >= 4 && k <= 6 && buttons[k - 4] != null
					&& buttons[k - 4].length() > 0) {
				k = (byte) randomInRange(4, 6);
			}
			if (k >= 4 && k <= 6) {
				buttons[k - 4] = sourceEntries[j];
			}
			doneFlags[j] = true;
			flags[i] = true;
			addPet(i, sourceEntries[j], inUse, k);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Years are brought below 2000 by repeated subtraction, and January and February of years
	 * divisible by 4 subtract one. For example, year 2008, month 2, day 1 gives year 8, leapFix 1,
	 * and (8 + 2 - 1 + monthOffsets[1] + 1) % 7 = (8 + 2 - 1 + 2 + 1) % 7 = 5.
	 */
	private static byte dayOfWeek(int year, int month, int day) {
		while (year >= 2000) {
			year -= 2000;
		}
		byte[] monthOffsets = new byte[] { 6, 2, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4 };
		byte leapFix = (byte) ((month < 3) ? (year % 4 == 0 ? 1 : 0) : 0);
		return (byte) ((year + (year / 4) - leapFix + monthOffsets[month - 1] + day) % 7);
	}

	/**
	 * A negative itemId means the slot is sold out. A player with enough money and fewer than 99
	 * of the item sees its description and a confirm prompt. Only on confirmation are the money
	 * and count changed.
	 */
	private void buyItem(int itemId, int maxPrice, boolean oldMethod, Pet pet) {
		try {
			if (itemId >= 0) {
				if (pet.getMoney(0) >= maxPrice) {
					String[] args = new String[]{ PetCanvas.getLine(canvas.strings[10], itemId) };
					if (pet.getItemCount(itemId) >= 99) {
						message = "%0 数量已达上限，无法购买！";
						setWrappedText(PetCanvas.formatString(message, args), null, null, -1, false);
					} else {
						GameData.getAttribute(itemId, 1);
						message = PetCanvas.getLine(canvas.strings[13], itemId);
						setWrappedText(message, null, null, -1, false);
						message = "您决定购买%0吗？";
						if (canvas.confirm(PetCanvas.formatString(message, args))) {
							message = "";
							pet.changeMoney(0, -maxPrice, true);
							pet.changeItemCount(itemId, 1, true);
							byte category;
							// When oldMethod is set and the item's category is 3 or 4, the shop
							// slot at selection[1] is set to -1; the next purchase from that slot
							// then gets itemId -1 and shows the sold-out message.
							if (oldMethod && ((category = GameData.getAttribute(itemId, 1)) == 3 || category == 4)) {
								shopStock[selection[1]] = -1;
							}
							setWrappedText(message, null, null, -1, false);
						}
					}
				} else {
					message = "现金不足，无法购买！";
					setWrappedText(message, null, null, -1, false);
				}
			} else {
				message = "已售完，请明天再来。";
				setWrappedText(message, null, null, -1, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fields are packed two decimal digits each into a base-100 number before encodeBase. For
	 * example, year 7, month 3, clock[2] 12 and clock[4] 30 give 7 + 300 + 120000 + 30000000 =
	 * 30120307. When skills is given, two more sections follow: kind, rank, size and flag, then
	 * the learned indices with their count last. This is the layout that handleExpressCode reads
	 * back.
	 */
	private String generateCode(long start, long duration, int year, int month, PetInfo skills) {
		int i = 6;
		int k = 3;
		byte[] learnedSkills = null;
		if (skills != null) {
			learnedSkills = collectLearnedIndices(skills);
			i += 4 + (learnedSkills == null ? 0 : learnedSkills.length);
			k += 2;
		}
		long[] values = new long[i];
		String[] sections = new String[k];
		values[0] = start;
		sections[0] = encodeBase(values[0]);
		values[1] = duration;
		sections[1] = encodeBase(values[1]);
		values[2] = year;
		if (skills == null) {
			values[3] = month;
		} else {
			values[3] = skills.getValue(3, 0);
		}
		values[4] = this.clock[2];
		values[5] = this.clock[4];
		long value = 0L;
		int span = 1;
		// Each packed field must stay below 100, or it spills into the next field's digits.
		for (int num = 2; num <= 5; num++) {
			value += values[num] * span;
			span *= 100;
		}
		sections[2] = encodeBase(value);
		if (skills != null) {
			values[3] = skills.getValue(3, 0);
			values[6] = skills.getValue(3, 2);
			values[7] = skills.getValue(3, 1);
			values[8] = skills.getFlag(0) ? 1 : 0;
			value = 0L;
			span = 1;
			for (int num = 6; num <= 8; num++) {
				value += values[num] * span;
				span *= 100;
			}
			sections[3] = encodeBase(value);
			span = 1;
			value = 0L;
			for (int num = 9; num < values.length - 1; num++) {
				values[num] = learnedSkills[num - 9];
				value += values[num] * span;
				span *= 100;
			}
			sections[4] = encodeBase(value);
			values[(values.length - 1)] = (learnedSkills == null ? 0
					: learnedSkills.length);
			sections[4] = (sections[4] + encodeBase(values[(values.length - 1)]));
		}
		String text = sections[0];
		for (int num = 1; num < sections.length - 1; num++) {
			text = text + '-' + sections[num];
		}
		char[] chars = (text + '-' + sections[(sections.length - 1)])
				.toCharArray();
		boolean[] done = new boolean[chars.length];
		// scramble by swapping characters a random distance apart; the distance is appended at the end
		byte num = (byte) randomInRange(1, 9);
		// Each position is swapped at most once because of the done marks, so a decoder can undo
		// the swaps with the same distance.
		for (int j = 0; j < chars.length - num; j++) {
			if (!done[j]) {
				char tempChar = chars[(j + num)];
				chars[(j + num)] = chars[j];
				chars[j] = tempChar;
				done[j] = true;
				done[(j + num)] = true;
			}
		}
		String randomString = "";
		for (int j = 0; j < chars.length; j++)
			randomString = randomString + chars[j];
		return randomString + encodeBase(num);
	}

	/**
	 * Rod fishing (type 1) works only on stages 12 and 13 and needs at least one of item 33. Any
	 * other type skips both checks and goes straight to pickFishIndex.
	 */
	private void fish(int fishingType, boolean showMessage) {
		try {
			if (showMessage) {
				setCursorPos(4, selection[0] == 0 ? 15 : 20);
				advanceTime(player);
			}
			if (fishingType == 1) {
				if ((stage != 12) && (stage != 13)) {
					message = "这里似乎没有地方可以垂钓。";
					setWrappedText(message, null, null, -1, false);
					return;
				}
				if (player.getItemCount(33) <= 0) {
					message = "没有%0，好像没法钓鱼吧。";
					setWrappedText(PetCanvas.formatString(message, new String[] { PetCanvas.getLine(canvas.strings[10], 33) }), null, null, -1, false);
					return;
				}
			}

			byte item = pickFishIndex(fishingType == 0);
			if (item >= 0) {
				message = "似乎有什么东西......";
				setWrappedText(message, null, null, -1, false);
				player.changeItemCount(item, 1, true);

				// The same message is shown again with its last character removed.
				message = message.substring(0, message.length() - 1);
				setWrappedText(message, null, null, -1, false);
			} else {
				message = "这里似乎什么也没有。";
				setWrappedText(message, null, null, -1, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only stages 11 to 16 have catch tables, and anything else returns the -13 sentinel, which
	 * fish treats as nothing caught. dialogs[0] holds parallel newline lists of rising thresholds
	 * and item ids. For example, thresholds 30, 70, 100 with a roll of 45 return the second id.
	 */
	private byte pickFishIndex(boolean normal) {
		try {
			byte index = (byte) (stage - 11);
			if ((index < 0) || (index >= 6)) {
				return -13;
			}
			String[] p = PetCanvas.splitLines(dialogs[0][(normal ? 4
					: 6)]);
			String[] r = PetCanvas.splitLines(dialogs[0][(normal ? 5
					: 7)]);
			int num = nextRandom(100);
			for (byte i = 0; i < p.length; i++) {
				if (num < Integer.parseInt(p[i])) {
					return (byte) Integer.parseInt(r[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -13;
	}

	/**
	 * Several event types first make a hit roll. The chance is the move's stat 2 plus the
	 * challenger's stat 4 minus the challenged pet's stat 4, so 60 + 10 - 20 = 50 fails on any
	 * roll above 50. A miss or a negative attackType resets counter 4 on the challenged pet.
	 */
	private boolean resolveMove(int attackType, PetInfo challenger, PetInfo challenged, int luck) {
		if (attackType < 0) {
			challenged.setCounter(4, 0, false);
			return false;
		}

		byte eventType = GameData.getEvent(luck, 4);
		if (eventType == 1 || eventType == 2 || eventType == 4 || eventType == 6 || eventType == 8 || eventType == 9 || eventType == 10) {
			int num = GameData.getEvent(luck, 2) + calcStatValue(challenger, 4) - calcStatValue(challenged, 4);
			if (nextRandom(100) > num) {
				challenged.setCounter(4, 0, false);
				return false;
			}
		}

		try {
			switch (eventType) {
			case 1:
				return challenged.applyStatus(4);
			case 2:
				return challenged.applyStatus(2);
			case 4:
				return challenged.applyStatus(3);
			case 8:
				return challenged.applyStatus(1);
			// Type 9 falls through into type 10, so after a 30 percent roll applies status 2, a
			// second 30 percent roll decides status 1 and the return value.
			case 9:
				if (nextRandom(100) > 30) {
					return false;
				}
				challenged.applyStatus(2);
			case 10:
				if (nextRandom(100) <= 30) {
					challenged.applyStatus(1);
					return true;
				}
				return false;
			// Type 6 falls through into type 7 after its 10 percent roll: status 0 is applied to
			// the challenger, status 3 is applied again if it was set before, and the result is
			// true. Types not listed return false.
			case 6:
				if (nextRandom(100) > 10) {
					return false;
				}
				challenged.applyStatus(2);
			case 7:
				boolean poisoned = challenger.getStatus(3);
				challenger.applyStatus(0);
				if (poisoned) {
					challenger.applyStatus(3);
				}
			case 0:
			case 3:
			case 5:
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Each line may start with one digit naming the speaker. If the first character is not a
	 * digit, or the line is empty, parsing fails, the speaker stays -1 and the line is shown whole
	 * with no portrait or name. Speaker 9 maps to the player's child's stage, speaker 0 shows the
	 * player's own name, and %0 in any line becomes the player's name.
	 */
	public final void showFormatted(String text) {
		try {
			String[] lines = PetCanvas.splitLines(text);
			for (byte i = 0; i < lines.length; i++) {
				int speaker = -1;
				try {
					speaker = Integer.parseInt(String.valueOf(lines[i]
							.charAt(0)));
					lines[i] = lines[i].substring(1, lines[i].length());
				} catch (Exception ignored) {
				}
				int[][] body = null;
				String name = null;
				if (speaker >= 0) {
					if (speaker == 9) {
						speaker = player.child.stage;
					}
					body = canvas.animations[animIds[1][speaker]];
					name = PetCanvas.getLine(canvas.strings[15], speaker);
				}
				String[] playerName = new String[] { player.getText(0) };
				if (speaker == 0)
					name = playerName[0];

				setWrappedText(
						PetCanvas.formatString(lines[i], playerName),
						body == null ? null : body[(body.length - 1)], name, -1,
						speaker > 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * State 0 warns that receiving a delivery saves the game and then moves to state 1. State 1
	 * rejects a code already in pet.notes and a code whose second value differs from
	 * pet.idNumber. Type 3 rebuilds a PetInfo into boardedPets, and types 0 to 2 add an item,
	 * a book level or skill points. An accepted code is appended to notes and handleCommand(4)
	 * runs; any exception shows the verify-code message.
	 */
	private void handleExpressCode(Pet pet) {
		try {
			switch (state[0]) {
			case 0:
				if (canvas.confirm("收取快递后将会自动存盘！")) {
					canvas.showTrackingNumberForm(true);
					setState(1);
				} else {
					accessState(0, previousMode, true);
				}
				break;
			case 1:
				if (trackingNumber.length() > 0) {
					if (pet.notes != null) {
						for (int i = 0; i < pet.notes.length; i++) {
							if (pet.notes[i].equals(trackingNumber)) {
								message = "请不要重复输入！";
								setWrappedText(message, null, null, -1, false);
								accessState(0, previousMode, true);
								return;
							}
						}
					}
					long[] values;
					if ((values = decodeValues(trackingNumber))[1] != pet.idNumber) {
						message = "恐怕这不是你的快递吧！";
						setWrappedText(message, null, null, -1, false);
						accessState(0, previousMode, true);
						return;
					}
					boolean invalidCode = false;
					if (values[2] == 3L && values.length > 4) {
						PetInfo skill = createEntry((int) values[3], (int) values[6], pet.getText(0), pet.idNumber, false);
						for (byte i = 0; i < GameData.eventCount; i++) {
							skill.setLearned(i, false, false);
						}
						if (values[(values.length - 1)] > 0L) {
							// Learned indices start at values[9], and their count is the last
							// value, matching the layout written by generateCode.
							for (byte i = 9; i < 9L + values[(values.length - 1)]; i++) {
								skill.setLearned((int) values[i], true, false);
							}
						}
						skill.setFlag(0, values[8] == 1L);
						skill.changeValue(3, 1, (byte) values[7], false, 0, GameData.sizeCount - 1);
						pet.boardedPets.addElement(skill);
						message = "您得到一个宝贝[%0]，暂放在寄养所里。";
						setWrappedText(PetCanvas.formatString(message, new String[] { skill.getName(0) }), null, null, -1, false);
					} else if ((values[2] < 0L) || (values[2] >= 3L)) {
						invalidCode = true;
					} else {
						selectedId = (int) values[3];
						message = "";
						switch ((int) values[2]) {
						case 0:
							pet.changeItemCount(selectedId, 1, true);
							if (values[3] == 44L) {
								pet.training = 0;
							}
							break;
						case 1:
							pet.changeBookLevel(selectedId, 1, true);
							break;
						case 2:
							pet.changeSkillPoints(selectedId, 1, true);
						}
					}
					if (invalidCode) {
						message = "请核实快递号！";
						setWrappedText(message, null, null, -1, false);
					} else {
						setWrappedText(message, null, null, -1, false);
						String[] temp;
						if (pet.notes != null) {
							temp = new String[pet.notes.length];
							for (int i = 0; i < temp.length; i++) {
								temp[i] = pet.notes[i];
							}
							// Arrays have a fixed length, so notes is rebuilt one slot longer and
							// the new code goes last.
							pet.notes = new String[temp.length + 1];
							for (int i = 0; i < temp.length; i++) {
								pet.notes[i] = temp[i];
							}
							pet.notes[(pet.notes.length - 1)] = trackingNumber;
						} else {
							pet.notes = new String[1];
							pet.notes[0] = trackingNumber;
						}
						handleCommand(4);
					}
					accessState(0, previousMode, true);
					return;
				}
				if (inputFinished) {
					accessState(0, previousMode, true);
				}
				break;
			}
		} catch (Exception e) {
			message = "请核实快递号！";
			setWrappedText(message, null, null, -1, false);
			e.printStackTrace();
			accessState(0, previousMode, true);
		}
	}

	/**
	 * Returns true only for choice 4; every other choice and any exception return false.
	 */
	private boolean handleMenuAction(int choice) {
		try {
			switch (choice) {
			case 0:
				canvas.beginPlay(false);
				break;
			case 1:
				canvas.startNewGame();
				break;
			case 2:
				showSoundMenu();
				break;
			case 3:
				canvas.showHelp();
				break;
			case 4:
				canvas.showEnding();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void handleOption(int choice) {
		switch (choice) {
		case 0:
			accessState(0, 6, true);
			break;
		case 1:
			accessState(0, 7, true);
			break;
		}
	}

	/**
	 * Commands 0 to 2 switch to states 11 to 13 and return true, and unknown commands also return
	 * true. Commands 3 to 6 show something in place and return false. Saving (4) is refused while
	 * stage is above 17.
	 */
	final boolean handleCommand(int command) {
		switch (command) {
		case 0:
			accessState(0, 11, true);
			break;
		case 1:
			accessState(0, 12, true);
			break;
		case 2:
			accessState(0, 13, true);
			break;
		case 3:
			setWrappedText(describeTask(player), null, null, -1, false);
			return false;
		case 4:
			if (stage > 17) {
				canvas.showDialog("过场剧情时不能存盘！", null, null, -1, false);
			} else {
				setWrappedText(canvas.getString(4, saveGame() ? 4 : 5), null, null, -1, false);
			}
			return false;
		case 5:
			showSoundMenu();
			return false;
		case 6:
			startBattle(26, 0, 0, 0, false, true);
			return false;
		default:
			return true;
		}
		return true;
	}

	/**
	 * The menu is shown again after every action until runMenu returns a negative choice, and the
	 * sound label is rebuilt each time so it shows the current setting.
	 */
	private void showSoundMenu() {
		String[] choices = new String[] { "声音", "重置游戏" };
		choices[0] = ("声音[" + (canvas.soundOn ? "开" : "关") + "]");
		int choice = canvas.runMenu(choices, 0, 0, 1, true, false);
		while (choice >= 0) {
			switch (choice) {
			case 0:
				canvas.soundOn = !canvas.soundOn;
				if (!canvas.soundOn)
					canvas.stopMusic();
				break;
			case 1:
				if (canvas.confirm("是否将游戏存档及挑战记录全部清空？")) {
					try {
						RecordStore.deleteRecordStore(saveName);
						setWrappedText("游戏存档及挑战记录已清空！", null, null, -1,
								false);
					} catch (Exception e) {
						setWrappedText("游戏存档及挑战记录清空失败！", null, null, -1,
								false);
					}
				}
				break;
			}

			choices[0] = ("声音[" + (canvas.soundOn ? "开" : "关") + "]");
			choice = canvas.runMenu(choices, 0, 0, 1, true, false);
		}
	}

	/**
	 * Only event 0 does anything. The value passed on is the hours from clock[3] until 7, wrapped
	 * into 1 to 24: clock[3] of 9 gives -2, then 22, and clock[3] of 7 gives 24, not 0.
	 */
	private void startGame(int event) {
		try {
			if (event == 0) {
				initialized = true;
				int minute = 7 - this.clock[3];
				while (minute <= 0)
					minute += 24;
				setCursorPos(3, minute);
				advanceTime(player);
				dialogueEnded = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs in two phases on state[0]: phase 0 picks a category and shows the greeting, and phase 1
	 * plays that category's conversation and then leaves the loop by clearing `running`.
	 */
	private void runDialogue(PetSprite pet) {
		try {
			this.setState(0);

			byte[] timeSlots = (byte[]) null;

			String[] dialogParts = (String[]) null;
			byte timeIndex = 0;
			byte category = 0;
			byte running = 1;
			// state[0]: 0 picks the greeting, 1 runs the chosen conversation
			do {
				if (running == 0)
					break;
				switch (this.state[0]) {
					case 0: {
						String[] lines = PetCanvas.splitLines(dialogs[0][0]);

						// hour of day decides which conversation is offered
						timeSlots = new byte[] { 11, 17, 23 };
						// Takes the first threshold the hour does not exceed: hour 15 fails 11 and
						// passes 17, giving index 1. An hour above 23 matches none, so timeIndex
						// keeps its initial 0.
						for (byte i = 0; i < timeSlots.length; i++) {
							if (clock[3] <= timeSlots[i]) {
								timeIndex = i;
								break;
							}
						}
						switch (timeIndex) {
							case 0:
								category = 0;
								break;
							case 1: {
								// In the middle period, weekdays 1 and 3 offer the shop (category
								// 1) and other days the fortune talk (2). With no shop items left,
								// the shop falls back to category 3.
								byte day = dayOfWeek(clock[0], clock[1], clock[2]);
								if (day == 1 || day == 3)
									category = 1;
								else
									category = 2;
								if (category == 1 && choices == null)
									category = 3;
								break;
							}
							case 2:
								category = 3;
								break;
						}
						dialogParts = new String[1];
						dialogParts[0] = lines[category];
						// The last line of the greeting text is the template, and the chosen
						// category's line fills its single slot.
						message = PetCanvas.formatString(lines[lines.length - 1], dialogParts);
						setWrappedText(message, pet.getLastFrame(), null, -1, true);

						setState(1);
						break;
					}
					case 1: {
						switch (category) {
							case 0: {
								String[] lines = PetCanvas.splitLines(dialogs[0][1]);
								dialogParts = new String[2];
								// `weather` picks the line, and player.training picks the entry
								// of the second text.
								dialogParts[0] = lines[weather];
								dialogParts[1] = PetCanvas.getLine(dialogs[0][2], player.training);
								message = PetCanvas.formatString(lines[lines.length - 1], dialogParts);
								setWrappedText(message, pet.getLastFrame(), null, -1, true);
								break;
							}
							case 1: {
								if (choices == null) {
									message = "…………………………………………";
									canvas.showMessage(message, null);
									break;
								}

								String[] lines = PetCanvas.splitLines(dialogs[0][7]);
								short[] costs = null;

								for (byte i = 0; i < lines.length - 1; i++) {
									message = lines[i];

									if (i == 1) {
										dialogParts = new String[6];
										costs = new short[dialogParts.length / 2];

										// pairs of item name and price
										for (byte j = 0; j < dialogParts.length; j += 2) {
											dialogParts[j] = PetCanvas.getLine(canvas.strings[10], choices[j / 2]);
											// Each price is two thirds of lookupValue with integer
											// division: a value of 100 gives 200 / 3 = 66.
											costs[j / 2] = (short) (lookupValue(choices[j / 2], priceColumn) * 2 / 3);
											dialogParts[j + 1] = String.valueOf(costs[j / 2]);
										}

										message = PetCanvas.formatString(message, dialogParts);
									}
									scrollText(message, pet.getLastFrame());
								}

								// Each menu entry joins an item name and its price from the pairs
								// built above.
								String[] menuOptions = new String[dialogParts.length / 2];
								for (byte i = 0; i < dialogParts.length; i += 2) {
									menuOptions[i / 2] = dialogParts[i] + " ￥" + dialogParts[i + 1];
								}

								message = "每天只有一次机会！";
								canvas.showMessage(message, null);

								selection[0] = (byte) canvas.runMenu(menuOptions, 0, 0, -1, true,
										false);
								// A negative menu result means nothing was chosen, so no purchase
								// is made.
								if (selection[0] >= 0) {
									buyItem(choices[selection[0]],
											costs[selection[0]], false, player);
								}

								message = lines[lines.length - 1];
								scrollText(message, pet.getLastFrame());

								// Clearing the items makes later middle-period visits on days 1
								// and 3 fall back to category 3 (see the greeting phase).
								choices = null;
								break;
							}
							case 2: {
								String[] lines = PetCanvas.splitLines(dialogs[0][6]);

								byte fortune = player.rollMode();
								String[] dialogDetails;

								for (byte i = 0; i < lines.length; i++) {
									message = lines[i];
									dialogDetails = null;

									switch (i) {
										case 1: {
											dialogDetails = new String[1];
											dialogDetails[0] = PetCanvas.getLine(canvas.strings[10],
													GameData.getPlacement(fortune, 0));
											break;
										}
										case 2: {
											dialogDetails = new String[2];

											for (byte j = 0; j < dialogDetails.length; j++) {
												dialogDetails[j] = PetCanvas.getLine(canvas.strings[10],
														GameData.getPlacement(fortune, j + 1));
											}
											break;
										}
									}
									if (dialogDetails != null) {
										message = PetCanvas.formatString(message, dialogDetails);
									}

									scrollText(message, pet.getLastFrame());
								}
								break;
							}
							case 3: {
								String[] lines = PetCanvas.splitLines(dialogs[0][3]);

								// The action type picks the line; only types 1 and 2 have slots to
								// fill.
								byte typeIndex = player.getActionType();

								message = lines[typeIndex];
								if (typeIndex == 1 || typeIndex == 2) {
									dialogParts = new String[2];
									switch (typeIndex) {
										case 1: {
											dialogParts[0] = player.getText(0);
											dialogParts[1] = PetCanvas.getLine(dialogs[0][4],
													player.rank + 1);
											break;
										}
										case 2: {
											// highest owned entry wins
											byte level = 0;
											// Scans the entries of canvas.strings[11] from the
											// last one down and keeps the highest owned one, or 0
											// if none is owned.
											for (byte i = (byte) (PetCanvas.splitLines(
													canvas.strings[11]).length - 1); i >= 0; i--) {
												if (player.isOwned(i)) {
													level = i;
													break;
												}
											}
											dialogParts[0] = PetCanvas.getLine(canvas.strings[11], level);
											dialogParts[1] = PetCanvas.getLine(dialogs[0][5], level);
											break;
										}
									}
									message = PetCanvas.formatString(message, dialogParts);
								}
								scrollText(message, pet.getLastFrame());
								break;
							}
						}
						running = 0;
						break;
					}
				}
			} while (true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Announces the new level and adds 4 to value (2,2) for each level gained, passing bounds 0
	 * and 32767. It does nothing when countLevelUps reports no gain.
	 */
	private void checkLevelUp(PetInfo pet) {
		try {
			byte levelUps = countLevelUps(pet);
			if (levelUps > 0) {
				message = pet.getName(0) + "等级升为了" + pet.getValue(3, 2)
						+ "级！" + "\n";

				pet.changeValue(2, 2, 4 * levelUps, true, 0,
						32767);

				setWrappedText(message, pet.getFrames(), pet.getName(0), 0, true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * `stat` is the item id, and its attribute chooses the effect. With a null player the stock
	 * check and the decrement are both skipped. Returns true only when the effect applied.
	 */
	private boolean useItem(int stat, PetInfo pet, Pet player, boolean temporary) {
		try {
			if (player != null && player.getItemCount(stat) <= 0)
				return false;

			boolean used = false;
			byte attr = GameData.getAttribute(stat, 2);
			// Attributes 1 to 11 other than 10 are refused while the pet's value (2,0) is at or
			// below 0; attribute 10 instead requires exactly that state.
			if (attr >= 1 && attr <= 11 && attr != 10 && pet.getValue(2, 0) <= 0) {
				message = "宝贝处于濒死状态，不能使用！";
				setWrappedText(message, null, null, -1, false);
				return false;
			}
			int statValue;
			short itemEffect = GameData.getCost(stat, 0);
			switch (attr) {
				case 1:
				case 4:
				case 9: {
					if (pet == null) {
						break;
					}
					// The cap comes from calcStatValue, and an effect of 0 means restore to the
					// cap. In temporary mode only a bonus is set: with cap 120, current 80 and
					// effect 50 the bonus is min(50, 40) = 40.
					statValue = calcStatValue(pet, 0);

					if (itemEffect == 0) {
						if (attr == 9) {
							if (pet.getStatus(0)) {
								message = "只有状态异常的宝贝才能使用！";
								setWrappedText(message, null, null, -1, false);
								return false;
							}
							pet.applyStatus(0);
						}
						if (temporary) {
							used = true;
							pet.setBonus(statValue - pet.getValue(2, 0), false);
						} else
							used = pet.changeValue(2, 0, statValue, true,
									0, statValue);
					} else {
						if (temporary) {
							used = true;
							pet.setBonus(Math.min(itemEffect, statValue - pet.getValue(2,
									0)), false);
						} else
							used = pet.changeValue(2, 0, itemEffect, true,
									0, statValue);
					}
					break;
				}
				case 2: {
					if (pet == null) {
						break;
					}
					used = pet.changeValue(2, 1, itemEffect, true,
							0, 255);
					break;
				}
				case 3: {
					if (pet == null) {
						break;
					}
					if (pet.getStatus(0)) {
						message = "只有状态异常的宝贝才能使用！";
						setWrappedText(message, null, null, -1, false);
						return false;
					}
					used = pet.applyStatus(0);
					break;
				}
				case 5:
				case 11: {
					if (pet == null) {
						break;
					}
					// The amount grows with level as level*10 + (level-1)*100: level 3 gives 230,
					// so an effect of 50 adds 230*50/100 = 115.
					statValue = (byte) pet.getValue(3, 2);
					statValue = statValue * 10 + (statValue - 1) * 100;

					used = pet.changeValue(1, 0, statValue * itemEffect / 100,
							true, 0, 2147483647);
					break;
				}
				case 6:
				case 7:
				case 8: {
					if (pet == null) {
						break;
					}
					// Attributes 6, 7 and 8 map to timers 1, 2 and 3.
					used = pet.changeTimer(attr - 5, itemEffect, false);
					break;
				}
				case 10: {
					if (pet == null) {
						break;
					}
					// Revives only a pet at or below 0, restoring half the cap: a cap of 120 gives
					// 60.
					statValue = (short) pet.getValue(2, 0);
					if (statValue <= 0) {
						statValue = calcStatValue(pet, 0);

						used = pet.changeValue(2, 0, statValue / 2, true,
								0, statValue);
						break;
					}
					message = "只有体力为0的宝贝才能使用！";
					setWrappedText(message, null, null, -1, false);
					break;
				}
				case 12: {
					return false;
				}
				case 13: {
					careDeltas[0] *= 2;
					careDeltas[1] *= 2;

					used = true;
					break;
				}
				case 14: {
					if (stage == 2) {
						// The target level is the item's cost plus one, and the item counts as
						// used only if that changes the level.
						byte level = (byte) (GameData.getCost(stat, 0) + 1);
						if (this.player.level != level) {
							background = null;
							this.player.level = level;
							used = true;
						}
					} else {
						message = "只有在家里才能使用！";
						setWrappedText(message, null, null, -1, false);
					}
					break;
				}
				case 15: {
					break;
				}
				case 16: {
					if (stage == 0 || stage == 1 || stage == 18) {
						canvas.loadSprites(26, canvas.mainSprites, true);
						used = true;

						accessState(0, 19, true);
					} else {
						message = "只有在室外才能使用！";
						setWrappedText(message, null, null, -1, false);
					}
					break;
				}
				case 17:
				case 18:
				case 19:
				case 20:
				case 21: {
					if (pet == null) {
						break;
					}
					// Attributes 17 to 21 map to effort slots 0 to 4.
					used = pet.changeEffort(attr - 17, itemEffect, true);
					break;
				}
				default: {
					return false;
				}
			}
			// One item is consumed only when the effect applied and a player was given.
			if (player != null && used) {
				if (attr <= 21) {
					player.changeItemCount(stat, -1, true);
				}
			}
			return used;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Book type 6 teaches skill bookID using one of the player's skill points. Type 5 consumes an
	 * unidentified book, after confirmation, and grants a point for a randomly chosen matching
	 * skill.
	 */
	private boolean useSkillItem(int bookType, int bookID, PetInfo pet, Pet player) {
		try {
			byte skillID;
			byte flag;
			switch (bookType) {
				case 6: {
					if (player.skillPoints[bookID] <= 0)
						return false;
					byte[] learned;
					// `learned` is assigned inside the condition. When it is null the learning
					// block at the end is skipped, yet the method still returns true.
					if ((learned = collectLearnedIndices(pet)) != null && pet.getLearned(bookID)) {
						message = "宝贝已会该技能，无需再学习！";
						setWrappedText(message, null, null, -1, false);
						return true;
					}
					// A skill element of 0 lets any pet learn it; otherwise it must match the
					// pet's element.
					if ((skillID = GameData.getEvent(bookID, 0)) != GameData.getStat(pet.getValue(3,
							0), 0) && skillID != 0) {
						message = "宝贝属性与技能不符，无法学习！";
						setWrappedText(message, null, null, -1, false);
						return false;
					}
					// Event field 6 chooses the requirement kind, and field 7 holds its threshold
					// or required type. For kinds 1 to 4 the shortfall is reported: requiring 50
					// with 38 shows 12.
					switch (skillID = GameData.getEvent(bookID, 6)) {
						case 0: {
							if ((skillID = GameData.getEvent(bookID, 7)) >= 0
									&& skillID != pet.getValue(3,
											0)) {
								message = "宝贝属性与技能学习条件不符，无法学习！";
								setWrappedText(message, null, null, -1, false);
								return false;
							}
							break;
						}
						case 1:
						case 2:
						case 3:
						case 4: {
							int prop = calcStatValue(pet, skillID);
							byte required = GameData.getEvent(bookID, 7);

							if (prop < required) {
								String[] attribName = new String[] { "攻击", "防御", "敏捷", "特殊" };
								String[] tempString;
								message = "[%0]属性还差[%1]点，无法学习！";
								(tempString = new String[2])[0] = attribName[skillID - 1];
								tempString[1] = String.valueOf(required - prop);
								setWrappedText(PetCanvas.formatString(message,
										tempString), null, null, -1, false);
								return false;
							}
							break;
						}
						case 5: {
							skillID = GameData.getEvent(bookID, 7);
							if (pet.getValue(2, 1) < skillID) {
								message = "宝贝属性还未达到学习条件，无法学习！";
								setWrappedText(message, null, null, -1, false);
								return false;
							}
							break;
						}
						default: {
							return false;
						}
					}

					if (skillID == 0 && ((flag = GameData.getEvent(bookID, 7)) >= 0)
							&& flag != pet.getValue(3, 0)) {
						message = "宝贝属性与技能不符，无法学习！";
						setWrappedText(message, null, null, -1, false);
						return false;
					}

					if (learned != null) {
						byte slot = (byte) bookID;
						// A pet with four learned skills must forget one through chooseSkill. A
						// negative slot cancels the whole step, so no point is spent.
						if (learned.length >= 4) {
							message = "超过宝贝最大技能数，需要遗忘一项技能！";
							setWrappedText(message, null, null, -1, false);

							skillBookLabel = new StringBuffer().append("使用：").append(PetCanvas.getLine(
									canvas.strings[9], bookID)).append("技能书").toString();

							slot = chooseSkill(pet, 0, 0);
							skillBookLabel = null;
							if (slot >= 0) {
								pet.setLearned(slot, false, true);
							}
						}
						if (slot >= 0) {
							player.skillPoints[bookID]--;

							pet.setLearned(bookID, true, true);
						}
					}
					break;
				}
				case 5: {
					if (player.getBookLevel(bookID) <= 0)
						return false;
					byte[] types;
					// Candidates are looked up with bookID + 1, and a null result aborts before
					// the book is consumed.
					if ((types = collectMatchingIndices(5, bookID + 1)) == null)
						return false;
					if (!canvas.confirm("使用技能书后将会自动存盘！"))
						return false;

					player.changeBookLevel(bookID, -1, true);
					// Picks one candidate uniformly by index and reports it before granting the
					// point.
					flag = types[nextRandom(types.length)];

					setWrappedText(PetCanvas.formatString("原来是一本%0技能书。",
							new String[] { PetCanvas.getLine(canvas.strings[9], flag) }), null, null, -1, false);

					player.changeSkillPoints(flag, 1, true);
					handleCommand(4);
					return true;
				}
				default: {
					return false;
				}
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Checks that the attacker knows the skill and that its element fits, then resolves each
	 * target on its own. A hit applies the damage as a negative bonus; a miss stores -32768 as the
	 * bonus.
	 */
	private boolean applyEffectToTargets(int skillID, PetInfo attacker, PetInfo[] targets) {
		try {
			if (attacker == null || targets == null)
				return false;

			if (!attacker.getLearned(skillID))
				return false;
			byte statusIndex = GameData.getStat(attacker.getValue(3, 0), 0);
			byte status = GameData.getEvent(skillID, 0);
			if (statusIndex != status && status != 0)
				return false;
			for (byte i = 0; i < targets.length; i++) {
				// Cleared for each target before calcDamage and resolveMove, so only the text left
				// after them is shown on a hit.
				message = "";

				int damage = calcDamage(attacker, targets[i], skillID);

				if (resolveMove(damage, attacker, targets[i], skillID)) {
					targets[i].setBonus(-damage, false);
					setWrappedText(message, null, null, -1, false);
				} else
					targets[i].setBonus(-32768, false);
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Draws only once dialogueEnded is set, which loading a level or a game does, and
	 * canvas.progress is negative.
	 */
	final void drawPet(Graphics g) {
		if (dialogueEnded && canvas.progress < 0) {
			if (this.stage == 26)
				drawPageContent(g);
			else if (this.stage == 18 && this.boxVisible)
				drawStartModal(g);
			else if (this.stage == 25)
				drawSelection(g);
			else {
				// These actions first draw the scene and caption; the action's own panel is then
				// layered on top, and bubbles are drawn last.
				if (action == 19 || action == 9 || action == 10 || action == 17 || action == 15
						|| action == 6 || action <= 4) {
					drawScene(g, true);
					drawCaption(g);
				}
				switch (action) {
					case 7:
					case 11:
					case 12:
					case 13:
					case 14:
					case 16:
					case 18: {
						drawSelectPanel(g);
						break;
					}
					case 15:
					case 6: {
						drawOptionList(g);
						break;
					}
					case 8: {
						// Battle draws the field first and then the selection panel over it.
						drawBattle(g);
						drawSelectPanel(g);
						break;
					}
					case 9: {
						drawChoices(g);
						break;
					}
					case 17: {
						drawMenu(g);
						break;
					}
					case 19: {
						drawParticles(g);
						break;
					}
				}
				drawBubbles(g);
			}
		}
	}

    /**
     * Synchronized on the instance, so two calls never update the buffer and the cursor at the
     * same time.
     */
    private synchronized void drawScrolledBackground(Graphics graphics)
    {

        short width = PetCanvas.screenWidth;
        short height = bounds[3];
        // The buffer follows the negated scroll offset, so a change of +5 in mapView[6] moves curX
        // by -5.
        int curX = -mapView[6];
        int curY = -mapView[7];
		// A new buffer starts empty, so clearing ready forces the full redraw below.
		if (background == null)
		{
			background = Image.createImage(width, height);
			ready = false;
		}
		if (!ready)
		{
			cursorY = 0;
			cursorX = 0;
			// Byte 2 of attributes[1] is the stage id that keys the tile cache.
			int stageId = accessState(2, 0, false);
			// Frames are rebuilt only when the stage id changes; a later full redraw on the same
			// stage reuses them.
			if (cacheEnabled && cachedStage != stageId)
			{
				cachedStage = stageId;
				Graphics g;
				if (!animatedTiles)
				{
					// One frame per pair of edgeMasks entries, matching the index / 2 - 1 lookup
					// in drawMapRegion; each is a buffer[0] by buffer[1] image with its sprite
					// drawn at the centre.
					this.frames = new Image[this.edgeMasks.length / 2];

					for (int i = 0; i < this.frames.length; i++)
					{
						this.frames[i] = Image.createImage(this.buffer[0],
								this.buffer[1]);
						g = this.frames[i].getGraphics();
						canvas.drawSprite(g, this.edgeMasks[i * 2],
								this.buffer[0] / 2, this.buffer[1] / 2, null, 0);
					}
				}
				else
				{

					// One frame per animation id, each drawn at animation time attributes[0], so
					// the cached tiles hold that single frame.
					this.frames = new Image[this.animIds[0].length];

					for (int i = 0; i < this.frames.length; i++)
					{
						this.frames[i] = Image.createImage(this.buffer[0],
								this.buffer[1]);
						g = this.frames[i].getGraphics();

						if (layered)
						{
							// Takes the animation frame at attributes[0] modulo the frame count,
							// in a one-element array so that a composite frame can replace it with
							// its list of layers.
							int[] parts = { canvas.animations[(animIds[0][i])][0][(this.attributes[0] %
									canvas.animations[(animIds[0][i])][0].length)] };

							// 高位为1时表示组合帧
							if (parts[0] >> 31 != 0)
							{
								parts = canvas.compositeFrames[parts[0] & 0x7FFFFFFF];
							}

							for (int layer = 0; layer < parts.length; layer++)
							{
								// Each layer word packs the sprite id in bits 20 to 30 and x and y
								// offsets in bits 10 to 19 and 0 to 9, biased by 512. A word with
								// id 5, x field 522 and y field 500 draws sprite 5 at +10, -12
								// from the frame centre.
								int spriteId = parts[layer] >> 20 & 0x7FF;
								int dataIndex = parts[layer] >> 20 & 0x7FF;
								// spriteData holds two ints per sprite, so the id is doubled to
								// reach them.
								dataIndex <<= 1;
								int offsetX = (parts[layer] >> 10 & 1023) - 512;
								int offsetY = (parts[layer] & 1023) - 512;
								// The second int holds the width in bits 12 to 23, the height in
								// bits 0 to 11 and a transform in bits 24 to 31.
								int spriteW = (canvas.spriteData[dataIndex + 1] >> 12) & 4095;
								int spriteH = canvas.spriteData[dataIndex + 1] & 4095;
								int transform;
								// 旋转后宽高互换
								if ((transform = (canvas.spriteData[dataIndex + 1] >> 24) & 255) == 1 || transform == 3)
								{
									int temp = spriteW;
									spriteW = spriteH;
									spriteH = temp;
								}
								
								// Each layer is drawn centred into its own image and then copied
								// with anchor 20 (TOP|LEFT), so its top-left corner is the layer
								// centre minus half its size.
								layerImage = Image.createImage(spriteW, spriteH);
								canvas.drawSprite(layerImage.getGraphics(), spriteId, spriteW / 2, spriteH / 2, null, 0);
								int centerX = this.buffer[0] / 2 + offsetX;
								int centerY = this.buffer[1] / 2 + offsetY;
								g.drawImage(layerImage, centerX - (spriteW >> 1), centerY - (spriteH >> 1), 20);
							}
						}
						else
						{

							canvas.drawSpriteSet(g, canvas.animations
									[this.animIds[0][i]][0],
									this.buffer[0] / 2, this.buffer[1] / 2,
									this.attributes[0], -1, null);
						}
					}
				}
			}
			// Full redraw: the wrap cursor is back at 0, the buffer is cleared to black and the
			// whole area is drawn through drawMapRegion.
			this.baseX = curX;
			this.baseY = curY;
			Graphics g;
			(g = background.getGraphics()).setColor(0);
			g.fillRect(0, 0, width, height);
			drawMapRegion(g, 0, 0, new short[] { 0, 0, width, height });
			ready = true;
		}
		else if (baseX != curX || baseY != curY)
        {

            // Incremental update: the scroll change moves the wrap cursor, and only the strips it
            // uncovers are redrawn.
            int newX = curX - this.baseX;
            int newY = curY - this.baseY;
			this.baseX = curX;
			this.baseY = curY;
            cursorX = (short) (cursorX + newX);
            cursorY = (short) (cursorY + newY);
            int tailX = 0;
            int tailY = 0;

            // When the cursor leaves 0..width it wraps, and tailX keeps how much of the new strip
            // lies before the wrap. With width 240, cursor 230 and newX 20, the cursor reaches
            // 250, tailX becomes 10 and the cursor 10.
            if (cursorX < 0)
            {
                // Wrapping below zero keeps the old cursor as tailX: cursor 5 with newX -20 gives
                // tailX 5 and cursor 225.
                tailX = cursorX - newX;
                cursorX = (short) (cursorX + width);
            }
            else if (cursorX > width)
            {

                tailX = width - (cursorX - newX);
                cursorX = (short) (cursorX - width);
            }

            if (cursorY < 0)
            {
                tailY = cursorY - newY;
                cursorY = (short) (cursorY + height);
            }
            else if (cursorY > height)
            {
                tailY = height - (cursorY - newY);
                cursorY = (short) (cursorY - height);
            }

            Graphics g = background.getGraphics();
            // Each strip is drawn twice, above and below the wrap row height - cursorY, because
            // the buffer is split at both cursors; a strip that wrapped adds two more calls for
            // the part past the wrap.
            if (newX < 0)
            {
                if (tailX != 0)
                {
                    drawMapRegion(g, newX + tailX, cursorY,
                            new short[] { (short) -(newX + tailX), 0,
                                    (short) -newX, (short) (height - cursorY) });
                    drawMapRegion(g, newX + tailX, -(height - cursorY),
                            new short[] { (short) -(newX + tailX),
                                    (short) (height - cursorY), (short) -newX,
                                    height });
                }

                drawMapRegion(g, cursorX, cursorY,
                        new short[] { 0, 0, (short) -newX,
                                (short) (height - cursorY) });
                drawMapRegion(g, cursorX, -(height - cursorY),
                        new short[] { 0, (short) (height - cursorY),
                                (short) -newX, height });
            }
            else if (newX > 0)
            {

                if (tailX != 0)
                {
                    drawMapRegion(g, tailX, cursorY,
                            new short[] { (short) (width - tailX * 2), 0,
                                    (short) (width - tailX),
                                    (short) (height - cursorY) });
                    drawMapRegion(g, tailX, -(height - cursorY),
                            new short[] { (short) (width - tailX * 2),
                                    (short) (height - cursorY),
                                    (short) (width - tailX), height });
                }

                // On a rightward scroll the newly shown screen columns width - newX..width end
                // exactly at the cursor in the buffer, so the draw origin moves by -width.
                drawMapRegion(g, -width + cursorX, cursorY,
                        new short[] { (short) (width - newX), 0,
                                width, (short) (height - cursorY) });
                drawMapRegion(g, -width + cursorX, -(height - cursorY),
                        new short[] { (short) (width - newX),
                                (short) (height - cursorY), width,
                                height });
            }

			// Vertical strips follow the same scheme, split at the screen column width - cursorX.
			if (newY < 0)
			{
				if (tailY != 0)
				{
					drawMapRegion(g, cursorX, newY + tailY,
							new short[] { 0, (short) -(newY + tailY),
									(short) (width - cursorX), (short) -newY });
					drawMapRegion(g, -(width - cursorX), newY + tailY,
							new short[] { (short) (width - cursorX),
									(short) -(newY + tailY), width,
									(short) -newY });
				}

				drawMapRegion(g, cursorX, cursorY,
						new short[] { 0, 0, (short) (width - cursorX),
								(short) -newY });
				drawMapRegion(g, -(width - cursorX), cursorY,
						new short[] { (short) (width - cursorX), 0,
								width, (short) -newY });
			}
            else if (newY > 0)
            {
                if (tailY != 0)
                {
                    drawMapRegion(g, cursorX, tailY,
                            new short[] { 0, (short) (height - tailY * 2),
                                    (short) (width - cursorX),
                                    (short) (height - tailY) });
                    drawMapRegion(g, -(width - cursorX), tailY, new short[] {
                            (short) (width - cursorX),
                            (short) (height - tailY * 2), width,
                            (short) (height - tailY) });
                }

                drawMapRegion(g, cursorX, -(short) (height - cursorY),
                        new short[] { 0, (short) (height - newY),
                                (short) (width - cursorX), height });
                drawMapRegion(g, -(width - cursorX),
                        -(short) (height - cursorY), new short[] {
                                (short) (width - cursorX),
                                (short) (height - newY), width, height });

            }
        }

        // The four clipped draws put the cursor corner of the buffer at the screen's top-left.
        // With cursorX 10 and cursorY 0, buffer columns 10..240 fill screen columns 0..230 and
        // columns 0..10 fill 230..240.
        graphics.setClip(0, 0, width - cursorX, height - cursorY);
        graphics.drawImage(background, -cursorX, -cursorY, 20);
        graphics.setClip(width - cursorX, 0, cursorX, height - cursorY);
        graphics.drawImage(background, width - cursorX, -cursorY, 20);
        graphics.setClip(0, height - cursorY, width - cursorX, cursorY);
        graphics.drawImage(background, -cursorX, height - cursorY, 20);
        graphics.setClip(width - cursorX, height - cursorY, cursorX, cursorY);
        graphics.drawImage(background, width - cursorX, height - cursorY, 20);
        // The clip ends as the full background area, not as the caller's earlier clip.
        graphics.setClip(0, 0, width, height);
    }

    /**
     * Draws every tile in the column and row range of mapView straight to the target after
     * clearing bounds to black, without using the background buffer.
     */
    private void drawTiles(Graphics graphics)
    {
		graphics.setColor(0);
		graphics.fillRect(bounds[0], bounds[1], bounds[2] - bounds[0],
				bounds[3] - bounds[1]);
        if (this.cells == null)
            return;
        // Writes the position of the tile in the last column and first row into mapView[0..1]; the
        // scroll offset is added to it to start the walk.
        getTileScreenPos(mapView[4] - 1, mapView[3], mapView);
        int startX = mapView[0] + mapView[6];
        int startY = mapView[1] + mapView[7];
		int tileHalfW = tiles[10] >> 1;
		int tileHalfH = tiles[11] >> 1;
        int index;
        
        for (int row = mapView[3]; row < mapView[5]; row++)
        {
            int x = startX;
            int y = startY;

			// On maps of kind 5, even rows shift half a tile to the right.
			if (tiles[0] == 5 && row % 2 == 0)
			{
				x += tiles[10] >> 1;
			}
            // Columns run from last to first, so each step moves x left by tiles[6] and y down by
            // tiles[7].
            for (int col = mapView[4] - 1; col >= mapView[2]; col--)
            {

				// On maps that are not plain grids, a tile whose half-size box lies wholly outside
				// bounds is skipped. Otherwise index is twice the tile value ((cell >> tiles[1]) &
				// masks[0]) and must be positive and no larger than edgeMasks.length.
				if (tiles[0] >= 2
						&& (x + tileHalfW <= bounds[0]
								|| y + tileHalfH <= bounds[1]
								|| x - tileHalfW >= bounds[2] || y
								- tileHalfH >= bounds[3]))// 规避不需要绘制的区域（BOUND区域）
				{

				}
				else if ((index = ((cells[row][col]) >> this.tiles[1] & this.masks[0]) * 2) > 0 && index <= edgeMasks.length)
                {
					// On a bonus stage, tile values 1 to 4 (index 2 to 8) take the player's
					// tileType instead; tileType 3 turns any of them into index 6.
					if (isBonusType(stage) && index <= 8)
                    {
                        index = (byte) (this.player.level * 2);
                    }

					canvas.drawSprite(graphics, edgeMasks[(index - 2)], x, y,
							bounds, 0);
                }

				x -= tiles[6];
				y += tiles[7];

            }

			// The next row starts one row step from where the previous row started.
			startX += tiles[9];
			startY += tiles[8];

        }

    }

    /**
     * 按区域绘制场景层
     */
    private void drawMapRegion(Graphics graphics, int baseX, int baseY,
            short[] region)
    {

        // region is x1, y1, x2, y2 in screen coordinates with x2 and y2 exclusive, and the tiles
        // are drawn shifted by baseX, baseY. region is overwritten with the shifted rectangle, so
        // every caller passes a new array. The caller's clip is saved here and restored at the
        // end.
        int graMinX = graphics.getClipX();
        int graMinY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int startCol, startRow, endCol, endRow;

        // On a plain grid the tile range comes from dividing by the tile size, split in two
        // divisions. Region x 0 with offset -35 and 16-pixel tiles gives 35/16 + -35/16 = 2 - 2 =
        // column 0.
        if (this.tiles[0] < 2)
        {
            startCol = (region[0] - mapView[6]) / this.buffer[0] + mapView[6]
                    / this.buffer[0];

            startRow = (region[1] - mapView[7]) / this.buffer[1] + mapView[7]
                    / this.buffer[1];

            endCol = (region[2] - mapView[6] - 1) / this.buffer[0] + mapView[6]
                    / this.buffer[0];

            endRow = (region[3] - mapView[7] - 1) / this.buffer[1] + mapView[7]
                    / this.buffer[1];
        }
        else
        {
            // Otherwise each region corner goes through convertPosition and only the value that
            // bounds the range is kept: top-left gives the first row, top-right the last column,
            // bottom-left the first column and bottom-right the last row.
            short[] screenPos = new short[2];

            convertPosition(region[0] - this.mapView[6], region[1]
                    - this.mapView[7], screenPos, true);

            startRow = screenPos[1];

            convertPosition(region[2] - mapView[6] - 1, region[1]
                    - mapView[7], screenPos, true);

            endCol = screenPos[0];

            convertPosition(region[0] - mapView[6], region[3] - mapView[7]
                    - 1, screenPos, true);

            startCol = screenPos[0];

            convertPosition(region[2] - mapView[6] - 1, region[3]
                    - mapView[7] - 1, screenPos, true);

            endRow = screenPos[1];

        }

        // From here on region is in target coordinates and serves both for culling and as the
        // clip.
        region[0] = (short) (region[0] + baseX);
        region[1] = (short) (region[1] + baseY);
        region[2] = (short) (region[2] + baseX);
        region[3] = (short) (region[3] + baseY);

        if (cells == null)
        {
            return;
        }

        // Refreshes mapView[0..1] with the position of the last-column, first-row tile that cx and
        // cy are measured from.
        getTileScreenPos(mapView[4] - 1, mapView[3], null);
		int tileHalfW = tiles[10] >> 1;
		int tileHalfH = tiles[11] >> 1;
        int cx;
        int cy;
        int index;

        // The computed range is relative to mapView[3] for rows and mapView[2] for columns, and
        // columns again run from last to first.
        for (int row = startRow + mapView[3]; row < endRow + 1 + mapView[3]; row++)
        {
            for (int col = mapView[2] + endCol; col >= mapView[2] + startCol; col--)
            {
                // Gives the same position as the stepping walk in drawTiles, computed directly:
                // each row adds tiles[9] and tiles[8], and each column left of the last adds
                // -tiles[6] and +tiles[7].
                cx = mapView[0] + mapView[6] + tiles[9] * (row - mapView[3])
						+ (col - (mapView[4] - 1)) * tiles[6];

                cy = mapView[1] + mapView[7] + tiles[8] * (row - mapView[3])
						+ (mapView[4] - 1 - col) * tiles[7];

                if (tiles[0] >= 2
						&& (cx + tileHalfW + baseX < region[0]
								|| cy + tileHalfH + baseY < region[1]
								|| cx - tileHalfW + baseX > region[2] || cy
								- tileHalfH + baseY > region[3]))// 规避不需要绘制的区域（region区域）
                {

                }
                else if (row >= 0 && row < this.cells.length && col >= 0
                        && col < this.cells[0].length)
                {

                    // Tiles outside cells were skipped above; this applies the same value and
                    // bonus-stage rules as drawTiles, except that the override also needs a
                    // player.
                    if ((index = ((cells[row][col]) >> this.tiles[1] & this.masks[0]) * 2) > 0 && index <= edgeMasks.length)
                    {
                        if (this.player != null && isBonusType(this.stage)
                                && index <= 8)
                        {
                            index = this.player.level * 2;
                        }

                        // Cached frames are drawn centred (anchor 3) under a clip of the region,
                        // because a whole frame would otherwise spill past the strip being
                        // redrawn.
                        if (this.cacheEnabled) // 图片缓存技术
                        {
                            graphics.setClip(region[0], region[1], region[2]
                                    - region[0], region[3] - region[1]);

                            if (!this.animatedTiles)
                            {
                                // Tile value v uses frames[v - 1] here, the frame that was built
                                // from edgeMasks[2v - 2].
                                graphics.drawImage(this.frames[index / 2 - 1],
                                        cx + baseX, cy + baseY, 3);
                            }
                            else
                            {
                                graphics.drawImage(this.frames[index - 1], cx
                                        + baseX, cy + baseY, 3);
                            }
                        }
                        else if (!this.animatedTiles)
                        {
                            canvas.drawSprite(graphics,
                                    this.edgeMasks[index - 2], cx + baseX, cy + baseY,
                                    region, 0);
                        }
                        else
                        {
                            // Uncached animated tiles draw the attributes[0] frame every time,
                            // with region passed as the bounds.
                            canvas.drawSpriteSet(graphics,
                                    canvas.animations
                                            [(this.animIds[0][index - 1])][0],
                                    cx + baseX, cy + baseY,
                                    (this.attributes[0]), -1, region);
                        }
                    }

                }

            }

        }

        graphics.setClip(graMinX, graMinY, clipWidth, clipHeight);
    }

    /**
     * 结束对战
     * 
     * @param endEncounter
     */
    private void finishBattle(boolean endEncounter)
    {
        try
        {
            // The first unit of lists[0] goes to the front of the player's team and is then
            // removed from the list; the second read returns the same element, since nothing
            // changed the list in between.
            PetInfo info = (PetInfo) this.lists[0].elementAt(0);

            this.player.carriedPets.insertElementAt(info, 0);

            info = (PetInfo) this.lists[0].elementAt(0);
            this.lists[0].removeElement(info);

            // With battleWon set, each team member with a positive counter 3 gets that amount through
            // changeValue, capped at Integer.MAX_VALUE. message is cleared before that call, then
            // shown, and checkLevelUp runs.
            if (this.battleWon)
            {
                this.canvas.playMusic(4);
                for (byte i = 0; i < this.player.carriedPets.size(); i++)
                {
                    PetInfo petInfo = (PetInfo) this.player.carriedPets
                            .elementAt(i);

                    int exp = petInfo.getCounter(3); // 获取经验
                    if (exp > 0)
                    {
                    	this.message = "";
                    	petInfo.changeValue(1, 0, exp, true, 0,
                                Integer.MAX_VALUE); 							// 增加经验

                    	setWrappedText(this.message, petInfo.getFrames(), petInfo.getName(0), 0, true); // 显示经验报告
	                    this.checkLevelUp(petInfo); // 升级
                    }

                    // 播放音乐
					this.canvas.releaseSprites(petInfo.frames);

                }
            }


            // The remaining lists[0] units are reset with their getValue(3, 2) and inserted at the
            // front of the partner's team, so the last one handled ends up first.
            for (byte i = 0; i < this.lists[0].size(); i++)
            {
                PetInfo petInfo = (PetInfo) this.lists[0]
                        .elementAt(i);


                petInfo.reset(petInfo.getValue(3, 2), false);

                this.canvas.releaseSprites(petInfo.frames);
                this.player.child.carriedPets.insertElementAt(petInfo, 0);

            }

            // Units of lists[1] are reset the same way but are not moved to any team.
            for (byte i = 0; i < this.lists[1].size(); i++)
            {
                PetInfo petInfo = (PetInfo) this.lists[1]
                        .elementAt(i);


                petInfo.reset(petInfo.getValue(3, 2), false);

				this.canvas.releaseSprites(petInfo.frames);

            }

            // Every battle list and per-battle cache is cleared before the next step is chosen.
            for (byte i = 0; i < this.lists.length; i++)
            {
                this.lists[i].removeAllElements();
            }

            this.actionQueue.removeAllElements();
            this.cache2 = null;
            this.cachedList = null;
            this.barWidths = null;
            currentEnemyIndex++;

            // Escort state 2 with a matching encounter type moves to 1 on a win, announced by the
            // partner's message, and back to 0 otherwise.
            if (this.player.partner[0] == this.encounterType
                    && this.player.child != null && this.player.partner[2] == 2)
            {
                if (this.battleWon)
                {
                    this.player.partner[2] = 1;
                    this.message = "谢谢你带我来这儿，我们该回去了吧！";
                    setWrappedText(this.message, this.player.child.getLastFrame(),
                            (this.player.child.getText(0)), -1, false);
                }
                else
                {
                    this.player.partner[2] = 0;
                }
            }

            if (this.opponent == null)
            {
                if (this.battleWon)
                    this.battleOver = true;
            }

            // After a win with no opponent, setState(0) continues with the next enemy while
            // battleSlots is null or currentEnemyIndex is still below the area's enemy count. With
            // endEncounter set this step is skipped and the encounter always ends.
            if (!endEncounter && this.battleWon
                    && (this.opponent == null || !this.battleWon))
            {
            	if(this.battleSlots == null || currentEnemyIndex < this.battleSlots[areaIndex].length / 3)
				{
					setState(0);
                    return;
                }
            }
            currentEnemyIndex = 0;
            // A won arena battle (battleReady) moves the challenge number on; won or lost, it ends.
            if (this.battleReady && this.battleWon)
                this.player.fatigue++;
            this.battleReady = false;

            // Goes back to previousMode in byte 0 of attributes[1], stores action as previousMode
            // and resets menu state.
            accessState(0, this.previousMode, true);

            // A loss in encounter types 11 to 17 leads to the fixed battle (2, 6, 2, 1); in every
            // other case the player's location values 0, 1 and 9 are used.
            if (!endEncounter && !this.battleWon && this.encounterType >= 11
                    && this.encounterType <= 17)
            {
                startBattle(2, 6, 2, 1, true, true);
            }
            else
            {
                startBattle(this.encounterType, this.player.state[0],
                        this.player.state[1], this.player.state[9], true, false);
            }
            // A challenge closes with the opponent's lines, which also clear opponent.
            if (this.opponent != null)
            {
                this.challenging = false;
                handleChallenge(this.opponent);
            }
        }
        catch (Exception e)
        {
            // Any exception, for example lists[0] being empty at the first read, shows the no-pet
            // message, falls back to the fixed battle and sets byte 0 of attributes[1] to 4.
            e.printStackTrace();
            this.previousMode = 4;
            setWrappedText("没有宝贝可以战斗！", null, null, -1, false);
            startBattle(2, 6, 2, 1, true, true);
            accessState(0, 4, true);
        }
    }

	/**
	 * Chooses the intro entries from the lines of canvas.strings[15] once, only while introChosen
	 * is false and only on stages 0, 1 and 18; the last argument set is chosen twice.
	 */
	private void showIntroText()
    {
        try
        {
            String strings[];

            if (this.introChosen)
            {
                return;
            }
            else if (this.stage != 0 && this.stage != 1 && this.stage != 18)
            {
                return;
            }

            strings = PetCanvas.splitLines(canvas.strings[15]);

            chooseEntries(strings, 1, 1, 4, false);
            chooseEntries(strings, 2, 2, 7, false);

            for (byte i = 0; i < 2; i++)
            {
                chooseEntries(strings, 0, 0, 0, false);
            }

            this.introChosen = true;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Finds the first empty string in buttons and chooses entry position + 4 from
     * canvas.strings[15]; with no empty entry it returns without doing anything.
     */
    private void showPendingText()
    {
        try
        {
            byte b = -1;

            for (int i = 0; i < this.buttons.length; i++)
            {
                if (this.buttons[i].length() <= 0)
                {
					b = (byte) i;
                    break;
                }
            }

            if (b < 0)
            {
                return;
            }


            chooseEntries(PetCanvas.splitLines(canvas.strings[15]), 0, 0, b + 4, true);


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Returns rows of {team, unit, order value} for every unit whose getValue(2, 0) is positive,
     * sorted on the order value by sortRows.
     */
    private Vector buildTurnOrder()
    {
        Vector vector = new Vector();
        int lineOffset;

        for (byte teamIndex = 0; teamIndex < this.lists.length; teamIndex++)
        {
            for (byte unitIndex = 0; unitIndex < this.lists[teamIndex].size(); unitIndex++)
            {
                int counterValue;
                PetInfo petInfo = (PetInfo) this.lists[teamIndex]
                        .elementAt(unitIndex);
                // Counter 4 is set to -1 for every unit, including those left out of the order.
                petInfo.setCounter(4, -1, false);

                if (petInfo.getValue(2, 0) > 0)
                {
                    petInfo.setCounter(0, 0, false);
                    lineOffset = petInfo.getCounter(1);
                    counterValue = petInfo.getCounter(2);

                    // Counter 1 picks a fixed amount: 3 gives 100, 2 gives -7, 0 gives 7000, and
                    // any other value gives 1000 only when field 4 of the event named by counter 2
                    // is 5.
                    if (lineOffset == 3)
                    {
                        petInfo.setCounter(0, 100, true);
                    }
                    else if (lineOffset == 2)
                    {
                        petInfo.setCounter(0, -7, true);
                    }
                    else if (lineOffset == 0)
                    {
                        petInfo.setCounter(0, 7000, true);
                    }
                    else if (GameData.getEvent(
                            counterValue, 4) == 5)
                    {
                        petInfo.setCounter(0, 1000, true);
                    }

                    int turnCounter = calcStatValue(petInfo, 3);
                    // Status 4 quarters only the stat part, with integer division: 43 becomes 10.
                    if (petInfo.getStatus(4))
                    {
                        turnCounter = turnCounter / 4;
                    }

                    petInfo.setCounter(0, turnCounter, true);
                    vector
                            .addElement(new int[] { teamIndex, unitIndex,
                                    petInfo.getCounter(0) });

                }

            }

        }

        int[][] turnOrder = new int[vector.size()][];
        for (byte i = 0; i < turnOrder.length; i++)
        {
            turnOrder[i] = (int[]) vector.elementAt(i);
        }

        int[][] sorted = sortRows(turnOrder, 2, false); // 按第2列（行动值）排序
        vector = new Vector();

        for (byte i = 0; i < sorted.length; i++)
        {
            vector.addElement(sorted[i]); // 添加到矢量数组中
        }

        return vector;
    }

    final short[] getScreenPosition(int x, int y, int step, int dir)
    {

        // Moves (x, y) by step tiles in direction dir through the tile axes scaled by tiles[11],
        // and writes the result into the shared mapView[0..1]. With dir 1 the x offset is step *
        // tiles[6] / tiles[11] and the y offset is -step * tiles[7] / tiles[11].
        int dx = step * directions[(dir)][0];
        int dy = step * directions[(dir)][1];
		int offsetX = (dx * tiles[6] / tiles[11] + dy
				* tiles[9] / tiles[11]);
		int offsetY = (dx * -this.tiles[7]
				/ this.tiles[11] + dy
				* this.tiles[8] / this.tiles[11]);
        this.mapView[0] = (short) (x + offsetX);
        this.mapView[1] = (short) (y + offsetY);
        return this.mapView;

    }

    /**
     * 生成区间内的随机数
     * 
     * @param min
     * @param max
     * @return
     */
    protected final int randomInRange(int min, int max)
    {
        // The bounds are swapped when reversed and both ends are included: (3, 1) gives
        // nextRandom(3) + 1, so a value from 1 to 3.
        int lo = min;
        int hi = max;
        if (hi < lo)
        {
            hi = min;
            lo = max;
        }
        return nextRandom(hi - lo + 1) + lo;
    }

    /**
     * 生成随机数
     * 
     * @param max
     * @return
     */
    protected final int nextRandom(int max)
    {
        // With max 0 or below, the absolute random value is returned without reduction.
        int result = Math.abs(random.nextInt());
        if (max > 0)
            result %= max;
        return result;
    }

    /**
     * 获取系统时间
     */
    public final boolean updateClock()
    {
        try
        {
            // Reads the current time in the fixed GMT+8 zone into clockValues; returns false if
            // any step throws.
            Calendar calendar;

            (calendar = Calendar.getInstance()).setTimeZone(TimeZone
                    .getTimeZone("GMT+8"));

            for (byte field = 0; field < this.clockValues.length; field++)
            {
                this.clockValues[field] = getDateField(field, calendar);
            }

            return true;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;

    }

    final byte layerValue(int index, int value, int mask, boolean write)
    {
        // A negative index means the current stage. A missing row or an out-of-range value returns
        // 7, a write stores mask as a byte and returns 0, and a read returns the stored byte.
        if (index < 0)
            index = this.stage;
        byte[] data;
        if ((data = this.cache[index]) == null)
            return 7;
        if (value < 0 || value >= data.length)
            return 7;

        if (data == null)
            return 0;
        else if (write)
        {
            data[value] = (byte) mask;
        }
        else
        {
            return data[value];
        }

        return 0;
    }

	private int accessState(int section, int value, boolean setter)
    {

		// Sections 0 to 3 are the four bytes of attributes[1], starting from the low byte. Higher
		// sections are 16-bit fields of attributes[2], where Java keeps only the low 5 bits of a
		// shift: section 4 uses bits 0 to 15 and section 5 (shift 80, so 16) uses bits 16 to 31.
		// value is not masked, so it must fit its field. Every write also resets input, state,
		// selections and item lists and returns 0.
		int result = 0;
        if (setter)
        {
			if (section == 0)
			{
				this.previousMode = (byte) action;
			}
            if (section < 4)
            {
				section *= 8;
                this.attributes[1] &= ~(255 << section);
                this.attributes[1] |= value << section;
            }
            else
            {
				section *= 16;
				this.attributes[2] &= ~(0xffff << section);
				this.attributes[2] |= value << section;
            }
        }
        else if (section < 4)
        {
			result = this.attributes[1] >> section * 8 & 255;

        }
        else
        {
			result = this.attributes[2] >> section * 16 & 65535;
        }

        if (setter)
        {
            this.canvas.resetInput();
            setState(0);
            this.selectedIndex[0] = 0;
            this.selectedIndex[1] = 0;
            this.keyCounters[0] = 0;
            this.keyCounters[1] = 0;
            this.choiceFlags[0] = false;
            this.choiceFlags[1] = false;
            this.offsets[0] = 0;
            this.offsets[1] = 0;
            this.canvas.setSoftKeys(0, 0);
            clearMenu();
        }

        return result;

    }

    final short[] getTileScreenPos(int col, int row, short[] result)
    {

        // Tile (col, row) maps to x = tiles[6]*col + tiles[9]*row and y = tiles[8]*row +
        // tiles[7]*(mapView[10] - col - 1), plus half a tile so the result is the centre. With
        // steps 16, 16, 8, 8, mapView[10] 10 and a 32x16 tile, col 9 and row 0 give (160, 8). Kind
        // 5 adds another half tile width, and a null result writes into mapView.
        if (result == null)
        {
            result = this.mapView;
        }
		result[0] = (short) (this.tiles[6] * col + this.tiles[9]
				* row);
		result[1] = (short) (this.tiles[8] * row + this.tiles[7]
				* (this.mapView[10] - col - 1));
		if (tiles[0] == 5)
		{
			result[0] += tiles[10] >> 1;
		}
		result[0] += tiles[10] >> 1;
		result[1] += tiles[11] >> 1;
        return result;

    }

	/**
	 * Returns the ids of units whose attributes match params, keeping only units that owner has
	 * when owner is given. Type 0 also accepts attribute 0 for each entry of params, types 1 and 2
	 * need an exact match on attribute type, and types 3 to 5 test attributes 3 to 5.
	 */
	private byte[] selectUnitIds(int type, int[] params, Pet owner)
    {

        try
        {
			Vector idList = new Vector();
			switch (type)
            {
				case 0:
				{

                for (short i = 0; i < GameData.attributeLimit; i++)
                {
					int sortValue = GameData.getAttribute(i, type);

					for (int j = 0; j < params.length; j++)
                    {

						if (sortValue == 0 || sortValue == params[j])
                        {
                            if (owner == null || (owner != null && owner.getItemCount(i) > 0))
                            {
								idList.addElement(new Integer(i));
                            }
                        }
                    }

                }

                break;

            }

				case 1:
				case 2:
            {

                for (short i = 0; i < GameData.attributeLimit; i++)
                {

					int sortValue = GameData.getAttribute(i, type);
	
					for (int j = 0; j < params.length; j++)
                    {
						if (sortValue == params[j])
                        {
							if (owner == null
									|| (owner != null && owner.getItemCount(i) > 0))
                            {
								idList.addElement(new Integer(i));
                            }
                        }
                    }
                }

                break;

            }

				case 3:
				case 4:
				case 5:
            {

                for (short i = 0; i < GameData.attributeLimit; i++)
                {
                    for (int j = 3; j <= 5; j++)
                    {
                        int sortValue = GameData.getAttribute(i, j);
                        for (int k = 0; k < params.length; k++)
                        {
                            // While enabled is set, attribute value 8 matches any param from 1 to
                            // 3; break leaves only the params loop, so one unit can be added once
                            // for each matching attribute.
                            if (params[k] >= 1 && params[k] <= 3)
                            {
                                if (this.enabled)
                                {
                                    if (sortValue == 8)
                                    {
                                        sortValue = params[k];
                                    }
                                }
                            }
                            if (sortValue == params[k]
                                    && (owner == null
                                            || (owner != null && owner
                                                    .getItemCount(i) > 0)))
                            {
                                idList.addElement(new Integer(i));
                                break;
                            }
                        }
                    }
                }

                break;

            }

            default:
            {
				return null;
            }
			}

			short count;

			// No match, an unknown type or an exception all give null; ids are stored through
			// byteValue, so ids above 127 become negative.
			if ((count = (short) idList.size()) <= 0)
            {
                return null;
            }

			byte[] ids = new byte[count];
			for (int i = 0; i < count; i++)
			{
				ids[i] = ((Integer) idList.elementAt(i)).byteValue();
            }

			return ids;

        }
			catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Kind 5 reads the seven book levels and kind 6 reads the skill points for each GameData
     * event; any other kind returns null. It returns the indices whose value is positive, counting
     * first so the output array is exact. For example, levels {0,2,0,1,0,0,0} give {1,3}. It also
     * returns null when nothing is positive, so callers must handle null rather than the -128
     * marker.
     */
    private static byte[] collectSlots(byte kind, Pet pet) {
        try {
            byte[] slots;
            switch (kind) {
                case 5:
                    slots = new byte[7];
                    for (byte i = 0; i < slots.length; i = (byte) (i + 1)) {
                        slots[i] = pet.getBookLevel(i);
                    }
                    break;
                case 6:
                    slots = new byte[GameData.eventCount];
                    for (byte i = 0; i < slots.length; i = (byte) (i + 1)) {
                        slots[i] = pet.getSkillPoints(i);
                    }
                    break;
                default:
                    return null;
            }
            byte count = 0;
            for (byte i = 0; i < slots.length; i = (byte) (i + 1)) {
                if (slots[i] > 0) {
                    count = (byte) (count + 1);
                }
            }
            if (count <= 0) {
                return null;
            }
            byte[] out = new byte[count];
            byte j = 0;
            for (byte k = 0; k < slots.length; k = (byte) (k + 1)) {
                if (slots[k] > 0) {
                    out[j] = k;
                    j = (byte) (j + 1);
                }
            }
            return out;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Sorts the values and returns the first table row whose entries match them exactly, or -13.
    private byte findCombination(int[] values) {
        try {
            // Each value is wrapped in a one-column row so sortRows can be reused. The sorted
            // order is then written back into the caller's array, which changes its contents.
            int[][] rows = new int[values.length][1];
            for (int i = 0; i < values.length; i++) {
                rows[i][0] = values[i];
            }
            int[][] sorted = sortRows(rows, 0, true);
            for (int i = 0; i < values.length; i++) {
                values[i] = sorted[i][0];
            }
            byte row = 0;
            // Column 0 of each lookup row is the result, and a row whose column 0 is -13 ends the
            // table.
            for (byte result = GameData.getPlacement(0, 0); result != -13; result = GameData.getPlacement(++row, 0)) {
                boolean matches = true;
                byte length = 1;
                // Entries start at column 1 and end at -13, so length finishes at the entry count
                // plus one. For example, the row [r, 1, 3, -13] gives length 3.
                for (short entry = (short) GameData.getPlacement(row, 1); entry != -13; entry = (short) GameData.getPlacement(row, length)) {
                    length++;
                }
                // A row is compared only when its entry count equals the number of values. Given
                // sorted values {1,3}, the row [r, 1, 3, -13] matches and r is returned.
                if (length == values.length + 1) {
                    for (byte k = 0; k < values.length; k++) {
                        if (values[k] != GameData.getPlacement(row, k + 1)) {
                            matches = false;
                            break;
                        }
                    }
                } else {
                    matches = false;
                }
                if (matches) {
                    return result;
                }
            }
            return -13;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -13;
    }

    /**
     * Draws an id from 1 to 127 and redraws until no Pet in pets has the same id. With an empty
     * pets list, the first draw is returned as is. 0 is never drawn: it means no delivery in
     * player.delays[0].
     */
    private byte nextUniqueId() {
        try {
            byte id = (byte) randomInRange(1, 127);
            boolean again = true;
            int size = pets.size();
            if (size <= 0) {
                return id;
            }
            while (again) {
                // A collision draws a new id and breaks out, so the scan restarts from the first
                // pet. The loop stops only after a full pass reaches the last pet with no
                // collision.
                for (byte i = 0; i < size; i = (byte) (i + 1)) {
                    Pet existing = (Pet) pets.elementAt(i);
                    if (id == existing.health) {
                        id = (byte) randomInRange(1, 127);
                        break;
                    }
                    if (i == size - 1) {
                        again = false;
                    }
                }
            }
            return id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -13;
    }

    // Digits derived from the seed, then date fields (GMT+8), then random padding digits.
    public final long generateCode(int top, int lowIn, int highIn, int padding, String seed) {
        try {
            char[] out = new char[top];
            // One random character of the seed is the offset that every seed character is measured
            // against.
            char seedChar = seed.charAt(nextRandom(seed.length()));
            String code = "";
            byte i = 0;
            while (i < out.length) {
                if (i < seed.length()) {
                    // The digit is the last character of the decimal difference. For example, '7'
                    // minus '3' gives "4", and '2' minus '5' gives "-3", which yields '3'.
                    String s = String.valueOf(seed.charAt(i) - seedChar);
                    out[i] = s.charAt(s.length() - 1);
                } else {
                    out[i] = String.valueOf(nextRandom(10)).charAt(0);
                }
                // Character code 48 is '0'. A zero in the first position is redrawn from 1 to 9 so
                // the leading digit never vanishes when the code is parsed as a number.
                while (i == 0 && out[i] == 48) {
                    out[i] = String.valueOf(randomInRange(1, 9)).charAt(0);
                }
                code = new StringBuffer().append(code).append(out[i]).toString();
                i = (byte) (i + 1);
            }
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            // An out-of-range lower field is replaced at random. An out-of-range upper field is
            // redrawn until it exceeds the lower one, so a random range always spans at least two
            // fields; above a lower field of 6 there is none, so one draw is kept.
            if (lowIn < 0 || lowIn > 6) {
                lowIn = nextRandom(6);
            }
            if (highIn < 0 || highIn > 6) {
                highIn = nextRandom(6) + 1;
                while (highIn <= lowIn && lowIn < 6) {
                    highIn = nextRandom(6) + 1;
                }
            }
            int lo = lowIn;
            int hi = highIn;
            // The bounds are swapped when the caller passes them reversed, so the loop below
            // always runs upward.
            if (highIn < lowIn) {
                hi = lowIn;
                lo = highIn;
            }
            byte count = (byte) (hi - lo + 1);
            short[] values = new short[count];
            String[] parts = new String[count];
            byte j = 0;
            for (byte field = (byte) lo; field <= hi; field = (byte) (field + 1)) {
                values[j] = getDateField(field, cal);
                parts[j] = "";
                // Every field after field 0 is padded to two digits. A value of 100 or more is cut
                // down by one randomly chosen method until it is below 100. For example, 345
                // becomes 34 by dividing, or 245, 145, then 45 by subtracting.
                if (field > 0 && values[j] < 10) {
                    parts[j] = "0";
                } else if (values[j] >= 100) {
                    for (byte mode = (byte) nextRandom(2); values[j] >= 100; ) {
                        if (mode == 0) {
                            values[j] = (short) (values[j] / 10);
                        } else {
                            values[j] = (short) (values[j] - 100);
                        }
                    }
                }
                parts[j] = new StringBuffer().append(parts[j]).append(String.valueOf(values[j])).toString();
                j = (byte) (j + 1);
            }
            for (byte k = 0; k < parts.length; k = (byte) (k + 1)) {
                code = new StringBuffer().append(code).append(parts[k]).toString();
            }
            for (byte k = 0; k < padding; k = (byte) (k + 1)) {
                code = new StringBuffer().append(code).append(String.valueOf(nextRandom(10))).toString();
            }
            // A code longer than a long can hold makes parseLong throw, and the catch then returns
            // -13.
            return Long.parseLong(code);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -13L;
    }

    /**
     * Lists the event indices the pet has learned, counting first to size the array exactly. When
     * none are learned, it returns the one-element marker {-128}, which chooseSkill detects by
     * checking for a single negative entry.
     */
    private static byte[] collectLearnedIndices(PetInfo pet) {
        try {
            short count = 0;
            for (short i = 0; i < GameData.eventCount; i = (short) (i + 1)) {
                if (pet.getLearned(i)) {
                    ++count;
                }
            }
            if (count > 0) {
                byte[] out = new byte[count];
                short j = 0;
                for (byte k = 0; k < GameData.eventCount; k = (byte) (k + 1)) {
                    if (pet.getLearned(k)) {
                        out[j] = k;
                        ++j;
                    }
                }
                return out;
            } else {
                byte[] none = new byte[1];
                none[0] = -128;
                return none;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lists the event indices whose GameData.getEvent in the given column equals expected. It
     * uses the same {-128} marker as collectLearnedIndices when nothing matches.
     */
    private static byte[] collectMatchingIndices(int column, int expected) {
        try {
            byte count = 0;
            for (byte i = 0; i < GameData.eventCount; i = (byte) (i + 1)) {
                if (GameData.getEvent(i, column) == expected) {
                    count = (byte) (count + 1);
                }
            }
            if (count > 0) {
                byte[] out = new byte[count];
                byte j = 0;
                for (byte k = 0; k < GameData.eventCount; k = (byte) (k + 1)) {
                    if (GameData.getEvent(k, column) == expected) {
                        out[j] = k;
                        j = (byte) (j + 1);
                    }
                }
                return out;
            } else {
                byte[] none = new byte[1];
                none[0] = -128;
                return none;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With no pet, the list holds the skills matching column and expected; with a pet, it holds
     * that pet's learned skills. The method publishes the labels through options, itemNames and
     * details for the draw loop. It blocks until the player confirms or cancels, then restores the
     * cursors and clears the lists.
     */
    private byte chooseSkill(PetInfo pet, int column, int expected) {
        try {
            byte[] source = pet == null ? collectMatchingIndices(column, expected) : collectLearnedIndices(pet);
            options = buildSkillLabels(source);
            itemNames = new String[1];
            itemNames[0] = "\u6280\u80fd";
            // The previous cursor positions are saved so the calling menu gets its own selection
            // back at the end.
            byte oldCategory = selection[0];
            byte oldSkill = selection[1];
            selection[0] = moveCursor(0, 0, itemNames.length, 0, 0, 1, true, false);
            selection[1] = moveCursor(1, 0, 0, options.length, 0, 1, false, true);
            // The marker list has no real skill to describe, so details stays null.
            if (source.length == 1 && source[0] < 0) {
                details = null;
            } else {
                details = buildAttributeLabels(source[selection[1]], pet);
            }
            boolean running = true;
            byte selected = -13;
            while (running) {
                int key = normalizeKey(canvas.pollKey());
                selection[1] = moveCursor(1, selection[1], 0, options.length, key, 1, false, false);
                // Keys 1 and 2 are the ones that move the list cursor, so the details pane is
                // rebuilt only for them.
                if (key == 1 || key == 2) {
                    if (source.length == 1 && source[0] < 0) {
                        details = null;
                    } else {
                        details = buildAttributeLabels(source[selection[1]], pet);
                    }
                }
                switch (key) {
                    // Confirm records the highlighted entry and deliberately falls through to end
                    // the loop. Cancel only ends it, leaving -13. Confirming on the marker list
                    // returns -128.
                    case 5:
                        selected = source[selection[1]];
                    case 6:
                        running = false;
                        break;
                }
                canvas.resetInput();
                if (running) {
                    canvas.refreshScreen();
                    // Waiting 200 ms between frames paces the cursor, so holding a key does not
                    // skip through the list.
                    canvas.sleepMillis(200);
                }
            }
            selection[0] = moveCursor(0, oldCategory, itemNames.length, 0, 0, 1, true, false);
            selection[1] = moveCursor(1, oldSkill, 0, options.length, 0, 2, false, true);
            clearMenu();
            return selected;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -13;
    }

    /**
     * Produces five label lines. The first shows current against maximum, from getValue(2, 0) and
     * calcStatValue(info, 0); the others show statValue for their index. In the catalogue view (vector
     * null), a species that isn't achieved shows dashes instead of numbers.
     */
    private String[] buildAttributeLines(PetInfo info, Pet pet, Vector vector) {
        try {
            boolean hidden = vector == null && !pet.isAchieved(info.getValue(3, 0));
            String[] lines = new String[5];
            String[] names = {"\u4f53\u529b", "\u653b\u51fb", "\u9632\u5fa1", "\u654f\u6377", "\u7279\u6b8a"};
            for (byte i = 0; i < lines.length; i = (byte) (i + 1)) {
                if (i == 0) {
                    lines[i] = new StringBuffer().append(names[i]).append("\uff1a")
                            .append(hidden ? "-- / --"
                            : new StringBuffer().append(info.getValue(2, 0)).append(" / ").append(calcStatValue(info, i)).toString())
                            .toString();
                } else {
                    lines[i] = new StringBuffer().append(names[i]).append("\uff1a")
                            .append(hidden ? "--" : new StringBuffer().append("").append(calcStatValue(info, i)).toString())
                            .toString();
                }
            }
            return lines;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a count line plus description lines for one inventory entry: kinds 0 to 4 are
     * ordinary items, 5 is a book level, and 6 is a skill book with an extra attribute line. An
     * index of -13 returns null. The -128 no-item entry of kinds 0 to 4 gets dashes and a fixed
     * text.
     */
    private String[] describeItem(int index, byte kind, Pet pet) {
        try {
            if (index == -13) {
                return null;
            }
            String[] lines = new String[kind == 6 ? 3 : 2];
            lines[0] = "\u6570\u91cf\uff1a";
            switch (kind) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    if (index == -128) {
                        lines[0] = new StringBuffer().append(lines[0]).append("--").toString();
                        lines[1] = "\u65e0\u8bf4\u660e";
                        break;
                    }
                    lines[0] = new StringBuffer().append(lines[0]).append(pet.getItemCount(index)).toString();
                    lines[1] = PetCanvas.getLine(canvas.strings[13], index);
                    break;
                case 5:
                    lines[0] = new StringBuffer().append(lines[0]).append(pet.getBookLevel(index)).toString();
                    lines[1] = new StringBuffer().append(index + 1).append("\u7ea7").append("\u9972\u80b2\u4e66")
                            .append("\uff0c\u4e0d\u77e5\u5185\u85cf\u4ec0\u4e48\u6280\u80fd").toString();
                    break;
                case 6:
                    lines[0] = new StringBuffer().append(lines[0]).append(pet.getSkillPoints(index)).toString();
                    lines[1] = new StringBuffer().append("\u5c5e\u6027\uff1a")
                            .append(PetCanvas.getLine(canvas.strings[12], GameData.getEvent(index, 0))).toString();
                    lines[2] = new StringBuffer().append("\u8bb0\u5f55").append(PetCanvas.getLine(canvas.strings[9], index))
                            .append("\u7684\u6280\u80fd\u4e66").toString();
                    break;
                default:
                    return null;
            }
            // The widest option label becomes columnWidths[1], the width of the list column, which also
            // feeds the wrap width below.
            columnWidths[1] = (short) canvas.measureWidths(options, new int[options.length]);
            // The last line is wrapped when it is wider than the list column.
            if (canvas.font.stringWidth(lines[lines.length - 1]) > columnWidths[1]) {
                String[] wrapped = canvas.wrapText(lines[lines.length - 1], sizes[2] - columnWidths[1] - canvas.lineHeight);
                // The wrapped pieces replace the last line. For example, three lines whose last
                // line wraps into two pieces give four lines.
                String[] out = new String[lines.length + wrapped.length - 1];
                for (byte i = 0; i < lines.length - 1; i = (byte) (i + 1)) {
                    out[i] = lines[i];
                }
                for (byte i = (byte) (lines.length - 1); i < out.length; i = (byte) (i + 1)) {
                    out[i] = wrapped[i - lines.length + 1];
                }
                return out;
            }
            offsets[1] = 0;
            return lines;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps each index to a display name: kinds 0 to 4 read texts[10], kind 5 builds a numbered
     * book name from the level index plus one, and kind 6 reads texts[9]. Negative entries become
     * placeholder names instead.
     */
    private String[] buildItemNames(byte[] indices, byte kind) {
        try {
            String[] categories = {"\u98df\u7269", "\u9972\u6599", "\u539f\u6599", "\u9053\u5177", "\u5bb6\u5177",
                    "\u9972\u80b2\u4e66", "\u6280\u80fd\u4e66"};
            String[] names = new String[indices.length];
            for (byte i = 0; i < names.length; i = (byte) (i + 1)) {
                if (indices[i] >= 0) {
                    switch (kind) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            names[i] = PetCanvas.getLine(canvas.strings[10], indices[i]);
                            break;
                        case 5:
                            names[i] = new StringBuffer().append(indices[i] + 1).append("\u7ea7")
                                    .append("\u9972\u80b2\u4e66").toString();
                            break;
                        case 6:
                            names[i] = PetCanvas.getLine(canvas.strings[9], indices[i]);
                            break;
                        default:
                            break;
                    }
                } else if (indices[i] == -128) {
                    names[i] = "\u4e0d\u4f7f\u7528\u9053\u5177";
                } else {
                    // Negative entries mark an empty category: -1 - category.
                    int category = Math.abs(indices[i]) - 1;
                    names[i] = "\u6ca1\u6709";
                    if (category == 0 && action == 18) {
                        names[i] = new StringBuffer().append(names[i]).append("\u7269\u54c1").toString();
                    } else {
                        names[i] = new StringBuffer().append(names[i]).append(categories[category]).toString();
                    }
                }
            }
            return names;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills five fixed slots: temperament from texts[17], experience against getExpNeeded,
     * getValue(2, 1), owner name, and owner id. Dashes replace the values when the species is
     * hidden in the catalogue view. Dashes also appear when the owner name is null or the owner id
     * is not positive, and when the next level is not positive.
     */
    private String[] buildOwnerLines(PetInfo info, Pet pet, Vector vector) {
        try {
            boolean hidden = vector == null && !pet.isAchieved(info.getValue(3, 0));
            String[] lines = new String[5];
            String ownerName = info.getName(1);
            lines[3] = new StringBuffer().append("\u4e3b\u4eba\u59d3\u540d\uff1a")
                    .append(!hidden && ownerName != null ? new StringBuffer().append("").append(ownerName).toString() : "--").toString();
            lines[4] = new StringBuffer().append("\u4e3b\u4eba\u8eab\u4efd\u53f7\uff1a")
                    .append(!hidden && info.ownerId > 0L ? new StringBuffer().append("").append(info.ownerId).toString() : "--")
                    .toString();
            lines[0] = new StringBuffer().append("\u6027\u683c\uff1a")
                    .append(hidden ? "--" : new StringBuffer().append("").append(PetCanvas.getLine(canvas.strings[17], info.getValue(3, 1))).toString())
                    .toString();
            int nextLevel = getExpNeeded(info);
            lines[1] = new StringBuffer().append("\u7ecf\u9a8c\uff1a")
                    .append(hidden ? "--" : new StringBuffer().append("").append(info.getValue(1, 0)).toString()).append(" / ")
                    .append(nextLevel > 0 ? new StringBuffer().append("").append(nextLevel).toString() : "--").toString();
            lines[2] = new StringBuffer().append("\u4eb2\u5bc6\uff1a")
                    .append(hidden ? "--" : new StringBuffer().append("").append(info.getValue(2, 1)).toString()).toString();
            return lines;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With a null vector, the list is the species catalogue, one entry per GameData.statCount, and
     * only achieved species show a name. With a vector, it lists the names of the PetInfo entries
     * it holds, and an empty vector returns null.
     */
    private String[] buildPetNames(Pet pet, Vector vector) {
        try {
            String[] names;
            if (vector == null) {
                names = new String[GameData.statCount];
                for (byte i = 0; i < names.length; i = (byte) (i + 1)) {
                    PetInfo info = createEntry(i, 1, pet.getText(0), pet.idNumber, false);
                    if (pet.isAchieved(i)) {
                        names[i] = info.getName(0);
                    } else {
                        names[i] = "--";
                    }
                }
                return names;
            }
            byte count = (byte) vector.size();
            if (count > 0) {
                names = new String[count];
                for (byte i = 0; i < count; i = (byte) (i + 1)) {
                    names[i] = ((PetInfo) vector.elementAt(i)).getName(0);
                }
                return names;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String[] buildStatusLines(PetInfo info, Pet pet, Vector vector) {
        try {
            if (info == null) {
                return null;
            }
            boolean hidden = vector == null && !pet.isAchieved(info.getValue(3, 0));
            String[] labels = {"\u7b49\u7ea7", "\u5c5e\u6027", "\u4f53\u529b", "\u4eb2\u5bc6", "\u72b6\u6001"};
            String[] conditions = getStatusNames(info);
            // There are five label lines plus one line for each condition after the first. For
            // example, three conditions give seven lines.
            String[] lines = new String[conditions.length + labels.length - 1];
            for (byte i = 0; i < labels.length; i = (byte) (i + 1)) {
                lines[i] = new StringBuffer().append(labels[i]).append("\uff1a").toString();
            }
            lines[0] = new StringBuffer().append(lines[0])
                    .append(hidden ? "--" : new StringBuffer().append("").append(info.getValue(3, 2)).toString()).toString();
            lines[1] = new StringBuffer().append(lines[1])
                    .append(hidden ? "--"
                    : new StringBuffer().append("").append(PetCanvas.getLine(canvas.strings[12], GameData.getStat(info.getValue(3, 0), 0))).toString()).toString();
            lines[2] = new StringBuffer().append(lines[2])
                    .append(hidden ? "--" : new StringBuffer().append("").append(info.getValue(2, 0)).toString()).append(" / ")
                    .append(calcStatValue(info, 0)).toString();
            lines[3] = new StringBuffer().append(lines[3])
                    .append(hidden ? "--" : new StringBuffer().append("").append(info.getValue(2, 1)).toString()).toString();
            // The first condition goes on the status line itself. If getStatusNames returns an
            // empty array, this access throws and the catch returns null.
            lines[4] = new StringBuffer().append(lines[4])
                    .append(hidden ? "--" : new StringBuffer().append("").append(conditions[0]).toString()).toString();
            // Remaining condition lines follow the status line.
            for (byte i = 1; i < conditions.length; i = (byte) (i + 1)) {
                lines[i + 4] = conditions[i];
            }
            offsets[1] = 0;
            return lines;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tab 0 returns the three column headers. Tab 1 returns the matching values: achieved species
     * count, the whole-number percentage of GameData.statCount, and the carried plus boarded
     * pets. For example, 7 of 30 species gives 23 with a percent sign. Any other tab returns
     * null.
     */
    private static String[] buildCollectionStats(Pet pet, int tab) {
        try {
            String[] out;
            switch (tab) {
                case 0:
                    return new String[]{"\u5df2\u53d1\u73b0", "\u5b8c\u6210\u5ea6", "\u73b0\u62e5\u6709"};
                case 1:
                    out = new String[]{"\u79cd", "%", "\u53ea"};
                    byte discovered = 0;
                    for (byte i = 0; i < GameData.statCount; i = (byte) (i + 1)) {
                        if (pet.isAchieved(i)) {
                            discovered = (byte) (discovered + 1);
                        }
                    }
                    out[0] = new StringBuffer().append(discovered).append(out[0]).toString();
                    out[1] = new StringBuffer().append(discovered * 100 / GameData.statCount).append(out[1]).toString();
                    out[2] = new StringBuffer().append(pet.carriedPets.size() + pet.boardedPets.size()).append(out[2]).toString();
                    break;
                default:
                    return null;
            }
            return out;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lists the positions of entries whose getValue(2, 0) is above zero. It returns null when none
     * qualify, not the -128 marker used elsewhere.
     */
    private static byte[] collectPositiveIndices(Vector pets) {
        try {
            byte count = 0;
            for (byte i = 0; i < pets.size(); i = (byte) (i + 1)) {
                PetInfo info = (PetInfo) pets.elementAt(i);
                if (info.getValue(2, 0) > 0) {
                    count = (byte) (count + 1);
                }
            }
            if (count <= 0) {
                return null;
            }
            byte[] out = new byte[count];
            byte j = 0;
            for (byte k = 0; k < pets.size(); k = (byte) (k + 1)) {
                PetInfo info = (PetInfo) pets.elementAt(k);
                if (info.getValue(2, 0) > 0) {
                    out[j] = k;
                    j = (byte) (j + 1);
                }
            }
            return out;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Moves a marker along the bar until the player has stopped it the requested number of times;
    // returns the index of the segment under the marker, or -13 when cancelled.
    private byte locateSegment(int beat, int sweepCount) {
        try {
            int sweepsLeft = Math.abs(sweepCount);
            boolean timing = false;
            barTotal = sumShorts(barWidths);
            boolean forward = true;
            // Centres the bar inside bounds. For example, a width of 176 and a total of 120 put
            // barStart at 28.
            barStart = (short) ((bounds[2] - bounds[0] - barTotal) / 2);
            barX = barStart;
            while (sweepsLeft > 0) {
                // A negative beat makes the marker jump to a random point each frame. Otherwise it
                // steps by beat and bounces back from either end.
                if (beat < 0) {
                    barX = (short) randomInRange(barStart, barStart + barTotal);
                } else {
                    barX = (short) (barX + (forward ? 1 : -1) * beat);
                    if (barX >= barStart + barTotal) {
                        forward = false;
                        barX = (short) (barStart + barTotal - 1);
                    } else if (barX < barStart) {
                        forward = true;
                        barX = barStart;
                    }
                }
                switch (normalizeKey(canvas.pollKey())) {
                    case 5:
                        if (!timing) {
                            timing = true;
                        }
                        break;
                    case 6:
                        return -13;
                    default:
                        break;
                }
                // Once confirm has been pressed, timing stays on, so the count drops every frame
                // after that, not once per press. The marker keeps moving for that many more
                // frames. A zero count skips the loop and leaves the marker at barStart, which
                // gives segment 0.
                if (timing) {
                    --sweepsLeft;
                }
                canvas.refreshScreen();
            }
            int segmentStart = barStart;
            int segmentEnd = segmentStart + barWidths[0];
            for (byte i = 0; i < barWidths.length; i = (byte) (i + 1)) {
                // Both ends are inclusive, so a point on a shared boundary belongs to the earlier
                // segment. For example, widths {40,30,50} from 28 give 28 to 68, 68 to 98 and 98
                // to 148, so barX 70 returns 1.
                if (barX >= segmentStart && barX <= segmentEnd) {
                    return i;
                }
                if (i < barWidths.length - 1) {
                    segmentStart += barWidths[i];
                    segmentEnd = segmentStart + barWidths[i + 1];
                }
            }
            // A marker beyond every segment falls back to the last one.
            return (byte) (barWidths.length - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -13;
    }

	/**
	 * Builds four rows: the first three come from GameData.getEvent(valueIndex, 0..2), and the
	 * last is line valueIndex of strings[14]. If the last row is wider than the option column, it
	 * is wrapped and the pieces replace it, so the result can be longer than four. Any exception
	 * gives null.
	 */
	private String[] buildAttributeLabels(int valueIndex, PetInfo info) {
		try {
			final String[] lines = new String[4];
			final String[] labels = {"\u5c5e\u6027", "\u5a01\u529b", "\u547d\u4e2d"};
			for (byte i = 0; i < lines.length; i += 1) {
				if (i == lines.length - 1) {
					lines[i] = PetCanvas.getLine(this.canvas.strings[14], valueIndex);
				} else {
					final short value = (short) GameData.getEvent(valueIndex, i);
					if (i == 1 && value <= 0) {
						//威力为0或-1时不直接显示数值
						if (value == 0) {
							lines[i] = labels[i] + "\uff1a" + "--";
						} else if (value == -1) {
							//威力由亲密度/3得出
							if (info == null) {
								lines[i] = labels[i] + "\uff1a" + "--";
							} else {
								// Example: if info.getValue(2, 1) is 50, the shown value is 16,
								// because the division truncates.
								final short power = (short) (info.getValue(2, 1) / 3);
								lines[i] = labels[i] + "\uff1a" + power;
							}
							lines[i] += "(\u4eb2\u5bc6/3)";
						}
					} else {
						//正常计算
						//属性名
						final String word = i == 0 ? PetCanvas.getLine(this.canvas.strings[12], value) : "" + value;
						lines[i] = labels[i] + "\uff1a" + word;
					}
				}
			}
			//比对谁能显示完整的属性名
			// Stores the measured width of the options in columnWidths[1], which later code also reads,
			// as a side effect of building these labels.
			this.columnWidths[1] = (short) this.canvas.measureWidths(this.options, new int[this.options.length]);
			//宽度不够拆分字符串
			final int width = this.canvas.font.stringWidth(lines[lines.length - 1]);
			if (width > this.columnWidths[1]) {
				// The wrap width is whatever remains of sizes[2] after the option column and one
				// lineHeight. Example: 4 rows with the last one split into 3 pieces gives 6 rows,
				// the first 3 unchanged.
				final String[] word2 = this.canvas.wrapText(lines[lines.length - 1], this.sizes[2] - this.columnWidths[1] - this.canvas.lineHeight);
				final String[] lines2 = new String[lines.length + word2.length - 1];
				for (byte i = 0; i < lines.length - 1; i += 1) {
					lines2[i] = lines[i];
				}
				for (byte i = (byte) (lines.length - 1); i < lines2.length; i += 1) {
					lines2[i] = word2[i - lines.length + 1];
				}
				return lines2;
			}
			return lines;
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Maps each skill slot to its name from strings[9]. A slot holding -128 shows the fixed
	 * no-skill text instead, so -128 is never used as a line index.
	 */
	private String[] buildSkillLabels(byte[] vector) {
		try {
			final String[] lines = new String[vector.length];
			for (byte i = 0; i < lines.length; i += 1) {
				//显示对应的技能名
				if (vector[i] == -128) {
					lines[i] = "没有技能";
				} else {
					lines[i] = PetCanvas.getLine(this.canvas.strings[9], vector[i]);
				}
			}
			return lines;
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds five rows from info.getEffort(0..4). Values are hidden as "--" only when vector is
	 * null and the pet has not achieved info.getValue(3, 0); with a non-null vector they are
	 * always shown. Any exception gives null, for example a null pet when vector is null.
	 */
	private static String[] buildStatLabels(PetInfo info, Pet pet, Vector vector) {
		try {
			final boolean monoColor = vector == null && !pet.isAchieved(info.getValue(3, 0));
			final String[] lines = new String[5];
			final String[] labels = {"体力","攻击","防御","敏捷","特殊"};
			for (byte i = 0; i < lines.length; i += 1) {
				lines[i] = labels[i] + "\uff1a" + (monoColor? "--": "" + info.getEffort(i));
			}
			return lines;
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the label and the value of info.getValue(2, 2) as two separate rows, not one joined
	 * string.
	 */
	private static String[] buildEffortLabels(PetInfo info) {
		try {
			final String[] lines = new String[2];
			lines[0] = "\u52aa\u529b\u70b9\u6570\uff1a";
			lines[1] = "" + info.getValue(2, 2);
			return lines;
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Replaces every slot of the existing lists array with a new empty Vector, so lists must
	 * already be allocated. It then returns whatever updateClock returns.
	 */
	private boolean initLists() {
		try {
			for (byte i = 0; i < this.lists.length; i += 1) {
				this.lists[i] = new Vector();
			}
			return this.updateClock();
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	//按排序值插入精灵，保持列表有序
    private boolean insertSorted(PetSprite sprite) {
        // A sprite rejected by updateOnScreen against bounds is never inserted, and the caller gets
        // false.
        if (!sprite.updateOnScreen(this.bounds)) {
            return false;
        }
        //空白，直接插入
        if(items.size() == 0) {
        	items.addElement(sprite);
        } else {
	        // All scores are taken with tiles[0], so the ordering is only valid while the same
	        // layout stays loaded.
	        final int score = sprite.computeScore(tiles[0]);
	    	int start = 0;
	        int end = items.size() - 1;
	        int center = (start + end) / 2;
	        //不大于第一位，插入第一位
	    	if (score <= ((PetSprite) items.elementAt(start)).computeScore(tiles[0])) {
	    		items.insertElementAt(sprite, 0);
	    	} else {
	    		//不小于最后一位，插入最后一位
				if (score >= ((PetSprite) items.elementAt(end)).computeScore(tiles[0])) {
		    		items.insertElementAt(sprite, end + 1);
	    		} else {
	                //二分查找中间位插入
	                while (end - start > 1) {
	                	//相等时直接插在后面
	                	final int temp = ((PetSprite) items.elementAt(center)).computeScore(tiles[0]);
	        			if (score == temp) {
	        				start = center;
	        				break;
	    				}
	    				if (score > temp) {
	        				start = center;
	    				} else {
	        				end = center;
	        			}
	        			center = (start + end) / 2;
	                }
	                items.insertElementAt(sprite, start + 1);
	        	}
			}
		}
		return true;
    }

	public static boolean isSpecialType(final int type) {
		// True for types 0 and 1, any negative type, and types 18 and 26.
		if (type < 2 || type == 18 || type == 26) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isBonusType(int type) {
		// True for type 2 and for types 20 to 23; startBattle uses this to filter which avatars
		// are spawned.
		if (type == 2 || (type >= 20 && type <= 23)) {
			return true;
		} else {
			return false;
		}
	}

	protected final boolean isOngoing() {
		// Compares against the same value that startBattle stores into action.
		return this.accessState(0, 0, false) != 4;
	}

	public final boolean isLateSeason() {
		try {
			// True when clock[3] is 18 or more, or 6 or less; for example 20 and 3 give true and
			// 12 gives false. A missing clock gives false.
			return this.clock[3] >= 18 || this.clock[3] <= 6;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns true when (x, y) is blocked. Checks only run for stage below 18 or equal to 24;
	 * every other stage always allows the step. Any exception counts as blocked.
	 */
	private boolean canStepTo(final int x, final int y, final int hWidth, final int hHeight, final PetSprite who, final boolean checkNeighbours) {
		try {
			if (this.stage < 18 || this.stage == 24) {
				//与其他角色相交时视为阻挡
				if (this.hasOverlap(x, y, hWidth, hHeight, who)) {
					return true;
				}
				final short[] point = {0, 0};
				this.getTileScreenPos(x, y, point);
				final int type = (this.cells[y][x] >> this.tiles[1] & this.masks[0]) * 2;
				final int objectIndex = this.cells[y][x] >> this.tiles[2] & this.masks[1];
				final int collision = this.cells[y][x] >> this.tiles[4] & this.masks[3];
				// A cell is blocked when its doubled type field is not strictly between 0 and
				// edgeMasks.length, or when either index field is set, since those cells hold
				// avatars.
				if (type <= 0 || type >= this.edgeMasks.length || objectIndex > 0 || collision > 0) {
					return true;
				} else if (checkNeighbours) {
					//检查相邻格，地图外的格子跳过
					for (byte i = 0; i < this.neighbors.length; i += 1) {
						final int nextX = x + this.neighbors[i][0];
						final int nextY = y + this.neighbors[i][1];
						// The sprite overlap test runs even for neighbours outside the map; only
						// the tile test is skipped for them.
						if (this.hasOverlap(nextX, nextY, hWidth, hHeight, who)) {
							return true;
						}
						if (nextY >= 0 && nextY < this.cells.length && nextX >= 0 && nextX < this.cells[nextY].length) {
							final int nextType = (this.cells[nextY][nextX] >> this.tiles[1] & this.masks[0]) * 2;
							final int nextObject = this.cells[nextY][nextX] >> this.tiles[2] & this.masks[1];
							final int nextCollision = this.cells[nextY][nextX] >> this.tiles[4] & this.masks[3];
							if (nextType <= 0 || nextType >= this.edgeMasks.length || nextObject > 0 || nextCollision > 0) {
								return true;
							}
						}
					}
					return false;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (final Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	//是否按下了左右软键
	private boolean isSpecialDate() {
		final int code = this.canvas.pollKey();
		return code == -6 || code == -7;
	}

	/**
	 * Pads each field to 4, 2, 2, 2, 2, 2 digits, joins them and compares the results as longs, so
	 * earlier fields outrank later ones. Example: start {2007,3,9,8,5,0} becomes 20070309080500.
	 * Returns true only when end is strictly smaller than start.
	 */
	public static boolean isKeyLess(final short[] start, final short[] end) {
		//各段补零后的位数
		final byte[] sizes = {4, 2, 2, 2, 2, 2};
		String less = "";
		String larger = "";
		for (byte i = 0; i < end.length; i += 1) {
			String value = String.valueOf(end[i]);
			while (value.length() < sizes[i]) {
				value = "0" + value;
			}
			larger += value;
			value = String.valueOf(start[i]);
			while (value.length() < sizes[i]) {
				value = "0" + value;
			}
			less += value;
		}
		final long startKey = Long.parseLong(less);
		final long endKey = Long.parseLong(larger);
		if(endKey < startKey) {
			return true;
		}
		return false;
	}

	/**
	 * Builds a box of half size hWidth by hHeight around the tile's screen position. It tests that
	 * box against every pet except who, then against the player; each of those uses its own half
	 * size from bits 16 to 23 and 24 to 31 of packed.
	 */
	private boolean hasOverlap(int x, int y, int hWidth, int hHeight, PetSprite who) {
		try {
			final short[] point = {0, 0};
			this.getTileScreenPos(x, y, point);
			final short[] region = {(short) (point[0] - hWidth), (short) (point[1] - hHeight), (short) (point[0] + hWidth), (short) (point[1] + hHeight)};
			for(int i = 0; i < pets.size(); i++) {
				//自己不判断有没有相交
				if(pets.elementAt(i) != who) {
					final PetSprite instance = (PetSprite) pets.elementAt(i);
					// Reusing the parameters here is fine because region was already built from
					// the caller's half sizes.
					hWidth = instance.packed >> 16 & 0xff;
					hHeight = instance.packed >> 24 & 0xff;
					this.getTileScreenPos(instance.state[0], instance.state[1], point);
					if (PetCanvas.intersects(region, new short[] {(short) (point[0] - hWidth), (short) (point[1] - hHeight), (short) (point[0] + hWidth), (short) (point[1] + hHeight)})) {
						return true;
					}
				}
			}
            hWidth = this.player.packed >> 16 & 0xff;
            hHeight = this.player.packed >> 24 & 0xff;
            this.getTileScreenPos(this.player.state[0], this.player.state[1], point);
			if (PetCanvas.intersects(region, new short[] {(short) (point[0] - hWidth), (short) (point[1] - hHeight), (short) (point[0] + hWidth), (short) (point[1] + hHeight)})) {
				return true;
			}
			return false;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the truncated mean of getValue(3, 2) over the list; for example 4, 5 and 7 give 16 /
	 * 3 = 5. An empty or null list throws inside the try, so the method returns 5.
	 */
	private static byte averageStat(final Vector vector) {
		try {
			int count = 0;
			final int length = vector.size();
			for (byte i = 0; i < length; i += 1) {
				count += ((PetInfo) vector.elementAt(i)).getValue(3, 2);
			}
			return (byte) (count / length);
		} catch (final Exception e) {
			e.printStackTrace();
			return 5;
		}
	}

	/**
	 *返回两点间依次经过的路径点（Bresenham直线算法）
	 */
	private static Point[] buildLine(int startX, int startY, int x2, int y2) {
		boolean steep = false;
		short index = 0;
		// Equal endpoints give a one-point array; adjacent endpoints give an empty array, because
		// the last point is dropped.
		if (startX == x2 && startY == y2) {
			return new Point[] {new Point(startX, startY)};
		}
		Point[] anchor = new Point[5];

		int dx = Math.abs(x2 - startX);
		int dy = Math.abs(y2 - startY);

		//纵向变化更大时交换x、y轴，始终沿变化大的轴步进
		if (dx < dy) {
			steep = true;
			int temp;
			temp = startX;
			startX = startY;
			startY = temp;
			temp = x2;
			x2 = y2;
			y2 = temp;
			temp = dx;
			dx = dy;
			dy = temp;
		}

		final int stepX = (x2 - startX) > 0 ? 1 : -1;
		final int stepY = (y2 - startY) > 0 ? 1 : -1;
		int y1 = startY;
		//误差为负时的累加量
		final int dh2 = 2 * dy;
		//副轴前进一步时的累加量
		final int dw2 = 2 * (dy - dx);
		// Example from (0,0) to (3,1): dh2 is 2, dw2 is -4 and offset starts at -1. The steps
		// produce (0,0), (1,1) and (2,1), and dropping the last point returns (0,0) and (1,1).
		int offset = dh2 - dx;

		for (int x1 = startX; x1 != x2; x1 += stepX) {
			if (offset < 0) {
				offset += dh2;
			} else {
				y1 = y1 + stepY;
				offset += dw2;
			}
			final Point end = steep ? new Point(y1, x1) : new Point(x1, y1);

            // The array grows in steps of 5, so its length is always a multiple of 5 and at least
            // index.
            if (index >= anchor.length) {
                final Point[] newArray = new Point[anchor.length + 5];
                System.arraycopy(anchor, 0, newArray, 0, anchor.length);
                anchor = newArray;
            }
            anchor[index] = end;
			index = (short)(index + 1);
		}
		//结果去掉最后一个点
		final short count = (short) (index - 1);
        // count is always smaller than the array length, so this trim always runs and leaves no
        // null slots.
        if (count < anchor.length) {
            final Point[] newArray = new Point[count];
            System.arraycopy(anchor, 0, newArray, 0, count);
            anchor = newArray;
        }

		return anchor;
	}

	final boolean loadGame(boolean loadTutorial) {
		// When loadTutorial is set and the confirmation is declined, the method returns true
		// immediately without touching the record store.
		if (loadTutorial && !this.canvas.confirm(this.canvas.getString(6, -1))) {
			return true;
		}
		this.canvas.releaseLevel(this);
		boolean ok = false;
		try {
			this.dialogueEnded = true;
			// Opens the store, creating it if needed, and reads only the first record that has
			// data; the break below stops after that record, whether parsing succeeded or not.
			RecordStore store = RecordStore.openRecordStore(this.saveName, true);
			for (int i = 1; i < store.getNextRecordID(); i += 1) {
				if (store.getRecordSize(i) > 0) {
					final byte[] record = store.getRecord(i);
					if (record != null) {
						DataInputStream input = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
						try {
							// The read order below is the save format and must match the writer
							// field for field; reading out of order shifts every later value.
							this.attributes = (int[]) PetCanvas.readArray(input, 0, 1);
							for (i = 0; i < this.cache.length; i += 1) {
								final byte length = input.readByte();
								if (length == 0) {
									this.cache[i] = null;
								} else {
									this.cache[i] = new byte[length];
									input.read(this.cache[i]);
								}
							}
							this.timers = (int[]) PetCanvas.readArray(input, 0, 1);
							this.ready = input.readBoolean();
						    this.priceColumn = input.readByte();
						    this.clockValues = (short[]) PetCanvas.readArray(input, 0, 2);
							this.clock = (short[]) PetCanvas.readArray(input, 0, 2);
							this.shopStock = (byte[]) PetCanvas.readArray(input, 0, 3);
							this.choices = (byte[]) PetCanvas.readArray(input, 0, 3);
						    this.finished = input.readBoolean();
						    this.weather = input.readByte();//难度
							this.flags = (boolean[]) PetCanvas.readArray(input, 0, 4);
							this.doneFlags = (boolean[]) PetCanvas.readArray(input, 0, 4);
							this.buttons = (String[]) PetCanvas.readArray(input, 0, 0);

							this.visible = input.readBoolean();
							this.action = input.readInt();
							this.introChosen = input.readBoolean();

				            // The player is created before load2, because load2 fills in an
				            // existing Pet.
				            if (this.player == null) {
				                this.player = new Pet(this);
				            }
							this.player.load2(input);
							// A save without shopStock or choices gets new ones, built from the
							// player that was just loaded.
							if (this.shopStock == null) {
								this.selectChoices(this.player);
							}
							if (this.choices == null) {
								this.pickThree();
							}

							// Both lists are cleared before the saved pets are added, so a load
							// never keeps sprites from the running level.
							this.queue.removeAllElements();
							this.pets.removeAllElements();
							i = input.readByte();
							for (int j = 0; j < i; j++) {
								final Pet instance = new Pet(this);
				                instance.load2(input);
								this.pets.addElement(instance);
							}
							
							// The level stored through accessState slot 2 is reopened. ok turns
							// true only when this succeeds, and any earlier parse exception is
							// swallowed, leaving ok false with the fields partly overwritten.
							if (this.startBattle(this.accessState(2, 0, false), -1, -1, 0, false, true)) {
								this.rebuildVisible();
								this.accessState(0, 3, true);
			                	this.previousMode = (byte) this.action;
			                	ok = true;
			                	this.returnToTitle = false;
							}
						} catch (final Exception e) {
						}
						input.close();
						break;
					}
				}
			}
			store.closeRecordStore();
			return ok;
		} catch (final Exception e) {
			e.printStackTrace();
			return ok;
		}
	}

	/**
	 * Releases the previous level's sprites and the frames of all pets stored by neighbours, player and child before
	 * loading, so that frames from two levels are never held at once. If loadLevel fails, it shows
	 * an error, sets returnToTitle and returns false with stage unchanged.
	 */
	public final boolean startBattle(int level, final int x, final int y, final int facing, final boolean passTime, final boolean placePlayer) {
		this.queue.removeAllElements();
		this.mapbuffer = null;
		this.selectedItem = null;
		this.canvas.releaseSprites(this.canvas.mainSprites);
		//切换音效
	    if ((this.stage >= 11 || level >= 11) && (this.stage < 11 || this.stage >= 17 || level < 11 || level >= 17)) {
	    	this.canvas.stopMusic();
	    }
		this.canvas.showProgress = true;
		if (this.weather == 3 && level == 0) {
	    	level = 1;
		}
		for (int j = 0; j < this.pets.size(); j++) {
			final Pet elem = (Pet) this.pets.elementAt(j);
			for (byte i = 0; i < elem.carriedPets.size(); i += 1) {
				final PetInfo stored = (PetInfo) elem.carriedPets.elementAt(i);
				this.canvas.releaseSprites(stored.frames);
			}
			for (byte i = 0; i < elem.boardedPets.size(); i += 1) {
				final PetInfo stored = (PetInfo) elem.boardedPets.elementAt(i);
				this.canvas.releaseSprites(stored.frames);
			}
		}
		if (this.player != null) {
			for (byte i = 0; i < player.carriedPets.size(); i += 1) {
				final PetInfo stored = (PetInfo) player.carriedPets.elementAt(i);
				this.canvas.releaseSprites(stored.frames);
			}
			for (byte i = 0; i < player.boardedPets.size(); i += 1) {
				final PetInfo stored = (PetInfo) player.boardedPets.elementAt(i);
				this.canvas.releaseSprites(stored.frames);
			}
			if (this.player.child != null) {
				for (byte i = 0; i < player.child.carriedPets.size(); i += 1) {
					final PetInfo stored = (PetInfo) player.child.carriedPets.elementAt(i);
					this.canvas.releaseSprites(stored.frames);
				}
				for (byte i = 0; i < player.child.boardedPets.size(); i += 1) {
					final PetInfo stored = (PetInfo) player.child.boardedPets.elementAt(i);
					this.canvas.releaseSprites(stored.frames);
				}
			}
		}
		this.setState(0);
		//载入地图层
		if (!this.canvas.loadLevel(level, this, true)) {
			this.setWrappedText(PetCanvas.formatString(this.canvas.strings[9], new String[] {"" + level}), null, null, -1, false);
	        this.returnToTitle = true;
			this.canvas.showProgress = false;
			return false;
		}
		this.adjustView(x, y, true, true);
		// stage changes only after loadLevel succeeds, and canStepTo reads it afterwards; scene
		// (the walk, the day change, Pet) and mode (PetSprite) are the same value.
		this.mode = this.scene = this.stage = (byte) level;
		if (this.stage == 25) {
	        this.selectionAnim[0] = this.animIds[0][0];
	        this.selectionAnim[1] = 0;
	        this.barFlags[0] = 0;
	        this.barFlags[1] = 0;
	        this.barSizes[0] = (short) (this.bounds[2] - this.bounds[0]);
	        this.barSizes[1] = 88;
	        this.barPositions[0] = this.bounds[0];
	        this.barPositions[1] = (short) ((this.bounds[3] - this.bounds[1] - this.barSizes[1]) / 3);
	        for (byte i = 0; i < this.bgColor.length; i += 1) {
	        	this.bgColor[i] = 0;
	        }
		}
		this.dialogueEnded = true;
		this.background = null;
		switch (this.tiles[0]) {
		case 2:
			// Scales tiles[10] by 24 over the layout's divisor; for example 44 with layout 2 gives
			// 24.
			this.buffer[1] = this.buffer[0] = (byte) (this.tiles[10] * 24 / 44);
			break;
		case 3:
			this.buffer[1] = this.buffer[0] = (byte) (this.tiles[10] * 24 / 42);
			break;
		case 4:
			this.buffer[1] = this.buffer[0] = (byte) (this.tiles[10] * 24 / 33);
			break;
		case 5:
			this.buffer[1] = this.buffer[0] = this.tiles[10];
			break;
		default:
			this.buffer[0] = this.tiles[10];
			this.buffer[1] = this.tiles[11];
			break;
		}

		// Records the level in state slot 2, which is the value loadGame reads back to reopen it.
		this.accessState(2, level, true);
		this.attributes[2] = 0;
		if (this.animIds[1].length > 0) {
			final int index = this.animIds[1][0];
            // A negative x keeps the player's position and only swaps its frames and packed
            // data.
            if (x >= 0) {
            	if (placePlayer) {
                	this.player.reset(x, y, this.canvas.animations[index], this.canvas.animIds[index], 0);
            	} else {
                	this.player.setFrames(this.canvas.animations[index], this.canvas.animIds[index],0);
            	}
            	this.player.setDirection(facing, 0);
            } else {
            	this.player.frames = this.canvas.animations[index];
    			this.player.packed = this.canvas.animIds[index];
            }
		}

		this.setLabel(0, this.caption, -1, -1, 3, 6);
		if (passTime) {
            this.setCursorPos(4, this.nextRandom(2) == 0 ? 20 : 30);
		}
		
		// These levels return early: no avatars are spawned and cache is untouched. Levels 11 to
		// 16 set sub-state 10, level 3 sets 9, and level 17 picks a random backdrop and sets 8.
		if (level == 25 || level == 26 || level == 3 || (level >= 11 && level <= 17)) {
			if (level >= 11 && level < 17) {
				this.accessState(0, 10, true);
			} else if (level == 3) {
				this.accessState(0, 9, true);
			} else if (level == 17) {
				this.backdropIndex = (byte) this.nextRandom(5);
				this.accessState(0, 8, true);
			}
			this.canvas.showProgress = false;
			return true;
		} else {
			// On the first visit the level gets a cache array of grid.length + 1 entries, all set
			// to 1, and sub-state 2; later visits use sub-state 1.
			if (this.cache[level] == null) {
				this.cache[level] = new byte[this.scripts.length + 1];
				for (int i = 0; i < this.cache[level].length; i += 1) {
					this.cache[level][i] = 1;
				}
				this.accessState(0, 2, true);
			} else {
				this.accessState(0, 1, true);
			}
			this.action = this.accessState(0, 0, false);
			for (int tileY = 0; tileY < this.cells.length; tileY += 1) {
				for (int tileX = 0; tileX < this.cells[tileY].length; tileX += 1) {
					final int objectIndex = this.cells[tileY][tileX] >> this.tiles[2] & this.masks[1];
					final int collision = this.cells[tileY][tileX] >> this.tiles[4] & this.masks[3];
					if (objectIndex > 0 || collision > 0) {
						final PetSprite instance = new PetAvatar(this);
						int index = 0;
						int[][] frames = null;
						if (objectIndex > 0) {
							final byte animIndex = this.animIds[0][objectIndex - 1];
				            index = this.canvas.animIds[animIndex];
				            frames = this.canvas.animations[animIndex];
						}
				        // In bonus levels, avatars whose animation type, in bits 4 to 9, equals 2
				        // are skipped while the player holds no item 42.
				        if (isBonusType(level) && (index >> 4 & 0x3f) == 2 && this.player.getItemCount(42) <= 0) {
				            continue;
				        }
				        instance.reset(tileX, tileY, frames, index, collision);
				        instance.setDirection(0, 0);
				        this.queue.addElement(instance);
					}
				}
			}
			this.showIntroText();

			// The child's position is set to -1 first, so placeUnit picks a fresh spot on the new
			// map with a random direction.
			if (this.player.child != null) {
				this.player.child.state[0] = -1;
				this.player.child.state[1] = -1;
				this.player.child.pos[0] = -1;
				this.player.child.pos[1] = -1;
				this.placeUnit(this.player.child, true, -1, -1, this.nextRandom(directions.length), this.nextRandom(2), false, true);
			}
			this.drawSprite(0, true);
			this.canvas.showProgress = false;
			return true;
		}
	}

	/**
	 * min is applied first and max second, so when min is greater than max the result is max.
	 */
	static int clamp(final int value, final int min, final int max) {
		int result = value;
		if (result < min) {
			 result = min;
		}
		if (result > max) {
			result = max;
		}
		return result;
	}

	/**
	 * Brings month into 1 to 12 by carrying whole years, which changes month and year as a side
	 * effect. Leap years follow the Gregorian rule; for example month 14 of year 3 becomes month 2
	 * of year 4, which has 29 days.
	 */
	private byte daysInMonth() {
		while (this.month < 1 || this.month > 12) {
			if (this.month < 1) {
				this.month += 12;
				this.year -= 1;
			} else if (this.month > 12) {
				this.month -= 12;
				this.year += 1;
			}
		}
		final boolean leapYear = this.year % 4 == 0 && this.year % 100 != 0 || this.year % 400 == 0;
		switch (this.month) {
		case 1 :
		case 3 :
		case 5 :
		case 7 :
		case 8 :
		case 10 :
		case 12 :
			return 31;
		case 4 :
		case 6 :
		case 9 :
		case 11 :
			return 30;
		case 2 :
			return (byte) (leapYear ? 29 : 28);
		default :
			return -13;
		}
	}

	private void advanceTimer(final int step) {
		// depth is step / 10, kept between 1 and 1000; for example step 35 gives 3, so every third
		// call advances animTimer[0]. Any step below 20 gives depth 1.
		final int depth = clamp(step / 10, 1, 1000);
        this.animTimer[1] = this.animTimer[1] + 1;
		if (this.animTimer[1] % depth == 0) {
            this.animTimer[1] = 0;
            this.animTimer[0] = this.animTimer[0] + 1;
		}
		for (byte i = 0; i < this.animTimer.length; i += 1) {
			// Resets counters that have wrapped negative back to 0.
			if(this.animTimer[i] < 0) {
				this.animTimer[i] = 0;
			}
		}
	}

    /**
     * Linear search of GameData.symbols for ch, returning the first matching index or -1; the
     * found test in the loop condition stops the scan at the first hit.
     */
    private static int charIndex(final char ch) 
    {
        int found = -1;
        
        for(int i = 0, len = GameData.symbols.length; 
                found == -1 && i < len; ++i)
        {
            if(ch == GameData.symbols[i])
            {
                found = i;
            }
        }
        
        return found;
    }

    /**
     * Returns the hit points the defender loses, -1 when the move does nothing, or -13 when the
     * arithmetic fails. Checks run in order: defender already at zero, accuracy roll, attacker
     * status 4, then power, stats, level, a random spread and the type weight.
     */
    private int calcDamage(final PetInfo attacker, final PetInfo defender, 
            final int eventIndex) 
    {
        int damage = 0;
        
        // A defender whose value (2, 0) is zero or less cannot be hit; the caller gets -1 rather
        // than 0.
        if(defender.getValue(2, 0) <= 0) 
        {
            return -1;
        }
        
        // Event field 2 is the hit chance in percent; a roll above it misses and records counter 4
        // as 3 on the defender.
        if(nextRandom(100) > GameData.getEvent(eventIndex, 2)) 
        {
            defender.setCounter(4, 3, false);
            return -1;
        }
        
        // While the attacker has status 4, a further quarter of attempts fail outright.
        if(attacker.getStatus(4) && nextRandom(100) < 25) 
        {
            return -1;
        }
        
        short power = (short)GameData.getEvent(eventIndex, 1);
        
        // Power -1 means the power is taken from the attacker: a third of its value (2, 1), so 90
        // gives 30.
        if(power == -1)
        {
            power = (short)(attacker.getValue(2, 1) / 3);
        }
        else if(power > 0 && GameData.getEvent(eventIndex, 4) == 3) 
        {
            power = (short)(power * 2 / 3);
        }
        int originalPower = GameState.calcStatValue(attacker, 1);
        
        final byte level = (byte)attacker.getValue(3, 2);
        
        final int originalDefense = GameState.calcStatValue(defender, 2);
        
        final byte eventType = GameData.getEvent(eventIndex, 0);
        
        final byte eventWeight = GameData.getStat(
                defender.getValue(3, 0), 0);
        
        try
        { 
            // Zero power skips the formula. Example: power 40, attack 50, level 10, defense 40
            // gives 10*2/5+2 = 6, 40*50*6 = 12000, /40 = 300, /50 = 6, +2 = 8, then times a roll
            // of 85..100, e.g. 100 gives 800.
            damage = power == 0 ? 0 : (power * originalPower * (
                    level * 2 / 5 
                    + 2) / originalDefense / 50 + 2) * randomInRange(85, 100);
            
            // The weight of the event type against the defender's species column 0 scales the
            // damage; negative weights divide and the rest multiply, and both paths record counter
            // 4 on the defender.
            final byte effect = GameData.getWeight(eventType, eventWeight);
            
            if(effect < 0) 
            {
                defender.setCounter(4, 4, false);
                // A weight of -2 halves the damage and sets counter 4 to 4.
                damage = damage / Math.abs(effect);
            }
            else 
            {
                // Weight 0 zeroes the damage with counter 1; weight 2 doubles it with counter 3.
                defender.setCounter(4, effect + 1, false);
                damage = damage * effect;
            }
            
            // The 85..100 roll works as a percentage, so dividing by 100 restores the scale: 800
            // with weight 1 becomes 8.
            damage = damage / 100;
            // The loss never exceeds the defender's remaining value (2, 0).
            damage = Math.min(damage, defender.getValue(2, 0));
        }
        catch (final Exception e) 
        {
            e.printStackTrace();
            return -13;
        }
        
        return damage;
    }

    /**
     * Level (value (3, 2) narrowed to a byte) times the sum of species stat columns 1 and 3; level
     * 10 with 40 and 30 gives 700. Returns -13 if a lookup throws.
     */
    private static int calcStat(final PetInfo pet) 
    {
        int stat = 0;
        
        try 
        {
            stat = (byte)pet.getValue(3, 2) 
            * (GameData.getStat(
                    pet.getValue(3, 0), 1) 
                    + GameData.getStat(
                            pet.getValue(3, 0), 3));
        }
        catch (final Exception e) 
        {
            e.printStackTrace();
            return -13;
        }
        
        return stat;
    }

    /**
     * Folds several raw key codes onto the small codes 1 to 6, pairing negative codes with the
     * keypad digit codes 50, 52, 53, 54 and 56 (Canvas KEY_NUM2, KEY_NUM4, KEY_NUM5, KEY_NUM6,
     * KEY_NUM8); codes not listed come back unchanged.
     */
    private static int normalizeKey(int key) 
    {
        switch (key) 
        {
            // -7 has no digit partner and alone maps to 6.
            case -7: 
            {
                key = 6;
                break;
            }
            
            case -6:
            // Three codes, -6, -5 and digit 5, all become 5.
            case -5:
            case 53: 
            {
                key = 5;
                break;
            }
            
            case -4:
            case 54: 
            {
                key = 4;
                break;
            }
            
            case -3:
            case 52: 
            {
                key = 3;
                break;
            }
            
            case -2:
            case 56: 
            {
                key = 2;
                break;
            }
            
            case -1:
            case 50: 
            {
                key = 1;
                break;
            }
        }
        
        return key;
    }

    /**
     * Computes stat index 0 to 4 of a pet from its species base (stat column index + 1), its level
     * (value (3, 2)) and its effort for that stat; other indices, or any exception, give -13.
     */
    public static int calcStatValue
    (final PetInfo pet, final int index) 
    {
        int value = 0;
        
        try 
        {
            final int statValue = GameData.getStat(pet.getValue(3, 0), 
                    index + 1);
            
            final int level = (byte)pet.getValue(3, 2);
            
            final short effort = pet.getEffort(index);
            
            switch (index) 
            {
                case 0: 
                {
                    // Index 0 adds 10 plus the level: base 45, effort 0, level 10 gives 90*10/100
                    // = 9, then 9 + 10 + 10 = 29.
                    value = (statValue * 2 + effort) * level / 100 + 10 
                    + level;
                    break;
                }
                
                case 1:
                case 2:
                case 3:
                case 4: 
                {
                    // Indices 1 to 4 add 5 and scale by a size factor in tenths chosen by value
                    // (3, 1): base 50, effort 0, level 10 gives 10 + 5 = 15, and factor 11 gives
                    // 15*11/10 = 16.
                    value = ((statValue * 2 + effort) * level / 100+ 5) 
                    * GameData.getSize(pet.getValue(3, 1), index - 1) / 10;
                    break;
                }
                
                default: 
                {
                    return -13;
                }
            }
        }
        catch (final Exception e) 
        {
            e.printStackTrace();
            return -13;
        }
        
        return value;
    }

    /**
     * Experience threshold for the pet's current level; level 99 and above gives -13, which
     * countLevelUps uses as the stop signal.
     */
    private int getExpNeeded(final PetInfo pet) 
    {
        int needed = 0;
        
        try 
        {
            final byte level = (byte)pet.getValue(3, 2);
            
            if(level >= 99) 
            {
                return -13;
            }
            
            needed = expForLevel(level);
        }
        catch (final Exception e) 
        {
            e.printStackTrace();
            return -13;
        }
        
        return needed;
    }

    /**
     * Total experience needed to leave the given level, valid for 1 to 98 only; other levels give
     * -13.
     */
    private static int expForLevel(final int level) 
    {
        int exp = 0;
        
        try
        {
            if(level <= 0 || level >= 99) 
            {
                return -13;
            }
            
            // Level 1 gives 20 + 2*110*5/10 - 120 = 10; level 2 gives 30 + 330 - 120 = 240; level
            // 3 gives 40 + 660 - 120 = 580.
            exp = 10 * (level + 1)       
            + (level + 1) * (level * 110) * 5 
            / 10 - 120;
        }
        catch (final Exception e) 
        {
            e.printStackTrace();
            return -13;
        }
        
        return exp;
    }

    /**
     * Raises the pet's level once for each threshold its current experience (value (1, 0)) meets
     * and returns how many times, or -13 when no level is gained, the pet is at level 99, or a
     * call throws.
     */
    private byte countLevelUps(final PetInfo pet) 
    {
        int ups = 0;
        
        try 
        {
            final int needed = getExpNeeded(pet);
            
            if(needed < 0) 
            {
                return -13;
            }
            
            final int current = pet.getValue(1, 0);
            
            // Too little experience for even one level also reports -13, so callers cannot tell it
            // apart from an error.
            if(current < needed) 
            {
                return -13;
            }
            
            int exp = needed;
            
            // Experience is never deducted: it is compared with each level's cumulative threshold.
            // With 300 at level 1, 10 and 240 are met (two ups) and 580 is not; the loop also ends
            // once getExpNeeded returns -13 at level 99.
            while(exp > 0 && current >= exp) 
            {
                ++ups;
                pet.changeValue(3, 2, 1, true, 0, 99);
                exp = getExpNeeded(pet);
            }
        }
        catch (final Exception e) 
        {
            e.printStackTrace();
            return -13;
        }
        
        return (byte)ups;
    }

    /**
     * Returns the object to a fresh game: clears caches, timers and attributes, rebuilds lists,
     * flags, texts and clock, creates a new player, then randomises its setup. Always returns
     * true.
     */
    final boolean reset() 
    {
        this.initialized = true;
        
        this.frozen = false;
        
        this.blocked = false;
        
        this.ready = true;
        
        this.paused = false;
        
        for(int i = 0; i < this.cache.length; ++i) 
        {
            this.cache[i] = null;
        }
        
        for(int i = 0; i < this.timers.length; ++i) 
        {
            this.timers[i] = 0;
        }
        
        for(int i = 0; i < this.attributes.length; ++i) 
        {
            this.attributes[i] = 0;
        }
        
        // New vectors rather than cleared ones, so references taken before reset keep the old
        // contents.
        for(byte i = 0; i < this.lists.length; ++i) 
        {
            this.lists[i] = new Vector();
        }
        
        this.doneFlags = new boolean[PetCanvas.splitLines(
                this.canvas.strings[15]).length];
        
        for(byte i = 0; i < this.doneFlags.length; ++i) 
        {
            // Only the first entry starts set; the array length follows the line count of
            // canvas.strings[15].
            this.doneFlags[i] = (i == 0);
        }
        
        this.flags = new boolean[9];
        
        for(byte i = 0; i < this.flags.length; ++i) 
        {
            this.flags[i] = (i == 0);
        }
        
        this.buttons = new String[3];
        
        for(byte i = 0; i < this.buttons.length; ++i) 
        {
            // Empty strings rather than null, so the input texts can be measured or appended to
            // without null checks.
            this.buttons[i] = "";
        }
        
        this.clock = new short[5];
        
        // Days are drawn from 1 to 28 so that every month gives a valid date for dayOfWeek.
        this.clock[0] = (short)randomInRange(2006, 2008);
        
        this.clock[1] = (short)randomInRange(1, 12);
        
        this.clock[2] = (short)randomInRange(1, 28);
        
        this.clock[3] = (short)randomInRange(8, 16);
        
        this.clock[4] = (short)randomInRange(0, 59);
        
        this.alerted = false;
        
        // Owned pets are emptied in place, unlike lists, which get new vectors.
        this.pets.removeAllElements();
        
        this.introChosen = false;
        
        // A new game opens with the intro pages of stage 18.
        this.boxVisible = true;
        
        // The date stamps a new Pet takes (Pet.reset) are counted from the phone's date, read here.
        this.updateClock();
        
        // The player is built first because randomizeType and selectChoices run against it.
        this.player = new Pet(this);
        
        this.randomizeType(false, 0, 0);
        
        this.dirty = false;
        
        this.priceColumn = (byte)randomInRange(1, 2);
        
        this.selectChoices(this.player);
        
        this.pickThree();
        
        this.descriptions = null;
        
        this.dialogueLines = null;
        
        // accessState and drawSprite run last so they see the rebuilt state.
        this.accessState(0, 4, true);
        
        drawSprite(0, false);
        
        return true;
    }

    /**
     * Positions unit and appends it to queue. Negative x or y asks for a random free spot, keepPos
     * uses x and y as given, and otherwise the unit keeps its current coordinates and only its
     * animation is reset. Exceptions are printed and the unit may be left unqueued.
     */
    private void placeUnit(final Pet unit, final boolean randomPlace, 
            int x, int y, final int w, final int h, boolean duplicate, 
            final boolean keepPos) 
    {
        try
        {
            final byte typeId = unit.stage;
            
            // The unit's typeId picks its animation through animIds[1], which must hold an entry
            // for every type.
            final byte animId = this.animIds[1][typeId];
            
            final int frameInfo = this.canvas.animIds[animId];
            
            final int[][] frames = this.canvas.animations[animId];
            
            // frameInfo packs the footprint: bits 16 to 23 are the x span and bits 24 to 31 the y
            // span.
            final int spanX = frameInfo >> 16 & 255;
            
            final int spanY = frameInfo >> 24 & 255;
            
            if(x < 0 || y < 0) 
            {
                byte range = 0;
                
                // Units with offspring are placed at most 2 steps from the player, others at most
                // 4.
                if(unit.hasOffspring) 
                {
                    range = 2;
                }
                else 
                {
                    range = 4;
                }
                
                int dir = 0;
                
                // random spot: near the player, or anywhere on the map
                if(randomPlace) 
                {
                    dir = nextRandom(GameState.directions.length);
                    
                    // Redraws until dir is 1 or 3, the two horizontal entries of directions, so a
                    // nearby unit always lands beside the player on the same row.
                    while(dir % (GameState.directions.length / 2) != 1) 
                    {
                        dir = nextRandom(GameState.directions.length);
                    }
                    
                    x = this.player.state[0] + GameState.directions[dir][0] 
                    * randomInRange(1, range);
                    
                    y = this.player.state[1] + GameState.directions[dir][1] 
                    * randomInRange(1, range);
                }
                else 
                {
                    // Whole-map placement keeps one cell off each edge: x in 1..mapView[10]-1, y
                    // in 1..mapView[11]-1.
                    x =  randomInRange(1, this.mapView[10] - 1);
                    y =  randomInRange(1, this.mapView[11] - 1);
                }
                
                // The spot is redrawn for as long as canStepTo reports true for it, with the same
                // rule that produced the first try; there is no limit on the number of draws.
                while(this.canStepTo(x, y, spanX, spanY, unit, !randomPlace)) 
                {
                    if(randomPlace) 
                    {
                        dir = nextRandom(GameState.directions.length);
                        
                        while(dir % (GameState.directions.length / 2) != 1) 
                        {
                            dir = nextRandom(GameState.directions.length);
                        }
                        
                        x = this.player.state[0] 
                        + GameState.directions[dir][0] 
                        * randomInRange(1, range);
                        
                        y = this.player.state[1] 
                        + GameState.directions[dir][1] 
                        * randomInRange(1, range);
                    }
                    else 
                    {
                        x =  randomInRange(1, this.mapView[10] - 1);
                        y =  randomInRange(1, this.mapView[11] - 1);
                    }
                }
                
                // w and h are applied only after the final position is fixed.
                unit.reset(x, y, frames, frameInfo, 1);
                
                unit.setDirection(w, h);
            }
            else if(keepPos) 
            {
                unit.reset(x, y, frames, frameInfo, 1);
                unit.setDirection(w, h);
            }
            else 
            {
                unit.setFrames(frames, frameInfo, 1);
                // Without a new position the frame comes from the unit's own coords[9] and
                // coords[10], not from w and h.
                unit.setDirection(unit.state[9], unit.state[10]);
            }
            
            // Duplicates are checked only up to stage 10 and only when the caller has not already
            // flagged one; units are compared by text 0.
            if(!duplicate && this.stage <= 10)
            {
                for(short i = 0; i < this.queue.size(); ++i) 
                {
                    // Per-element failures, such as a non-Pet element or a null text, are skipped
                    // so one bad entry does not stop the scan.
                    try 
                    {
                        final Pet unit2 = (Pet)this.queue.elementAt(i);
                        
                        if(unit2.getText(0).equals(unit.getText(0))) 
                        {
                            duplicate = true;
                            break;
                        }
                    }
                    catch (final Exception ex) 
                    {
                        
                    }
                }
            }
            
            // A duplicate is appended and then removed again; removeElement drops the first
            // occurrence of this same object.
            this.queue.addElement(unit);
            
            if(duplicate)
            {
                this.queue.removeElement(unit);
            }
        }
        catch (final Exception e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws each active speech bubble and advances its movement by one frame; drawing happens
     * before the move, so the new position shows on the next call.
     */
    private void drawBubbles(final Graphics graphics) 
    {
        for(byte i = 0; i < this.bubbleTexts.length; ++i) 
        {
            if(this.bubbleTexts[i] == null || this.bubbleTexts[i].length() <= 0) 
            {
                continue;
            }
            
            // The panel is centred on lastPos, two pixels wider on each side than the text area
            // and bubbleSizes[i][1] high.
            this.canvas.drawPanel(
                    graphics, this.lastPos[i][0] 
                    - this.bubbleSizes[i][0] / 2 - 2, 
                    this.lastPos[i][1] - this.bubbleSizes[i][1] / 2, 
                    this.bubbleSizes[i][0] + 4, 
                    this.bubbleSizes[i][1], 4934493, 0);
            
            graphics.setColor(16777215);
            
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the white text is centred on
            // lastPos x from the panel's top edge.
            graphics.drawString(this.bubbleTexts[i], this.lastPos[i][0], 
                    this.lastPos[i][1] - this.bubbleSizes[i][1] / 2, 
                    17);
            
            boolean done = false;
            
            // Phase 0 waits, phase 1 moves towards anchorPos and ends the bubble, phase -1 moves
            // towards labelPos and then hands over to phase 0.
            switch (this.animStates[i][3]) 
            {
                case 0: 
                {
                    // When the countdown drops below zero the step count is reset and movement
                    // starts on the next frame.
                    this.animStates[i][1] -= 1;
                    
                    if(this.animStates[i][1] < 0) 
                    {
                        this.animStates[i][4] = 0;
                        ++this.animStates[i][3];
                    }
                    
                    break;
                }
                
                case 1: 
                {
                    // Each step covers a fraction of the anchorPos minus labelPos distance times
                    // the direction factor: with distance 40 and factor 1, mode 1 moves 20 twice
                    // and mode 3 moves 10 four times.
                    switch (this.animStates[i][0]) 
                    {
                        case 1: 
                        {
                            ++this.animStates[i][4];
                            this.lastPos[i][0] += this.eightDirections[
                                                this.animStates[i][2]][0] 
                            * (this.anchorPos[i][0] - this.labelPos[i][0]) / 2;
                            
                            this.lastPos[i][1] += this.eightDirections[
                                                this.animStates[i][2]][1] 
                            * (this.anchorPos[i][1] - this.labelPos[i][1]) / 2;
                            
                            break;
                        }
                        
                        case 3: 
                        {
                            ++this.animStates[i][4];
                            this.lastPos[i][0]  += this.eightDirections[
                                                this.animStates[i][2]][0] 
                            * (this.anchorPos[i][0] - this.labelPos[i][0]) / 4;
                            
                            this.lastPos[i][1] += this.eightDirections[
                                                this.animStates[i][2]][1] 
                            * (this.anchorPos[i][1] - this.labelPos[i][1]) / 4;
                            
                            break;
                        }
                        
                        case 0: 
                        {
                            // Mode 0 jumps straight to the target, which also satisfies the finish
                            // test below.
                            this.lastPos[i][0] = this.anchorPos[i][0];
                            this.lastPos[i][1] = this.anchorPos[i][1];
                            break;
                        }
                    }
                    
                    // Finishes once the step count exceeds the mode (2 steps for mode 1, 4 for
                    // mode 3) or the target is reached exactly, whichever comes first.
                    if(this.animStates[i][4] > this.animStates[i][0] 
                       || 
                       (
                               this.lastPos[i][0] == this.anchorPos[i][0] 
                               && this.lastPos[i][1] == this.anchorPos[i][1]
                       )
                    )
                    {
                        done = true;
                    }
                    
                    break;
                }
                
                case -1: 
                {
                    switch (this.animStates[i][0]) 
                    {
                        case 1: 
                        {
                            ++this.animStates[i][4];
                            // The same stepping as phase 1 but with the difference reversed,
                            // towards labelPos.
                            this.lastPos[i][0] += this.eightDirections[
                                                this.animStates[i][2]][0] 
                            * (this.labelPos[i][0] - this.anchorPos[i][0]) / 2;
                            
                            this.lastPos[i][1] += this.eightDirections[
                                                this.animStates[i][2]][1] 
                            * (this.labelPos[i][1] - this.anchorPos[i][1]) / 2;
                            
                            break;
                        }
                        
                        case 0: 
                        {
                            this.lastPos[i][0] = this.labelPos[i][0];
                            this.lastPos[i][1] = this.labelPos[i][1];
                            break;
                        }
                        
                        case 3: 
                        {
                            ++this.animStates[i][4];
                            this.lastPos[i][0] += this.eightDirections[
                                                this.animStates[i][2]][0] 
                            * (this.labelPos[i][0] - this.anchorPos[i][0]) / 4;
                            
                            this.lastPos[i][1] += this.eightDirections[
                                                this.animStates[i][2]][1] 
                            * (this.labelPos[i][1] - this.anchorPos[i][1]) / 4;
                            
                            break;
                        }
                    }
                    
                    if(this.animStates[i][4] > this.animStates[i][0] 
                       || 
                       (
                               this.lastPos[i][0] == this.labelPos[i][0] 
                               && this.lastPos[i][1] == this.labelPos[i][1]
                       )
                    )
                    {
                        // Reaching labelPos moves the bubble to phase 0 rather than ending it;
                        // with the countdown already below zero it restarts phase 1 on the next
                        // frame.
                        ++this.animStates[i][3];
                    }
                    
                    break;
                }
            }
            
            if(done) 
            {
                this.bubbleTexts[i] = null;
                
                // Only slot 1 starts an effect when it finishes, with a random value bounded by
                // dayOfWeek of the clock.
                if(i == 1) 
                {
                    setLabel(2, this.nextRandom(dayOfWeek(
                            this.clock[0], this.clock[1], this.clock[2])), 
                            1, 
                            -1, 
                            3, 
                            6);
                }
            }
        }
    }

    /**
     * Draws the three-item menu when state[0] is positive: black connecting bars first, then a
     * panel and label per item, the selected one highlighted.
     */
    private void drawMenu(final Graphics graphics) 
    {
        if(this.state[0] <= 0) 
        {
            return;
        }
        
        graphics.setClip(0, 0, 
                PetCanvas.screenWidth, 
                PetCanvas.screenHeight);
        
        graphics.setColor(0);
        
        // Vertical bars from items 0 and 1 down to the junction, one from the junction down to
        // item 2, and a horizontal bar between items 0 and 1 at the junction height; all are 4
        // pixels thick and centred on their line.
        graphics.fillRect(this.gridPoints[0][0] - 2, 
                this.gridPoints[0][1], 
                4, 
                this.menuJunction[1] - this.gridPoints[0][1]);
        
        graphics.fillRect(this.gridPoints[1][0] - 2, 
                this.gridPoints[1][1], 
                4, 
                this.menuJunction[1] - this.gridPoints[1][1]);
        
        graphics.fillRect(this.menuJunction[0] - 2, 
                this.menuJunction[1], 
                4, 
                this.gridPoints[2][1] - this.menuJunction[1]);
        
        graphics.fillRect(this.gridPoints[0][0] - 2, 
                this.menuJunction[1] - 2, 
                this.gridPoints[1][0] - this.gridPoints[0][0] + 4, 
                4);
        
        // Ticks the shared timer with limit 50 once per drawn frame.
        this.advanceTimer(50);
        
        for(byte i = 0; i < this.menuItems.length; ++i) 
        {
            // Each panel is 4 pixels wider than its text and centred on the item's x; menuItems
            // must not be longer than gridPoints.
            final int width = this.canvas.font.stringWidth(
                    this.menuItems[i]) + 4;
            
            final byte lineH = this.canvas.lineHeight;
            
            final int x = this.gridPoints[i][0] - width / 2;
            
            final int y = this.gridPoints[i][1] - 1;
            
            // The selected item gets a different fill, border 4, and swapped text and shadow
            // colours: black on white instead of white on black.
            this.canvas.drawPanel(graphics, x, y, width, lineH, 
                    this.selection[0] == i ? 10992895 : 4934493, 
                            this.selection[0] == i ? 4 : 0);
            
            PetCanvas.drawShadowText(this.menuItems[i], 
                    this.gridPoints[i][0], 
                    this.gridPoints[i][1], 
                    graphics, 
                    this.selection[0] == i ? 0 : 16777215, 
                            this.selection[0] == i ? 16777215 : 0, 
                                    17);
        }
    }

    /**
     * Draws the selection screen for state[0]; states 0 to 4 pair with 5 to 11 except for the
     * extra text states 9, 10 and 11. The sprite is always centred horizontally on the bar and
     * vertically on it from barPositions.
     */
    private void drawSelection(final Graphics graphics) 
    {
        graphics.setClip(0, 0, 
                PetCanvas.screenWidth, 
                PetCanvas.screenHeight);
        
        switch (this.state[0]) 
        {
            case 0:
            case 5: 
            {
                // States 0 and 5 clear the bounds to black, fill the bar in bgColor and draw frame
                // 0 only.
                graphics.setColor(0);
                
                graphics.fillRect(this.bounds[0], this.bounds[1], 
                        this.bounds[2] - this.bounds[0], 
                        this.bounds[3] - this.bounds[1]);
                
                graphics.setColor(this.bgColor[0], 
                        this.bgColor[1], this.bgColor[2]);
                
                graphics.fillRect(this.barPositions[0], this.barPositions[1], 
                        this.barSizes[0], this.barSizes[1]);
                
                this.canvas.drawSpriteSet(graphics, 
                        this.canvas.animations[this.selectionAnim[0]][0], 
                        this.bounds[0] + this.barSizes[0] / 2, 
                        this.barPositions[1] + this.barSizes[1] / 2, 
                        this.animTimer[0], -1, this.bounds);
                
                return;
            }
            
            case 1:
            case 6: 
            {
                // States 1 and 6 draw the current frame and then frame 0 over it, so frame 0 stays
                // on top.
                this.canvas.drawSpriteSet(graphics, 
                        this.canvas.animations[this.selectionAnim[0]][this.selectionAnim[1]], 
                        this.bounds[0] + this.barSizes[0] / 2, 
                        this.barPositions[1] + this.barSizes[1] / 2, 
                        this.animTimer[0], -1, this.bounds);
                
                this.canvas.drawSpriteSet(graphics, 
                        this.canvas.animations[this.selectionAnim[0]][0], 
                        this.bounds[0] + this.barSizes[0] / 2, 
                        this.barPositions[1] + this.barSizes[1] / 2, 
                        this.animTimer[0], -1, this.bounds);
                
                return;
            }
            
            case 2:
            case 7:
            case 9: 
            {
                // States 2, 7 and 9 draw the current frame without clearing, leaving earlier
                // drawing underneath.
                this.canvas.drawSpriteSet(graphics, 
                        this.canvas.animations[this.selectionAnim[0]][this.selectionAnim[1]], 
                        this.bounds[0] + this.barSizes[0] / 2, 
                        this.barPositions[1] + this.barSizes[1] / 2, 
                        this.animTimer[0], -1, this.bounds);
                
                return;
            }
            
            case 3:
            case 8:
            case 10:
            case 11: 
            {
                // States 3, 8, 10 and 11 clear first, draw the current frame and then the text
                // lines.
                graphics.setColor(0);
                
                graphics.fillRect(this.bounds[0], this.bounds[1], 
                        this.bounds[2] - this.bounds[0], 
                        this.bounds[3] - this.bounds[1]);
                
                this.canvas.drawSpriteSet(graphics, 
                        this.canvas.animations[this.selectionAnim[0]][this.selectionAnim[1]], 
                        this.bounds[0] + this.barSizes[0] / 2, 
                        this.barPositions[1] + this.barSizes[1] / 2, 
                        this.animTimer[0], -1, this.bounds);
                
                if(this.currentLine == null) 
                {
                    return;
                }
                
                for(byte i = 0; i < this.currentLine.length; ++i) 
                {
                    // Lines stack downwards from selectionTextPos one lineHeight apart, each centred on
                    // selectionTextPos x.
                    final short y = (short)(this.selectionTextPos[1] 
                                                + this.canvas.lineHeight * i);
                    
                    PetCanvas.drawShadowText(this.currentLine[i], this.selectionTextPos[0], y, 
                            graphics, 16777215, 0, 17);
                }
                
                break;
            }
            
            default:
                break;
        }
    }

    /**
     * Draws the selected pet, every option icon, the blinking selected icon, the selected option's
     * text at the bottom of the screen and finally the select panel.
     */
    private void drawChoices(final Graphics graphics) 
    {
        if(this.selectedItem != null)
        {
            this.selectedItem.paint(graphics, false, true);
        }
        
        if(this.options == null)
        {
            // Without options only the selected pet is drawn; drawSelectPanel is skipped as well.
            return;
        }
        
        for(byte i = 0; i < this.options.length; ++i) 
        {
            if(i != this.selection[0]) 
            {
                // Unselected options are drawn from frame 0 with the option index as the sixth
                // argument, all at the same centre point.
                this.canvas.drawSpriteSet(
                        graphics, this.canvas.animations[
                                                         this.animIds[0][1]][0], 
                                PetCanvas.screenWidth / 2, 
                                this.anchors[0] + this.anchors[1], 
                                0, 
                                i, 
                                this.bounds);
            }
        }
        
        this.advanceTimer(10);
        
        // The selected icon alternates each timer step: even steps draw it like the others, odd
        // steps draw frame selection[0] + 1, which gives the blink.
        if(this.animTimer[0] % 2 == 0) 
        {
            this.canvas.drawSpriteSet(graphics, 
                    this.canvas.animations[this.animIds[0][1]][0], 
                    PetCanvas.screenWidth / 2, 
                    this.anchors[0] + this.anchors[1], 
                    0, 
                    this.selection[0], 
                    this.bounds);
        }
        else 
        {
            this.canvas.drawSpriteSet(graphics, 
                    this.canvas.animations[this.animIds[0][1]][this.selection[0] + 1], 
                    PetCanvas.screenWidth / 2, 
                    this.anchors[0] + this.anchors[1], 
                    0, 
                    -1, 
                    this.bounds);
        }
        
        PetCanvas.drawShadowText(this.options[this.selection[0]], 
                PetCanvas.screenWidth / 2, 
                PetCanvas.screenHeight - this.canvas.lineHeight, 
                graphics, 
                16777215, 
                0, 
                17);
        
        this.drawSelectPanel(graphics);
    }

    /**
     * Paints the battle screen in layers: backdrop colour and sprite, the state-0 overlay or
     * action-5 flash, back row pets, effects of actions 1 and 3, front row pets, then the choice
     * strip or move list, and last the effects of actions 0, 2 and 4.
     */
    private void drawBattle(final Graphics graphics) 
    {
        final int[] colors = {
                12118400, 8439785, 16751210, 14926726, 8840155
        };
        
        graphics.setClip(0, 0, PetCanvas.screenWidth, PetCanvas.screenHeight);
        
        // backdropIndex outside 0..4 would throw here, since colors has five entries.
        graphics.setColor(colors[this.backdropIndex]);
        
        graphics.fillRect(0, 0, PetCanvas.screenWidth, PetCanvas.screenHeight);
        
        this.canvas.drawSpriteSet(graphics, 
                this.canvas.animations[this.animIds[0][0]][this.backdropIndex], 
                PetCanvas.screenWidth / 2, 
                PetCanvas.screenHeight / 2, 
                0, -1, this.bounds);
        
        switch (this.state[0]) 
        {
            case 0: 
            {
                // A negative timer hides the state-0 overlay.
                if(this.animTimer[0] >= 0) 
                {
                    this.canvas.drawSpriteSet(graphics, 
                            this.canvas.animations[this.animIds[0][1]][this.backdropIndex], 
                            PetCanvas.screenWidth / 2, 
                            PetCanvas.screenHeight / 2, 
                            this.animTimer[0], -1, this.bounds);
                }
                
                break;
            }
            
            case 3: 
            {
                switch (this.state[1]) 
                {
                    case 3: 
                    {
                        switch (this.state[2]) 
                        {
                            case 1: 
                            {
                                if(this.actionCode[0] >= 0 && this.animTimer[0] >= 0) 
                                {
                                    switch (this.actionCode[0]) 
                                    {
                                        case 5: 
                                        {
                                            graphics.setClip(0, 0, 
                                                    PetCanvas.screenWidth, 
                                                    PetCanvas.screenHeight);
                                            
                                            // Action 5 flashes the whole screen in a random colour
                                            // each frame, under the pets.
                                            graphics.setColor(
                                                    this.nextRandom(255), 
                                                    this.nextRandom(255), 
                                                    this.nextRandom(255));
                                            
                                            graphics.fillRect(0, 0, 
                                                    PetCanvas.screenWidth, 
                                                    PetCanvas.screenHeight);
                                            
                                            break;
                                        }
                                        
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            
                            default:
                                break;
                        }
                        break;
                    }
                    
                    default:
                        break;
                }
                break;
            }
            
            default:
                break;
        }
        
        if(this.lists[1] != null) 
        {
            // lists[1] is painted from last to first, so its first element ends up on top.
            for(byte i = (byte)(this.lists[1].size() - 1); i >= 0; --i) 
            {
                final PetInfo pet = (PetInfo)this.lists[1].elementAt(i);
                pet.paint(graphics, false, false);
            }
        }
        
        switch (this.state[0]) 
        {
            case 3: 
            {
                switch (this.state[1]) 
                {
                    case 3: 
                    {
                        switch (this.state[2]) 
                        {
                            case 1: 
                            {
                                if(this.actionCode[0] < 0 || this.animTimer[0] < 0) 
                                {
                                    break;
                                }
                                
                                switch (this.actionCode[0]) 
                                {
                                    case 1: 
                                    {
                                        // Action 1 follows the effects path: the timer times
                                        // effectType picks the point, e.g. step 3 with effectType
                                        // 2 reads point 6, and that point becomes effectPos.
                                        final int index = this.animTimer[0] 
                                                                               * this.effectType;
                                        
                                        this.effectPos[0] = (short)this.effects[index].x;
                                        this.effectPos[1] = (short)this.effects[index].y;
                                        
                                        this.canvas.drawSpriteSet(graphics, 
                                                this.canvas.animations[this.animIds[0][this.actionTarget[0]]][this.actionTarget[1]], 
                                                this.effectPos[0], 
                                                this.effectPos[1], 
                                                this.animTimer[0], -1, 
                                                this.bounds);
                                        
                                        break;
                                    }
                                    
                                    // Action 3 stays at the effectPos already stored.
                                    case 3: 
                                    {
                                        this.canvas.drawSpriteSet(graphics, 
                                                this.canvas.animations[this.animIds[0][this.actionTarget[0]]][this.actionTarget[1]], 
                                                this.effectPos[0], 
                                                this.effectPos[1], 
                                                this.animTimer[0], -1, 
                                                this.bounds);
                                        
                                        break;
                                    }
                                    
                                    default: 
                                    {
                                        break;
                                    }
                                }
                                
                                break;
                            }
                            
                            default:
                                break;
                        }
                        break;
                    }
                    
                    default:
                        break;
                }
                break;
            }
            
            default:
                break;
        }
        
        if(this.lists[0] != null) 
        {
            // lists[0] is painted front to back over everything drawn so far.
            for(byte i = 0; i < this.lists[0].size(); ++i) 
            {
                final PetInfo pet = (PetInfo)this.lists[0].elementAt(i);
                
                pet.paint(graphics, true, false);
            }
        }
        
        switch (this.state[0]) 
        {
            case 1: 
            {
                break;
            }
            
            case 2: 
            {
                // Without choices the battle choice strip is not drawn and the method ends here.
                if(this.menuChoices == null)
                {
                    return;
                }
                
                final int centerX = (this.bounds[0] + this.bounds[2]) / 2;
                
                final short bottomY = this.bounds[3];
                
                this.canvas.drawSpriteSet(graphics, 
                        this.canvas.animations[this.animIds[0][2]][0], 
                        centerX, 
                        bottomY, 
                        0, 
                        -1, 
                        this.bounds);
                
                // The timer is ticked with limit 2, so the selected choice animates between steps
                // 0 and 1 while the others stay on step 0.
                this.advanceTimer(2);
                
                for(byte i = 0; i < this.menuChoices.length; ++i) 
                {
                    this.canvas.drawSpriteSet(graphics, 
                            this.canvas.animations[this.animIds[0][2]][i + 1], 
                            centerX, 
                            bottomY, 
                            i == this.selection[0] ? this.animTimer[0] : 0, 
                            -1, 
                            this.bounds);
                }
                
                break;
            }
            
            case 3: 
            {
                switch (this.state[1]) 
                {
                    case 0: 
                    {
                        // The move panel appears only while the selected pet's counter 1 equals 1.
                        if(this.selectedItem.getCounter(1) == 1)
                        {
                            final int panelX = PetCanvas.screenWidth - 6;
                            
                            final int panelH = this.canvas.lineHeight * 2;
                            
                            final int panelY = PetCanvas.screenHeight 
                            - panelH - 3;
                            
                            final int[] fillColors = {
                                    2675456, 388601, 15265536, 13836800
                            };
                            
                            final int[] borderColors = {
                                    1403905, 92012, 5790466, 7147776
                            };
                            
                            graphics.setClip(
                                    0, 0, 
                                    PetCanvas.screenWidth, 
                                    PetCanvas.screenHeight);
                            
                            // Bar segments are laid end to end from barStart, 4 pixels high, 8
                            // pixels above the panel, each filled and then outlined in its own
                            // colour pair.
                            int barLeft = this.barStart;
                            
                            final int barY = panelY - 8;
                            
                            for(byte i = 0; i < this.barWidths.length; ++i) 
                            {
                                graphics.setColor(fillColors[i]);
                                graphics.fillRect(barLeft, barY, 
                                        this.barWidths[i], 4);
                                
                                graphics.setColor(borderColors[i]);
                                graphics.drawRect(barLeft, barY, 
                                        this.barWidths[i], 4);
                                
                                barLeft += this.barWidths[i];
                            }
                            
                            // The marker sprite is drawn at barX on the bar line.
                            this.canvas.drawSpriteSet(graphics, 
                                    this.canvas.animations[this.animIds[0][4]][0], 
                                            this.barX, barY, 0, 4, 
                                            this.bounds);
                            
                            this.canvas.drawPanel(graphics, 3, panelY, 
                                    panelX, panelH, 
                                    4934493, 4);
                            
                            // Learned indices pick lines of canvas.strings[9]; items fill a
                            // two-column grid.
                            final byte[] learned = collectLearnedIndices(
                                    this.selectedItem);
                            
                            for(byte i = 0; i < learned.length; ++i) 
                            {
                                // Column from i % 2 and row from i / 2: i 0 is at width/7 one line
                                // above the bottom row, i 3 at width/7 + width/2 on the bottom
                                // row, which sits half a line above the screen's bottom.
                                final int itemX = PetCanvas.screenWidth 
                                    / 7 + i 
                                    % 2 * PetCanvas.screenWidth / 2;
                                
                                final int itemY = PetCanvas.screenHeight 
                                    - this.canvas.lineHeight / 2 + (
                                            i / 2 - 1) * this.canvas.lineHeight;
                                
                                // Anchor 20 is Graphics.TOP | Graphics.LEFT; the text starts half
                                // a line above the item's y, with its icon 8 pixels to the left.
                                PetCanvas.drawShadowText(
                                        PetCanvas.getLine(
                                                this.canvas.strings[9], 
                                                learned[i]), itemX, 
                                                itemY - this.canvas.lineHeight / 2, 
                                                graphics, 16777215, 0, 
                                                20);
                                
                                this.canvas.drawSpriteSet(graphics, 
                                        this.canvas.animations[this.animIds[0][4]][0], 
                                                itemX - 8, 
                                                itemY, 0, i, 
                                                this.bounds);
                            }
                            
                            break;
                        }
                        
                        break;
                    }
                    
                    case 1: 
                    {
                        break;
                    }
                    
                    case 2: 
                    {
                        break;
                    }
                    
                    case 3: 
                    {
                        switch (this.state[2]) 
                        {
                            case 0: 
                            {
                                break;
                            }
                            
                            case 1: 
                            {
                                if(this.actionCode[0] < 0 
                                   || this.animTimer[0] < 0) 
                                {
                                    break;
                                }
                                
                                switch (this.actionCode[0]) 
                                {
                                    // Actions 0, 2 and 4 draw at the stored effectPos above both
                                    // pet rows.
                                    case 0: 
                                    case 2: 
                                    case 4: 
                                    {
                                        this.canvas.drawSpriteSet(graphics, 
                                                this.canvas.animations[this.animIds[0][this.actionTarget[0]]][this.actionTarget[1]], 
                                                        this.effectPos[0], 
                                                        this.effectPos[1], 
                                                        this.animTimer[0], -1, 
                                                        this.bounds);
                                        
                                        break;
                                    }
                                    
                                    default: 
                                    {
                                        break;
                                    }
                                }
                                
                                break;
                            }
                            
                            default:
                                break;
                        }
                        break;
                    }
                    
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Draws every particle whose column 4 lies in 0 to maxAge - 1, using that column as the frame
     * of mainSprites at the position in columns 0 and 1; it only reads entries and never advances
     * them.
     */
    private void drawParticles(final Graphics graphics) 
    {
        for(byte i = 0; i < this.entries.length; ++i) 
        {
            if(this.entries[i][4] < 0 || this.entries[i][4] >= this.maxAge)
            {
                continue;
            }
            
            this.canvas.drawVectorSprite(graphics, 
                    this.canvas.mainSprites, 
                    this.entries[i][0], 
                    this.entries[i][1], 
                    this.entries[i][4], -1);
        }
    }

	/**
	 * Paints a tabbed panel: a background below the header, a striped header, the selected item's
	 * sprite for some actions, a row of tabs, the option rows with a box and arrows on the
	 * selection, and a details column that scrolls when it overflows.
	 */
	private void drawSelectPanel(Graphics w) {
		if (sizes == null || itemNames == null || options == null)
			return;
		final int[] bgColors = {
				3388621, 13454387, 13448077, 13475379,
				3394958, 3374797, 11521331
		};
		final int[] labelColors = {
				6088447, 16741724, 16735421, 16763740,
				6094779, 6073855, 14745436
		};
		final int[] oddStripeColors = {
				745325, 7149835, 7146310, 7163147,
				748867, 736621, 6057227
		};
		final int[] evenStripeColors = {
				2530482, 11680806, 11675257, 11699750,
				2536056, 2517938, 10007078
		};

		w.setClip(0, 0, PetCanvas.screenWidth, PetCanvas.screenHeight);
		// Each palette has seven entries, so index[0] and every tab index must be 0..6.
		w.setColor(bgColors[panelSelection[0]]);
		w.fillRect(0, sizes[1], PetCanvas.screenWidth, PetCanvas.screenHeight - sizes[1]);

		// nested stripes forming the header frame
		int padding = 0;
		// Each pass fills a rectangle inset 5 pixels more on every side. On a 176-wide screen the
		// fills are 176, 166, 156 and 146 wide, and the message is drawn 2 pixels below the
		// innermost top edge (y 17), centred (0x11 is TOP|HCENTER).
		for (byte i = 0; i < 4; i++) {
			int pw = PetCanvas.screenWidth - padding * 2;
			int ph = sizes[1] - padding * 2;
			int px = padding;
			int py = padding;
			if (i % 2 == 0) {
				w.setColor(evenStripeColors[panelSelection[0]]);
			} else {
				w.setColor(oddStripeColors[panelSelection[0]]);
			}
			w.fillRect(px, py, pw, ph);
			padding += 5;

			if (i == 3 && skillBookLabel != null)
				PetCanvas.drawShadowText(skillBookLabel, sizes[0] + sizes[2] / 2, py + 2, w, 0x000000, 0xFFFFFF, 0x11);
		}

		// The sprite's origin is overwritten each paint so that it sits at the centre of the
		// header.
		if (selectedItem != null && (action == 8 || action == 9 || action == 11
				|| action == 12 || action == 16)) {
			selectedItem.origin[0] = (short) (PetCanvas.screenWidth / 2);
			selectedItem.origin[1] = (short) (sizes[1] / 2);
			selectedItem.paint(w, false, true);
		}

		// tabs from the current one to the end, then wrapping to the start
		short labelX = (short) (sizes[0] + canvas.lineHeight / 4);
		// Each tab's fill is its text width plus half a line. Drawing stops once labelX reaches
		// the panel's right edge, sizes[0]+sizes[2].
		for (byte i = panelSelection[0]; i < itemNames.length; i++) {
			short labelWidth = (short) canvas.font.stringWidth(itemNames[i]);
			// When moveMode is set, every tab except the current one is greyed.
			if (moveMode && i != panelSelection[0])
				w.setColor(0xCFCFCF);
			else
				w.setColor(labelColors[i]);
			w.fillRect(labelX - canvas.lineHeight / 4, sizes[1] - 1, labelWidth + canvas.lineHeight / 2, canvas.lineHeight);

			// The current tab also fills the panel body below the tab row in its own colour, so
			// the tab and the body read as one shape.
			if (i == panelSelection[0]) {
				short py = (short) (sizes[1] - 1 + canvas.lineHeight);
				w.fillRect(sizes[0], py, sizes[2], sizes[1] + sizes[3] - py);
			}

			w.setColor(0x000000);
			w.drawString(itemNames[i], labelX, sizes[1], 0x14);
			labelX += labelWidth + canvas.lineHeight / 2;
			if (labelX >= sizes[0] + sizes[2])
				break;
		}

		// Tabs before the current one follow on from wherever labelX stopped, in their own
		// colours.
		for (byte i = 0; i < Math.min(itemNames.length, panelSelection[0]); i++) {
			short labelWidth = (short) canvas.font.stringWidth(itemNames[i]);
			w.setColor(labelColors[i]);
			w.fillRect(labelX - canvas.lineHeight / 4, sizes[1] - 1, labelWidth + canvas.lineHeight / 2, canvas.lineHeight);

			w.setColor(0x000000);
			w.drawString(itemNames[i], labelX, sizes[1], 0x14);
			labelX += labelWidth + canvas.lineHeight / 2;
			if (labelX >= sizes[0] + sizes[2])
				break;
		}

		short menuY = (short) (sizes[1] + 1 + canvas.lineHeight);
		// Rows start at the scroll top and stop once menuY reaches the panel bottom,
		// sizes[1]+sizes[3].
		for (byte i = listScroll[1]; i < options.length; i++) {
			short menuX = (short) (sizes[0] + canvas.lineHeight / 4);

			if (i == panelSelection[1]) {
				short menuWidth = (short) canvas.font.stringWidth(options[i]);
				w.setColor(0x000000);
				w.drawRect(menuX - 2, menuY - 2, 4 + menuWidth, canvas.lineHeight);
				advanceTimer(50);

				for (byte j = 0; j < this.choiceFlags.length; j++) {
					if (this.choiceFlags[j]) {
						// For arrow 0 the multiplier is -1, so it moves left; arrow j moves right
						// by j. The amplitude timers[0]/2%3+1 cycles 1, 2, 3; with timers[0]=4 it
						// is 3, so arrow 0 sits 3 pixels left of menuX+menuWidth+10 and arrow 1
						// sits 3 pixels right of it.
						int cx = menuX + menuWidth + 10 + (j == 0 ? -1 : j) * (timers[0] / 2 % 3 + 1);
						int cy = menuY + canvas.lineHeight / 2;
						canvas.drawVectorSprite(w, canvas.arrowSprites, cx, cy, 2, j);
					}
				}
			}

			w.setColor(0x000000);
			w.drawString(options[i], menuX, menuY, 0x14);
			menuY += canvas.lineHeight;
			if (menuY >= sizes[1] + sizes[3])
				break;
		}

		if (details != null) {
			short detailX = (short) (sizes[0] + sizes[2] - canvas.lineHeight / 4);
			menuY = (short) (sizes[1] + 1 + canvas.lineHeight);
			short detailTop = menuY;

			// scroll the details when they do not fit
			int totalHeight = details.length * canvas.lineHeight;
			// The column scrolls up 2 pixels per paint only when it is taller than the body minus
			// one line. Once its last line passes detailTop, offsets[1] becomes
			// -(sizes[3]-lineHeight), so the text restarts at the clip bottom. With sizes[3]=100
			// and lineHeight=15 it reappears 85 pixels below detailTop.
			if (totalHeight > sizes[3] - canvas.lineHeight) {
				offsets[1] = (short) (offsets[1] + 2);
				menuY = (short) (menuY - offsets[1]);

				if (menuY + totalHeight <= detailTop)
					offsets[1] = (short) (- sizes[3] + canvas.lineHeight);
			}

			w.setClip(sizes[0], detailTop, sizes[2], sizes[3] - canvas.lineHeight);
			for (byte i = 0; i < details.length; i++) {
				// Null entries are skipped and take no vertical space.
				if (details[i] != null) {
					w.setColor(0x000000);
					// 0x10|0x08 is TOP|RIGHT, so details are right-aligned to detailX.
					w.drawString(details[i], detailX, menuY, 0x10 | 0x08);
					menuY += canvas.lineHeight;
					if (menuY >= sizes[1] + sizes[3])
						return;
				}
			}
		}
	}

	/**
	 * Stage 3 and stages 11 to 17 are full-screen pictures that return early. Every other stage
	 * paints the map, scrolled or as tiles, then an optional overlay, then the items in Vector
	 * order, so later items cover earlier ones, then the particle effect.
	 */
	private void drawScene(Graphics w, boolean scrolled) {
		if (stage == 3) {
			w.setColor(0x000000);
			w.setClip(0, 0, PetCanvas.screenWidth, PetCanvas.screenHeight);
			w.fillRect(0, 0, PetCanvas.screenWidth, PetCanvas.screenHeight);
			w.setColor(0x38CDFB);
			// A 176-pixel band centred horizontally covers rows indices[0] to
			// indices[0]+indices[1]; the sprite stands at the middle of its bottom edge.
			w.fillRect((PetCanvas.screenWidth - 176) / 2, bandRect[0], 176, bandRect[1]);
			canvas.drawSpriteSet(w, canvas.animations[animIds[0][0]][0], PetCanvas.screenWidth / 2, bandRect[0] + bandRect[1], 0, -1, bounds);
			return;
		}

		if (stage >= 11 && stage <= 17) {
			w.setColor(0x000000);
			w.setClip(0, 0, PetCanvas.screenWidth, PetCanvas.screenHeight);
			w.fillRect(0, 0, PetCanvas.screenWidth, PetCanvas.screenHeight);
			canvas.drawSpriteSet(w, canvas.animations[animIds[0][0]][0], PetCanvas.screenWidth / 2, 0, 0, -1, bounds);
			return;
		}

		if (scrolled)
			drawScrolledBackground(w);
		else
			drawTiles(w);

		// When both checks hold, the last id in animIds[0] is drawn at the screen centre.
		if (isSpecialType(stage) && isLateSeason()) {
			canvas.drawSpriteSet(w, canvas.animations[animIds[0][animIds[0].length - 1]][0], PetCanvas.screenWidth / 2, PetCanvas.screenHeight / 2, 0, -1, bounds);
		}
		for (byte i = 0; i < items.size(); i++) {
			PetSprite sprite = (PetSprite) items.elementAt(i);
			sprite.draw(w, bounds);
		}
		if (isSpecialType(stage) && effect != null) {
			// The effect is updated inside paint, so it advances once per repaint of a special
			// stage.
			effect.update();
			effect.paint(w);
		}
	}

	private void redrawScene(Graphics w) {
		drawScene(w, false);
		// Marks the whole screen as dirty, in left, top, right, bottom order.
		bounds[0] = 0;
		bounds[1] = 0;
		bounds[2] = PetCanvas.screenWidth;
		bounds[3] = PetCanvas.screenHeight;
	}

	/**
	 * Draws the caption panel and text, plus the sprite from captionSprite above it when one is set.
	 * An empty caption draws nothing.
	 */
	private void drawCaption(Graphics w) {
		if (caption2 == null || caption2.length() <= 0)
			return;

		canvas.drawPanel(w, captionRect[0], captionRect[1], captionRect[2], captionRect[3], 0xEBFFB4, 0x000000);
		w.setClip(captionRect[0], captionRect[1], captionRect[2], captionRect[3]);

		PetCanvas.drawShadowText(caption2, captionPos[0], captionPos[1], w, 0x000000, 0xFFFFFF, 0x14);

		if (captionSprite != null) {
			advanceTimer(5);
			// This local array shadows the field; after canvas.computeSpriteBounds its height plus 2 sets how far
			// above the panel the sprite is drawn.
			short[] bounds = {0, 0, 0, 0};
			canvas.computeSpriteBounds(0, 0, captionSprite[0], bounds, -1);
			int h = bounds[3] - bounds[1] + 2;
			int x = captionRect[0] + captionRect[2] / 2;
			int y = captionRect[1] - h;
			canvas.drawSpriteSet(w, captionSprite, x, y, timers[0], -1, null);
		}
	}

	/**
	 * Draws a two-column list inside the sizes panel: names on the left, clipped to columnWidths[0]
	 * pixels, and options right-aligned. It needs state[0] >= 1, and options must be at least as
	 * long as itemNames, since both are read with the same index.
	 */
	private void drawOptionList(Graphics w) {
		if (state[0] < 1 || itemNames == null || options == null)
			return;

		canvas.drawPanel(w, sizes[0], sizes[1], sizes[2], sizes[3], 0xEBFFB4, 0x000000);
		int cursorY = sizes[1] + 1;
		w.setClip(sizes[0], sizes[1], sizes[2], sizes[3]);
		for (int i = listScroll[1]; i < itemNames.length; i++) {
			int labelX;
			int cursorX = labelX = sizes[0] + canvas.lineHeight / 4;

			if (i == panelSelection[1]) {
				int nameWidth = canvas.font.stringWidth(itemNames[i]);
				w.setColor(0xFF0000);
				// The red box is as wide as the name or the column, whichever is smaller, plus 2.
				w.drawRect(cursorX - 1, cursorY - 1, 2 + (nameWidth > columnWidths[0] ? columnWidths[0] : nameWidth), canvas.font.getHeight());

				// marquee for names wider than the column
				if (nameWidth > columnWidths[0]) {
					// The selected name moves 1 pixel left per paint. Once its right end passes
					// labelX, offsets[0] becomes -columnWidths[0] and the name re-enters from the
					// column's right edge. With columnWidths[0]=60 and a 90-pixel name, it scrolls 90
					// pixels, then starts 60 pixels to the right.
					offsets[0]++;
					cursorX -= offsets[0];

					if (cursorX + nameWidth <= labelX)
						offsets[0] = (short) (-columnWidths[0]);
				}
			}

			// The last row's clip is cut short so that it cannot draw below the panel.
			int h = canvas.lineHeight + 1;
			if (cursorY - 1 + h > sizes[1] + sizes[3])
				h = sizes[1] + sizes[3] - (cursorY - 1);
			w.setClip(labelX, cursorY - 1, columnWidths[0], h);

			w.setColor(0x000000);
			w.drawString(itemNames[i], cursorX, cursorY, 0x14);

			int itemX = sizes[0] + sizes[2] - canvas.lineHeight / 4;
			w.setClip(sizes[0], sizes[1], sizes[2], sizes[3]);
			w.setColor(0x000000);
			w.drawString(options[i], itemX, cursorY, 0x10 | 0x08);
			cursorY += canvas.lineHeight;
			if (cursorY >= sizes[1] + sizes[3])
				return;
		}
	}

	/**
	 * Clears the screen to black and draws the start modal page picked by state[0]: 0 is
	 * typewriter text, 1 is the scene with labels, descriptions and two sprite rows, and 2 is a
	 * picture panning inside a corner frame.
	 */
	private void drawStartModal(Graphics w) {
		w.setClip(0, 0, PetCanvas.screenWidth, PetCanvas.screenHeight);
		w.setColor(0x000000);
		w.fillRect(0, 0, PetCanvas.screenWidth, PetCanvas.screenHeight);
		switch (state[0]) {
			case 0 : {
				if (descriptions == null)
					return;
				int[] colors = {0xFEFEFE, 0xE7EABA, 0x4E4E4E};
				// typewriter text: characters up to timers[0] are lit, the current one glows
				byte i = 0;
				for (byte j = 0; j < descriptions.length; j++) {
					int x = textPos[0] - canvas.font.stringWidth(descriptions[j]) / 2;
					int y = textPos[1] + j * canvas.lineHeight;
					for (byte k = 0; k < descriptions[j].length(); k++) {
						char c = descriptions[j].charAt(k);
						if (i == timers[0]) {
							w.setColor(colors[1]);
							w.drawChar(c, x - 1, y - 1, 0x10 | 1);
							w.drawChar(c, x + 1, y + 1, 0x10 | 1);
							w.drawChar(c, x - 1, y + 1, 0x10 | 1);
							w.drawChar(c, x + 1, y - 1, 0x10 | 1);
							w.setColor(colors[0]);
							for (byte l = 0; l < 4; l++)
								w.fillRect(x, y + (l + 1) * (canvas.lineHeight / 5), randomInRange(canvas.lineHeight / 2, canvas.lineHeight * 3 / 2), 1);

						}
						w.setColor(i <= timers[0] ? colors[0] : colors[2]);
						w.drawChar(c, x, y, 0x10 | 1);
						i++;
						x += canvas.font.charWidth(c);
					}
				}
				return;
			}
			case 1 : {
				if (mapView == null)
					return;
				redrawScene(w);
				w.setClip(0, 0, PetCanvas.screenWidth, PetCanvas.screenHeight);
				// The labels sit 4 pixels from the left, anchored LEFT, unless
				// mapView[0]+mapView[2] is below the screen width; then they sit 4 pixels from the
				// right, anchored RIGHT. Their y is the mean of mapView[1] and mapView[3], with
				// one label half a line above it and one half a line below.
				int[] b = {4, (mapView[1] + mapView[3]) / 2};
				if (mapView[0] + mapView[2] < PetCanvas.screenWidth)
					b[0] = PetCanvas.screenWidth - b[0];

				PetCanvas.drawShadowText(buttonLabels[pageIndex], b[0], (b[1] - canvas.lineHeight / 2), w, 0xFFFFFF, 0x000000, 0x10 | (b[0] < PetCanvas.screenWidth / 2 ? 4 : 8));
				PetCanvas.drawShadowText(buttonLabels[pageIndex + 1], b[0], (b[1] + canvas.lineHeight / 2), w, 0xFFFFFF, 0x000000, 0x10 | (b[0] < PetCanvas.screenWidth / 2 ? 4 : 8));

				// Descriptions are clipped to the bottom three lines of the screen.
				w.setClip(0, PetCanvas.screenHeight - canvas.lineHeight * 3, PetCanvas.screenWidth, canvas.lineHeight * 3);
				int y = textPos[1];
				for (short j = 0; j < descriptions.length; j++) {
					PetCanvas.drawShadowText(descriptions[j], textPos[0], y, w, 0xFFFFFF, 0x000000, 0x11);
					y += canvas.lineHeight;
				}

				y = PetCanvas.screenHeight - canvas.lineHeight;
				// Frames 0 and 1 of the same animation are stacked upward from the bottom line.
				for (byte m = 0; m < 2; m++) {
					canvas.drawSpriteSet(w, canvas.animations[animIds[0][21]][m], textPos[0], y, timers[0], -1, bounds);
					y -= canvas.lineHeight;
				}
				return;
			}
			case 2 : {
				bounds[0] = 0;
				bounds[1] = 0;
				bounds[2] = PetCanvas.screenWidth;
				bounds[3] = PetCanvas.screenHeight;

				advanceTimer(2);

				// pan the picture back and forth inside the frame
				if (flip <= 2 || dialogRect[0] != (PetCanvas.screenWidth - dialogRect[2]) / 2)
					if (panningLeft) {
						if (timers[1] == 0)
							dialogRect[4] = (short) (dialogRect[4] - 1);
						if (dialogRect[4] + dialogRect[6] <= dialogRect[0] + dialogRect[2]) {
							flip++;
							panningLeft = !panningLeft;
						}
					} else {
						if (timers[1] == 0)
							dialogRect[4] = (short) (dialogRect[4] + 1);
						if (dialogRect[4] >= dialogRect[0]) {
							flip++;
							panningLeft = !panningLeft;
						}
					}

				// Clips the picture to the frame, given as left, top, right, bottom.
				short[] boundsBox = {dialogRect[0], dialogRect[1], (short) (dialogRect[0] + dialogRect[2]), (short) (dialogRect[1] + dialogRect[3])};
				canvas.drawSpriteSet(w, canvas.animations[animIds[0][21]][2], dialogRect[4], dialogRect[5], timers[0], -1, boundsBox);
				drawCornerFrame(w, dialogRect[0], dialogRect[1], dialogRect[2], dialogRect[3], 5, 0xFFFFFF);
				break;
			}
			default :
				break;
		}
	}

	/**
	 * Draws eight bars just outside the box, each cornerLen thick and a third of the box's width
	 * or height long, plus a centre cross. For a 120x90 box with cornerLen 5, the horizontal bars
	 * are 40x5 starting at boxX-5 and boxX+85, the vertical bars are 5x30, and the cross arms are
	 * 40 long.
	 */
	private static void drawCornerFrame(Graphics w, int boxX, int boxY, int width, int height, int cornerLen, int color) {
		w.setClip(0, 0, PetCanvas.screenWidth, PetCanvas.screenHeight);
		w.setColor(color);
		int segW = width / 3;
		int segH = height / 3;
		// horizontal corner pieces
		w.fillRect(boxX - cornerLen, boxY - cornerLen, segW, cornerLen);
		w.fillRect(boxX - cornerLen, boxY + height, segW, cornerLen);
		w.fillRect(boxX + width + cornerLen - segW, boxY - cornerLen, segW, cornerLen);
		w.fillRect(boxX + width + cornerLen - segW, boxY + height, segW, cornerLen);
		// vertical corner pieces
		w.fillRect(boxX - cornerLen, boxY - cornerLen, cornerLen, segH);
		w.fillRect(boxX - cornerLen, boxY + height + cornerLen - segH, cornerLen, segH);
		w.fillRect(boxX + width, boxY - cornerLen, cornerLen, segH);
		w.fillRect(boxX + width, boxY + height + cornerLen - segH, cornerLen, segH);
		// centre cross
		int crossLen = segW;
		w.fillRect(boxX + width / 2 - crossLen / 2, boxY + height / 2 - cornerLen / 2, crossLen, cornerLen);
		w.fillRect(boxX + width / 2 - cornerLen / 2, boxY + height / 2 - crossLen / 2, cornerLen, crossLen);
	}

	/**
	 * Clears the dirty rectangle to black, then draws the credits page for state[0]: 1 is coloured
	 * lines centred on creditsPos[0], 2 is the picture with black bars creditsPos[1] tall at top
	 * and bottom, and 3 or 4 is the picture with an animated banner.
	 */
	private void drawPageContent(Graphics w) {
		w.setClip(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
		w.setColor(0x000000);
		w.fillRect(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
		switch (state[0]) {
			case 1 :
				w.setColor(creditsFade[0], creditsFade[1], creditsFade[2]);
				for (byte i = 0; i < creditLines.length; i++) {
					int y = creditsPos[1] + i * canvas.lineHeight;
					w.drawString(creditLines[i], creditsPos[0], y, 0x10 | 1);
				}
				return;
			case 2 :
				canvas.drawVectorSprite(w, canvas.mainSprites, creditsOrigin[0], creditsOrigin[1], 0, -1);
				w.setColor(0x000000);
				w.fillRect(0, 0, PetCanvas.screenWidth, creditsPos[1]);
				w.fillRect(0, PetCanvas.screenHeight - creditsPos[1], PetCanvas.screenWidth, creditsPos[1]);
				return;
			case 3 :
			case 4 :
				canvas.drawVectorSprite(w, canvas.mainSprites, creditsOrigin[0], creditsOrigin[1], 0, -1);
				w.setColor(0x000000);
				w.fillRect(0, 0, PetCanvas.screenWidth, creditsPos[1]);
				// Everything below creditsPos[1]+bannerOffset[1] is blacked out, so the visible
				// band is bannerOffset[1] tall.
				w.fillRect(0, creditsPos[1] + bannerOffset[1], PetCanvas.screenWidth, PetCanvas.screenHeight - (creditsPos[1] + bannerOffset[1]));

				canvas.drawSpriteSet(w, canvas.animations[animIds[0][creditsAnim[0]]][0], creditsOrigin[0], creditsOrigin[1], creditsAnim[1], -1, bounds);
				// In state 4 with canvas.menuHidden set, an extra sprite is centred in the lower black
				// band; its frame comes from canvas.cursor[0].
				if (canvas.menuHidden && state[0] == 4) {
					int y = PetCanvas.screenHeight - (PetCanvas.screenHeight - creditsPos[1] - bannerOffset[1]) / 2;
					// animation id is stored as an unsigned byte
					short b;
					// A byte read back as -56, for example, becomes 200 after adding 256.
					if ((b = (short) animIds[0][1]) < 0)
						b = (short) (b + 256);
					canvas.drawSpriteSet(w, canvas.animations[b][canvas.cursor[0]], creditsOrigin[0], y, timers[0], -1, bounds);
					advanceTimer(2);
					// The arrows sit 46, 47 or 48 pixels either side of the centre as timers[0]
					// advances.
					int x = timers[0] / 2 % 3 + 1 + 45;
					canvas.drawVectorSprite(w, canvas.arrowSprites, creditsOrigin[0] - x, y, 2, 0);
					canvas.drawVectorSprite(w, canvas.arrowSprites, creditsOrigin[0] + x, y, 2, 1);
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Tests a box reaching width and height pixels either side of the grid point. The checks run
	 * in order: map edges, then the player, then queued sprites, then tile objects and walls in
	 * the 2x2 cells nearest the point. It returns the blocking sprite, returns self when the mover
	 * is stuck, or returns null when the box is free.
	 */
	final PetSprite findObjectAt(int gridX, int gridY, int width, int height, PetSprite self, boolean checkMovable) {
		short[] point = convertPosition(gridX, gridY, null, false);

		int cx = point[0];
		int cy = point[1];

		int x = point[0] / tileSize[0];
		int y = point[1] / tileSize[1];

		short[] b = {(short) (point[0] - width), (short) (point[1] - height), (short) (point[0] + width), (short) (point[1] + height)};
		boolean outside = false;

		// A non-player mover past the map edge is blocked at once. The player still gets sprite
		// collisions, but is blocked afterwards.
		if (b[0] < 0 || b[1] < 0 || b[2] >= mapView[10] * tileSize[0] || b[3] >= mapView[11] * tileSize[1]) {
			if (self != player)
				return self;
			outside = true;
		}

		if (self != player && player.collidesWith(b))
			return player;

		boolean blocked = false;
		for (int i = 0; i < queue.size(); i++) {
			PetSprite s = (PetSprite) queue.elementAt(i);
			if (s == self || !s.collidesWith(b))
				continue;

			// The mover's weight is bits 4 to 9 of packed. On stage 18 with boxVisible set, a
			// weightless mover counts as weight 1.
			int weight = self.packed >> 4 & 0x3F;

			if (stage == 18 && weight == 0 && boxVisible)
				weight = 1;

			// A sprite blocks if the mover has weight, if checkMovable is off, or if the sprite
			// has frames. Otherwise it is returned as pushable only when handleTrigger(4, 0) holds.
			if (weight != 0 || !checkMovable || s.frames != null) {
				blocked = true;
				break;
			}
			if (s.handleTrigger(4, 0))
				return s;
		}

		// the topmost overlapping object wins
		if (blocked) {
			// Scanning from the end returns the last matching sprite in the queue.
			for (int i = queue.size() - 1; i >= 0; i--) {
				PetSprite s = (PetSprite) queue.elementAt(i);
				if (s == self || !s.collidesWith(b))
					continue;

				int weight = self.packed >> 4 & 0x3F;

				if (stage == 18 && weight == 0 && boxVisible)
					weight = 1;

				if (weight != 0 || !checkMovable || s.frames != null)
					return s;
				if (s.handleTrigger(4, 0))
					return s;
			}
		}

		if (outside)
			return self;

		byte halfW = (byte) (tileSize[0] >> 1);
		byte halfH = (byte) (tileSize[1] >> 1);

		// cx and cy become offsets from the cell centre. A positive offset means the point is in
		// the right or lower half, so the block starts at this cell rather than at its left or
		// upper neighbour. With 16-pixel tiles and the point (40, 20): x=2, cx=0, so the columns
		// are 1 and 2; y=1, cy=-4, so the rows are 0 and 1.
		cx -= x * tileSize[0] + halfW;
		cy -= y * tileSize[1] + halfH;

		// check the 2x2 block of cells nearest to the point
		int dx = -1;
		int dy = -1;

		int left = (x - 1) * tileSize[0];
		int top = (y - 1) * tileSize[1];

		if (cx > 0) {
			dx++;
			left += tileSize[0];
		}

		if (cy > 0) {
			dy++;
			top += tileSize[1];
		}

		byte[][] quarters = {{0, 0}, {halfW, 0}, {halfW, halfH}, {0, halfH}};

		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < 2; col++) {
				int cellX = x + dx + col;
				int cellY = y + dy + row;
				if (cellX < 0 || cellX >= mapView[10] || cellY < 0 || cellY >= mapView[11])
					continue;

				int object;
				// The object field is extracted with tiles[2] and masks[1]; it is a 1-based index
				// into animIds[0], and 0 means no object.
				if ((object = cells[cellY][cellX] >> tiles[2] & masks[1]) > 0) {
					int flags = canvas.animIds[animIds[0][object - 1]];
					// If the animation flags have zero in bits 4 to 9, the whole cell blocks.
					// Otherwise a box of half-size bits 16 to 23 by bits 24 to 31 around the cell
					// centre blocks.
					if ((flags >> 4 & 0x3F) == 0) {
						short[] cellBox = {(short) (left + col * tileSize[0]), (short) top, 0, 0};
						cellBox[2] = (short) (cellBox[0] + tileSize[0]);
						cellBox[3] = (short) (cellBox[1] + tileSize[1]);
						if (PetCanvas.intersects(b, cellBox))
							return self;
					} else {
						int halfWidth = flags >> 16 & 0xFF;
						int halfHeight = flags >> 24 & 0xFF;
						int centerX = left + (tileSize[0] >> 1) + col * tileSize[0];
						int centerY = top + (tileSize[1] >> 1);
						short[] objectBox = {(short) (centerX - halfWidth), (short) (centerY - halfHeight), (short) (centerX + halfWidth), (short) (centerY + halfHeight)};
						if (PetCanvas.intersects(b, objectBox))
							return self;
					}
				}

				short[] cellBox = {(short) (left + col * tileSize[0]), (short) top, 0, 0};
				cellBox[2] = (short) (cellBox[0] + tileSize[0]);
				cellBox[3] = (short) (cellBox[1] + tileSize[1]);

				if (PetCanvas.intersects(b, cellBox)) {
					// The wall field is doubled, so a field of 0 gives 0 and the next cell is
					// checked; field n reads edgeMasks[2n-1].
					int wall = (cells[cellY][cellX] >> tiles[1] & masks[0]) * 2;

					if (wall < 2)
						continue;

					// A mask of 15 blocks all four quarters. Otherwise bit q blocks quarter q, in
					// the order of the quarters table, shrunk 2 pixels on each side: with 16-pixel
					// tiles, each box is 4x4.
					if (edgeMasks[wall - 1] == 15)
						return self;
					// each bit blocks one quarter of the cell
					if (edgeMasks[wall - 1] != 0) {
						for (int q = 0; q < 4; q++) {
							if ((edgeMasks[wall - 1] >> q & 1) != 0) {
								short[] quarterBox = {(short) (left + col * tileSize[0] + quarters[q][0] + 2), (short) (top + quarters[q][1] + 2), 0, 0};
								quarterBox[2] = (short) (quarterBox[0] + halfW - 4);
								quarterBox[3] = (short) (quarterBox[1] + halfH - 4);
								if (PetCanvas.intersects(b, quarterBox))
									return self;
							}
						}
					}
				}
			}

			// Only top moves per row, because each column's x is left plus col tile widths.
			top += tileSize[1];
		}

		return null;
	}

	/**
	 * State 0 lays out the screen and empties the slots, state 1 moves between slots and assigns
	 * ingredients, and state 2 checks the slots and makes the dish. cookingSlots keeps the chosen item
	 * id per slot, with -1 meaning empty. The last menu row is the confirm entry, so only the
	 * first length - 1 slots count as ingredients.
	 */
	private void updateCooking(int key, Pet pet) {
		try {
			key = normalizeKey(key);
			switch (state[0]) {
			case 0:
				selection[0] = 0;
				selection[1] = 0;
				// The points sit at fixed fractions of the bounds box: with bounds 0,0,240,320
				// they are (80,40), (160,80) and (120,240), and menuJunction becomes (120,160),
				// halfway down between the second and third point.
				int width = bounds[2] - bounds[0];
				int height = bounds[3] - bounds[1];
				gridPoints[0][0] = (short) (bounds[0] + width / 3);
				gridPoints[0][1] = (short) (bounds[1] + height / 8);
				gridPoints[1][0] = (short) (bounds[0] + width * 2 / 3);
				gridPoints[1][1] = (short) (bounds[1] + height / 4);
				gridPoints[2][0] = (short) (bounds[0] + width / 2);
				gridPoints[2][1] = (short) (bounds[1] + height * 3 / 4);
				menuJunction[0] = gridPoints[2][0];
				menuJunction[1] = (short) ((gridPoints[2][1] + gridPoints[1][1]) / 2);
				baseLabels = PetCanvas.splitLines(dialogs[0][8]);
				menuItems = new String[baseLabels.length];
				cookingSlots = new byte[baseLabels.length];
				for (byte idx = 0; idx < baseLabels.length; idx++) {
					menuItems[idx] = baseLabels[idx];
					cookingSlots[idx] = -1;
				}
				setState(1);
				break;
			case 1:
				switch (key) {
				// Cancel: every ingredient already taken from inventory is returned with +1 before
				// the screen is left.
				case 6:
					for (byte idx = 0; idx < cookingSlots.length; idx++) {
						if (cookingSlots[idx] >= 0) {
							pet.changeItemCount(cookingSlots[idx], 1, true);
						}
					}
					accessState(0, previousMode, true);
					break;
				case 5:
					if (selection[0] == menuItems.length - 1) {
						setState(2);
						break;
					}
					byte[] picked;
					if ((picked = selectUnitIds(1, new int[] { 0, 1, 2 }, pet)) == null) {
						message = "没有任何可用材料！";
						setWrappedText(message, pet.getLastFrame(), pet.getText(0), -1,
								(pet.packed >> 4 & (1 << 6) - 1) > 2);
						break;
					}
					String[] names = new String[picked.length];
					for (byte idx = 0; idx < names.length; idx++) {
						names[idx] = PetCanvas.getLine(canvas.strings[10], picked[idx]);
					}
					// dirs only has rows for the first two slots, indexed by selection[0], and
					// gives the offsets for the item menu.
					byte[][] dirs = { { -1, -1 }, { 1, 0 } };
					selection[1] = (byte) canvas.runMenu(names, 0, dirs[selection[0]][0], dirs[selection[0]][1], true,
							false);
					// A negative runMenu result means the pick was cancelled, so the slot keeps
					// its ingredient. When replacing, the old item is refunded before the new one
					// is deducted, which keeps inventory counts balanced.
					if (selection[1] >= 0) {
						if (cookingSlots[selection[0]] >= 0) {
							pet.changeItemCount(cookingSlots[selection[0]], 1, true);
						}
						cookingSlots[selection[0]] = picked[selection[1]];
						pet.changeItemCount(cookingSlots[selection[0]], -1, true);
					}
					if (cookingSlots[selection[0]] < 0) {
						menuItems[selection[0]] = baseLabels[selection[0]];
						break;
					}
					menuItems[selection[0]] = PetCanvas.getLine(canvas.strings[10], cookingSlots[selection[0]]);
					break;
				case 1:
					// Wraps around, so moving up from row 0 with three rows lands on row 2; the
					// down branch wraps the other way.
					selection[0]--;
					if (selection[0] < 0) {
						selection[0] = (byte) (menuItems.length - 1);
					}
					break;
				case 2:
					selection[0]++;
					if (selection[0] >= menuItems.length) {
						selection[0] = 0;
					}
					break;
				default:
					break;
				}
				canvas.resetInput();
				break;
			case 2:
				// Any empty ingredient slot stops the cook, shows a message and returns to state 1
				// without touching inventory.
				int[] ids = new int[cookingSlots.length - 1];
				for (byte idx = 0; idx < ids.length; idx++) {
					if (cookingSlots[idx] < 0) {
						message = "还有材料未选择！";
						setWrappedText(message, pet.getLastFrame(), pet.getText(0), -1,
								(pet.packed >> 4 & (1 << 6) - 1) > 2);
						setState(1);
						return;
					}
					ids[idx] = cookingSlots[idx];
				}
				byte result;
				// A negative findCombination means no recipe matched; the player may still go on after
				// confirming, which ends in the fallback item below.
				if ((result = findCombination(ids)) < 0) {
					message = "就这样试试，可以吗？";
					if (!canvas.confirm(message)) {
						setState(1);
						return;
					}
				}
				if (result >= 0) {
					int rate;
					// chance = 100 + (1 - training) * 5 - lookupValue / age, clamped to 0..100;
					// e.g. training 1, lookupValue 600 and age 10 give 100 + 0 - 60 = 40%. On
					// success the age grows by lookupValue / 200, here 3.
					int chance = clamp(rate = 100 + (1 - player.training) * 5 - (lookupValue(result, priceColumn) / pet.getAge()), 0,
							100);
					message = "成功率%0，可以吗？";
					if (!canvas.confirm(PetCanvas.formatString(message, new String[] { new StringBuffer().append(chance).append("%").toString() }))) {
						setState(1);
						return;
					}
					if (nextRandom(100) > chance) {
						// -13 marks a failed roll so it takes the same fallback path as an
						// unmatched recipe.
						result = -13;
					} else {
						pet.changeAge(lookupValue(result, priceColumn) / 200, true);
					}
				}
				byte idx = 0;
				// The confirm row becomes a progress label that gains one dot per redraw, six
				// times in a row.
				menuItems[this.menuItems.length - 1] = "制作中";
				for (; idx < 6; idx++) {
					StringBuffer buffer = new StringBuffer();
					String[] menu = this.menuItems;
					int last = this.menuItems.length - 1;
					menu[last] = buffer.append(menu[last]).append(".").toString();
					canvas.refreshScreen();
				}
				// Any negative result, from no recipe or a failed roll, yields item 37.
				if (result < 0) {
					result = 37;
					message = "比想象中的要难啊！";
				} else {
					message = "做出了 %0 ！";
					message = PetCanvas.formatString(message, new String[] { PetCanvas.getLine(canvas.strings[10], result) });
				}
				setWrappedText(message, pet.getLastFrame(), pet.getText(0), -1,
						(pet.packed >> 4 & (1 << 6) - 1) > 2);
				// Only the result is added; the ingredients were already deducted when chosen and
				// are not refunded.
				pet.changeItemCount(result, 1, true);
				setWrappedText(message, null, null, -1, false);
				// Case 2 has no break and falls into default, then redraws; the next call re-lays
				// out the screen in state 0.
				setState(0);
			default:
				break;
			}
			canvas.refreshScreen();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		accessState(0, previousMode, true);
	}

	/**
	 * Clears the draw list, recentres the view on the player, then re-adds the player and every
	 * queued sprite through insertSorted, which keeps the list ordered.
	 */
	private void rebuildVisible() {
		items.removeAllElements();
		adjustView(player.pos[0], player.pos[1], false, true);
		insertSorted(player);
		for (short s = 0; s < queue.size(); s++) {
			insertSorted((PetSprite) queue.elementAt(s));
		}
	}

	/**
	 * Moves a scripted sequence on by one step per call. States 0 and 5 fade in, 1, 6 and 2, 7, 9
	 * pause and restart the clock, 3, 8, 10 and 11 show each line of dialogs[0][scriptCursor[0]], 4
	 * clears the alphas and sets enabled, and 12 sets returnToTitle. Each text state bumps scriptCursor[0],
	 * so the next text state reads the next dialog entry.
	 */
	private void advanceState() {
		switch (state[0]) {
		case 12:
			returnToTitle = true;
			break;
		case 10:
		case 11:
		case 3:
		case 8:
			scriptLines = PetCanvas.splitLines(dialogs[0][(scriptCursor[0])]);
			scriptCursor[1] = 0;
			// The text is centred on the bar horizontally and placed one line height below it.
			selectionTextPos[0] = (short) (barPositions[0] + barSizes[0] / 2);
			selectionTextPos[1] = (short) (barPositions[1] + barSizes[1] + canvas.lineHeight);
			while (scriptCursor[1] < scriptLines.length) {
				if (state[0] == 8) {
					byte[] thresholds = { 1, 6, 11, 15, 20, 25, 30, 35, 39, 43, 48, 53, 60 };
					endTime = System.currentTimeMillis();
					long elapsed = endTime - startTime;
					if (currentLine == null && elapsed >= thresholds[scriptCursor[1]] * 1000) {
						currentLine = canvas.wrapText(scriptLines[scriptCursor[1]], barSizes[0] - 20);
					}
					canvas.refreshScreen();
					if (elapsed >= thresholds[scriptCursor[1] + 1] * 1000) {
						currentLine = null;
						scriptCursor[1]++;
					}
					advanceTimer(randomInRange(50, 200));
					continue;
				}
				// The other text states show each line for 20 redraws spaced by a 10 ms timer
				// step.
				currentLine = canvas.wrapText(scriptLines[scriptCursor[1]], barSizes[0] - 20);
				short remaining = 20;
				while (remaining > 0) {
					remaining--;
					canvas.refreshScreen();
					advanceTimer(10);
					if (animTimer[0] >= 8) {
						animTimer[0] = 8;
					}
				}
				scriptCursor[1]++;
			}
			// States 3 and 8 reset animTimer[0] after their text; states 10 and 11 keep it.
			if (state[0] < 10) {
				animTimer[0] = 0;
			}
			scriptCursor[0]++;
			canvas.refreshScreen();
			canvas.sleepMillis(500);
			state[0]++;
			return;
		case 5:
		case 0:
			for (byte idx = 0; idx < alphaLevels.length; idx++) {
				// Alphas rise by 5 per call, so from 0 they reach 255 after 51 calls; they are
				// then pinned at 255 and stepCounters[1] counts one finished fade.
				alphaLevels[idx] += 5;
			}
			if (alphaLevels[0] >= 255) {
				for (byte idx = 0; idx < alphaLevels.length; idx++) {
					alphaLevels[idx] = 255;
				}
				stepCounters[1]++;
				state[0]++;
			}
			break;
		case 1:
		case 6:
			canvas.refreshScreen();
			canvas.sleepMillis(100);
			state[0]++;
			return;
		case 2:
		case 7:
		case 9:
			canvas.refreshScreen();
			canvas.sleepMillis(50);
			startTime = System.currentTimeMillis();
			currentLine = null;
			if (state[0] == 9) {
				stepCounters[1]++;
			} else if (state[0] == 7) {
				// Music 7 starts as the sequence enters the timed state 8.
				canvas.playMusic(7);
			}
			state[0]++;
			return;
		case 4:
			for (byte idx = 0; idx < alphaLevels.length; idx++) {
				alphaLevels[idx] = 0;
			}
			enabled = true;
			flagD = true;
			state[0]++;
			break;
		default:
			break;
		}
		canvas.refreshScreen();
	}

	/**
	 * Picks the submenu handler from menuIndex 0, 1 or 2; any other value does nothing.
	 */
	private void updatePhase(int key, Pet pet) {
		switch (menuIndex) {
		case 0:
			handleDelivery(key, pet);
			return;
		case 1:
			handleExpressCode(pet);
			return;
		case 2:
			handleFriends(key, pet);
		default:
			break;
		}
	}

	/**
	 * State 0 takes a companion from carriedPets, with an out-of-range index reset to 0, moves it
	 * into slot 0 of lists[0] and places it at bonus. State 1 shows the four-option menu, state 2
	 * checks the preconditions and picks an item, and state 3 applies the effects. While the
	 * screen is open the active companion lives only in lists[0] and goes back to carriedPets on
	 * exit.
	 */
	private void updateTraining(int key, Pet pet) {
		try {
			switch (state[0]) {
			case 0:
				selection[0] = 0;
				selection[1] = 0;
				if (selectedIndex[0] < 0 || selectedIndex[0] >= pet.carriedPets.size()) {
					selectedIndex[0] = 0;
				}
				if (pet.carriedPets.size() <= 0) {
					selectedItem = null;
					message = "你还没有宝贝！";
					setWrappedText(message, null, null, -1, false);
					accessState(0, 4, true);
					// With no companion the screen exits to state 4 and startBattle gets the
					// reversed facing from directions.
					startBattle(sourceStage, pet.state[0], player.state[1] + 1,
							(pet.state[9] + directions.length / 2) % directions.length, false, true);
					break;
				}
				lists[0].removeAllElements();
				selectedItem = (PetInfo) player.carriedPets.elementAt(selectedIndex[0]);
				trainingPetPos[0] = (short) (PetCanvas.screenWidth / 2);
				trainingPetPos[1] = (short) (anchors[0] + anchors[1] * 3 / 2);
				selectedItem.origin[0] = trainingPetPos[0];
				selectedItem.origin[1] = trainingPetPos[1];
				pet.carriedPets.removeElement(selectedItem);
				lists[0].insertElementAt(selectedItem, 0);
				setState(1);
				break;
			case 1: {
				options = new String[4];
				options[0] = "喂食";
				options[1] = "训练";
				options[2] = "玩耍";
				options[3] = "切换";
				selection[0] = selectMenu(selection[0], options, true, true, false);
				// state[0] is 1 here, so this reads selection[0]; a negative value means the menu
				// was cancelled, and the companion is returned before leaving.
				if (selection[(state[0] - 1)] < 0) {
					PetInfo info = (PetInfo) lists[0].elementAt(0);
					lists[0].removeElement(info);
					pet.carriedPets.addElement(info);
					selectedItem = null;
					accessState(0, 4, true);
					startBattle(sourceStage, pet.state[0], player.state[1] + 1,
							(pet.state[9] + directions.length / 2) % directions.length, true, true);
					break;
				}
				setState(2);
				break;
			}
			case 2: {
				// Every action except swap (3) needs getValue(3,3) above zero; state 3 spends one
				// point per action.
				if ((selection[0] != 3) && (selectedItem.getValue(3, 3) <= 0)) {
					message = "宝贝机动力不足！";
					setWrappedText(message, null, null, -1, false);
					setState(1);
					return;
				}
				message = "";
				itemIds = null;
				int stat = calcStatValue(selectedItem, 0);
				short strength = (short) selectedItem.getValue(2, 0);
				switch (selection[0]) {
				case 0:
					itemIds = selectUnitIds(1, new int[] { 1 }, player);
					if (itemIds == null) {
						message = "没有任何喂养饲料！";
						setWrappedText(message, null, null, -1, false);
						setState(1);
						return;
					}
					options = buildItemNames(itemIds, (byte) 1);
					selection[(state[0] - 1)] = chooseItem(pet, (byte) 1);
					break;
				case 1:
					// Training needs getValue(2,0) above stat / 8, e.g. stat 160 needs more than
					// 20, and state 3 deducts that same amount. Play uses stat / 16 instead.
					if (strength <= (stat / 8)) {
						message = "体力不足，无法训练！";
						setWrappedText(message, null, null, -1, false);
						setState(1);
						return;
					}
					if (selectedItem.getValue(2, 1) < 2) {
						message = "亲密不足，无法训练！";
						setWrappedText(message, null, null, -1, false);
						setState(1);
						return;
					}
					byte[] picked;
					if ((picked = selectUnitIds(2, new int[] { 13 }, pet)) != null) {
						itemIds = new byte[(picked.length + 1)];
						for (byte idx = 0; idx < picked.length; idx++) {
							itemIds[idx] = picked[idx];
						}
						// -128 is added as an extra entry so training can go ahead without an
						// item; the check after the switch accepts it.
						itemIds[(itemIds.length - 1)] = -128;
					} else {
						itemIds = new byte[1];
						itemIds[0] = -128;
					}
					selection[(state[0] - 1)] = chooseFromList(pet, (byte) 3, itemIds);
					break;
				case 2:
					if (strength <= (stat / 16)) {
						message = "体力不足，无法训练！";
						setWrappedText(message, null, null, -1, false);
						setState(1);
						return;
					}
					if ((picked = selectUnitIds(2, new int[] { 11 }, pet)) != null) {
						itemIds = new byte[(picked.length + 1)];
						for (byte idx = 0; idx < picked.length; idx++) {
							itemIds[idx] = picked[idx];
						}
						itemIds[(itemIds.length - 1)] = -128;
					} else {
						itemIds = new byte[1];
						itemIds[0] = -128;
					}
					selection[(state[0] - 1)] = chooseFromList(pet, (byte) 3, itemIds);
					break;
				case 3:
					byte count;
					// count is the number of waiting companions, so zero means the active one is
					// the only one.
					if ((count = (byte) pet.carriedPets.size()) <= 0) {
						message = "你只有一只宝贝！";
						setWrappedText(message, null, null, -1, false);
						setState(1);
						return;
					}
					// A null pick keeps the current companion; otherwise the two trade places
					// between slot 0 of lists[0] and carriedPets.
					selectedItem = pickTreasure(pet, pet.carriedPets, true, null, null, true);
					if (selectedItem == null) {
						selectedItem = (PetInfo) lists[0].elementAt(0);
					} else {
						PetInfo info = (PetInfo) lists[0].elementAt(0);
						lists[0].removeElement(info);
						pet.carriedPets.addElement(info);
						lists[0].insertElementAt(selectedItem, 0);
						pet.carriedPets.removeElement(selectedItem);
					}
					selectedItem.origin[0] = trainingPetPos[0];
					selectedItem.origin[1] = trainingPetPos[1];
					setState(1);
					return;
				default:
					break;
				}
				selectedItem.origin[0] = trainingPetPos[0];
				selectedItem.origin[1] = trainingPetPos[1];
				if ((selection[(state[0] - 1)] >= 0) || (selection[(state[0] - 1)] == -128)) {
					setState(3);
					break;
				}
				setState(1);
				break;
			}
			case 3: {
				int stat = calcStatValue(selectedItem, 0);
				switch (selection[0]) {
				case 0:
					useItem(selection[1], selectedItem, player, false);
					break;
				case 1:
					careDeltas = new int[2];
					byte lvl = (byte) selectedItem.getValue(3, 2);
					// Gain is ((lvl - 1) * 100 + lvl * 10) / 4, e.g. lvl 3 gives (200 + 30) / 4 =
					// 57, and getValue(2,1) drops by 2; each change is clamped to its range.
					careDeltas[0] = (((lvl - 1) * 100) + lvl * 10) / 4;
					careDeltas[1] = -2;
					useItem(selection[1], selectedItem, player, false);
					selectedItem.changeValue(1, 0, careDeltas[0], true, 0, 2147483647);
					selectedItem.changeValue(2, 1, careDeltas[1], true, 0, 255);
					selectedItem.changeValue(2, 0, -stat / 8, true, 0, 32767);
					careDeltas = null;
					break;
				case 2:
					careDeltas = new int[2];
					useItem(selection[1], selectedItem, player, false);
					// Play raises getValue(2,1) by 5, capped at 255, and costs stat / 16.
					selectedItem.changeValue(2, 1, 5, true, 0, 255);
					selectedItem.changeValue(2, 0, -stat / 16, true, 0, 32767);
					careDeltas = null;
				}
				// Each action spends one point, clamped to 0..127, then the level-up check runs
				// and the menu reopens with selection[1] reset.
				selectedItem.changeValue(3, 3, -1, true, 0, 127);
				setWrappedText(message, null, null, -1, false);
				checkLevelUp(selectedItem);
				selection[1] = 0;
				setState(1);
				break;
			}
			default:
				break;
			}
			canvas.resetInput();
			canvas.refreshScreen();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		accessState(0, previousMode, true);
	}

  /**
   * Animates between one and ten entries that rise from the bottom of the screen, stop at their
   * own target height, then age until they expire. The game is handed back through accessState
   * once all of them have expired.
   */
  private void updateGame() {
    switch (state[0]) {
      case 0:
        maxAge = PetCanvas.countFrames(canvas.mainSprites);
        counters[0] = 0;
        counters[1] = 0;
        // entryCount starts as the number of rows but is later decremented as a live count, which
        // is why the loop in case 1 runs over entries.length instead.
        entryCount = randomInRange(1, 10);
        entries = new int[entryCount][5];
        for (byte index = 0; index < entryCount; index++) {
          entries[index][0] = randomInRange(0, PetCanvas.screenWidth);
          // Every entry starts at the bottom edge and moves upward until y is at or above its
          // target, a random height in the upper half.
          entries[index][1] = PetCanvas.screenHeight;
          entries[index][2] = randomInRange(0, PetCanvas.screenHeight / 2);
          entries[index][3] = randomInRange(PetCanvas.screenHeight / 20, PetCanvas.screenHeight / 8);
          entries[index][4] = 0;
        }
        setState(1);
        return;
      case 1:
        for (byte index = 0; index < entries.length; index++) {
          // Age advances only on ticks where counters[1] is zero. When age first equals maxAge the
          // live count drops, and because the test is for equality each entry is counted only
          // once.
          if (entries[index][1] <= entries[index][2]) {
            if (counters[1] == 0) {
              entries[index][4]++;
              if (entries[index][4] == maxAge) entryCount--;
            }
          } else {
            // each entry rises with a speed that decreases down to a minimum of 2
            if (entries[index][3] < 1) entries[index][3] = 1;
            entries[index][1] -= entries[index][3];
            if (entries[index][3] > 2) entries[index][3]--;
          }
        }
        // When the last entry expires, the sprites in mainSprites are released and the handoff happens
        // before previousMode is set to 4, so accessState still receives the previous code.
        if (entryCount <= 0) {
          canvas.releaseSprites(canvas.mainSprites);
          accessState(0, previousMode, true);
          previousMode = 4;
          return;
        }
        advanceTimer(20);
        canvas.refreshScreen();
        break;
      default:
        break;
    }
  }

  /**
   * Runs the inventory across seven categories: food, feed, materials, props, furniture, breeding
   * books and skill books. Depending on the flags, confirm sells the selected item when priced is
   * set, gives it to opponent when gift is set, or otherwise uses it.
   */
  private void handleItemMenu(int rawKey, Pet pet, boolean priced, boolean gift) {
    try {
      int key = normalizeKey(rawKey);
      switch (state[0]) {
        case 0:
          selectedIndex[0] = 0;
          selectedIndex[1] = 0;
          selection[0] = 0;
          selection[1] = 0;
          moveMode = false;
          setState(1);
          break;
        case 1: {
          itemNames = new String[7];
          itemNames[0] = "食物";
          itemNames[1] = "饲料";
          itemNames[2] = "原料";
          itemNames[3] = "道具";
          itemNames[4] = "家具";
          itemNames[5] = "饲育书";
          itemNames[6] = "技能书";
          // The list covers the screen below its top quarter; with a 320-pixel-high screen it
          // starts at y 80 and is 240 high.
          setBounds(0, PetCanvas.screenHeight / 4, PetCanvas.screenWidth,
              PetCanvas.screenHeight - PetCanvas.screenHeight / 4);
          // loadOptions must leave options non-null, because its length bounds the row cursor
          // straight after the call.
          if (selection[0] >= 0 && selection[0] < itemNames.length) {
            loadOptions(selection[0], pet);
            selection[1] = moveCursor(1, selection[1], 0, options.length, key, 2, false, true);
            setState(2);
          } else accessState(0, previousMode, true);
          break;
        }
        case 2:
          // Keys 3 and 4 change the category. The row cursor is then recomputed from 0, so a new
          // category always opens at its first row.
          if (key == 3 || key == 4) {
            selection[0] = moveCursor(0, selection[0], itemNames.length, 0, key, 1, false, false);
            selection[1] = moveCursor(0, 0, 0, options.length, key, 2, false, true);
            loadOptions(selection[0], pet);
          } else if (key == 1 || key == 2) {
            selection[1] = moveCursor(1, selection[1], 0, options.length, key, 2, false, false);
            // Details are rebuilt only for a row holding a real item; otherwise they are set to
            // null.
            details = itemIds[selection[1]] >= 0 ? describeItem(itemIds[selection[1]], selection[0], pet) : null;
            offsets[1] = 0;
          } else if (key == 5 && itemIds[selection[1]] >= 0) {
            canvas.resetInput();
            if (priced) {
              short price = (short) (lookupValue(itemIds[selection[1]], priceColumn) / 2);
              message = "本店收购价%0元，确定出售吗？";
              String[] args = {String.valueOf(price)};
              switch (selection[0]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4: {
                  // Goods in categories 0 to 4 sell at half their lookupValue for the current
                  // level, truncated; a value of 301 pays 150. The same amount is credited to both
                  // money slots 0 and 1.
                  short cost = (short) (lookupValue(itemIds[selection[1]], priceColumn) / 2);
                  args[0] = String.valueOf(cost);
                  if (canvas.confirm(PetCanvas.formatString(message, args))) {
                    pet.changeItemCount(itemIds[selection[1]], -1, true);
                    pet.changeMoney(0, cost, true);
                    pet.changeMoney(1, cost, true);
                    setWrappedText(PetCanvas.formatString(message, args), null, null, -1, false);
                  }
                  break;
                }
                case 5: {
                  // Books are priced by a separate lookup, not by their own id: category 5 uses
                  // GameData.attributeLimit and category 6 uses attributeLimit + 1. The full value
                  // is paid, not half.
                  short amount = lookupValue(GameData.attributeLimit + selection[0] - 5, priceColumn);
                  args[0] = String.valueOf(amount);
                  if (canvas.confirm(PetCanvas.formatString(message, args))) {
                    pet.changeBookLevel(itemIds[selection[1]], -1, true);
                    pet.changeMoney(0, amount, true);
                    pet.changeMoney(1, amount, true);
                    setWrappedText(PetCanvas.formatString(message, args), null, null, -1, false);
                  }
                  break;
                }
                case 6: {
                  short amount = lookupValue(GameData.attributeLimit + selection[0] - 5, priceColumn);
                  args[0] = String.valueOf(amount);
                  if (canvas.confirm(PetCanvas.formatString(message, args))) {
                    pet.changeSkillPoints(itemIds[selection[1]], -1, true);
                    pet.changeMoney(0, amount, true);
                    pet.changeMoney(1, amount, true);
                    setWrappedText(PetCanvas.formatString(message, args), null, null, -1, false);
                  }
                  break;
                }
                default:
                  break;
              }
            } else if (gift) {
              message = "";
              switch (selection[0]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                  pet.changeItemCount(itemIds[selection[1]], -1, true);
                  break;
                case 5:
                  pet.changeBookLevel(itemIds[selection[1]], -1, true);
                  break;
                case 6:
                  pet.changeSkillPoints(itemIds[selection[1]], -1, true);
                  break;
                default:
                  break;
              }
              setWrappedText(message, null, null, -1, false);
              opponent.changeHappiness(clamp(lookupValue(itemIds[selection[1]], priceColumn) / 100, 0, 20), true, true);
              opponent.refreshTimestampA();
              opponent = null;
              accessState(0, previousMode, true);
            } else {
              boolean done = false;
              message = "";
              // Food, feed and skill books need a target pet chosen first; props and furniture use
              // none; breeding books use useSkillItem without a target. Materials fall to default,
              // so done stays false.
              switch (selection[0]) {
                case 0:
                case 1:
                case 6: {
                  // The skillBookLabel header, such as "使用：" plus the item name, exists only while
                  // pickTreasure runs and is cleared right after.
                  skillBookLabel = new StringBuffer().append("使用：").append(options[selection[1]]).toString();
                  if (selection[0] == 6) {
                    skillBookLabel = new StringBuffer().append(skillBookLabel).append("技能书").toString();
                  }
                  PetInfo picked = pickTreasure(pet, pet.carriedPets, false, itemNames, options, true);
                  skillBookLabel = null;
                  if (picked != null) {
                    if (selection[0] == 6) {
                      done = useSkillItem(selection[0], itemIds[selection[1]], picked, pet);
                    } else {
                      done = useItem(itemIds[selection[1]], picked, pet, false);
                    }
                  }
                  break;
                }
                case 3:
                case 4:
                  done = useItem(itemIds[selection[1]], null, pet, false);
                  break;
                case 5:
                  done = useSkillItem(selection[0], itemIds[selection[1]], null, pet);
                  break;
                default:
                  break;
              }
              if (done) {
                setWrappedText(message, null, null, -1, false);
                // When accessState(0, 0, false) reports 19 after a successful use, the handler
                // returns at once, without rebuilding the list or refreshing the screen.
                if (accessState(0, 0, false) == 19) return;
              }
            }
            // Returning to case 1 rebuilds the category rows, so changed counts appear after any
            // confirm.
            setState(1);
          } else if (key == 6) {
            opponent = null;
            accessState(0, previousMode, true);
          }
          break;
        default:
          break;
      }
      canvas.resetInput();
      canvas.refreshScreen();
    } catch (Exception e) {
      e.printStackTrace();
      accessState(0, previousMode, true);
    }
  }

  /**
   * Sends one item, book or pet to a friend for a cash fee. Step 1 picks a category and a row,
   * step 2 (case 3) picks a friend, and confirming deducts the fee and the goods, builds a
   * delivery code, saves and reports the code's recipient.
   */
  private void handleDelivery(int rawKey, Pet pet) {
    try {
      int key = normalizeKey(rawKey);
      switch (state[0]) {
        case 0:
          // Friends are stored in the two parallel arrays, and the handler refuses to open when
          // either of them is null.
          if (pet.friendIds == null || pet.friendNames == null) {
            message = "你还没有好友！";
            setWrappedText(message, null, null, -1, false);
            accessState(0, previousMode, true);
            return;
          }
          selectedIndex[0] = 0;
          selectedIndex[1] = 0;
          selection[0] = 0;
          selection[1] = 0;
          moveMode = false;
          setState(1);
          break;
        case 1: {
          itemNames = new String[4];
          itemNames[0] = "物品";
          itemNames[1] = "饲育书";
          itemNames[2] = "技能书";
          itemNames[3] = "宝贝";
          setBounds(0, PetCanvas.screenHeight / 4, PetCanvas.screenWidth,
              PetCanvas.screenHeight - PetCanvas.screenHeight / 4);
          if (selection[0] >= 0 && selection[0] < itemNames.length) {
            // Four categories here: items, breeding books, skill books and pets; loadMenu
            // runs again after every cursor move.
            loadMenu(selection[0], pet);
            selection[1] = moveCursor(1, selection[1], 0, options.length, key, 2, false, true);
            setState(2);
          } else accessState(0, previousMode, true);
          break;
        }
        case 2:
          if (key == 3 || key == 4) {
            selection[0] = moveCursor(0, selection[0], itemNames.length, 0, key, 1, false, false);
            selection[1] = moveCursor(0, 0, 0, options.length, key, 2, false, true);
            loadMenu(selection[0], pet);
          } else if (key == 1 || key == 2) {
            selection[1] = moveCursor(1, selection[1], 0, options.length, key, 2, false, false);
            loadMenu(selection[0], pet);
          } else if (key == 5 && itemIds[selection[1]] >= 0) {
            // The chosen category and item id are stored before selection[0] is reset to 0 for the
            // single friends tab.
            deliveryKind = selection[0];
            selection[0] = 0;
            selectedId = itemIds[selection[1]];
            itemNames = new String[1];
            itemNames[0] = "好友";
            setBounds(0, PetCanvas.screenHeight / 4, PetCanvas.screenWidth,
                PetCanvas.screenHeight - PetCanvas.screenHeight / 4);
            // The friend count is cast to byte, so the rows copied here assume fewer than 128
            // friends.
            byte count = (byte) pet.friendIds.length;
            options = new String[count];
            for (byte idx = 0; idx < count; idx++) options[idx] = pet.friendIds[idx];
            selection[1] = moveCursor(1, 0, 0, options.length, key, 2, false, true);
            setInfo(count, pet, false);
            canvas.resetInput();
            setState(3);
          } else if (key == 6) {
            opponent = null;
            accessState(0, previousMode, true);
          }
          break;
        case 3:
          if (key == 1 || key == 2) {
            selection[1] = moveCursor(1, selection[1], 0, options.length, key, 2, false, false);
            setInfo(pet.friendIds.length, pet, false);
          } else if (key == 5) {
            // the delivery fee is 200
            if (pet.getMoney(0) < 200) {
              message = "你的现金不足%0元，无法快递！";
              setWrappedText(PetCanvas.formatString(message, new String[] { "200" }), null, null, -1, false);
            } else if (canvas.confirm("寄送快递后将会自动存盘！")) {
              if (canvas.confirm(new StringBuffer().append("快递费")
                  .append(200).append("元，确认吗？").toString())) {
                pet.changeMoney(0, -200, true);
                PetInfo picked = null;
                // For a pet, selectedId is first a position in the list and is then replaced by
                // the pet's value (3, 0) before the pet is removed, so the code carries that value
                // and not the position.
                if (deliveryKind == 3) {
                  picked = (PetInfo) player.carriedPets.elementAt(selectedId);
                  selectedId = picked.getValue(3, 0);
                  pet.carriedPets.removeElement(picked);
                } else {
                  switch (deliveryKind) {
                    case 0:
                      pet.changeItemCount(selectedId, -1, true);
                      break;
                    case 1:
                      pet.changeBookLevel(selectedId, -1, true);
                      break;
                    case 2:
                      pet.changeSkillPoints(selectedId, -1, true);
                      break;
                    default:
                      break;
                  }
                }
                // The friend id is parsed as a long; text that is not a number throws, and the
                // outer catch leaves the menu.
                trackingNumber = generateCode(pet.idNumber, Long.parseLong(pet.friendIds[selection[1]]), deliveryKind, selectedId, picked);
                decodeValues(trackingNumber);
                canvas.showTrackingNumberForm(false);
                handleCommand(4);
                message = "快递成功！请把您的快递号告诉您的朋友[%0]。\n感谢您使用廉邦快递！";
                setWrappedText(PetCanvas.formatString(message, new String[] { pet.friendNames[selection[1]] }), null, null, -1, false);
                selection[1] = 0;
              }
            }
            canvas.resetInput();
            // The delivery category is restored to the tab so the list reopens where the player
            // was. The early return skips the input reset and refresh at the end of the switch.
            selection[0] = deliveryKind;
            setState(1);
            return;
          } else if (key == 6) {
            selection[1] = 0;
            setState(1);
          }
          break;
        default:
          break;
      }
      canvas.resetInput();
      canvas.refreshScreen();
    } catch (Exception e) {
      e.printStackTrace();
      accessState(0, previousMode, true);
    }
  }

  /**
   * Lists friend ids, appends an add row when there is room, deletes the confirmed friend, and in
   * case 3 stores a new id and name taken from caption and footer.
   */
  private void handleFriends(int rawKey, Pet pet) {
    try {
      int key = normalizeKey(rawKey);
      switch (state[0]) {
        case 0:
          selectedIndex[0] = 0;
          selectedIndex[1] = 0;
          selection[0] = 0;
          selection[1] = 0;
          moveMode = false;
          setState(1);
          break;
        case 1: {
          itemNames = new String[1];
          itemNames[0] = "好友";
          setBounds(0, PetCanvas.screenHeight / 4, PetCanvas.screenWidth,
              PetCanvas.screenHeight - PetCanvas.screenHeight / 4);
          // The row count is friends plus one, limited to 1 up to GameData.friendRowLimit. With 3
          // friends and a friendRowLimit of 10 there are 4 rows, rows 0 to 2 holding ids and row 3 the
          // add entry.
          byte count = (byte) clamp(1 + (pet.friendIds == null ? 0 : pet.friendIds.length), 1, GameData.friendRowLimit);
          options = new String[count];
          // the last row offers adding a friend while the list is not full
          if (count < GameData.friendRowLimit) options[count - 1] = "添加";
          for (byte idx = 0; idx < count - 1; idx++) {
            options[idx] = pet.friendIds[idx];
          }
          selection[1] = moveCursor(1, selection[1], 0, options.length, key, 2, false, true);
          setInfo(count, pet, true);
          setState(2);
          break;
        }
        case 2: {
          byte count = (byte) clamp(1 + (pet.friendIds == null ? 0 : pet.friendIds.length), 1, GameData.friendRowLimit);
          if (key == 1 || key == 2) {
            selection[1] = moveCursor(1, selection[1], 0, options.length, key, 2, false, false);
            setInfo(count, pet, true);
          } else if (key == 5) {
            // Confirm on the add row calls showAddFriendForm and moves to case 3, which waits for
            // friendId and friendName to be filled.
            if (count < GameData.friendRowLimit && selection[1] == count - 1) {
              canvas.showAddFriendForm();
              setState(3);
              return;
            }
            if (selection[1] >= 0 && canvas.confirm("真的要删除好友吗？")) {
              // Removing the only friend sets both arrays to null, which is the state the delivery
              // menu tests for.
              if (pet.friendIds.length == 1) {
                pet.friendIds = null;
                pet.friendNames = null;
              } else if (pet.friendIds.length > 1) {
                String[] newIds;
                // newIds gets the remaining ids and newNames gets the remaining names, skipping the
                // selected index, so the two arrays stay aligned and keep their order.
                String[] newNames = new String[(newIds = new String[pet.friendIds.length - 1]).length];
                byte idx = 0;
                for (byte k = 0; k < pet.friendIds.length; k++) {
                  if (k != selection[1]) {
                    newIds[idx] = pet.friendIds[k];
                    newNames[idx] = pet.friendNames[k];
                    idx++;
                  }
                }
                pet.friendIds = new String[newIds.length];
                pet.friendNames = new String[newIds.length];
                for (byte k = 0; k < newIds.length; k++) {
                  pet.friendIds[k] = newIds[k];
                  pet.friendNames[k] = newNames[k];
                }
              }
              setState(1);
              return;
            }
            canvas.resetInput();
          } else if (key == 6) {
            opponent = null;
            accessState(0, previousMode, true);
          }
          break;
        }
        case 3:
          // Both texts are required. Your own id is rejected first, then an id already in the
          // list, and either case returns to the list with a message.
          if (friendId.length() > 0 && friendName.length() > 0) {
            if (String.valueOf(pet.idNumber).equals(friendId)) {
              message = "您不能添加自己为好友，精神分裂可不行！";
              setWrappedText(message, null, null, -1, false);
              setState(1);
              return;
            }
            if (pet.friendIds != null && pet.friendNames != null) {
              for (byte count = 0; count < pet.friendIds.length; count++) {
                if (pet.friendIds[count].equals(friendId)) {
                  message = "这个号码已经在你的好友名单中了，请不要重复输入！";
                  setWrappedText(message, null, null, -1, false);
                  setState(1);
                  return;
                }
              }
              String[] newIds;
              // Appending copies both arrays into ones that are one longer, with the new id and
              // name in the last slot.
              String[] newNames = new String[(newIds = new String[pet.friendIds.length + 1]).length];
              for (byte count = 0; count < pet.friendIds.length; count++) {
                newIds[count] = pet.friendIds[count];
                newNames[count] = pet.friendNames[count];
              }
              newIds[pet.friendIds.length] = friendId;
              newNames[pet.friendIds.length] = friendName;
              pet.friendIds = new String[newIds.length];
              pet.friendNames = new String[newIds.length];
              for (byte count = 0; count < newIds.length; count++) {
                pet.friendIds[count] = newIds[count];
                pet.friendNames[count] = newNames[count];
              }
            } else {
              pet.friendIds = new String[1];
              pet.friendNames = new String[1];
              pet.friendIds[0] = friendId;
              pet.friendNames[0] = friendName;
            }
            message = "添加好友[%0]成功！";
            setWrappedText(PetCanvas.formatString(message, new String[] { friendName }), null, null, -1, false);
            setState(1);
            return;
          }
          // With no complete input and inputFinished set, the handler goes back to the list; otherwise
          // it stays in case 3.
          if (inputFinished) {
            setState(1);
            return;
          }
          break;
        default:
          break;
      }
      canvas.resetInput();
      canvas.refreshScreen();
    } catch (Exception e) {
      e.printStackTrace();
      accessState(0, previousMode, true);
    }
  }

  /**
   * Shows the player's pets, or entries built by createEntry when list is null, across tabs for
   * pet, profile, abilities, skills and effort, plus food when withFood is set and a list is
   * present. Confirm reorders pets, spends effort points or feeds the selected pet.
   */
  private void handleTreasureMenu(int rawKey, Pet pet, Vector list, boolean withFood) {
    try {
      int key = normalizeKey(rawKey);
      switch (state[0]) {
        case 0:
          selectedIndex[0] = 0;
          selectedIndex[1] = 0;
          selection[0] = 0;
          selection[1] = selectedIndex[0];
          moveMode = false;
          setState(1);
          break;
        case 1:
          options = buildPetNames(pet, list);
          if (options == null) {
            message = "你还没有宝贝！";
            setWrappedText(message, null, null, -1, false);
            accessState(0, previousMode, true);
            return;
          }
          // The food tab exists only with a real list, since feeding needs a PetInfo taken from
          // it.
          itemNames = new String[withFood && list != null ? 6 : 5];
          itemNames[0] = "宝贝";
          itemNames[1] = "资料";
          itemNames[2] = "能力";
          itemNames[3] = "技能";
          itemNames[4] = "努力";
          if (withFood && list != null) itemNames[5] = "食物";
          setBounds(0, PetCanvas.screenHeight / 3, PetCanvas.screenWidth,
              PetCanvas.screenHeight - PetCanvas.screenHeight / 3);
          if (list == null) {
            selectedItem = createEntry(selectedIndex[0], 1, null, -1L, false);
          } else {
            if (selectedIndex[0] < 0 || selectedIndex[0] >= player.carriedPets.size()) selectedIndex[0] = 0;
            selectedItem = (PetInfo) list.elementAt(selectedIndex[0]);
          }
          details = buildStatusLines(selectedItem, pet, list);
          setState(2);
          break;
        case 2:
          // Tabs cannot change while a pet is marked for moving. On the pet tab the row cursor
          // jumps back to the pet being shown.
          if (!moveMode && (key == 3 || key == 4)) {
            choiceFlags[0] = false;
            choiceFlags[1] = false;
            selection[0] = moveCursor(0, selection[0], itemNames.length, 0, key, 1, false, false);
            loadList(selection[0], pet, list, true);
            if (selection[0] == 0) {
              selection[1] = moveCursor(0, selectedIndex[0], 0, options.length, key, 2, false, true);
              break;
            }
            selection[1] = moveCursor(0, selection[1], 0, options.length, key, 2, false, true);
            if (selection[0] == 4) {
              choiceFlags[0] = false;
              choiceFlags[1] = selectedItem.getValue(2, 2) > 0;
            }
          } else if (key == 1 || key == 2) {
            selection[1] = moveCursor(1, selection[1], 0, options.length, key, 2, false, false);
            if (selection[0] == 0) {
              // Moving along the pet tab also changes which pet the other tabs describe.
              selectedIndex[0] = selection[1];
              if (list == null) selectedItem = createEntry(selectedIndex[0], 1, null, -1L, false);
              else selectedItem = (PetInfo) list.elementAt(selectedIndex[0]);
            }
            setDetail(selection[0], pet, list, selectedItem);
          } else if (key == 5) {
            switch (selection[0]) {
              case 0:
                if (list == null) break;
                // first press marks an entry, second press moves it to the cursor
                if (moveMode) {
                  selectedItem = (PetInfo) list.elementAt(selectedIndex[1]);
                  list.removeElement(selectedItem);
                  list.insertElementAt(selectedItem, selection[1]);
                  setState(1);
                } else selectedIndex[1] = selection[1];
                moveMode = !moveMode;
                break;
              case 4:
                // One effort point from value (2, 2) is added to the stat in the current row. The
                // change is limited to 0 through 32767 and applied only while points remain.
                if (selectedItem.getValue(2, 2) > 0) {
                  selectedItem.changeEffort(selection[1], 1, true);
                  selectedItem.changeValue(2, 2, -1, true, 0, 32767);
                  loadList(selection[0], pet, list, false);
                }
                break;
              // Food rows with an item ask for confirmation, and the list reloads only when
              // useItem reports success.
              case 5:
                if (itemIds[selection[1]] >= 0) {
                  message = "";
                  if (canvas.confirm(PetCanvas.formatString("是否使用%0？", new String[] { options[selection[1]] })) &&
                      useItem(itemIds[selection[1]], selectedItem, pet, false)) {
                    setWrappedText(message, null, null, -1, false);
                    loadList(selection[0], pet, list, true);
                  }
                }
                break;
              default:
                break;
            }
          } else if (key == 6) {
            // Key 6 first cancels a pending move and only leaves the menu when no row is marked.
            if (moveMode) {
              moveMode = false;
              break;
            }
            accessState(0, previousMode, true);
          }
          break;
        default:
          break;
      }
      canvas.resetInput();
      canvas.refreshScreen();
    } catch (Exception e) {
      e.printStackTrace();
      accessState(0, previousMode, true);
    }
  }

    /**
     * Record viewer with two tabs: tab 0 shows two parallel lists from buildCollectionStats, and tab 1
     * shows photo entries from buildPetNames. The action codes from normalizeKey are 1/2 for
     * up/down, 3/4 for left/right, 5 for confirm and 6 for cancel.
     */
    private void handleQuest(int key, Pet pet) {
        try {
            int key2 = normalizeKey(key);
            switch (state[0]) {
                case 0 : // 开始
                    // Step 0 puts both tabs, the remembered rows and the preview back at the start
                    // before the lists are built.
                    selectedIndex[0] = 0;
                    selectedIndex[1] = 0;
                    selection[0] = 0;
                    selection[1] = selectedIndex[0];
                    moveMode = false;
                    selectedItem = null;
                    setState(1);
                    break;
                case 1 :
                    options = buildCollectionStats(pet, 0);
                    itemNames = new String[2];
                    itemNames[0] = "统计";
                    itemNames[1] = "照片";

                    setBounds(0, PetCanvas.screenHeight / 3,
                                  PetCanvas.screenWidth,
                                  PetCanvas.screenHeight - PetCanvas.screenHeight / 3);
                    details = buildCollectionStats(pet, 1);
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
                            options = buildCollectionStats(pet, 0);
                            details = buildCollectionStats(pet, 1);

                            selectedItem = null;
                            break;
                        case 1 : // 照片
                            // The photo tab has no detail column, so details is cleared so the old
                            // statistics are not drawn.
                            options = buildPetNames(pet, null);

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
                        if (moveMode) {
                            moveMode = false;
                        } else {
                            accessState(0, previousMode, true);
                        }
                    }

                    // The preview is created lazily and only for rows where the pet has a photo.
                    // It is kept while the row stays the same and cleared on rows without one.
                    if (selection[0] == 1) { // 照片
                        if (pet.isAchieved(selection[1])) {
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
            canvas.resetInput();
            canvas.refreshScreen();
        } catch (Exception e) {
            e.printStackTrace();
            accessState(0, previousMode, true);
        }
    }

    /**
     * Moves cursor along axis (0 for tabs, counted by columns; 1 for rows, counted by rows) with
     * wraparound, then keeps the row inside the visible window. syncTab forces the tab index to be
     * stored, and scroll skips movement but still adjusts the window. reserved is the number of line
     * slots kept out of the window.
     */
    private byte moveCursor(int axis, int cursor, int columns,
                               int rows,
                               int move, int reserved, boolean syncTab, boolean scroll) { // 选项 指针/拖动
        // Wraparound example: with 5 rows, moving up from 0 gives 4, and moving down from 4 gives
        // 0. A count of 1 or less leaves the cursor where it is.
        if (! syncTab && !scroll) {
            switch (move) {
            case 1 : // 向上移动指针
                if (axis == 1 && rows > 1) {
                    if (--cursor < 0) {
                        cursor = rows - 1;
                    }
                    // A row move resets both entries of offsets, while a tab move below resets
                    // only offsets[1].
                    offsets[0] = 0;
                    offsets[1] = 0;
                }
                break;
            case 2 : // 向下移动指针
                if (axis == 1 && rows > 1) {
                    if (++cursor >= rows) {
                        cursor = 0;
                    }
                    offsets[0] = 0;
                    offsets[1] = 0;
                }
                break;
            case 3 : // 向左移动指针
                if (axis == 0 && columns > 1) {
                    if (--cursor < 0) {
                        cursor = columns - 1;
                    }
                    offsets[1] = 0;
                }
                break;
            case 4 : // 向右移动指针
                if (axis == 0 && columns > 1) {
                    if (++cursor >= columns) {
                        cursor = 0;
                    }
                    offsets[1] = 0;
                }
                break;
            }
        }

        // This runs for any left/right action, whatever the axis.
        if (move == 3 || move == 4 || syncTab) {
            listScroll[0] = (byte)cursor;
        }

        if (move == 1 || move == 2 || scroll) { // 拖动目录
            // If the cursor is above the window, the window top moves up to it. Otherwise the
            // window shows sizes[3] / lineHeight - reserved rows. Example: sizes[3]=160 and lineHeight=16
            // give 10, and reserved=2 leaves 8. With the top at 0 and the cursor at 12, 0 + 8 < 12, so
            // the top becomes 4.
            if (listScroll[1] > cursor) {
                listScroll[1] = (byte)cursor;
            } else {
                int cy2 = (sizes[3] / canvas.lineHeight) - reserved;
                if (listScroll[1] + cy2 < cursor) {
                    listScroll[1] = (byte)(cursor - cy2);
                }
            }
            // A negative top is clamped into 0..max, and the cursor is pulled to the same row.
            if (listScroll[1] < 0) {
                listScroll[1] = (byte)clamp(listScroll[1], 0, rows);
                cursor = listScroll[1];
            }
        }
        return (byte) cursor;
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
                int t = minX;
                minX = maxX;
                maxX = t;
            }
            if (minY > maxY) {
                int t = minY;
                minY = maxY;
                maxY = t;
            }
            int width = randomInRange(minX, maxX);
            int height = randomInRange(minY, maxY);
            menuRect = new short[bounds.length];
            // The origin is chosen so the rectangle fits across the screen and stays above the
            // bottom four text lines.
            menuRect[0] = (short) randomInRange(0, PetCanvas.screenWidth - width);
            menuRect[1] = (short) randomInRange(0,
                    PetCanvas.screenHeight - canvas.lineHeight * 4 - height);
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
    private void handleQuestReward(int key, Pet pet) {
        try {
            switch (state[0]) {
                case 0 : { // 任务结束
                    short questState = pet.getStat(0); // 任务进程
                    // A type of 0 or more means a quest is active, since accepting stores the
                    // quest type, 0 to 3, in slot 0.
                    if (questState >= 0) {
                        switch (pet.getStat(5)) {
                        // Status 0 means failed: the pet is told off and the quest and its name
                        // substitutions are cleared.
                        case 0 :
                            message = "很遗憾，任务没能完成，下次努力！";
                            setWrappedText(message, currentTarget.getLastFrame(), null,
                                      -1, true);
                            pet.changeStat(0, -1, false);
                            pet.names = null;
                            break;
                        case 2 :
                            // Type 1 quests complete when the pet holds at least the required
                            // count of the target item. The items are removed with a negative
                            // changeItemCount count.
                            if (questState == 1
                                && pet.getItemCount(pet.getStat(2)) >= pet.getStat(3)) {
                                // Setting status 1 here lets the reward block below pay out in
                                // this same visit.
                                pet.changeStat(5, 1, false);
                                message = "";
                                pet.changeItemCount(pet.getStat(2), -pet.getStat(3), true);
                                setWrappedText(message, currentTarget.getLastFrame(), null,
                                          -1, true);
                                break;
                            }
                            if (confirmAbandonQuest()) {
                                message = "砸了我的生意，好好反省一下再来吧！";
                                setWrappedText(message, currentTarget.getLastFrame(), null,
                                          -1, true);
                                pet.changeStat(0, -1, false);
                                pet.names = null;
                            }
                            break;
                        default :
                            break;
                        }

                        // Pays the money in slot 6, adds one to the record in slot 7, then clears
                        // the quest.
                        if (pet.getStat(5) == 1) {
                            message = "小子干得不错，这是你的报酬。";
                            setWrappedText(message, currentTarget.getLastFrame(), null,
                                      -1, true);
                            pet.changeMoney(0, pet.getStat(6), true);
                            pet.addRecord(pet.getStat(7), 1, true);
                            setWrappedText(message, currentTarget.getLastFrame(), null,
                                      -1, true);
                            pet.changeStat(0, -1, false);
                            pet.names = null;
                        }
                        // Whatever the outcome, the screen closes after settling; a new quest can
                        // only be picked on a later visit.
                        currentTarget = null;
                        accessState(0, previousMode, true);
                        return;
                    } else { // 新任务选择
                        prepareMenu();
                        // The row is reset only on the first visit, when no list exists yet.
                        if (itemNames == null) {
                            selection[1] = 0;
                        }

                        itemNames = new String[boardQuestTypes.length];
                        options = new String[boardQuestTypes.length];
                        for (byte i = 0; i < itemNames.length; i++) {
                            itemNames[i] = new
                                           StringBuffer().append(i + 1).append(
                                    ". ").append(PetCanvas.getLine(dialogs[0][0],
                                    boardQuestTypes[i] * 2 + menuIndex2)).toString();

                            // Each type owns five entries of dialogs[0], starting at type*5+2. The
                            // reward amount comes from type*5+4, picked by row i.
                            options[i] = new
                                         StringBuffer().append(PetCanvas.getLine(dialogs[
                                                               0][
                                                               boardQuestTypes[i] *
                                                               5 +
                                                               4], i)).append(
                                    "元").
                                    toString();
                        }
                        layoutText();
                        message = "您想接什么任务吗？";

                        canvas.showMessage(message, null);
                        setState(1);
                    }
                    break;
                }
                // The early return skips the repaint after the switch, since this step already
                // repainted.
                case 1 : {
                    int key2 = normalizeKey(key);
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
                        canvas.finishSelection(0, 0);
                        accessState(0, previousMode, true);
                        break;
                    }
                    canvas.resetInput();
                    canvas.refreshScreen();
                    return;
                }
                case 2 :
                    // An out-of-range row skips quest creation and just closes the screen.
                    if (selection[1] >= 0 && selection[1] < boardQuestTypes.length) {
                        // The eight values line up with the quest slots listed above. Slot 4 is
                        // the entry of dialogs[0][1] for this type times 60, and slot 5 starts at
                        // 2, the in-progress status that step 0 checks. A string that is not a
                        // number throws, and the catch block closes the screen.
                        short[] qData = {
                            (short)boardQuestTypes[selection[1]],
                            (short)menuIndex2,
                            (short) Integer.parseInt(PetCanvas.getLine(dialogs[0][
                                                     boardQuestTypes[selection[1]] *
                                                     5 + 2], selection[1])),
                            (short) Integer.parseInt(PetCanvas.getLine(dialogs[0][
                                                     boardQuestTypes[selection[1]] *
                                                     5 + 3], selection[1])),

                            (short) (60 * Integer.parseInt(PetCanvas.getLine(dialogs[0][1],
                                boardQuestTypes[selection[1]]))), 2,
                            (short) Integer.parseInt(PetCanvas.getLine(dialogs[0][
                                                     boardQuestTypes[selection[1]] *
                                                     5 + 4], selection[1])),
                            (short)selection[1] };
                        message = PetCanvas.getLine(dialogs[0][boardQuestTypes[selection[1]] * 5 +
                                                  5], qData[1]);
                        switch (boardQuestTypes[selection[1]]) {
                        // Type 0 targets a random pet from pets: that pet's health value replaces
                        // the target slot, and its text 0 becomes the name put into the message.
                        case 0 : {
                            byte index = (byte) nextRandom(pets.size());
                            Pet pet2 = (Pet) pets.elementAt(index);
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
                            pet.names[1] = PetCanvas.getLine(canvas.strings[10], qData[2]);
                            break;
                        case 2 :
                            pet.names = new String[2];
                            pet.names[0] = String.valueOf(qData[3]);
                            pet.names[1] = PetCanvas.getLine(canvas.strings[8], qData[2]);
                            break;
                        case 3 :
                            pet.names = new String[1];
                            pet.names[0] = PetCanvas.getLine(canvas.strings[11], qData[2]);
                            break;
                        }
                        pet.setText(2, PetCanvas.getLine(dialogs[0][0], boardQuestTypes[selection[1]] *
                                       2 +
                                       qData[1]), false);
                        pet.setText(3, PetCanvas.getLine(dialogs[0][boardQuestTypes[selection[1]] *
                                               5 +
                                               6], qData[1]), false);


                        // Quest data is written only after the player confirms the formatted
                        // description, so declining leaves any earlier state untouched.
                        if (canvas.confirm(PetCanvas.formatString(message, pet.names))) {
                            for (byte b = 0; b < qData.length; b++) {
                                pet.changeStat(b, qData[b], false);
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
                    accessState(0, previousMode, true);
                    break;
                default:
                    break;
            }
            canvas.resetInput();
            canvas.refreshScreen();
        } catch (Exception e) {
            e.printStackTrace();
            accessState(0, previousMode, true);
        }

    }

    /**
     * Gives a pointer event to the queued dialogs in order; the first whose handlePointer returns
     * true takes it, and later dialogs never see it.
     */
    private void dispatchEvent(int x, int y) {
        for (int i = 0; i < queue.size(); i++) {
            if (((PetSprite) queue.elementAt(i)).handlePointer(x, y)) {
                return;
            }
        }
    }

    /**
     * Pet storage with two tabs: carried pets and boarded pets. A pet can be moved between the
     * lists, up to the capacity in GameData.petLimits, or discarded. Each tab remembers its own
     * row in selectedIndex.
     */
    private void handleTreasureMenu2(int key, Pet pet) { // 宝贝/寄养
        try {
            int key2 = normalizeKey(key);
            switch (state[0]) {
                case 0 : // 开始
                    // Only the first tab's remembered row is reset, so the boarded tab keeps its
                    // row between visits.
                    selectedIndex[0] = 0;
                    selection[0] = 0;
                    selection[1] = selectedIndex[0];
                    moveMode = false;
                    setState(1);
                    break;
                case 1 : { // 宝贝/寄养
                    Vector targetList = (selection[0] == 0) ? pet.carriedPets : pet.boardedPets;
                    options = buildPetNames(pet, targetList);
                    // A null list from buildPetNames is treated as empty: a single placeholder
                    // row is shown and no pet is selected.
                    if (options == null) {
                        options = new String[1];
                        options[0] = "没有宝贝";
                        selectedItem = null;
                    } else {
                        selectedItem = (PetInfo) targetList.elementAt(selectedIndex[selection[0]]);
                    }
                    itemNames = new String[2];
                    itemNames[0] = "宝贝";
                    itemNames[1] = "寄养";

                    setBounds(0, PetCanvas.screenHeight / 3,
                                  PetCanvas.screenWidth,
                                  PetCanvas.screenHeight - PetCanvas.screenHeight / 3);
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
                        options = buildPetNames(pet, (selection[0] == 0) ? pet.carriedPets : pet.boardedPets);
                        if (options == null) {
                            options = new String[1];
                            options[0] = "没有宝贝";
                            selectedItem = null;
                        } else {
                            selectedItem = (PetInfo) targetList2.elementAt(selectedIndex[selection[0]]);
                        }
                        details = buildStatusLines(selectedItem, pet, targetList2);
                        // Column widths are measured again because the new list can have different
                        // text widths.
                        columnWidths[1] = (short) canvas.measureWidths(options, new int[options.length]);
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
                        selectedItem = (PetInfo) targetList2.elementAt(selectedIndex[selection[0]]);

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

                        boolean moved = false;
                        switch (canvas.runMenu(command, 0, -1, -1, true, false)) {

                        case 0 :
                            switch (selection[0]) {
                            case 0 :
                                // petLimits[1] caps the boarded list and petLimits[0] caps the
                                // carried list. When the target is full, a message is shown and
                                // nothing moves.
                                if (pet.boardedPets.size() < GameData.petLimits[1]) {
                                    pet.boardedPets.addElement(selectedItem);
                                    pet.carriedPets.removeElement(selectedItem);
                                    moved = true;
                                } else {
                                    message = "寄养所空间已满！";
                                    setWrappedText(message, null, null, -1, false);
                                }
                                break;
                            case 1 :
                                if (pet.carriedPets.size() < GameData.petLimits[0]) {
                                    pet.carriedPets.addElement(selectedItem);
                                    pet.boardedPets.removeElement(selectedItem);
                                    moved = true;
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
                                    moved = true;
                                    break;
                                case 1 :
                                    pet.boardedPets.removeElement(selectedItem);
                                    moved = true;
                                    break;
                                }
                            }
                            break;

                        }
                        // After any change the list shrinks, so the remembered row goes back to 0,
                        // and step 1 rebuilds the lists and the selection.
                        if (moved) {
                            selectedIndex[selection[0]] = 0;
                            setState(1);
                        }
                    } else if (key2 == 6) { // 取消
                        accessState(0, previousMode, true);
                    }
                    break;
                default:
                    break;
            }
            canvas.resetInput();
            canvas.refreshScreen();
        } catch (Exception e) {
            e.printStackTrace();
            accessState(0, previousMode, true);
        }
    }

    /**
     * Shop screen: lists the stock with prices, lets the player pick a row, buys it, and returns
     * to step 0 so the list shows the new sold state.
     */
    private void handleShopMenu(int key, Pet pet) { // 购买
        try {
            switch (state[0]) {
                case 0 : { // 开始
                    if (itemNames == null) {
                        selection[1] = 0;
                    }
                    // Stock and prices are generated only while these fields are null, so the same
                    // stock stays for later visits until something clears them.
                    if (shopStock == null) {
                        selectChoices(pet);

                    }
                    if (prices == null) {
                        computeWeights();
                    }
                    itemNames = new String[shopStock.length];
                    options = new String[shopStock.length];

                    for (byte i = 0; i < itemNames.length; i++) {
                        if (shopStock[i] >= 0) {

                            itemNames[i] = PetCanvas.getLine(canvas.strings[10], shopStock[i]);

                            options[i] = new StringBuffer().append(prices[i]).append("元").toString();
                        } else {
                            itemNames[i] = "已售";
                            options[i] = "--";
                        }
                    }
                    layoutText();
                    // %0 is replaced by the pet's money, value slot 0, through formatString.
                    message = "我还有%0元，买些什么好呢？";
                    canvas.showMessage(PetCanvas.formatString(message, new String[] { String.valueOf(pet.getMoney(0)) }), null);
                    setState(1);
                    break;
                }
                case 1 : {
                    int key2 = normalizeKey(key);
                    selection[1] = moveCursor(1, selection[1], 0,
                                                     options.length, key2, 1, false,
                                                     false);
                    switch (key2) {
                    case 5 :
                        canvas.finishSelection(0, 0);
                        setState(2);
                        break;
                    case 6 : // 取消
                        canvas.finishSelection(0, 0);
                        accessState(0, previousMode, true);
                        break;
                    }
                    canvas.resetInput();
                    canvas.refreshScreen();
                    return;
                }
                case 2 :
                    // A sold row is bought with its negative id; the outcome depends on buyItem.
                    buyItem(shopStock[selection[1]], prices[selection[1]], true, pet);
                    setState(0);

                    break;
            }

            canvas.resetInput();
            canvas.refreshScreen();
        } catch (Exception e) {
            e.printStackTrace();
            accessState(0, previousMode, true);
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
            dialogueLines = PetCanvas.splitLines(dialogs[0][lineCursor[0] + 2]);
            while (lineCursor[1] < dialogueLines.length) {
                switch (state[0]) {
                case 0 :
                    menuRect = null;
                    textPos[0] = (short) (PetCanvas.screenWidth / 2);
                    textPos[1] = (short) (PetCanvas.screenHeight / 2 - canvas.lineHeight);

                    // Text wraps to the bounds width minus 20 pixels, and the typed-out length is
                    // the sum of the wrapped line lengths.
                    descriptions = canvas.wrapText(dialogueLines[lineCursor[1]], (bounds[2] - bounds[0]) - 20);
                    byte b = 0;
                    for (byte j = 0; j < descriptions.length; j++) {
                        b += descriptions[j].length();
                    }
                    animTimer[0] = 0;
                    // 逐字显示，直到全部文字出现或被跳过
                    while (animTimer[0] < b) {
                        advanceTimer(20);
                        canvas.refreshScreen();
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
                    dialogRect[2] = (short) Math.min(dialogRect[6], PetCanvas.screenWidth * 5 / 6);
                    dialogRect[3] = (short) Math.min(PetCanvas.screenHeight / 2,
                                                  dialogRect[7]);
                    dialogRect[0] = (short) ((PetCanvas.screenWidth -
                                      dialogRect[2]) /
                                     2);
                    dialogRect[1] = (short) ((PetCanvas.screenHeight -
                                      dialogRect[3]) / 4);
                    dialogRect[4] = dialogRect[0];
                    dialogRect[5] = dialogRect[1];
                    panningLeft = true;
                    break;

                case 1 : // 文字向上滚动
                    // The scroll starts with the text just below the screen. Labels from
                    // dialogs[0][5] are consumed two at a time, starting from pageIndex -2.
                    textPos[1] = PetCanvas.screenHeight;
                    pageIndex = -2;
                    buttonLabels = PetCanvas.splitLines(dialogs[0][5]);
                    descriptions = canvas.wrapText(
                            dialogueLines[lineCursor[1]], (bounds[2] - bounds[0]) - 20);
                        layoutItems(true,
                                         PetCanvas.screenWidth / 4,
                                         PetCanvas.screenWidth / 2,
                                         PetCanvas.screenWidth / 4,
                            PetCanvas.screenHeight - canvas.lineHeight * 4);

                    boolean pp = false;
                    // This loop ends only through one of the returns, so this step never falls
                    // into step 2. Both returns skip setting dialogueEnded.
                    do {
                        // A new rectangle is chosen every 100 frames of attributes[0]. The step
                        // ends once the last label pair is shown and the text finished a pass on
                        // the previous frame.
                        if (layoutItems(attributes[0] % 100 == 0,
                                             PetCanvas.screenWidth / 4,
                                             PetCanvas.screenWidth / 2,
                                             PetCanvas.screenWidth / 4,
                                PetCanvas.screenHeight - canvas.lineHeight * 4) &&
                            pp) {
                            // The final resting place puts the bottom of the text block, with
                            // three extra lines of margin, one pixel below the screen bottom.
                            textPos[1] = (short)(PetCanvas.screenHeight + 1 -
                                         (descriptions.length + 3) *
                                         canvas.lineHeight);

                            lineCursor[1] = (byte)dialogueLines.length;
                            state[0]++;
                            return;
                        }

                        pp = false;

                        // When the player's key handling returns false, the visible items are
                        // rebuilt.
                        if (!player.handleTrigger(-1, normalizeKey(canvas.pollKey()))) {
                            rebuildVisible();
                        }
                        attributes[0]++;
                        advanceTimer(20);
                        // The text rises 2 pixels per frame only while animTimer[1] is 0.
                        if (animTimer[1] == 0) {
                            textPos[1] -= 2;
                            // Once the block plus three lines has risen fully above the screen
                            // bottom, one pass is complete. pp marks it and the text starts again
                            // from the bottom.
                            if (textPos[1] + (descriptions.length + 3)*canvas.lineHeight <
                                PetCanvas.screenHeight) {
                                pp = true;
                                textPos[1] = PetCanvas.screenHeight;
                            }

                        }


                        canvas.refreshScreen();
                        if (isSpecialDate()) {
                            textPos[1] = (short)(PetCanvas.screenHeight + 1 -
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

    /**
     * Runs one step of the scene chosen by state[0] and then advances state[0], so repeated calls
     * walk steps 0 to 4; the loops inside block with redraws and sleeps until their movement ends.
     * Only step 4 returns a value, from handleMenuAction, and it does so without advancing; every
     * other step returns false.
     */
    private boolean advanceScene()
    {
        switch (state[0])
        {
            case 0:
                canvas.loadSprites(randomInRange(20, 25), canvas.mainSprites, true);
                canvas.playMusic(9);
                creditsCursor[0] = 0;
                extras = PetCanvas.splitLines(dialogs[0][creditsCursor[0]]);
                creditsPos[0] = (short) (PetCanvas.screenWidth / 2);
                creditsPos[1] = 0;
                // Resets every animation counter so the first line's ramp starts from 0.
                for (byte i = 0; i < creditsFade.length; ++i)
                {
                    creditsFade[i] = 0;
                }

                break;
            case 1:
                {
                    creditsCursor[1] = 0;
                    while (creditsCursor[1] < extras.length)
                    {
                        // Even lines drift by +1 per frame and odd lines by -1, so consecutive
                        // lines move in opposite vertical directions.
                        byte dir = (creditsCursor[1] % 2 == 0 ? (byte) 1 : (byte) -1);

                        creditLines = canvas.wrapText(extras[creditsCursor[1]], bounds[2] - bounds[0] - 20);
                        // Raises the counters by 3 per frame while they are at most 252; from 0
                        // that is 85 frames ending at 255, and the next loop brings them back to 0
                        // in steps of 3, ready for the next line.
                        for (; creditsFade[0] <= 252; )
                        {
                            canvas.refreshScreen();
                            for (byte k = 0; k < creditsFade.length; ++k)
                            {
                                creditsFade[k] += 3;
                            }

                            creditsPos[1] += dir;

                            // Key 5 skips the remaining lines: setting colors[1] to the line count
                            // makes the outer while end after this line.
                            if (normalizeKey(canvas.pollKey()) == 5)
                            {
                                creditsCursor[1] = (byte) extras.length;
                                break;
                            }
                            canvas.sleepMillis(10);
                        }

                        for (; creditsFade[0] >= 3; )
                        {
                            canvas.refreshScreen();
                            for (byte k = 0; k < creditsFade.length; ++k)
                            {
                                creditsFade[k] -= 3;
                            }

                            creditsPos[1] += dir;

                            // This loop also ends early when isSpecialDate returns true, which
                            // likewise cuts off all remaining lines.
                            if (isSpecialDate() == true)
                            {
                                creditsCursor[1] = (byte) extras.length;
                                break;
                            }
                            canvas.sleepMillis(10);
                        }

                        ++creditsCursor[1];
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
                return handleMenuAction(canvas.runMenu(PetCanvas.splitLines(canvas.strings[0]), 1, 0, 1, false, true));
        }
        ++state[0];
        return false;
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
                out.writeByte(priceColumn);
                // updateClock runs here, after level and before clockValues and clock are written.
                updateClock();
                PetCanvas.writeArray(out, clockValues, 2);
                PetCanvas.writeArray(out, clock, 2);
                PetCanvas.writeArray(out, shopStock, 3);
                PetCanvas.writeArray(out, choices, 3);
                out.writeBoolean(this.finished);
                out.writeByte(weather);
                PetCanvas.writeArray(out, flags, 4);
                PetCanvas.writeArray(out, doneFlags, 4);
                PetCanvas.writeArray(out, buttons, 0);
                out.writeBoolean(visible);
                out.writeInt(action);
                out.writeBoolean(introChosen);
                player.save2(out);

                // The pet count goes out as one byte, followed by each pet's own serialized form
                // in Vector order.
                byte count = (byte) pets.size();
                out.writeByte(count);
                for (int index = 0; index < count; index++)
                {
                    ((Pet) pets.elementAt(index)).save2(out);
                }

                // the old store is replaced by a fresh one below
                RecordStore.deleteRecordStore(saveName);
            }
            catch (Exception e)
            {
                // A store not existing on the first save is only printed; any other failure
                // while writing or deleting keeps the old store and leaves saved false.
                e.printStackTrace();
                if (!(e instanceof RecordStoreNotFoundException)) throw e;
            }

            out.close();
            byte[] data = stream.toByteArray();
            // Opening with create set to true makes a new empty store after the delete, so it
            // holds just this one record.
            RecordStore store = RecordStore.openRecordStore(saveName, true);
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
            saved = true;
        }
        catch (Exception e)
        {
        }
        // Any failure while opening or adding the record leaves saved false.
        return saved;
    }

    /**
     * Lays out items as a grid of equal cells inside bounds, then loops on polled keys moving
     * selection[0] until key 5 or 6, returning the cursor, or -1 when key 6 ends it with cancelable set
     * or when layout throws. startIndex is the starting cursor, atBottom puts the box at the bottom of bounds
     * instead of 4 pixels from the top, and rowMoves enables moves by whole rows.
     */
    private byte selectMenu(int startIndex, String[] items, boolean cancelable, boolean atBottom, boolean rowMoves)
    {
        try
        {
            selection[0] = (byte) startIndex;
            menuChoices = items;

            selectCancelable = cancelable;

            int[] widths = new int[menuChoices.length];
            cellPos = new short[menuChoices.length][2];
            // Every cell is as wide as the widest string plus one line height.
            cellWidth = (byte) (canvas.measureWidths(menuChoices, widths) + canvas.lineHeight);

            frame[0] = 4;
            frame[2] = (short) (bounds[2] - bounds[0] - (frame[0] * 2));

            // Columns that fit the inner width, and rows rounded up: 5 items in 2 columns give 5 /
            // 2 + 1 = 3 rows. If a cell is wider than the inner width, cols is 0 and the division
            // throws, so the catch returns -1.
            int cols = frame[2] / cellWidth;
            int rows = menuChoices.length / cols + (menuChoices.length % cols > 0 ? 1 : 0);

            // Left of the first cell, centred on the span covered by the cells' left edges and
            // shifted by the 4-pixel margin.
            cellPos[0][0] = (short) (((frame[2] - cellWidth * (cols - 1)) / 2) + frame[0]);
            // Box height is one line per row plus 10 pixels of padding.
            frame[3] = (short) (canvas.lineHeight * rows + 6 + 4);
            frame[1] = (atBottom ? (short) (bounds[3] - frame[3]) : 4);

            cellPos[0][1] = (short) (frame[1] + 3);

            for (byte index = 1; index < menuChoices.length; ++index)
            {
                // Cells are placed side by side; once a cell's centre would reach the right edge
                // of bounds it goes to column index % cols of row index / cols.
                int x = cellPos[0][0] + cellWidth * index;
                int y = cellPos[0][1];

                if (x + cellWidth / 2 >= bounds[2])
                {
                    x = cellPos[0][0] + cellWidth * (index % cols);
                    y += canvas.lineHeight * (index / cols);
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

                int key;
                switch (key = normalizeKey(canvas.pollKey()))
                {
                    case 5:
                        flags = false;
                        break;
                    case 6:
                        // Key 6 always ends the loop; only with selectCancelable set does it report -1
                        // instead of the current cursor.
                        if (selectCancelable)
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
                            selection[0] = (byte) (menuChoices.length - 1);
                        }

                        break;
                    case 4:
                        ++selection[0];
                        if (selection[0] >= menuChoices.length)
                        {
                            selection[0] = 0;
                        }

                        break;
                    case 1:
                        // Upward row moves wrap to the last item rather than to the same column of
                        // the last row.
                        if (rowMoves)
                        {
                            selection[0] -= cols;
                            if (selection[0] < 0)
                            {
                                selection[0] = (byte) (menuChoices.length - 1);
                            }
                        }

                        break;
                    case 2:
                        // Downward moves jump one row; with 5 items in 2 columns, 3 goes to 5,
                        // past the end but under cols * rows = 6, so it lands on 4, while 4 goes
                        // to 6 and wraps to 0.
                        if (rowMoves)
                        {
                            selection[0] += cols;
                            if (selection[0] >= cols * rows)
                            {
                                selection[0] = 0;
                                break;
                            }

                            if (selection[0] >= menuChoices.length)
                            {
                                selection[0] = (byte) (menuChoices.length - 1);
                            }
                        }
                        break;
                }

                // Input state is reset after every poll, and the screen is redrawn unless the key
                // was 6.
                canvas.resetInput();

                if (key != 6)
                {
                    canvas.refreshScreen();
                }
                canvas.sleepMillis(50);
            }

            // The layout arrays exist only while the menu runs and are released before returning.
            menuChoices = null;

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
     * Scrolls the view so the point (x, y) sits at the centre of bounds, clamped so the
     * offset never goes past the left or top edge nor leaves the far side beyond mapView[8] and
     * mapView[9], then recomputes the visible tile range. With tileCoords set the arguments are tile
     * coordinates, converted to a screen position first. Returns false without touching the range
     * when the offset is unchanged and force is false.
     */
    final boolean adjustView(int x, int y, boolean tileCoords, boolean force)
    {
        if (tileCoords)
        {
            getTileScreenPos(x, y, mapView);
            x = mapView[0];
            y = mapView[1];
        }

        short oldX = mapView[6];
        short oldY = mapView[7];

        // The shift binds looser than the addition, so this is the midpoint of the horizontal
        // edges minus the target; with edges 0 and 240 and target 300 it is 120 - 300 = -180, kept
        // while 240 + 180 does not exceed mapView[8].
        mapView[6] = (short) ((bounds[2] + bounds[0] >> 1) - x);
        if (mapView[6] > bounds[0])
        {
            mapView[6] = bounds[0];
        }

        if (bounds[2] - mapView[6] > mapView[8])
        {
            mapView[6] = (short) (bounds[2] - mapView[8]);
        }

        mapView[7] = (short) ((bounds[3] + bounds[1] >> 1) - y);
        if (mapView[7] > bounds[1])
        {
            mapView[7] = bounds[1];
        }

        if (bounds[3] - mapView[7] > mapView[9])
        {
            mapView[7] = (short) (bounds[3] - mapView[9]);
        }

        if (!force && oldX == mapView[6] && oldY == mapView[7])
        {
            return false;
        }

        if (tiles[0] < 2)
        {
            // The first column rounds down and the end column rounds up; with offset -180 and a
            // divisor of 16 that is 180 / 16 = 11 and (240 + 180 + 15) / 16 = 27, after which both
            // ends are clamped to 0 and the counts in mapView[10] and mapView[11].
            mapView[2] = (short) ((bounds[0] - mapView[6]) / tiles[10]);
            mapView[4] = (short) ((bounds[2] - mapView[6] + tiles[10] - 1) / tiles[10]);

            mapView[3] = (short) ((bounds[1] - mapView[7]) / tiles[11]);
            mapView[5] = (short) ((bounds[3] - mapView[7] + tiles[11] - 1) / tiles[11]);

            if (mapView[2] < 0)
            {
                mapView[2] = 0;
            }
            if (mapView[3] < 0)
            {
                mapView[3] = 0;
            }

            if (mapView[5] > mapView[11])
            {
                mapView[5] = mapView[11];
            }
            if (mapView[4] > mapView[10])
            {
                mapView[4] = mapView[10];
            }
        }
        else
        {
            // Without culling the whole map is treated as visible.
            mapView[3] = mapView[2] = 0;
            mapView[4] = mapView[10];
            mapView[5] = mapView[11];
        }

        return true;
    }

    /**
     * Fills the label slot `slot` with text, its animation fields and its placement. alignX and alignY
     * are alignment signs: 0 centres on that axis, a positive value starts at the far screen edge
     * and a negative one at 0, and the text is then shifted back by three quarters of its width
     * and half its height per unit of the sign. direction is the direction index into directions.
     */
    private void setLabel(int slot, String text, int alignX, int alignY, int motion, int direction)
    {
        try
        {
            if (slot == 1)
            {
                // Setting slot 1 also clears slot 2's text.
                bubbleTexts[2] = null;
            }
            bubbleTexts[slot] = text;

            if (slot == 0 && stage >= 4 && stage <= 6)
            {
                String[] strings = new String[1];
                // For stages 4 to 6 slot 0's text is formatted with one argument: that stage's
                // button text, or a fixed placeholder when it is empty.
                strings[0] = (buttons[stage - 4].length() <= 0 ? "空" : buttons[stage - 4]);
                bubbleTexts[slot] = PetCanvas.formatString(bubbleTexts[slot], strings);
            }

            animStates[slot][0] = (byte) motion;
            animStates[slot][1] = 20;
            animStates[slot][2] = (byte) direction;
            animStates[slot][3] = -1;
            animStates[slot][4] = 0;

            alignments[slot][0] = (byte) alignX;
            alignments[slot][1] = (byte) alignY;

            short[] rs = new short[]{0, 0};
            rs[0] = (short) (alignments[slot][0] == 0 ? PetCanvas.screenWidth / 2 : (alignments[slot][0] > 0 ? PetCanvas.screenWidth : 0));
            rs[1] = (short) (alignments[slot][1] == 0 ? PetCanvas.screenHeight / 2 : (alignments[slot][1] > 0 ? PetCanvas.screenHeight : 0));

            bubbleSizes[slot][0] = (byte) canvas.font.stringWidth(bubbleTexts[slot]);
            bubbleSizes[slot][1] = canvas.lineHeight;

            rs[0] -= (alignments[slot][0] * bubbleSizes[slot][0] * 3 / 4);
            rs[1] -= (alignments[slot][1] * bubbleSizes[slot][1] / 2);

            // labelPos sits half the text size away along the opposite direction, found half the
            // table further on; with the eight entries of eightDirections, direction 6 {0, 1} pairs with
            // entry 2 {0, -1}, while anchorPos goes along the direction itself.
            labelPos[slot][0] = (short) (rs[0] + bubbleSizes[slot][0] / 2 * eightDirections[(animStates[slot][2] + eightDirections.length / 2) % eightDirections.length][0]);
            labelPos[slot][1] = (short) (rs[1] + bubbleSizes[slot][1] / 2 * eightDirections[(animStates[slot][2] + eightDirections.length / 2) % eightDirections.length][1]);
            anchorPos[slot][0] = (short) (rs[0] + bubbleSizes[slot][0] / 2 * eightDirections[animStates[slot][2]][0]);
            anchorPos[slot][1] = (short) (rs[1] + bubbleSizes[slot][1] / 2 * eightDirections[animStates[slot][2]][1]);

            // The last position starts at the label position.
            lastPos[slot][0] = labelPos[slot][0];
            lastPos[slot][1] = labelPos[slot][1];
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clears details when clearOnLastRow is set and the list cursor equals rowCount - 1; otherwise, with a
     * cursor of 0 or more, shows a two-line detail of a fixed label and the pet's alias at the
     * cursor. A negative cursor leaves details unchanged.
     */
    private void setInfo(int rowCount, Pet pet, boolean clearOnLastRow)
    {
        if (clearOnLastRow && selection[1] == rowCount - 1)
        {
            details = null;
            return;
        }

        if (selection[1] >= 0)
        {
            details = new String[2];
            details[0] = "\u59d3\u540d";
            details[1] = pet.friendNames[selection[1]];
        }
    }

    /**
     * Fills itemIds, options and details for category: categories below 5 come from
     * selectUnitIds and the rest from collectSlots.
     */
    private void loadOptions(byte category, Pet pet)
    {
        if (category < 5)
        {
            itemIds = selectUnitIds(1, new int[]{category}, pet);
        }
        else
        {
            itemIds = collectSlots(category, pet);
        }

        // An empty result becomes one negative id, -(category + 1), e.g. -1 for category 0 and -7 for
        // category 6, so the list is never empty and its single negative id leaves details null.
        if (itemIds == null)
        {
            itemIds = new byte[1];
            itemIds[0] = (byte) (-(category + 1));
        }

        options = buildItemNames(itemIds, category);

        // Clamps the kept cursor so switching to a shorter list stays in range.
        selection[1] = (byte) clamp(selection[1], 0, itemIds.length - 1);

        details = itemIds[selection[1]] >= 0 ? describeItem(itemIds[selection[1]], category, pet) : null;

        offsets[1] = 0;
    }

    /**
     * Like loadOptions, but tab 0 selects units by the current level, tab 3 lists the pet's
     * carried pets, and any other tab maps to category tab + 4 for collectSlots, so tab 1 uses
     * 5 and tab 2 uses 6.
     */
    private void loadMenu(byte tab, Pet pet)
    {
        itemIds = null;
        if (tab == 0)
        {
            itemIds = selectUnitIds(0, new int[]{priceColumn}, pet);
        }
        else
        {
            if (tab == 3)
            {
                options = buildPetNames(pet, pet.carriedPets);

                // With no pets the list shows a single fixed message and the id -3 marks it as
                // empty.
                if (options == null)
                {
                    options = new String[1];
                    options[0] = "\u6ca1\u6709\u5b9d\u8d1d";

                    details = null;

                    itemIds = new byte[1];
                    itemIds[0] = (byte) (-tab);

                    return;
                }

                // The cursor passes through moveCursor and is then clamped before it indexes
                // carriedPets.
                selection[1] = moveCursor(1, selection[1], 0, options.length, 0, 1, false, true);
                selection[1] = (byte) clamp(selection[1], 0, pet.carriedPets.size());

                details = buildStatusLines((PetInfo) pet.carriedPets.elementAt(selection[1]), pet, pet.carriedPets);

                // Pet rows use their own position as id.
                itemIds = new byte[options.length];
                for (byte i = 0; i < itemIds.length; ++i)
                {
                    itemIds[i] = i;
                }
                return;
            }

            tab += 4;

            itemIds = collectSlots(tab, pet);
        }

        if (itemIds == null)
        {
            itemIds = new byte[1];
            itemIds[0] = (byte) (-(tab + 1));
        }

        options = buildItemNames(itemIds, tab);

        selection[1] = moveCursor(1, selection[1], 0, options.length, 0, 1, false, true);
        selection[1] = (byte) clamp(selection[1], 0, itemIds.length - 1);

        details = itemIds[selection[1]] >= 0 ? describeItem(itemIds[selection[1]], tab, pet) : null;
        offsets[1] = 0;
    }

    /**
     * Builds options and details for page of the selected item; resetCursor restarts the page with
     * the cursor at 0. Pages outside 0 to 5 return without changing anything, and columnWidths[1] gets
     * the measured width of the new options.
     */
    private void loadList(int page, Pet pet, Vector vector, boolean resetCursor)
    {
        if (resetCursor)
        {
            selection[1] = 0;
        }

        switch (page)
        {
            case 0:
                options = buildPetNames(pet, vector);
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

                // No units gives the single id -1, which buildItemNames receives like any other id.
                if (itemIds == null)
                {
                    itemIds = new byte[1];
                    itemIds[0] = -1;
                }
                options = buildItemNames(itemIds, (byte) 0);
                break;

            default:
                return;
        }

        setDetail(page, pet, vector, selectedItem);

        columnWidths[1] = (short) canvas.measureWidths(options, new int[options.length]);

        if (resetCursor)
        {
            selection[1] = moveCursor(1, 0, 0, options.length, 0, 2, false, true);
        }
    }

    /**
     * Picks the detail lines for page; pages 1 and 2 never show details, and page 3 shows
     * none when itemIds is the single negative placeholder.
     */
    private void setDetail(int page, Pet pet, Vector vector, PetInfo petInfo)
    {
        switch (page)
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
                details = describeItem(itemIds[selection[1]], (byte) 0, pet);
        }
    }

    /**
     * Writes value into bitfield index of the packed cell at (x, y), keeping the other fields.
     * Returns false for an index outside 0 to 4, a field with a zero mask, or a cell outside the
     * grid.
     */
    private boolean setCell(int x, int y, int index, int value)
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
        int bits = value & mask;
        cells[y][x] &= ~(mask << shift);
        cells[y][x] |= (bits << shift);

        return true;
    }

    private void setBounds(int x, int y, int width, int height)
    {
        sizes[0] = (short) x;
        sizes[1] = (short) y;
        sizes[2] = (short) width;
        sizes[3] = (short) height;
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
        columnWidths[0] = (short) canvas.measureWidths(itemNames, wid);
        columnWidths[1] = (short) canvas.measureWidths(options, wid);

        sizes[2] = (short) (columnWidths[0] + columnWidths[1] + canvas.lineHeight);

        final short maxWidth = (short) (PetCanvas.screenWidth - canvas.lineHeight);
        if (sizes[2] > maxWidth)
        {
            sizes[2] = maxWidth;
            columnWidths[0] = (short) (sizes[2] - (columnWidths[1] + canvas.lineHeight));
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

        listScroll[1] = 0;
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

    // clock: 0 year, 1 month, 2 day, 3 hour, 4 minute; with add set the value is added and carried over
    private boolean addTime(int index, int count, boolean add)
    {
        // Without add the value is validated and stored as is: minute 0 to 59, hour 0 to 23, day
        // 1 to the days of the clock's month, month 1 to 12, and a year of 0 becomes 1; a rejected
        // value or unknown index returns false.
        try
        {
            if (add)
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
                        res = addTime(3, diff, add);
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
                        res = addTime(2, diff, add);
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
                            --month;

                            max = daysInMonth();
                            clock[index] += max;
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
                        res = addTime(1, diff, add);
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
                        res = addTime(0, diff, add);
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
                            clock[index] = -1;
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
     * Sets player.training and weather either from weighted random draws or, with fixed set,
     * from newTraining and newWeather, then creates the ParticleEffect only for weather 2 or more.
     */
    private void randomizeType(boolean fixed, int newWeather, int newTraining)
    {
        if (!fixed)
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
                    weather = index;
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
            weather = (byte) newWeather;
            player.training = (byte) newTraining;
        }

        // ParticleEffect receives weather - 2, so weather 2 passes 0 and 3 passes 1; lower
        // values drop any earlier effect.
        if (weather >= 2)
        {
            effect = new ParticleEffect(this, weather - 2);
        }
        else
        {
            effect = null;
        }
    }

    /**
     * Scrolls the caption from right to left along the bottom of the dialog area
     * until key 5 or 6 is pressed.
     */
    private void scrollText(String text, int[] keys) {
        try {
            caption2 = text;
            captionSprite = keys;
            if (caption2 == null || caption2.length() <= 0) return;
            canvas.resetInput();
            // The strip is inset 4 pixels from the dialog's left, right and bottom and is one font
            // height tall; e.g. bounds {0,0,176,208} with font height 16 give x 4, y 188, width
            // 168.
            captionRect[0] = (short)(bounds[0] + 4);
            captionRect[1] = (short)(bounds[3] - canvas.lineHeight - 4);
            captionRect[2] = (short)(bounds[2] - bounds[0] - 8);
            captionRect[3] = (short)canvas.lineHeight;
            // The caption starts at the strip's right edge, one pixel below its top.
            captionPos[0] = (short)(captionRect[0] + captionRect[2]);
            captionPos[1] = (short)(captionRect[1] + 1);

            // The caption moves a quarter of the font height per 100 ms frame; e.g. font height 16
            // moves it 4 pixels.
            byte speed = (byte)(canvas.lineHeight / 4);
            // The loop exits only on normalized key 5 or 6, so the caller is blocked until one of
            // them is pressed.
            int key = normalizeKey(canvas.pollKey());
            while (key != 5 && key != 6) {
                captionPos[0] -= speed;
                // start again from the right once the caption has left the area
                if (captionPos[0] + canvas.font.stringWidth(caption2) < captionRect[0]) {
                    captionPos[0] = (short)(captionRect[0] + captionRect[2]);
                }
                canvas.refreshScreen();
                canvas.sleepMillis(100);
                key = normalizeKey(canvas.pollKey());
            }
            // On exit both the caption and the shared message are cleared and the player's
            // showingCaption flag is reset.
            caption2 = null;message = null;
            captionSprite = null;
            player.showingCaption = false;
        }catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Sorts the rows of the table by the given column, ascending when ascending is true,
     * descending otherwise.
     */
    private static int[][] sortRows(int[][] dataTable, int column, boolean ascending) {
        try {
            // Insertion sort into a Vector: each row goes before the first kept row whose key it
            // strictly beats, otherwise at the end, so equal keys keep input order. E.g. keys
            // 3,1,3 ascending give 1,3,3, with the first 3 still before the second. The result
            // holds the same row arrays as the input.
            Vector vector = new Vector();
            for (int i = 0; i < dataTable.length; i ++) {
                boolean inserted = false;
                for (int j = 0; j < vector.size(); j ++) {
                    int[] tmpRow = (int[])vector.elementAt(j);
                    if (ascending) {
                        if (dataTable[i][column] < tmpRow[column]) {
                            vector.insertElementAt(dataTable[i], j);
                            inserted = true;
                            break;
                        }
                    } else {
                        if (dataTable[i][column] > tmpRow[column]) {
                            vector.insertElementAt(dataTable[i], j);
                            inserted = true;
                            break;
                        }
                    }
                }
                if (! inserted) vector.addElement(dataTable[i]);
            }

            int[][] sorted = new int[vector.size()][];
            for (int i = 0; i < sorted.length; i ++) {
                sorted[i] = (int[])vector.elementAt(i);
            }

            return sorted;
        }catch (Exception ex){ex.printStackTrace();}
        return null;
    }

    /**
     * Builds the description of the current task, with its completion state or remaining time.
     */
    private String describeTask(Pet pet) {
        String prompt = "";
        // A description is built only when stat 0 is non-negative; otherwise the fixed text at the
        // end is returned.
        if (pet .getStat( 0) >= 0) {
            for (byte index = 2; index < 4; index ++) {
                prompt += pet.getText(index) + "\n";
            }

            // For stat 0 values 1 and 2, the first placeholder name is replaced by stat 3 before
            // texts 2 and 3 are formatted.
            switch (pet .getStat( 0)) {
                case 1:
                case 2:
                    pet.names[0] = String.valueOf(pet .getStat( 3));
                    break;
            }
            prompt = PetCanvas.formatString(prompt, pet.names);

            // Stat 5 equal to 1, or a negative stat 4, each end the text with a fixed suffix
            // instead of a time.
            if (pet .getStat( 5) == 1) {
                return prompt + "\u5df2\u5b8c\u6210";
            }

            // remaining time in minutes
            int remainingTime = pet.getStat( 4);
            if (remainingTime < 0) {
                return prompt + "\u8fc7\u671f";
            }

            prompt += pet.getText(4);
            String time = null;
            // Picks the largest whole unit and drops remainders; e.g. 3000 minutes gives 2 days
            // (3000/60/24), 150 minutes gives 2 hours, and 45 minutes stays in minutes.
            if (remainingTime / 60 / 24 > 0) {
                time = remainingTime / 60 / 24 + "\u5929";
            } else if (remainingTime / 60 > 0) {
                time = remainingTime / 60 + "\u5c0f\u65f6";
            } else {
                time = remainingTime + "\u5206\u949f";
            }
            return PetCanvas.formatString(prompt, new String[] {
                time
            });
        }

        return "\u6ca1\u6709\u4efb\u52a1";
    }

    /**
     * Returns the names of the statuses that are set.
     */
    private static String[] getStatusNames(PetInfo info) {
        try {
            String[] statusNames = new String[] {"\u6b63\u5e38", "\u6df7\u4e71", "\u4e2d\u6bd2", "\u6f29\u6da1", "\u9ebb\u75f9"};

            byte count = 0;
            byte statusCount = info.getStatusCount();

            // Two passes: the first counts the set statuses to size the array exactly, the second
            // fills it in index order. With no status set, the result is an empty array.
            for (byte i = 0; i < statusCount; i ++) {
                if (info.getStatus(i)) {++ count;}
            }
            String[] status = new String[count];
            count = 0;
            for (byte i = 0; i < statusCount; i ++) {
                if (info.getStatus(i)) {
                    status[count ++] = statusNames[i];
                }
            }

            return status;
        }catch (Exception ex){ex.printStackTrace();}
        return null;
    }

    /**
     * Formats the clock fields between the two indices, both included.
     */
    private String formatDateRange(byte from, byte to) {
        try {
            // Swapping lets either order work; e.g. (5,3) formats clock[3], clock[4] and clock[5],
            // each followed by its unit suffix. An index outside 0..5 is caught and gives null.
            if (to < from) {
                byte temp = to;
                to = from;
                from = temp;
            }
            String row = "";
            String[] unitSuffixes = new String[] {"\u5e74", "\u6708", "\u65e5", "\u65f6", "\u5206", "\u79d2"};
            for (byte index = from; index <= to; index ++) {
                row += clock[index] + unitSuffixes[index];
            }
            return row;
        }catch (Exception ex){ex.printStackTrace();}
        return null;
    }

    private String buildTitle(byte size) {
        try {
            return PetCanvas.getLine(canvas.strings[18], 7) + PetCanvas.getLine(canvas.strings[18], size);
        }catch (Exception ex){ex.printStackTrace();}
        return null;
    }

    private static int sumShorts(short[] array) {
        try {
            // The sum accumulates in an int, so short values don't wrap; a null array is caught
            // and gives Integer.MIN_VALUE.
            int count = 0;
            for (int i = 0; i < array.length; i ++) {
                count += array[i];
            }
            return count;
        }catch (Exception ex){ex.printStackTrace();}
        return Integer.MIN_VALUE;
    }

    private static int sumInts(int[] array) {
        try {
            // The int sum wraps on overflow; a null array is caught and gives Integer.MIN_VALUE.
            int count = 0;
            for (int i = 0; i < array.length; i ++) {
                count += array[i];
            }
            return count;
        }catch (Exception ex){ex.printStackTrace();}
        return Integer.MIN_VALUE;
    }

    /**
     * Wraps the message to the screen width and shows it two lines at a time.
     */
    public final void setWrappedText(String text, int[] states, String trigger, int timeout, boolean blocking) {
        message = text;
        if (message == null || message.length() <= 0) return;
        // Drops exactly one trailing newline before wrapping; the message field keeps this trimmed
        // text.
        if (message != null && message.charAt(message.length() - 1) == '\n') {
            message = message.substring(0, message.length() - 1);
        }
        // Wraps to the screen width less 16 pixels.
        String[] lines = canvas.wrapText(message, PetCanvas.screenWidth - 16);
        if (lines.length > 2) {
            // The page count rounds up, e.g. 5 lines give 3 pages of 2, 2 and 1 lines joined by
            // newlines. Each page is passed to showMessage in turn with the same states, trigger,
            // timeout and blocking flag.
            String[] pages = new String[lines.length / 2 + (lines.length % 2 > 0 ? 1 : 0)];
            for (byte index = 0; index < pages.length; index ++) {
                byte lineCount = 2;
                pages[index] = "";
                if (index == pages.length - 1 && lines.length % 2 > 0) {
                    lineCount = (byte)(lines.length % 2);
                }
                for (byte j = 0; j < lineCount; j ++) {
                    pages[index] += lines[index * 2 + j];
                    if (j < lineCount - 1) {
                        pages[index] += "\n";
                    }
                }
                canvas.showDialog(pages[index], states, trigger, timeout, blocking);
            }
        } else {
            // Two or fewer wrapped lines are shown as one unsplit message.
            canvas.showDialog(message, states, trigger, timeout, blocking);
        }
    }

	// Talks with a visiting neighbour and handles whatever it asks of the player.
	private void meetPet(Pet pet)
	{
		try
		{
			// which topics the neighbour may bring up this time
			boolean[] canMeet = new boolean[8];
			// Small talk is always allowed; when the player cannot interact, every other topic is
			// switched off.
			canMeet[0] = true;
			if (!player.canInteract())
			{
				for (byte i = 1; i < canMeet.length; i++)
					canMeet[i] = false;
			} else
			{
				canMeet[1] = player.child == null && player.delays[0] == 0 && pets.size() > 1;
				canMeet[5] = player.child == null;
				canMeet[6] = canMeet[1];
				canMeet[4] = player.canReceiveGift();
				// An item request is offered only while no requested item is pending in slots[0].
				canMeet[3] = player.slots[0] < 0;
				canMeet[2] = true;
				// A neighbour flagged mayLeave leaves on a 1 in 2 draw when its happiness is below
				// 5, or on a 1 in 10 draw when its teamStrength exceeds the player's by more than
				// 20.
				canMeet[7] = pet.sleeping && (pet.getHappiness() < 5 && nextRandom(2) == 0
						|| averageStat(pet.carriedPets) - averageStat(player.carriedPets) > 20 && nextRandom(10) == 0);
			}

			if (pet.seed[0] < 0) //no topic chosen yet, pick one weighted by happiness
			{
				// The draw r is made below the current happiness and mapped to the band it falls
				// in: 0 to 20 gives topic 0, and r = 33 lies in [30, 40) and gives topic 2. Low
				// happiness therefore keeps the neighbour to the early topics.
				byte[] seed = { 0, 21, 30, 40, 55, 65, 75, 85, 100 };
				int r = nextRandom(pet.getHappiness());
				for (byte i = 0; i < seed.length - 1; i++)
					if (r >= seed[i] && r < seed[i + 1])
						pet.seed[0] = i;
			}

			// Small talk is forced when healthy is still set, when the chosen topic is not
			// allowed, when this neighbour is the sender of the current delivery, or once ill has
			// been set by an earlier meeting.
			if (pet.healthy || !canMeet[pet.seed[0]] || player.delays[0] == pet.health || pet.ill)
				pet.seed[0] = 0;

			String[] s = null;
			String value = null;
			switch (pet.seed[0])
			{
				case 0: //small talk, or follow-up of an earlier request
					// cooldowns holds [sender health, recipient health, countdown, state], where
					// state 2 means on the way, 1 delivered and 0 failed.
					if (player.delays[0] == pet.health) //a delivery for this neighbour is in progress
					{
						if (player.delays[3] == 1) //delivered
						{
							for (byte i = 0; i < player.delays.length; i++)
								player.delays[i] = 0;

							message = "已经送到了？你帮了我大忙了，这个是送给你的，请务必收下哦。";
							setWrappedText(message, pet.getLastFrame(), pet.getText(0), -1, (pet.packed >> 4 & 0x3f) > 2);
							byte[] items = selectUnitIds(1, new int[] { nextRandom(4) }, null);
							player.changeItemCount(items[nextRandom(items.length)], 1, true);
							setWrappedText(message, null, null, -1, false);
						} else
						{
							if (player.delays[2] < 0)
								player.delays[3] = 0; //delivery timed out

							if (player.delays[3] == 0)
							{
								// Zeroing cooldowns[0] is what canMeet[1] looks for before another
								// delivery can be offered.
								for (byte i = 0; i < player.delays.length; i++)
									player.delays[i] = 0;

								message = "看来我是看错我们的友情了！";
							} else if (player.delays[3] == 2) //still on the way
							{
								message = "请尽快送给%0哦。";
								setWrappedText(PetCanvas.formatString(message, new String[] { player.getText(1) }), pet.getLastFrame(), pet.getText(0), -1, (pet.packed >> 4 & 0x3f) > 2);
								message = null;

								// If confirmAbandonQuest returns true, the reproach is shown and the
								// delivery is cleared as a failed one.
								if (confirmAbandonQuest())
								{
									message = "看来我是看错我们的友情了！";
									for (byte i = 0; i < player.delays.length; i++)
										player.delays[i] = 0;
								}
							}
						}

						if (message != null && message.length() > 0)
							setWrappedText(message, pet.getLastFrame(), pet.getText(0), -1, (pet.packed >> 4 & 0x3f) > 2);
					} else if (player.slots[1] == pet.health && player.slots[0] >= 0) //neighbour is waiting for a requested item
					{
						// slots[0] holds the requested item id and slots[1] holds the requester's
						// health value. The request counts as met if the player owns at least one
						// of that item.
						boolean done = player.getItemCount(player.slots[0]) > 0;

						if (done)
							message = "真的送给我？！我不是在做梦吧？！太谢谢了！";
						else
							message = "你好象忘记答应我的事了，算了……";

						setWrappedText(message, pet.getLastFrame(), pet.getText(0), -1, (pet.packed >> 4 & 0x3f) > 2);

						if (done)
						{
							player.changeItemCount(player.slots[0], -1, true);
							setWrappedText(message, player.getLastFrame(), player.getText(0), -1, (pet.packed >> 4 & 0x3f) > 2);
							pet.changeHappiness(3, true, true);
						}

						player.slots[0] = -1; //reset slot as item transfer is ended
						player.slots[1] = -1;
					} else
					{
						// In stage 4, neighbours whose attributes bits 4 to 9 equal 1 unlock
						// dialog 0 at happiness 50 and then dialog 1 at 80. The break skips the
						// small talk.
						if (stage == 4 && (pet.packed >> 4 & 0x3f) == 1)
						{
							if (!player.unlocks[1])
							{
								if (pet.getHappiness() >= 50)
								{
									player.unlocks[1] = true;
									showFormatted(dialogs[0][0]);
									break;
								}
							} else if (!player.unlocks[2] && pet.getHappiness() >= 80)
							{
								player.unlocks[2] = true;
								showFormatted(dialogs[0][1]);
								break;
							}
						}

						String[] chat = { "你好啊，我是新搬来的，来自很遥远遥远的村落，今后请多指教！", "哎，你的小宝贝看起来很不错呢，一定有很用心的照料吧。",
								"今天钓了很多鱼呢，你看我，大丰收！有把鱼杆就是好啊。", "听我说，没实力千万别去竞技场挑战，那里实在太可怕了！",
								"晴天总是外出的好天气，但是下雨下雪的话还是待在家里的好。", "你有晚上去过野外吗？说不定能见到别样的宝贝哦。",
								"我的小宝贝这几天生病了，真是愁死我了。", "你知道属性相克吗？草克水，水克火，火克草，嗯，最基本的就是这样了。",
								"你会做料理吗？料理可是能制作出全新的菜肴哦。", "嗨，有没有看过料理节目，那是我最喜欢的节目，可惜的是要过现实的24小时才会换新内容。",
								"据说博士年轻时是个帅哥，还参加过选秀呢。你信不？反正我是不大相信。", "你知道进化吗？那是发生在生肖宝贝身上不可思议的现象。",
								"住在这里什么都好，包括多变的天气，以及多样的朋友们。" };

						if (pet.seed[1] < 0)
							pet.seed[1] = (byte) randomInRange(1, chat.length - 1);
						setWrappedText(chat[pet.healthy ? 0 : pet.seed[1]], pet.getLastFrame(), pet.getText(0), -1, (pet.packed >> 4 & 0x3f) > 2);
						pet.healthy = false;
					}
					break;
				case 1: //letter delivery
					Pet o = (Pet) pets.elementAt(nextRandom(pets.size()));
					// Draws again until the recipient's health differs from the sender's.
					for (; o.health == pet.health; o = (Pet) pets.elementAt(nextRandom(pets.size())))
						;
					s = new String[] { "啊，对了，我给%0写了一封信，我想他一定会喜欢的，帮个忙给他送去好吗？",
							"这是我写给%0的秘密信件，你可以帮我送去吗？" };
					setWrappedText(PetCanvas.formatString(s[nextRandom(s.length)], new String[] { o.getText(0) }), pet.getLastFrame(), pet.getText(0),
							-1, (pet.packed >> 4 & 0x3f) > 2);

					s = new String[] { "没问题。", "我现在很忙。" };
					if (canvas.askChoice("是否答应快递？", s, null) == 0)
					{
						// health values serve as neighbour identifiers for the delivery; the
						// countdown starts at 120 with state 2.
						player.delays[0] = (short) pet.health;
						player.delays[1] = (short) o.health;
						player.delays[2] = 120;
						player.delays[3] = 2;
						value = "谢谢，请不要拆开看哦。";
						player.setText(1, o.getText(0), false);
					} else
						value = "哦，那也没有关系。";

					setWrappedText(value, pet.getLastFrame(), pet.getText(0), -1, (pet.packed >> 4 & 0x3f) > 2);
					break;
				case 2: //yes/no question
					s = new String[] { "有一个问题我一直想问你……你觉得我和%0的关系怎样呢？快说快说！", "对了，你觉得我是不是一个好人呢？" };
					byte seedType = (byte) nextRandom(s.length);

					if (seedType == 0)
						s[0] = PetCanvas.formatString(s[0], new String[] { ((Pet) pets.elementAt(nextRandom(pets.size()))).getText(0) });

					setWrappedText(s[seedType], pet.getLastFrame(), pet.getText(0), -1, (pet.packed >> 4 & 0x3f) > 2);

					s = new String[] { seedType == 0 ? "好" : "是", seedType == 0 ? "坏" : "否" };
					int choice = canvas.askChoice("是非题回答", s, null);
					int result = choice == nextRandom(2) ? 1 : 0;
					value = result != 0 ? "说的太好了，我想我们真是心灵相通呢！" : "你以为是这样的吗？我想不是你看错了就是我看错了！哼哼！";
					setWrappedText(value, pet.getLastFrame(), pet.getText(0), -1, (pet.packed >> 4 & 0x3f) > 2);

					pet.changeHappiness(result != 0 ? 3 : -1, true, true);
					break;
				case 3: //item request
					// A random item id is stored before the player answers; declining resets it to
					// -1.
					player.slots[0] = (byte) nextRandom((int) GameData.attributeLimit);
					s = new String[] { "昨天看到了%0，真的好想要一个哦……我的朋友，能给我带一个来吗？",
							"我的生日就快到了，其实我就想要个%0，不过你千万别送哦！" };
					value = PetCanvas.formatString(s[nextRandom(s.length)], new String[] { PetCanvas.getLine(canvas.strings[10], player.slots[0]) });
					setWrappedText(value, pet.getLastFrame(), pet.getText(0), -1, (pet.packed >> 4 & 0x3f) > 2);

					s = new String[] { "我送给你个吧。", "是啊，我也很喜欢。" };
					if (canvas.askChoice("是否答应委托？", s, null) == 0)
					{
						value = "啊？！真的吗？我期待着哦！";
						player.slots[1] = pet.health;
					} else
					{
						value = "你也有同感对吧。";
						player.slots[0] = -1;
					}

					setWrappedText(value, pet.getLastFrame(), pet.getText(0), -1, (pet.packed >> 4 & 0x3f) > 2);
					break;
				case 4: //gift
					message = "一直以来受到你的照顾，这个虽然不是什么好东西， 但也是我的一片心意，请收下吧。";

					setWrappedText(message, pet.getLastFrame(), pet.getText(0), -1, (pet.packed >> 4 & 0x3f) > 2);
					byte item = (byte) nextRandom((int) GameData.attributeLimit);
					player.changeItemCount(item, 1, true);
					setWrappedText(message, null, null, -1, false);
					break;
				case 5: //adventure together
					player.partner[0] = (byte) nextRandom(6);

					for (; !player.isOwned(player.partner[0]); player.partner[0] = (byte) nextRandom(6))
						;

					player.partner[0] += 11;
					player.partner[1] = stage;
					player.partner[2] = 2;

					s = new String[] { "今天天气真不错，一起去%0冒险好吗？我想一定会很有趣的。", "我正准备去%0呢，有兴趣一起走吗？" };
					value = PetCanvas.formatString(s[nextRandom(s.length)], new String[] { PetCanvas.getLine(canvas.strings[11],
							player.partner[0] - 11) });
					setWrappedText(value, pet.getLastFrame(), pet.getText(0), -1, (pet.packed >> 4 & 0x3f) > 2);

					s = new String[] { "好的。", "我现在不想去。" };
					if (canvas.askChoice("是否一起冒险？", s, null) == 0)
					{
						value = "我们走吧！";
						pet.hasOffspring = true;
						player.child = pet;

						// Removing the neighbour from queue before adding it keeps a single entry,
						// placed at the end.
						pets.removeElement(player.child);
						queue.removeElement(player.child);
						queue.addElement(player.child);
					} else
					{
						value = "没关系，下次有机会再说吧。";
						player.partner[0] = -1;
						player.partner[1] = -1;
					}

					setWrappedText(value, pet.getLastFrame(), pet.getText(0), -1, (pet.packed >> 4 & 0x3f) > 2);
					break;
				case 6: //pet trade
					s = new String[] { "你的%0毛色真漂亮呢……这样吧，我用心爱的%1和你作交换好吗？", "你看我的%1很棒吧，我知道你一直喜欢他的，我用它交换你的%0好吗？" };
					// One record is drawn from each side's carriedPets. On acceptance the two are
					// swapped, and each is stamped with its new owner's name and idNumber.
					PetInfo opp = (PetInfo) player.carriedPets.elementAt(nextRandom(player.carriedPets.size()));
					PetInfo now = (PetInfo) pet.carriedPets.elementAt(nextRandom(pet.carriedPets.size()));
					message = PetCanvas.formatString(s[nextRandom(s.length)], new String[] { opp.getName(0), now.getName(0) });

					setWrappedText(message, pet.getLastFrame(), pet.getText(0), -1, (pet.packed >> 4 & 0x3f) > 2);

					s = new String[] { "好吧。", "谢谢你的好意。" };
					if (canvas.askChoice("是否交换宝贝？", s, null) == 0)
					{
						player.setAchieved(now.getValue(3, 0), true);
						now.reset(opp.getValue(3, 2), false);

						opp.setName(1, pet.getText(0), false);
						opp.ownerId = pet.idNumber;
						now.setName(1, player.getText(0), false);
						now.ownerId = player.idNumber;

						player.carriedPets.removeElement(opp);
						pet.carriedPets.removeElement(now);
						player.carriedPets.addElement(now);
						pet.carriedPets.addElement(opp);

						value = "放心吧，我会好好照顾它的。";
					} else
						value = "是吗……那也没有办法。";

					setWrappedText(value, pet.getLastFrame(), pet.getText(0), -1, (pet.packed >> 4 & 0x3f) > 2);
					break;
				case 7: //neighbour moves away
					s = new String[] { "我想这个鬼地方再也没有值得我留恋的了，我明天就搬走，不用拦我。",
							"其实一直和大家相处的也不错，但是因为家里的原因，我不得不回故乡了……" };
					setWrappedText(s[nextRandom(s.length)], pet.getLastFrame(), pet.getText(0), -1, (pet.packed >> 4 & 0x3f) > 2);

					s = new String[] { "再见。", "留下吧。" };
					// Either answer ends with the neighbour's pet lists cleared and the neighbour
					// removed from pets; only the reply line differs.
					if (canvas.askChoice("是否挽留", s, null) == 1)
					{
						value = "我想我已经有答案了。";
					} else
					{
						value = "再见。";
					}

					setWrappedText(value, pet.getLastFrame(), pet.getText(0), -1, (pet.packed >> 4 & 0x3f) > 2);

					buttons[pet.genes[0] - 4] = "";

					pet.clearPetLists();
					pets.removeElement(pet);
					break;
				default:
					break;
			}

			// The first completed meeting with a neighbour adds 2 happiness and sets ill, which
			// limits later meetings to topic 0.
			if (!pet.ill)
			{
				pet.ill = true;
				pet.changeHappiness(2, true, true);
			}
		} catch (Exception e)
		{
			// An exception is printed and the rest of the meeting is skipped, including the
			// first-meeting update above.
			e.printStackTrace();
		}
	}

    /**
     * Without an active challenge it closes one: it picks a message by battleWon and clears opponent.
     * With one, it refuses when no carried pet is alive, and otherwise accepts and starts a
     * battle.
     */
    private void handleChallenge(Pet pet) {
        try {
            if (this.challenging) {
                if (!hasLivingPet(this.player.carriedPets)) {
                    this.challenging = false;
                    this.message = "\u4f60\u7684\u5b9d\u8d1d\u8fd8\u6ca1\u51c6\u5907\u597d\u6218\u6597\u5427\uff01";

                    // The last argument takes bits 4 to 9 of packed: for packed 0x35, 0x35 >> 4 is
                    // 3 and 3 & 0x3f is 3, so it passes true; packed 0x2F yields 2 and passes
                    // false.
                    this.setWrappedText(this.message, pet.getLastFrame(), pet.getText(0),
                            -1, (pet.packed >> 4 & 0x3f) > 2);
                } else {
                    this.message = "\u60f3\u6765\u4e00\u76d8\uff1f\u6ca1\u95ee\u9898\uff0c\u63a5\u53d7\u4f60\u7684\u6311\u6218\uff01";

                    this.setWrappedText(this.message, pet.getLastFrame(), pet.getText(0),
                            -1, (pet.packed >> 4 & 0x3f) > 2);

                    this.opponent = pet;
                    this.opponent.refreshTimestampB();
                    // Stage is recorded before accessState and startBattle run, so the saved value
                    // is the one from before the battle starts.
                    this.encounterType = this.stage;
                    this.battleStep = 0;

                    this.accessState(0, 8,
                            true);

                    this.startBattle(17,
                            this.player.state[0],
                            this.player.state[1],
                            this.player.state[9],
                            true, false);
                }
            } else {
                if (this.battleWon) {
                    this.message = "\u5389\u5bb3\uff0c\u4e0d\u8fc7\u4e0b\u4e00\u6b21\u6211\u4e0d\u4f1a\u8f93\u7684\u3002";

                } else {
                    this.message = "\u6253\u5f97\u4e0d\u9519\uff0c\u5e0c\u671b\u4f60\u80fd\u66f4\u5f3a\u3002";

                }

                // Opponent is cleared whichever closing message was chosen.
                this.opponent = null;

                // Above stage 17 the message is still stored in message but is not displayed.
                if (this.stage <= 17) {
                    this.setWrappedText(this.message, pet.getLastFrame(), pet.getText(0),
                            -1, (pet.packed >> 4 & 0x3f) > 2);
                }

            }
        } catch (final Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Stores the pet as opponent before accessState runs, so the state access happens with the new
     * opponent already set.
     */
    private void setOpponent(final Pet pet) {
        try {
            this.opponent = pet;
            this.accessState(0, 14, true);

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private void respondInvite(final Pet pet) {
        try {
            this.message = "\u554a\u554a\uff1f\u9080\u8bf7\u6211\u53bb\u73a9\uff1f\u53bb\u54ea\u91cc\u5462\uff1f";

            this.setWrappedText(this.message, pet.getLastFrame(), pet.getText(0),
                    -1, (pet.packed >> 4 & 0x3f) > 2);

            // One line of strings[11] per choice; the chosen index picks both the name put in
            // place of %0 and the code stored in partner[0].
            final String[] locs = PetCanvas.splitLines(this.canvas.strings[11]);

            final byte index = (byte) this.canvas.runMenu(locs, 0, 0, -1,
                    false, false);

            this.message = "%0\u5417\uff1f\u8ba9\u6211\u60f3\u60f3\u2026\u2026";

            this.setWrappedText(PetCanvas.formatString(this.message,
                    new String[] { locs[index] }), pet.getLastFrame(),
                    pet.getText(0), -1, (pet.packed >> 4 & 0x3f) > 2);

            // The invitation is accepted only when nextRandom(2) returns 0.

            if (this.nextRandom(2) == 0) {
                // The code is 11 plus the chosen index, so index 0 stores 11 and index 2 stores
                // 13.
                this.player.partner[0] = (byte) (11 + index);
                this.player.partner[1] = this.stage;
                this.player.partner[2] = 2;

                this.message = "\u597d\u7684\uff0c\u6211\u60f3\u90a3\u91cc\u4e00\u5b9a\u5f88\u6709\u8da3\u3002";

                pet.hasOffspring = true;
                this.player.child = pet;
                // Removing before adding leaves the pet once in queue, at its end, even if it was
                // already queued.
                this.pets.removeElement(this.player.child);
                this.queue.removeElement(this.player.child);
                this.queue.addElement(this.player.child);
            } else {
                // On refusal partner[2] keeps whatever value it already had.
                this.player.partner[0] = -1;
                this.player.partner[1] = -1;

                this.message = "\u4e0d\u597d\u610f\u601d\uff0c\u6211\u73b0\u5728\u4e0d\u60f3\u53bb\u90a3\u91cc\u3002";

            }

            this.setWrappedText(this.message, pet.getLastFrame(), pet.getText(0),
                    -1, (pet.packed >> 4 & 0x3f) > 2);

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first line is spoken by player and the second by random. The happiness change and the
     * list moves apply to this.player.child, not to the player argument.
     */
    public final void endBattle(final Pet player, final Pet random,
            final boolean win) {
        try {
            if (win) {
                this.message = "\u8c22\u8c22\uff0c\u4eca\u5929\u771f\u6109\u5feb\uff0c\u4e0b\u6b21\u518d\u4e00\u8d77\u73a9\u54e6\uff01";

            } else {
                this.message = "\u6211\u6709\u4e8b\u5148\u8d70\u4e86\uff0c\u4e0b\u6b21\u518d\u4e00\u8d77\u5192\u9669\u5427\uff01";

            }

            this.setWrappedText(this.message, player.getLastFrame(),
                    player.getText(0), -1, (player.packed >> 4 & 0x3f) > 2);

            this.message = "\u4eca\u5929\u5c31\u5230\u8fd9\u91cc\u4e86\u5417\uff1f\u597d\u5427\uff0c\u62dc\u62dc\u3002";

            this.setWrappedText(this.message, random.getLastFrame(),
                    random.getText(0), -1, (random.packed >> 4 & 0x3f) > 2);

            // A win raises happiness by 3 and a loss lowers it by 5.
            this.player.child.changeHappiness(win ? 3 : -5, true, true);
            this.player.child.hasOffspring = false;
            this.pets.addElement(this.player.child);
            this.queue.removeElement(this.player.child);
            this.queue.addElement(this.player.child);
            this.player.child = null;

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private void handleDelivery(final Pet pet) {
        try {
            // Delivery state in cooldowns[3]: at 2, a non-negative cooldowns[2] gives the first
            // reply and sets 1, while a negative one gives the second and sets 0. At 1 or 0 a
            // reminder is shown and the state becomes 1; any other value shows nothing.
            if (this.player.delays[3] == 2) {
                if (this.player.delays[2] >= 0) {
                    this.message = "\u6211\u7684\u5feb\u9012\uff1f\u592a\u8c22\u8c22\u4e86\uff0c\u771f\u662f\u52b3\u70e6\u4f60\u4e86\u5462\uff01";

                    this.player.delays[3] = 1;
                } else {
                    this.message = "\u6211\u7684\u5feb\u9012\uff1f\u600e\u4e48\u8fd9\u4e48\u665a\u624d\u9001\u6765\uff1f\uff01";

                    this.player.delays[3] = 0;
                }
                this.setWrappedText(this.message, pet.getLastFrame(), pet.getText(0),
                        -1, (pet.packed >> 4 & 0x3f) > 2);
            } else if (this.player.delays[3] == 1
                    || this.player.delays[3] == 0) {
                this.message = "\u5feb\u56de\u53bb\u590d\u547d\u5427\uff01";

                this.player.delays[3] = 1;
                this.setWrappedText(this.message, pet.getLastFrame(), pet.getText(0),
                        -1, (pet.packed >> 4 & 0x3f) > 2);
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Field codes 0 to 6 select year, month, day, hour, minute, second and millisecond.
     */
    public static short getDateField(final int field, final Calendar rtc) {
        try {
            switch (field) {
                case 0:
                    return (short) rtc.get(Calendar.YEAR);
                case 1:
                    // Calendar.MONTH counts from 0, so January's 0 is returned as 1.
                    return (short) (rtc.get(Calendar.MONTH) + 1);

                case 2:
                    return (short) rtc.get(Calendar.DAY_OF_MONTH);
                case 3:
                    return (short) rtc.get(Calendar.HOUR_OF_DAY);
                case 4:
                    return (short) rtc.get(Calendar.MINUTE);
                case 5:
                    return (short) rtc.get(Calendar.SECOND);
                case 6:
                    return (short) rtc.get(Calendar.MILLISECOND);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // Reached for a field outside 0 to 6, or after a caught exception such as a null rtc.
        return -13;

    }

    // Each command packs: bits 28-31 the trigger kind, bits 24-26 a condition
    // (bit 27 picks whether it is matched against sub or obj), bits 20-23 the action.
    final boolean runCommands(int[] commands, int kind, int sub, int obj, String[] msgs, PetSprite speaker) {
        // Returns false at once for a missing array or sub 7. Otherwise the result is true when a
        // kind-4 command ran or a map change ended the scan.
        if( commands==null || sub==7 )
            return false;
        boolean moved = false;
        for( int i=0;i<commands.length;i++ ) {
            int cond;
            // Example: 0x11200000 has kind 1, condition 1 and bit 27 clear, so it is compared with
            // sub. It runs only when kind is 1 and sub is 1, and its action is 2. A condition of 0
            // matches any sub and obj.
            if( (commands[i]>>28&0xf)!=kind || ((cond=commands[i]>>24&7)!=0
                    && !((commands[i]>>27&1)==0 ? cond==sub : cond==obj)) )
                continue;
            // Kind-4 triggers first turn the player to the direction stored in data[9] and clear
            // pending input, and the call then reports true.
            if( kind==4 ) {
                player.setDirection(player.state[9], 0);
                canvas.resetInput();
                moved = true;
            }
            // Label lets the menu action leave the whole command switch from inside its nested
            // code.
            commandSwitch:
            switch( commands[i]>>20&0xf ) {
            case 0: // dialogue
                // For kind 0 while state (2,0) is below 2, the dialogue plays only once: the first
                // run sets the latch and later runs break out.
                if( kind==0 && accessState(2,0,false)<2 ) {
                    if( recovering )
                        break;
                    recovering=true;
                }
                // Bits 2-9 pick the message (0-255) in msgs, and the low two bits pick the
                // scripted handler used when there is no pet speaker.
                String[] dlg=PetCanvas.splitLines(msgs[commands[i]>>2&0xff]);
                for( int j=0;j<dlg.length;j++ ) {
                    char first;
                    int[] avatar=null;
                    // A leading '@' attaches the speaker's targets, but only when a speaker is
                    // given. A leading '^' attaches the player's targets. Either way the marker
                    // character is removed before display.
                    if( (first=dlg[j].charAt(0))=='@' && speaker!=null ) {
                        avatar=speaker.getLastFrame();
                        dlg[j]=dlg[j].substring(1);
                    } else if( first=='^' ) {
                        avatar=player.getLastFrame();
                        dlg[j]=dlg[j].substring(1);
                    }
                    // When speaker is a Pet, the line is shown under its name, with the last flag true
                    // for kinds above 2. If speaker is null or not a Pet, the cast or the call throws
                    // and the catch block runs instead.
                    try {
                        Pet p=(Pet)speaker;
                        setWrappedText(dlg[j],avatar,p.getText(0),-1,(p.packed>>4&0x3f)>2);
                    } catch( Exception e ) {
                        // no pet speaker: run the scripted handler of the current stage
                        int cmd=commands[i]&3;
                        // Stage 19 handler 1: the first kind-2 pet gives one item from its
                        // carriedPets to the player, renamed and stamped with the player's
                        // ownerId. Each kind-1 pet then receives one random remaining item, which
                        // replaces its list.
                        if( stage==19 ) {
                            switch( cmd ) {
                            case 1 :
                                showFormatted(dialogs[0][0]);
                                for( byte k=0;k<pets.size();k++ ) {
                                    Pet giver;
                                    if( (( giver=(Pet)pets.elementAt(k)).packed>>4&0x3f )==2 ) {
                                        // State 0 is set to 12 around pickTreasure and then to
                                        // previousMode, and action is re-read after each write.
                                        accessState(0,12,true);
                                        action=accessState(0,0,false);
                                        selectedItem=pickTreasure(giver,giver.carriedPets,true,null,null,false);
                                        accessState(0,previousMode,true);
                                        action=accessState(0,0,false);
                                        giver.carriedPets.removeElement(selectedItem);
                                        selectedItem.setName(1,player.getText(0),false);
                                        selectedItem.ownerId=player.idNumber;
                                        player.carriedPets.addElement(selectedItem);
                                        // hand one of the remaining items to each other pet
                                        for( byte n=0;n<pets.size();n++ ) {
                                            Pet receiver;
                                            if( (( receiver=(Pet)pets.elementAt(n)).packed>>4&0x3f)==1 ) {
                                                selectedItem=(PetInfo)giver.carriedPets.elementAt(nextRandom(giver.carriedPets.size()));
                                                giver.carriedPets.removeElement(selectedItem);
                                                receiver.carriedPets.removeAllElements();
                                                receiver.carriedPets.addElement(selectedItem);
                                            }
                                        }
                                        // Only the first kind-2 pet is used.
                                        break;
                                    }
                                }
                                showFormatted(dialogs[0][1]);
                                canvas.showNameInputForm();
                                break;
                            // Handler 2 challenges the first kind-1 pet, setting challenging before
                            // handleChallenge.
                            case 2 :
                                showFormatted(dialogs[0][2]);
                                for( byte k=0;k<pets.size();k++ ) {
                                    Pet p;
                                    if( (( p=(Pet)pets.elementAt(k)).packed>>4&0x3f )==1 ) {
                                        challenging=true;
                                        handleChallenge(p);
                                        action=accessState(0,0,false);
                                        focused=false;
                                        break;
                                    }
                                }
                                break;
                            case 3 :
                                showFormatted(dialogs[0][3]);
                                focused=false;
                                startBattle(20,5,2,3,true,true);
                                break;
                            default:
                                break;
                            }
                            break;
                        }
                        // Stage 20 handler 2 moves the cursor by the distance to the next value of
                        // the form 7 + 24k above clock[3]. For clock[3] = 10, start goes 7 to 31,
                        // giving 21; for clock[3] = 3 it stays 7, giving 4.
                        if( stage==20 ) {
                            switch( cmd ) {
                            case 1 :
                                showFormatted(dialogs[0][0]);
                                focused=false;
                                startBattle(20,6,2,1,true,true);
                                rebuildVisible();
                                enabled=true;
                                break;
                            case 2 :
                                showFormatted(dialogs[0][1]);
                                byte start=7;
                                while(start<=clock[3])
                                    start+=24;
                                setCursorPos(3,start-clock[3]);
                                advanceTime(player);
                                startBattle(21,5,3,0,false,true);
                                enabled=false;
                                focused=false;
                                break;
                            default:
                                break;
                            }
                            break;
                        }
                        // Every other stage shows the line without a name, with the last flag set
                        // when a handler number is present, and then runs that handler.
                        currentTarget=speaker;
                        setWrappedText(dlg[j],avatar,null,-1,cmd>0);
                        switch( cmd ) {
                        case 1: {
                            // Handler 1 is an entry check. The player must be bathed, have fatigue
                            // below 8, have a team size matching the line of dialogs[0][0] indexed
                            // by fatigue, and pass teamReady. Each failure shows its own message
                            // and stops.
                            if( !player.bathed ) {
                                message="你还没有资格参赛！";
                                setWrappedText(message,avatar,null,-1,true);
                                break;
                            }
                            if( player.fatigue>=8 ) {
                                message="你已通过所有挑战！";
                                setWrappedText(message,avatar,null,-1,true);
                                break;
                            }
                            String[] dme=PetCanvas.splitLines(dialogs[0][0]);
                            // Team size is 1 alone or 2 with a child. For example, fatigue 3 with
                            // line "2" and no child gives 1 != 2, and the mismatch message gets
                            // the doubles word in place of %0.
                            byte players=(byte)(player.child==null?1:2);
                            byte npc=(byte)Integer.parseInt(dme[player.fatigue]);
                            if( players!=npc ) {
                                message="接下来的比赛是%0人比赛，你队伍里的人数与要求不符！";
                                message=PetCanvas.formatString(message,new String[] { npc==1?"单":"双" });
                                setWrappedText(message,avatar,null,-1,true);
                                break;
                            }
                            // On success the current stage is recorded as the one finishBattle
                            // returns to, stageState is reset, state 0 is set to 8, and map 17
                            // starts at the player's position and direction.
                            if( teamReady(npc) ) {
                                battleReady=true;
                                encounterType=stage;
                                stageState=0;
                                accessState(0,8,true);
                                startBattle(17,player.state[0],player.state[1],player.state[9],true,true);
                                break;
                            }
                            message="恐怕你还没做好准备吧！";
                            setWrappedText(message,avatar,null,-1,true);
                            break;
                        }
                        case 2:
                            accessState(0,15,true);
                            break;
                        case 3:
                            accessState(0,16,true);
                            break;
                        default:
                            break;
                        }
                    }
                }
                break;
            case 1: // change map
                // Fields: map in bits 14-19, x in bits 8-13, y in bits 2-7, facing in bits 0-1.
                sourceStage=stage;
                int map=commands[i]>>14&0x3f;
                int x=commands[i]>>8&0x3f;
                int y=commands[i]>>2&0x3f;
                int pos=commands[i]&3;
                resetView(3,true);
                setViewMode(3,0);
                // On stages 0 and 1, msgs[0] may hold two numbers forming an allowed clock[3]
                // window. Outside it, a too-early or too-late message is shown and the call
                // returns true without moving. Parse or index errors are printed, and the map
                // change goes ahead.
                if( stage<2 ) {
                    try {
                        String[] window=PetCanvas.splitLines(msgs[0]);
                        message=null;
                        if( window.length==2 ) {
                            if( clock[3]<Integer.parseInt(window[0]) )
                                message="时间还早，过会儿再来吧。";
                            else if( clock[3]>Integer.parseInt(window[1]) )
                                message="太晚了，还是明天再来吧。";
                            if( message!=null ) {
                                setWrappedText(message,player.getLastFrame(),player.getText(0),-1,false);
                                return true;
                            }
                        }
                    } catch( Exception e ) { e.printStackTrace(); }
                }
                // A target of (0,0) means keep the player's current coordinates.
                if( x==0 && y==0 ) {
                    x=player.state[0];
                    y=player.state[1];
                }
                startBattle(map,x,y,pos,true,true);
                // The draw list is rebuilt after the new map starts, and the return skips any
                // later commands in the array.
                items.removeAllElements();
                insertSorted(player);
                for( short j =0;j<queue.size();j++ )
                    insertSorted((PetSprite)queue.elementAt(j));
                return true;
            case 2:
                // The low 20 bits go to the speaker's values[2]. Without a speaker they go to
                // state slot 5 when the array is the very grid[0] object, and to slot 4 otherwise.
                int value=commands[i]&0xfffff;
                if( speaker!=null )
                    speaker.pos[2]=(short)value;
                else if( commands==scripts[0] )
                    accessState(5,value,true);
                else
                    accessState(4,value,true);
                break;
            case 3:
                // Bits 12-19 give the map, bits 4-11 a value and bits 0-3 a third argument for
                // layerValue.
                int mapId=commands[i]>>12&0xff;
                layerValue(mapId,commands[i]>>4&0xff,commands[i]&0xf,true);
                if( mapId==stage ) {
                    for( int j=0;j<queue.size();j++ )
                        queue.elementAt(j);
                }
                break;
            case 4:
                handleOption(commands[i]&0xfffff);
                break;
            case 5: // place the meeting pets
                // Fields: map in bits 14-19, place in bits 8-13, meeting type in bits 4-7, facing
                // in bits 2-3, and mode in bits 0-1. Mode 1 leaves the placed pet active.
                int targetMap=commands[i]>>14&0x3f;
                int place=commands[i]>>8&0x3f;
                int meetType=commands[i]>>4&0xf;
                int facing=commands[i]>>2&3;
                int placeMode=commands[i]&3;
                for( byte k=0;k<pets.size();k++ ) {
                    Pet p=(Pet)pets.elementAt(k);
                    // Type 0 places every pet near the player and turns it toward the player. The
                    // second test always sets the direction, so the vertical result wins unless
                    // the rows match. Pet (5,6) and player (2,3) end facing 2; pet (5,3) and
                    // player (2,3) end facing 3.
                    if( meetType==0 ) {
                        player.setDirection(0,0);
                        player.active=false;
                        p.active=placeMode==1;
                        p.setDirection(facing,placeMode);
                        placeUnit(p,true,-1,-1,facing,placeMode,false,true);
                        // turn the pet to face the player
                        if( p.state[0]>player.state[0] ) p.setDirection(3,placeMode);
                        else if( p.state[0]==player.state[0] ) {
                            if( p.state[1]>player.state[1] ) p.setDirection(2,placeMode);
                            else p.setDirection(0,placeMode);
                        } else p.setDirection(1,placeMode);
                        if( p.state[1]>player.state[1] ) p.setDirection(2,placeMode);
                        else if( p.state[1]==player.state[1] ) {
                            if( p.state[0]>player.state[0] ) p.setDirection(3,placeMode);
                            else p.setDirection(1,placeMode);
                        } else p.setDirection(0,placeMode);
                    } else if( meetType==p.stage ) {
                        player.active=false;
                        p.active=placeMode==1;
                        p.hasOffspring=p.active;
                        p.setDirection(facing,placeMode);
                        focused=true;
                        placeUnit(p,false,targetMap,place,facing,placeMode,false,true);
                        if( stage==18 ) {
                            p.pos[1]=player.pos[1];
                            break;
                        }
                        // Stage 22 shows two lines, marks the player bathed, drops the pet from
                        // the draw list and moves to map 2. Stage 23 does the same without those
                        // middle steps.
                        if( stage==22 ) {
                            rebuildVisible();
                            p.active=false;
                            player.active=false;
                            showFormatted(dialogs[0][0]);
                            player.bathed=true;
                            items.removeElement(p);
                            player.setDirection(0,0);
                            showFormatted(dialogs[0][1]);
                            player.active=true;
                            startBattle(2,player.state[0],player.state[1],player.state[9],true,true);
                            break;
                        }
                        if( stage==23 ) {
                            rebuildVisible();
                            p.active=false;
                            player.active=false;
                            showFormatted(dialogs[0][0]);
                            player.active=true;
                            startBattle(2,player.state[0],player.state[1],player.state[9],true,true);
                        }
                        break;
                    }
                }
                rebuildVisible();
                // Stage 24 continues to map 25 after the placement, whatever pets matched.
                if( stage==24 ) {
                    showFormatted(dialogs[0][0]);
                    player.active=true;
                    startBattle(25,player.state[0],player.state[1],player.state[9],true,true);
                }
                break;
            case 6:
                break;
            case 7:
                break;
            case 8: // set an obstacle value of a map
                // Bits 10-17 give the map, bits 0-4 the column and bits 5-9 the value. A value of
                // 0 leaves the table as is. On the current map, sprites in that column get data[7]
                // reset to -1.
                byte current=stage;
                int p7=commands[i]>>10&0xff;
                int column=commands[i]&0x1f;
                int y3=commands[i]>>5&0x1f;
                if( cache[p7]!=null ) {
                    if( y3>0 )
                        cache[p7][column]=(byte)y3;
                    if( p7==current )
                        for( int k=0;k<queue.size();k++ ) {
                            PetSprite sprite;
                            if( (sprite=(PetSprite)queue.elementAt(k)).state[8]==column )
                                sprite.state[7]=-1;
                        }
                }
                break;
            case 9:
                saveGame();
                break;
            case 10: // set or clear one bit of the flags
                // Example: bit 37 and bitValue 1 address word 1, bit 5. Clearing first makes the
                // command write the bit exactly, so bitValue 0 clears it.
                int bit=commands[i]>>1&0x3ff;
                int bitValue=commands[i]&1;
                int byteIndex = bit / 32;
                int bitIndex = bit % 32;
                bFlags[byteIndex] &= ~(1 << bitIndex);
                bFlags[byteIndex] |= (bitValue << bitIndex);
                break;
            case 11: // confirmation
                // Bits 14-19 pick the prompt, bits 8-13 the outcome mode and the low byte a gate.
                // With a nonzero gate and Pet.isAvailable() false, the prompt is never asked and
                // kind-10 commands run. The same happens on refusal. On acceptance, mode 1 runs
                // the speaker's dialogue, mode 2 sets state 0 to 17, and other modes run the
                // kind-9 commands.
                int id=commands[i]>>14&0x3f;
                int outcome=commands[i]>>8&0x3f;
                int gate;
                if( (gate=commands[i]&0xff)>0 && !Pet.isAvailable() || !canvas.confirm(msgs[id]) ) {
                    runCommands(commands,10,sub,obj,msgs,speaker);
                    break;
                }
                if( outcome==1 ) {
                    runDialogue(speaker);
                    break;
                }
                if( outcome==2 ) {
                    accessState(0,17,true);
                    break;
                }
                runCommands(commands,9,sub,obj,msgs,speaker);
                break;
            case 12: // option menu
                // The chosen message splits into a header line and one line per option. Bits 8-13
                // select the menu mode, and a nonzero low byte closes the menu when
                // Pet.isAvailable() is false.
                int promptId=commands[i]>>14&0x3f;
                int menuMode=commands[i]>>8&0x3f;
                int p3s;
                if( (p3s=commands[i]&0xff)>0 && !Pet.isAvailable() )
                    break;
                // In mode 1, when stat 0 is 0 and stat 2 equals the pet's health, a delivery
                // completes instead of the menu. Stat 5 gets 1 or 0 depending on stat 4's sign,
                // and the reply differs for late and thanked deliveries.
                if( menuMode==1 ) {
                    Pet speakerPet=(Pet)speaker;
                    if( player.getStat(0)==0 && player.getStat(2)==speakerPet.health ) {
                        player.changeStat(5,player.getStat(4)>=0?1:0,false);
                        switch( player.getStat(5) ) {
                        case 0:
                            message="我的信？怎么这么晚才送来？！";
                            break;
                        case 1:
                            message="我的信？太谢谢了，真是劳烦你了呢！";
                            break;
                        default:
                            break;
                        }
                        setWrappedText(message,speakerPet.getLastFrame(),speakerPet.getText(0),-1,(speakerPet.packed>>4&0x3f)>2);
                        break;
                    }
                }
                String[] menuLines=PetCanvas.splitLines(msgs[promptId]);
                if( menuLines.length>1 ) {
                    String header=menuLines[0];
                    boolean[] open=new boolean[menuLines.length-1];
                    byte[] optionIds=new byte[open.length];
                    byte a;
                    // Every option starts open, and optionIds maps each option index to itself, because
                    // the left index is read before the increment.
                    for( a=0;a<open.length;optionIds[a]=a++ ) open[a]=true;
                    switch( menuMode ) {
                    case 1:
                        Pet speakerPet=(Pet)speaker;
                        // Mode 1 rules need at least six option lines. Option 0 needs a cooldown
                        // matching this pet's health, kind-2 pets close options 2 onward, and
                        // options 2-5 depend on visibility, the seed, no child, a live carried pet
                        // and this pet being the outing partner.
                        open[0]=player.delays[0]>0 && player.delays[1]==speakerPet.health;
                        if( ( speakerPet.packed>>4&0x3f )==2 ) {
                            for( a=2;a<open.length;a++ )
                                open[a]=false;
                            break;
                        }
                        open[2]=speakerPet.visible&&speakerPet.verifyTimestampA();
                        open[3]=speakerPet.visible&&player.child==null;
                        open[4]=hasLivingPet(speakerPet.carriedPets)&&speakerPet.visible&&open[3]&&player.verifyTimestampB();
                        open[5]=speakerPet==player.child;
                        break;
                    default:
                        break;
                    }
                    // Two passes count and then copy the open options, so the menu lists only what
                    // is allowed.
                    byte avail=0;
                    for( a=0;a<open.length;a++ ) if( open[a] ) avail++;
                    String[] choice=new String[avail];
                    avail=0;
                    for( a=0;a<open.length;a++ ) if( open[a] ) choice[avail++]=menuLines[a+1];
                    int selected=canvas.askChoice(header,choice,menuMode==2?player.owned:null);
                    // map the index among shown options back to the full option list
                    for( a=0;a<open.length;a++ ) if( !open[a] ) {
                        if( selected>=a )
                            selected++;
                    }
                    switch( menuMode ) {
                    case 1:
                        // Out-of-range picks do nothing. A valid pick hides the pet, and a kind-2
                        // pet with a nonzero pick instead recites the dialogs[0][0] lines and
                        // returns.
                        if( selected<0 || selected>=open.length ) break;
                        ((Pet)speaker).visible=false;
                        Pet p=(Pet)speaker;
                        if( ( p.packed>>4&0x3f )==2 && optionIds[selected]!=0 ) {
                            String[] dme=PetCanvas.splitLines(dialogs[0][0]);
                            String[] args={""};
                            // Line d gets one value for %0: the player's name, fatigue+1, age/20+1
                            // (age 45 gives 3), the happiest companion's name, or empty.
                            for( byte d=0;d<dme.length;d++ ) {
                                switch( d ) {
                                case 0:
                                    args[0]=player.getText(0);
                                    break;
                                case 1:
                                    args[0]=""+(player.fatigue+1);
                                    break;
                                case 2:
                                    args[0]=""+(player.getAge()/20+1);
                                    break;
                                case 3:
                                    // The search starts with the first pet and replaces only on
                                    // strictly greater happiness, so ties keep the earlier pet.
                                    // The name swap applies only to a later winner, and the child
                                    // is checked last.
                                    Pet candidate=(Pet)pets.elementAt(0);
                                    args[0]=candidate.getText(0);
                                    byte bestHappiness=candidate.getHappiness();
                                    for( byte f=1;f<pets.size();f++ ) {
                                        if( ( candidate=(Pet)pets.elementAt(f)).getHappiness()>bestHappiness ) {
                                            bestHappiness=candidate.getHappiness();
                                            args[0]=candidate.getText(0);
                                            if( args[0].equals("博士") ) args[0]="我";
                                        }
                                    }
                                    if( player.child!=null ) {
                                        if( player.child.getHappiness()>bestHappiness ) {
                                            bestHappiness=player.child.getHappiness();
                                            args[0]=player.child.getText(0);
                                        }
                                    }
                                    break;
                                case 4:
                                    args[0]="";
                                    break;
                                default:
                                    break;
                                }
                                setWrappedText(PetCanvas.formatString(dme[d],args),p.getLastFrame(),p.getText(0),-1,false);
                            }
                            return moved;
                        }
                        // Otherwise the original option number picks delivery, meeting, opponent,
                        // invite reply, challenge or ending the battle with the child.
                        switch( optionIds[selected] ) {
                        case 0:
                            handleDelivery(p);
                            break;
                        case 1:
                            meetPet(p);
                            break;
                        case 2:
                            setOpponent(p);
                            break;
                        case 3:
                            respondInvite(p);
                            break;
                        case 4:
                            challenging=true;
                            handleChallenge(p);
                            break;
                        case 5:
                            endBattle(player,player.child,false);
                            break;
                        default:
                            break;
                        }
                        break;
                    case 2:
                        // Mode 2 refuses when the player has no live carried pet. An owned choice
                        // then runs kind-11 commands with sub and obj set to the option number
                        // plus 1, so option 2 matches condition 3.
                        if( !hasLivingPet(player.carriedPets) ) {
                            message="没有宝贝可以战斗，无法出城！";
                            setWrappedText(message,null,null,-1,false);
                            break;
                        }
                        if( selected<0||selected>=open.length )
                            break;
                        sourceStage=stage;
                        if( player.isOwned(selected) ) {
                            selected=optionIds[selected]+1;
                            runCommands(commands,11,selected,selected,msgs,speaker);
                        } else {
                            message="该地区暂不开放！";
                            setWrappedText(message,null,null,-1,false);
                        }
                        break;
                    case 3:
                        // Mode 3 sets state 0 to 6 or 7. Modes 4 and 5 pass the raw pick on
                        // unchanged, including a cancel value.
                        switch( selected ) {
                        case 0:
                            accessState(0,6,true);
                            break;
                        case 1:
                            accessState(0,7,true);
                            break;
                        default:
                            break;
                        }
                        break;
                    case 4:
                        startGame(selected);
                        break;
                    case 5:
                        setMenuIndex(selected);
                        break;
                    default:
                        break;
                    }
                    break commandSwitch;
                }
                break;
            case 13: // move the player
                // x is read from bits 10-15 and y from bits 4-9 and written to the player's cell,
                // then getTileScreenPos updates the player's values from them.
                byte x1=(byte)(commands[i]>>10&0x3f);
                byte y1=(byte)(commands[i]>>4&0x3f);
                player.state[0]=x1;
                player.state[1]=y1;
                getTileScreenPos(x1,y1,player.pos);
                break;
            case 14:
                // Action 14 passes bits 14-19, 8-13, 6-7 and 0-5 to setCell.
                setCell(commands[i]>>14&0x3f,commands[i]>>8&0x3f,commands[i]>>6&3,commands[i]&0x3f);
                break;
            default:
                break;
            }
        }
        // Reached after the whole array is scanned, reporting only whether a kind-4 command ran.
        return moved;
    }

    /**
     * When real is set, it reads row 0 of grid and dialogs and draws nothing if grid is null.
     * Otherwise it uses canvas.frameIndex and canvas.strings and passes aniNum in both number
     * slots.
     */
    private void drawSprite(int sprite, boolean real) {
      int aniNum = accessState(1, 0, false);
      if (real) {
        if (scripts != null) {
          runCommands(scripts[0], sprite, layerValue(-1, 0, 0, false), aniNum, dialogs[0], null);
        }
      }
      else {
          runCommands(canvas.frameIndex,
            sprite, aniNum, aniNum, canvas.strings, null);
      }
    }

    // Unscrambles a saved string (last character gives the swap distance),
    // splits it on '-' and expands the groups into a list of values.
    private long[]  decodeValues(String s) {
      if (s != null && s.length() > 0) {
        int shift = (int)decodeBase(String.valueOf(s.charAt(s.length()-1)));
        char[] chars = new char[s.length()-1];
        boolean[] swapped = new boolean[chars.length];
        for (int i=0;i<chars.length;i++) {
          chars[i] = s.charAt(i);
          swapped[i] = false;
        }
        // Each unmarked index i is exchanged with i+shift, and both are marked so a partner is never
        // swapped back. For shift=2, "abcd" becomes "cbad", then "cdab". When shift is 0, nothing changes.
        for (int i=0;i<chars.length-shift;i++) {
         if (!swapped[i]) {
          char c = s.charAt(i+shift);
          chars[i+shift] = chars[i];
          chars[i] = c;
          swapped[i] = true;
          swapped[i+shift] = true;
         }
        }
        String unscrambled = "";
        for (int i=0;i<chars.length;i++) {
          unscrambled = new StringBuffer().append(unscrambled).append(chars[i]).toString();
        }
        // Consecutive dashes yield empty groups, and the final group is always added, even when it
        // is empty.
        Vector groups = new Vector();
        String part = "";
        for (int i=0;i<unscrambled.length();i++) {
          if (unscrambled.charAt(i) == '-') {
            groups.addElement(part);
            part = "";
          }
          else {
            part = new StringBuffer().append(part).append(unscrambled.charAt(i)).toString();
          }
        }
        groups.addElement(part);

        String[] groupTexts = new String[groups.size()];
        Vector parts = new Vector();
        long pairCount = 0L;
        for (int j=0;j<groupTexts.length;j++) {
          groupTexts[j] = (String)groups.elementAt(j);
          // Groups 0 and 1 pass through unchanged. Group 2 yields 4 two-digit pairs and group 3
          // yields 3, lowest pair first: 1234 gives 34, 12, 0, 0. Groups after 4 are ignored.
          switch(j) {
            case 0:
            case 1:
              parts.addElement(groupTexts[j]);
              break;
            case 4:
              // last character of the fifth group holds its digit-pair count
              pairCount = decodeBase(String.valueOf(groupTexts[j].charAt(groupTexts[j].length()-1)));
              groupTexts[j] = groupTexts[j].substring(0, groupTexts[j].length()-1);
            // Case 4 falls through to here after stripping its count, and then appends that count
            // after its pairs.
            case 2:
            case 3:
              {
                long value = decodeBase(groupTexts[j]);
                switch(j) {
                    case 2: pairCount = 4L; break;
                    case 3: pairCount = 3L; break;
                    default: break;
                }
                for (int m=0;m<pairCount;m++) {
                  parts.addElement(encodeBase((long)(int)(value%100)));
                  value /= 100;
                }
                if (j==4) {
                  parts.addElement(encodeBase(pairCount));
                }
                break;
              }
            default:
              break;
          }
        }
        // Every collected string is decoded back with decodeBase.
        long[] result = new long[parts.size()];
        for (int i=0;i<result.length;i++) {
          result[i] = decodeBase((String)parts.elementAt(i));
        }
        return result;
      }
      return null;
    }

    /** 回合制战斗状态机：0：遭遇，1：己方宠物上场，2：选择命令，3：执行回合，4：替换，5：食物，6：逃跑，7：捕获 */
    private void runBattleState(int frame) {
        // An exception in any step is printed and the battle is left by switching to
        // previousScene, so a failing step ends the battle instead of repeating.
        try {
            switch (state[0]) {
                case 0:
                    {
                        // A trainer battle while a partner is present ends at once, with the same
                        // true argument that a successful escape passes.
                        if (opponent != null && player.child != null) {
                            finishBattle(true);
                            return;
                        }
                        // This is checked before any pet is deployed. It also guarantees that the
                        // first deployment in case 1 finds a pet with HP above zero when it scans
                        // player.carriedPets.
                        if (!hasLivingPet(player.carriedPets)) {
                            finishBattle(false);
                            return;
                        }
                        // The intro mode is 1 for a normal encounter and 3 once any enemy has flag
                        // 1. The mode != 3 tests keep a later enemy from lowering it back to 1.
                        int mode = 0;
                        // A wild battle fields one enemy per three-byte slot of the area's table,
                        // so a table of 6 bytes gives 2 enemies. A trainer battle fields exactly
                        // one.
                        byte enemyCount = (byte) (opponent == null ? battleSlots[areaIndex].length / 3 : 1);
                        // This first pass only decides the intro mode and marks each species as
                        // seen. In a wild battle the entries it creates are not kept: the second
                        // pass below creates the fielded enemies with fresh nextRandom(3) level rolls.
                        for (byte k = 0; k < enemyCount; k++) {
                            PetInfo enemy;
                            if (opponent == null) {
                                if (mode != 3) {
                                    mode = 1;
                                }
                                byte species = battleSlots[areaIndex][k * 3];
                                byte baseLevel = battleSlots[areaIndex][k * 3 + 1];
                                boolean special = battleSlots[areaIndex][k * 3 + 2] == 1;
                                enemy = createEntry(species, baseLevel + nextRandom(3), null, -1L, special);
                            } else {
                                if (mode != 3) {
                                    mode = 1;
                                }
                                enemy = (PetInfo) opponent.carriedPets.elementAt(k);
                                enemy.setFlag(2, false);
                                // A trainer's pet is refreshed for the new battle: flag 2 is
                                // cleared, value 0 is reset and its HP is set to its maximum,
                                // bounded to the range 0 to maxHp.
                                short maxHp = (short) calcStatValue(enemy, 0);
                                enemy.applyStatus(0);
                                enemy.changeValue(2, 0, maxHp, false, 0, maxHp);
                            }
                            player.setAchieved(enemy.getValue(3, 0), true);
                            if (enemy.getFlag(1)) {
                                mode = 3;
                            }
                        }
                        canvas.setMode(mode);
                        frameCounter[0] = 0;
                        // Plays the encounter intro to its last frame before any pet appears.
                        // advanceFrame(2) must move frameCounter[0] forward, or this loop never
                        // ends.
                        while (frameCounter[0] < canvas.animations[animIds[0][1]][0].length) {
                            canvas.refreshScreen();
                            advanceFrame(2);
                        }
                        frameCounter[0] = -1;
                        commandMenuShown = false;
                        battleWon = false;
                        // Attr 3 collects the experience earned in this battle and starts at zero
                        // for every pet. That includes the pet deployed next, since all of the
                        // player's pets are still in player.carriedPets at this point.
                        for (byte k = 0; k < player.carriedPets.size(); k++) {
                            ((PetInfo) player.carriedPets.elementAt(k)).setCounter(3, 0, false);
                        }
                        turnCount = 0;
                        battleMenu[0] = 0;
                        firstDeploy = true;
                        // With both arrays null, state 3 rebuilds the skill weights for the first
                        // pet sent out.
                        lastUsedTurn = null;
                        skillWeights = null;
                        switchCostsTurn = true;
                        lists[1] = new Vector<>();
                        // The first enemy's home is half a cell in from the right edge and half a
                        // cell below the top edge. Each later enemy is placed relative to the one
                        // before it.
                        short homeX = (short) (arena[2] - cellSize[0] / 2);
                        short homeY = (short) (arena[1] + cellSize[1] / 2);
                        for (byte k = 0; k < enemyCount; k++) {
                            PetInfo enemy;
                            if (opponent == null) {
                                byte species = battleSlots[areaIndex][k * 3];
                                byte baseLevel = battleSlots[areaIndex][k * 3 + 1];
                                boolean special = battleSlots[areaIndex][k * 3 + 2] == 1;
                                enemy = createEntry(species, baseLevel + nextRandom(3), null, -1L, special);
                            } else {
                                enemy = (PetInfo) opponent.carriedPets.elementAt(k);
                                enemy.setFlag(2, false);
                                short maxHp = (short) calcStatValue(enemy, 0);
                                enemy.applyStatus(0);
                                enemy.changeValue(2, 0, maxHp, false, 0, maxHp);
                            }
                            // Example with arena[2] = 240 and cellSize {40, 40}: the home x is 220
                            // and the start x is 260, so the slide passes 250, 240, 230 and 220 in
                            // four refreshes. The next enemy's home x is 200.
                            enemy.home[0] = homeX;
                            enemy.home[1] = homeY;
                            enemy.origin[0] = (short) (arena[2] + cellSize[0] / 2);
                            enemy.origin[1] = homeY;
                            // Each name label sits 10 px further left and up per enemy index, so
                            // the labels of several enemies do not cover each other.
                            enemy.position[0] = (short) (arena[0] + cellSize[0] / 4 - k * 10);
                            enemy.position[1] = (short) (enemy.origin[1] + cellSize[1] / 4 - k * 10);
                            lists[1].addElement(enemy);
                            setWrappedText(new StringBuffer().append(enemy.getName(0)).append(" \u51fa\u73b0\u4e86\uff01").toString(), null,
                                    null, -1, false);
                            // 从右侧滑入
                            while (enemy.origin[0] > enemy.home[0]) {
                                enemy.origin[0] -= 10;
                                canvas.refreshScreen();
                            }
                            // The slide moves in steps of 10 and can stop short of home when the
                            // distance is not a multiple of 10, so the position is snapped to
                            // home.
                            enemy.origin[0] = enemy.home[0];
                            homeX -= cellSize[0] / 2;
                            // Each later enemy is raised by cellSize[1] / 8 + (k + 1) * 8. With a
                            // cell height of 40, the second enemy sits 13 px above the first and
                            // the third sits 21 px above the second.
                            homeY -= cellSize[1] / 8 + (k + 1) * 8;
                            canvas.sleepMillis(20);
                        }
                        lists[0] = new Vector<>();
                        // A partner adds one of its pets, chosen at random, to lists[0] at the
                        // lower left. It moves to index 1 once the player's active pet is inserted
                        // at index 0 in case 1.
                        if (player.child != null) {
                            short partnerX = (short) (arena[0] + cellSize[0]);
                            short partnerY = (short) (arena[3] - cellSize[1]);
                            PetInfo helper = (PetInfo) player.child.carriedPets.elementAt(nextRandom(player.child.carriedPets.size()));
                            player.setAchieved(helper.getValue(3, 0), true);
                            helper.setFlag(2, false);
                            helper.home[0] = partnerX;
                            helper.home[1] = partnerY;
                            helper.origin[0] = (short) (arena[0] - cellSize[0] / 2);
                            // The helper starts 16 px below its home y. The slide below changes
                            // only x.
                            helper.origin[1] = (short) (partnerY + 16);
                            helper.position[0] = (short) (arena[2] - helper.size[0] - 4);
                            helper.position[1] = (short) (helper.origin[1] + cellSize[1] / 8);
                            lists[0].addElement(helper);
                            while (helper.origin[0] < helper.home[0]) {
                                helper.origin[0] += 10;
                                canvas.refreshScreen();
                            }
                            helper.origin[0] = helper.home[0];
                            canvas.sleepMillis(20);
                        }
                        // Leaving the encounter, the next voluntary switch may be cancelled. This
                        // is true until a faint forces a switch.
                        switchCancelable = true;
                        setState(1);
                        return;
                    }
                case 1:
                    {
                        // Deploys a pet. The first time, the first reserve pet with HP is sent out
                        // on its own; after that the player chooses one from the selection screen.
                        canvas.setMode(0);
                        canvas.setSelection(0, 0);
                        // State 2 is stored before the selection, so a cancelled selection returns
                        // to the command menu. A completed swap replaces this state below.
                        setState(2);
                        if (firstDeploy) {
                            // This scan cannot run past the end of the list, because case 0 ended
                            // the battle if no pet had HP.
                            byte index = 0;
                            selectedItem = (PetInfo) player.carriedPets.elementAt(0);
                            while (selectedItem.getValue(2, 0) <= 0) {
                                index++;
                                selectedItem = (PetInfo) player.carriedPets.elementAt(index);
                            }
                            selectedItem.setFlag(2, false);
                            // The pet moves from the reserves to the front of lists[0]. This keeps
                            // the active pet at index 0 and pushes any helper to index 1.
                            player.carriedPets.removeElement(selectedItem);
                            lists[0].insertElementAt(selectedItem, 0);
                            firstDeploy = false;
                            lastUsedTurn = null;
                            skillWeights = null;
                        } else {
                            // Only the reserves are offered, since the current pet is already in
                            // lists[0].
                            selectedItem = pickTreasure(player, player.carriedPets, true, null, null, switchCancelable);
                            // On a cancelled selection the current pet stays out. Its position is
                            // put back to what slidePos recorded, so any movement made while
                            // choosing is undone.
                            if (selectedItem == null) {
                                selectedItem = (PetInfo) lists[0].elementAt(0);
                                selectedItem.setFlag(2, false);
                                selectedItem.origin[0] = slidePos[0];
                                selectedItem.origin[1] = slidePos[1];
                                return;
                            }
                            // The prompt repeats until the chosen pet has HP. If the player
                            // cancels here, the current pet is taken instead, so a fainted current
                            // pet sends the player back to the prompt. Forced switches pass
                            // switchCancelable as false.
                            for (short hp = (short) selectedItem.getValue(2, 0); hp <= 0; hp = (short) selectedItem.getValue(2, 0)) {
                                message = "\u4f53\u529b\u4e0d\u8db3\uff0c\u8bf7\u66ff\u6362\u5176\u4ed6\u5b9d\u8d1d\uff01";
                                setWrappedText(message, null, null, -1, false);
                                selectedItem = pickTreasure(player, player.carriedPets, true, null, null, switchCancelable);
                                if (selectedItem == null) {
                                    selectedItem = (PetInfo) lists[0].elementAt(0);
                                }
                            }
                            selectedItem.setFlag(2, false);
                            // Swap example where the current pet is chosen again: it is removed
                            // from lists[0], appended to the reserves, reinserted at index 0 and
                            // removed from the reserves, so both vectors end up as they were.
                            PetInfo previous = (PetInfo) lists[0].elementAt(0);
                            lists[0].removeElement(previous);
                            player.carriedPets.addElement(previous);
                            lists[0].insertElementAt(selectedItem, 0);
                            player.carriedPets.removeElement(selectedItem);
                            // Action type 2 shows no message and applies nothing during the round,
                            // so a switch uses up the player's action for that round.
                            selectedItem.setCounter(1, 2, false);
                            // A voluntary switch goes to state 3, so the other pets still act this
                            // round. A forced switch after a faint goes straight to the menu.
                            // switchCostsTurn is then set back to true for the next switch.
                            setState(switchCostsTurn ? 3 : 2);
                            switchCostsTurn = true;
                            // The new pet has its own list of learned skills, so the weights
                            // indexed by that list must be rebuilt.
                            lastUsedTurn = null;
                            skillWeights = null;
                        }
                        // The player's pet is placed at the lower left, half a cell in from the
                        // left edge, and slides in from half a cell outside it.
                        short homeX = (short) (arena[0] + cellSize[0] / 2);
                        short homeY = (short) (arena[3] - cellSize[1]);
                        selectedItem.home[0] = homeX;
                        selectedItem.home[1] = homeY;
                        selectedItem.origin[0] = (short) (arena[0] - cellSize[0] / 2);
                        selectedItem.origin[1] = homeY;
                        selectedItem.position[0] = (short) (arena[2] - selectedItem.size[0] - 10);
                        selectedItem.position[1] = (short) (selectedItem.origin[1] - cellSize[1] / 4);
                        // 从左侧滑入
                        while (selectedItem.origin[0] < selectedItem.home[0]) {
                            selectedItem.origin[0] += 10;
                            canvas.refreshScreen();
                        }
                        // slidePos records where the slide stopped, before the snap to home. A
                        // later cancelled selection puts the pet back there.
                        slidePos[0] = selectedItem.origin[0];
                        slidePos[1] = selectedItem.origin[1];
                        selectedItem.origin[0] = selectedItem.home[0];
                        canvas.sleepMillis(500);
                        return;
                    }
                case 2:
                    {
                        canvas.setMode(0);
                        commandMenuShown = true;
                        canvas.setSelection(0, 0);
                        String[] commands = {"\u6218\u6597", "\u66ff\u6362", "\u98df\u7269", "\u9003\u8dd1", "\u6355\u83b7"};
                        // In trainer battles, with a partner, or when escapeForbidden is set, the
                        // menu offers only the first three commands. The copy below drops the last
                        // two.
                        if (opponent != null || player.child != null || escapeForbidden) {
                            // 去掉最后两项
                            String[] trimmed = new String[commands.length - 2];
                            for (byte k = 0; k < trimmed.length; k++) {
                                trimmed[k] = commands[k];
                            }
                            commands = new String[trimmed.length];
                            for (byte k = 0; k < trimmed.length; k++) {
                                commands[k] = trimmed[k];
                            }
                        }
                        battleMenu[0] = selectMenu(battleMenu[0], commands, false, true, false);
                        // Every command first marks the active pet's action as type 1. Food,
                        // capture and switching override this later; a failed escape keeps it.
                        selectedItem = (PetInfo) lists[0].elementAt(0);
                        selectedItem.setCounter(1, 1, false);
                        selectedItem.setCounter(0, 0, false);
                        // state[0] is 2 here, so menu index 0 leads to state 3, 1 to 4, 2 to 5, 3
                        // to 6 and 4 to 7, matching the states listed above.
                        setState(state[0] + battleMenu[0] + 1);
                        return;
                    }
                case 3:
                    canvas.setMode(0);
                    switch (state[1]) {
                        case 0:
                            turnCount++;
                            // Only action type 1 asks the player to pick a skill. Items, capture
                            // and switches were already chosen in their own states.
                            if (selectedItem.getCounter(1) == 1) {
                                byte[] skills = collectLearnedIndices(selectedItem);
                                // Weights start at skill info field 3 times 100000. lastUsedTurn
                                // starts at -1, so a first use never counts as a repeat, because
                                // turnCount is at least 1 here.
                                if (lastUsedTurn == null || skillWeights == null) {
                                    lastUsedTurn = new short[skills.length];
                                    skillWeights = new int[skills.length];
                                    for (byte k = 0; k < skills.length; k++) {
                                        lastUsedTurn[k] = -1;
                                        skillWeights[k] = GameData.getEvent(skills[k], 3) * 100000;
                                    }
                                }
                                int totalWeight = sumInts(skillWeights);
                                barWidths = new short[skillWeights.length];
                                for (byte k = 0; k < barWidths.length; k++) {
                                    // Example with an arena 200 px wide and three equal weights:
                                    // each segment gets 200 / 3 = 66, so the total is 198.
                                    barWidths[k] = (short) ((arena[2] - arena[0]) * skillWeights[k] / totalWeight);
                                }
                                int barTotal = sumShorts(barWidths);
                                int remainder;
                                // Any remainder is first spread evenly over the segments. With a
                                // remainder of 2 and three segments, each gets 2 / 3 = 0.
                                if ((remainder = arena[2] - arena[0] - barTotal) > 0) {
                                    for (byte k = 0; k < barWidths.length; k++) {
                                        barWidths[k] += remainder / barWidths.length;
                                    }
                                    barTotal = sumShorts(barWidths);
                                }
                                int leftover;
                                // Whatever is still missing goes to the last segment. The example
                                // ends at 66, 66 and 68, which adds up to 200.
                                if ((leftover = arena[2] - arena[0] - barTotal) > 0) {
                                    barWidths[barWidths.length - 1] += leftover;
                                }
                                // Stat value (3, 2) sets the cursor speed: a stat of 45 gives 2 *
                                // (4 + 1) = 10, which clamp then bounds with 10 and 30. Status 1
                                // replaces the speed with -1.
                                int cursorSpeed = clamp(2 * (selectedItem.getValue(3, 2) / 10 + 1), 10, 30);
                                if (selectedItem.getStatus(1)) {
                                    cursorSpeed = -1;
                                }
                                int stride = 1;
                                byte petType;
                                // Pets whose species type is 4, 5 or 6 move the cursor with a
                                // stride of 8 instead of 1.
                                if ((petType = GameData.getStat(selectedItem.getValue(3, 0), 0)) == 4 || petType == 5 || petType == 6) {
                                    stride = 8;
                                }
                                byte chosen;
                                // A negative result returns to the command menu and no round runs.
                                // turnCount has already gone up, so the cancelled pick still
                                // counts as a round for the repeat rule.
                                if ((chosen = locateSegment(cursorSpeed, stride)) < 0) {
                                    setState(2);
                                    return;
                                }
                                // 连续使用同一招式会降低它的权重
                                if (turnCount - lastUsedTurn[chosen] == 1) {
                                    skillWeights[chosen] = skillWeights[chosen] * 7 / 10;
                                }
                                lastUsedTurn[chosen] = turnCount;
                                // Attr 2 receives the skill id taken from the learned list, not
                                // its position in the bar.
                                selectedItem.setCounter(2, skills[chosen], false);
                            }
                            canvas.sleepMillis(100);
                            state[1]++;
                            return;
                        case 1:
                            // 其他宠物随机选择道具或招式
                            for (byte side = 0; side < lists.length; side++) {
                                for (byte k = 0; k < lists[side].size(); k++) {
                                    PetInfo actor;
                                    if ((side != 0 || k != 0) && (actor = (PetInfo) lists[side].elementAt(k)).getValue(2, 0) > 0) {
                                        int actionType;
                                        // If the first nextRandom(2) gives 1, the pet uses a skill. If it
                                        // gives 0, a second nextRandom(2) decides only in trainer battles
                                        // once the player is level 4 or higher; otherwise the pet
                                        // uses a skill.
                                        if ((actionType = nextRandom(2)) == 0) {
                                            if (player.level >= 4 && opponent != null) {
                                                actionType = nextRandom(2);
                                            } else {
                                                actionType = 1;
                                            }
                                        }
                                        actor.setCounter(1, actionType, false);
                                        // A pet with more than 10 HP turns an item choice into a
                                        // skill, so items are only used at 10 HP or less.
                                        if (actor.getCounter(1) == 0 && actor.getValue(2, 0) > 10) {
                                            actor.setCounter(1, 1, false);
                                        }
                                        switch (actor.getCounter(1)) {
                                            case 0:
                                                {
                                                    // The item is drawn at random from the ids that
                                                    // selectUnitIds(2, {1}, null) returns.
                                                    byte[] items = selectUnitIds(2, new int[]{1}, null);
                                                    actor.setCounter(2, items[nextRandom(items.length)], false);
                                                    break;
                                                }
                                            case 1:
                                                {
                                                    byte[] skills = collectLearnedIndices(actor);
                                                    actor.setCounter(2, skills[nextRandom(skills.length)], false);
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                            canvas.refreshScreen();
                            state[1]++;
                            return;
                        case 2:
                            // The order is built only after every pet has chosen its action, so it
                            // covers every action of the round.
                            turnOrder = buildTurnOrder();
                            canvas.refreshScreen();
                            state[1]++;
                            return;
                        case 3:
                            // The loop is labelled so that a forced switch can leave the whole
                            // round, and the remaining actors skip their actions.
                            turnLoop: for (byte order = 0; order < turnOrder.size(); order++) {
                                int[] entry = (int[]) turnOrder.elementAt(order);
                                PetInfo actor;
                                // Actors with no HP are skipped, so a pet knocked out earlier in
                                // the round loses its action.
                                if ((actor = (PetInfo) lists[entry[0]].elementAt(entry[1])).getValue(2, 0) > 0) {
                                    int running = 1;
                                    state[2] = 0;
                                    byte targetSide = 0;
                                    byte actionType = (byte) actor.getCounter(1);
                                    // Each actor runs through state[2] in order: 0 picks the
                                    // target, 1 shows the message and effect, 2 applies the action
                                    // and 3 resolves HP and statuses. running ends after resolve,
                                    // or when step 2 has nothing to apply.
                                    while (running != 0) {
                                        switch (state[2]) {
                                            case 0:
                                                // A successful capture jumps straight to resolve. A
                                                // failed one passes through steps 1 and 2, which do
                                                // nothing for type 3, and the action ends without a
                                                // resolve.
                                                if (actionType == 3) {
                                                    if (tryCapture((PetInfo) lists[1].elementAt(0))) {
                                                        state[2] = 3;
                                                        continue;
                                                    }
                                                } else if (actionType == 1) {
                                                    targetSide = (byte) (entry[0] == 0 ? 1 : 0);
                                                    byte[] targets = collectPositiveIndices(lists[targetSide]);
                                                    // The default target is the first entry from
                                                    // collectPositiveIndices. A skill whose info field 4
                                                    // equals 3 hits all targets and stores -1 instead.
                                                    actor.setCounter(5, targets[0], false);
                                                    if (GameData.getEvent(actor.getCounter(2), 4) == 3) {
                                                        // 作用于全体
                                                        actor.setCounter(5, -1, false);
                                                    } else if (entry[0] == 0 && entry[1] == 0) {
                                                        // 玩家用左右键选择目标
                                                        if (targets.length > 1) {
                                                            // Only the player's own active pet picks a target by
                                                            // hand. Key 3 moves to the next target, key 4 to the
                                                            // previous one, and both wrap around; key 5
                                                            // confirms. With three targets, key 3 at position 2
                                                            // goes to 0 and key 4 at position 0 goes to 2.
                                                            byte cursor = 0;
                                                            actor.setCounter(5, targets[0], false);
                                                            PetInfo marked = (PetInfo) lists[targetSide].elementAt(actor.getCounter(5));
                                                            marked.selected = true;
                                                            for (int key = normalizeKey(canvas.pollKey()); key != 5; key = normalizeKey(canvas.pollKey())) {
                                                                if (key == 3 || key == 4) {
                                                                    // The mark on the old target is cleared before the
                                                                    // cursor moves. The selected flag then marks the new
                                                                    // target while choosing, and is cleared after the
                                                                    // player confirms.
                                                                    actor.setCounter(5, targets[cursor], false);
                                                                    ((PetInfo) lists[targetSide].elementAt(actor.getCounter(5))).selected = false;
                                                                    switch (key) {
                                                                        case 3:
                                                                            if (++cursor >= targets.length) {
                                                                                cursor = 0;
                                                                            }
                                                                            break;
                                                                        case 4:
                                                                            if (--cursor < 0) {
                                                                                cursor = (byte) (targets.length - 1);
                                                                            }
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                    actor.setCounter(5, targets[cursor], false);
                                                                    marked = (PetInfo) lists[targetSide].elementAt(actor.getCounter(5));
                                                                    marked.selected = true;
                                                                }
                                                                // The key is cleared on every pass and the loop
                                                                // waits 100 ms, so each pass handles at most one
                                                                // key.
                                                                canvas.resetInput();
                                                                canvas.refreshScreen();
                                                                canvas.sleepMillis(100);
                                                            }
                                                            marked.selected = false;
                                                        }
                                                    } else if (targets.length > 1) {
                                                        // The other actors, helpers and enemies, hit one of
                                                        // the living targets at random.
                                                        actor.setCounter(5, targets[nextRandom(targets.length)], false);
                                                    }
                                                }
                                                state[2]++;
                                                continue;
                                            case 1:
                                                frameCounter[0] = -1;
                                                effectPath = null;
                                                switch (actionType) {
                                                    case 0:
                                                        {
                                                            // Item use clears attr 4 to -1 before the message.
                                                            // The message names the item from canvas.strings[10],
                                                            // while skill messages use canvas.strings[9], both
                                                            // picked by the id in attr 2.
                                                            actor.setCounter(4, -1, false);
                                                            message = new StringBuffer().append(actor.getName(0))
                                                                    .append(" \u4f7f\u7528 ")
                                                                    .append(PetCanvas.getLine(canvas.strings[10], actor.getCounter(2))).toString();
                                                            canvas.showMessage(message, null);
                                                            break;
                                                        }
                                                    case 1:
                                                        message = new StringBuffer().append(actor.getName(0))
                                                                .append(" \u4f7f\u51fa\u4e86 ")
                                                                .append(PetCanvas.getLine(canvas.strings[9], actor.getCounter(2))).toString();
                                                        canvas.showMessage(message, null);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (actionType == 1) {
                                                    // 招式效果表：每两项为一步（类型，参数）
                                                    String[] steps = PetCanvas.splitLines(dialogs[0][actor.getCounter(2) + 1]);
                                                    for (byte k = 0; k < steps.length - 1; k += 2) {
                                                        effectParams[0] = (byte) Integer.parseInt(steps[k]);
                                                        effectParams[1] = (byte) Integer.parseInt(steps[k + 1]);
                                                        // By default an effect plays animation group param +
                                                        // 5. The cases below choose which frame table of
                                                        // that group to use and where to play it.
                                                        effectAnim[0] = (byte) (effectParams[1] + 5);
                                                        int frames = 0;
                                                        switch (effectParams[0]) {
                                                            case 0:
                                                            case 1:
                                                            case 4:
                                                                {
                                                                    // An area effect aims at the mean position of every
                                                                    // pet on the target side, fainted ones included.
                                                                    // Targets at x 200 and 160 give x 180.
                                                                    if ((byte) actor.getCounter(5) < 0) {
                                                                        // 全体目标取平均位置
                                                                        effectTarget[0] = 0;
                                                                        effectTarget[1] = 0;
                                                                        byte count = (byte) lists[targetSide].size();
                                                                        for (byte t = 0; t < count; t++) {
                                                                            PetInfo target = (PetInfo) lists[targetSide].elementAt(t);
                                                                            effectTarget[0] += target.origin[0];
                                                                            effectTarget[1] += target.origin[1];
                                                                        }
                                                                        effectTarget[0] /= count;
                                                                        effectTarget[1] /= count;
                                                                    } else {
                                                                        PetInfo target = (PetInfo) lists[targetSide].elementAt(actor.getCounter(5));
                                                                        effectTarget[0] = target.origin[0];
                                                                        effectTarget[1] = target.origin[1];
                                                                    }
                                                                    // Type 1 is a projectile that follows a path from
                                                                    // the actor to the target. A path of 50 points gives
                                                                    // 10 frames at 5 points per frame.
                                                                    if (effectParams[0] == 1) {
                                                                        effectAnim[1] = 0;
                                                                        effectPath = buildLine(actor.origin[0], actor.origin[1], effectTarget[0], effectTarget[1]);
                                                                        pathStep = 5;
                                                                        frames = effectPath.length / 5;
                                                                        break;
                                                                    }
                                                                    switch (effectParams[0]) {
                                                                        case 0:
                                                                            // Type 0 always uses group 5, and its param picks
                                                                            // the frame table within that group.
                                                                            effectAnim[0] = (byte) (effectParams[0] + 5);
                                                                            effectAnim[1] = effectParams[1];
                                                                            break;
                                                                        case 4:
                                                                            // Type 4 plays frame table 1 of group param + 5 at
                                                                            // the target.
                                                                            effectAnim[1] = 1;
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                    frames = canvas.animations[animIds[0][effectAnim[0]]][effectAnim[1]].length;
                                                                    break;
                                                                }
                                                            // Type 2 plays frame table 0 on the actor itself.
                                                            case 2:
                                                                effectAnim[1] = 0;
                                                                frames = canvas.animations[animIds[0][effectAnim[0]]][effectAnim[1]].length;
                                                                effectTarget[0] = actor.origin[0];
                                                                effectTarget[1] = actor.origin[1];
                                                                break;
                                                            // Type 3 plays frame table 2 at the centre of the
                                                            // screen.
                                                            case 3:
                                                                effectAnim[1] = 2;
                                                                frames = canvas.animations[animIds[0][effectAnim[0]]][effectAnim[1]].length;
                                                                effectTarget[0] = (short) (PetCanvas.screenWidth / 2);
                                                                effectTarget[1] = (short) (PetCanvas.screenHeight / 2);
                                                                break;
                                                            // Types 5 and 6 only wait for param frames. Type 6
                                                            // also sets flag 2 on the actor for that time.
                                                            case 5:
                                                                frames = effectParams[1];
                                                                break;
                                                            case 6:
                                                                {
                                                                    frames = effectParams[1];
                                                                    actor.setFlag(2, true);
                                                                    break;
                                                                }
                                                            default:
                                                                break;
                                                        }
                                                        frameCounter[0] = 0;
                                                        // Each effect step runs for its frame count with
                                                        // advanceFrame(10). After every step the path and
                                                        // the actor's flag 2 are cleared, so the next step
                                                        // starts fresh.
                                                        while (frameCounter[0] < frames) {
                                                            canvas.refreshScreen();
                                                            advanceFrame(10);
                                                        }
                                                        effectPath = null;
                                                        actor.setFlag(2, false);
                                                    }
                                                }
                                                state[2]++;
                                                canvas.refreshScreen();
                                                continue;
                                            case 2:
                                                switch (actionType) {
                                                    case 0:
                                                        {
                                                            // The player is passed only when the user is the
                                                            // player's own active pet; helpers and enemies pass
                                                            // null.
                                                            useItem(actor.getCounter(2), actor, entry[0] == 0 && entry[1] == 0 ? player : null, true);
                                                            break;
                                                        }
                                                    case 1:
                                                        {
                                                            byte[] targets = collectPositiveIndices(lists[targetSide]);
                                                            // An area skill hits every living target on the
                                                            // other side, while a single-target skill hits only
                                                            // the pet stored in attr 5.
                                                            PetInfo[] victims = new PetInfo[actor.getCounter(5) < 0 ? targets.length : 1];
                                                            for (byte k = 0; k < victims.length; k++) {
                                                                if (actor.getCounter(5) < 0) {
                                                                    victims[k] = (PetInfo) lists[targetSide].elementAt(targets[k]);
                                                                } else {
                                                                    victims[k] = (PetInfo) lists[targetSide].elementAt(actor.getCounter(5));
                                                                }
                                                            }
                                                            // Experience is checked only when applyEffectToTargets
                                                            // returns true and the user is the player's active
                                                            // pet.
                                                            if (applyEffectToTargets(actor.getCounter(2), actor, victims) && (entry[0] == 0 && entry[1] == 0)) {
                                                                // 己方出战宠物击倒对手时获得经验
                                                                for (byte k = 0; k < victims.length; k++) {
                                                                    short hp;
                                                                    int reward;
                                                                    // Damage waits in the pending delta until resolve,
                                                                    // so a blow is lethal when current HP plus the delta
                                                                    // is 0 or less. For example, 12 HP with a delta of
                                                                    // -15 gives -3, and the reward from calcStat is
                                                                    // added to attr 3. -32768 means no change is
                                                                    // pending.
                                                                    if ((hp = (short) victims[k].getValue(2, 0)) > 0
                                                                            && victims[k].getBonus() != -32768
                                                                            && hp + victims[k].getBonus() <= 0
                                                                            && (reward = calcStat(victims[k])) > 0) {
                                                                        actor.setCounter(3, reward, true);
                                                                    }
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    default:
                                                        // Actions of type 2 (switch) and type 3 (failed
                                                        // capture) end here without a resolve.
                                                        running = 0;
                                                        break;
                                                }
                                                state[2]++;
                                                continue;
                                            case 3:
                                                // Resolve covers every pet on both sides and runs
                                                // after each action, not once per round. So status
                                                // losses and HP animations happen once per acting
                                                // pet.
                                                for (byte side = 0; side < lists.length; side++) {
                                                    for (byte k = 0; k < lists[side].size(); k++) {
                                                        if ((actor = (PetInfo) lists[side].elementAt(k)).getStatus(2) || actor.getStatus(3)) {
                                                            // The -32768 marker is replaced with 0 so that
                                                            // status losses can be added to it.
                                                            if (actor.getBonus() == -32768) {
                                                                actor.setBonus(0, false);
                                                            }
                                                            // The loss amounts are fractions of selectedItem's
                                                            // maximum HP. With a maximum of 80, status 2 adds
                                                            // -10 and status 3 adds -5.
                                                            int maxHp = calcStatValue(selectedItem, 0);
                                                            if (actor.getStatus(2)) {
                                                                actor.setBonus(-maxHp / 8, true);
                                                            }
                                                            if (actor.getStatus(3)) {
                                                                actor.setBonus(-maxHp / 16, true);
                                                            }
                                                            // The loss is limited to the current HP, so HP
                                                            // cannot be driven below zero. With 6 HP and a delta
                                                            // of -15, the delta becomes -6.
                                                            actor.setBonus(-Math.min(Math.abs(actor.getBonus()), actor.getValue(2, 0)), false);
                                                        }
                                                        // hpBefore is taken before the animation. The status
                                                        // rules below and the quest check both compare
                                                        // against it.
                                                        short hpBefore = (short) actor.getValue(2, 0);
                                                        // 体力逐点变化的动画
                                                        while (actor.getBonus() != 0 && actor.getBonus() != -32768) {
                                                            actor.setFlag(2, true);
                                                            if (actor.getBonus() > 0) {
                                                                actor.setBonus(-1, true);
                                                                actor.changeValue(2, 0, 1, true, 0, calcStatValue(actor, 0));
                                                            } else {
                                                                actor.setBonus(1, true);
                                                                actor.changeValue(2, 0, -1, true, 0, calcStatValue(actor, 0));
                                                            }
                                                            canvas.refreshScreen();
                                                            canvas.sleepMillis(50);
                                                        }
                                                        actor.setFlag(2, false);
                                                        // Statuses only change for pets that had HP before
                                                        // this resolve and do not have status 0. Status 4
                                                        // ends on one draw in ten, and status 1 on one draw
                                                        // in five.
                                                        if (hpBefore > 0 && !actor.getStatus(0)) {
                                                            if (actor.getStatus(4) && nextRandom(10) == 0) {
                                                                actor.setStatus(4, false);
                                                            }
                                                            if (actor.getStatus(1) && nextRandom(5) == 0) {
                                                                actor.setStatus(1, false);
                                                            }
                                                            // Status 3 counts counter 3 down by one each
                                                            // resolve, and ends on the first resolve after the
                                                            // counter reaches zero.
                                                            if (actor.getStatus(3)) {
                                                                if (actor.getRating(3) > 0) {
                                                                    actor.changeRating(3, -1, true);
                                                                } else {
                                                                    actor.setStatus(3, false);
                                                                }
                                                            }
                                                            if (actor.getStatus(2)) {
                                                                setWrappedText("\u56e0\u4e2d\u6bd2\u800c\u635f\u5931\u4e86\u4e00\u70b9\u4f53\u529b\u3002",
                                                                        null, actor.getName(0), -1, false);
                                                            }
                                                            if (actor.getStatus(3)) {
                                                                setWrappedText("\u56e0\u65cb\u6da1\u800c\u635f\u5931\u4e86\u4e00\u70b9\u4f53\u529b\u3002",
                                                                        null, actor.getName(0), -1, false);
                                                            }
                                                        }
                                                        int endedStatus;
                                                        // Attr 4 holds a status index to announce once,
                                                        // using the text from dialogs[0][0]. Index 2 is
                                                        // never announced this way.
                                                        if ((endedStatus = actor.getCounter(4)) >= 0 && endedStatus != 2) {
                                                            actor.setCounter(4, -1, false);
                                                            setWrappedText(PetCanvas.getLine(dialogs[0][0], endedStatus), null, null, -1, false);
                                                        }
                                                        short questType = player.getStat(0);
                                                        int hpNow = actor.getValue(2, 0);
                                                        // 任务：击倒指定的敌方宠物
                                                        if (hpBefore != hpNow && side == 1 && player.getStat(5) == 2 && (questType == 2
                                                                && player.getStat(2) == actor.getValue(3, 0) || questType == 3 && player.getStat(2) == sceneId - 11)
                                                                && hpNow <= 0 && (questType == 2 && !actor.getFlag(1) || questType == 3 && actor.getFlag(1))) {
                                                            // Each qualifying knockout lowers the quest count by
                                                            // one. At zero, quest 5 becomes 1, which adds the
                                                            // extra message when the battle is won.
                                                            player.changeStat(3, -1, true);
                                                            if (player.getStat(3) <= 0) {
                                                                player.changeStat(5, 1, false);
                                                            }
                                                        }
                                                        // The battle is won as soon as no enemy has HP.
                                                        // endBattle gets false on a win too; the result is
                                                        // kept in battleWon.
                                                        if (!hasLivingPet(lists[1])) {
                                                            battleWon = true;
                                                            setWrappedText("\u6218\u6597\u80dc\u5229", null, null, -1, false);
                                                            if ((questType == 2 || questType == 3) && player.getStat(5) == 1) {
                                                                setWrappedText("\u4efb\u52a1\u5df2\u7ecf\u5b8c\u6210\uff0c\u53ef\u4ee5\u56de\u53bb\u590d\u547d\u4e86\u3002",
                                                                        player.getLastFrame(), player.getText(0), -1, false);
                                                            }
                                                            finishBattle(false);
                                                            return;
                                                        }
                                                        // If the active pet has fainted but reserves remain,
                                                        // the switch is forced: the player cannot cancel it,
                                                        // it costs no turn, and the rest of the round is
                                                        // skipped.
                                                        if (selectedItem.getValue(2, 0) <= 0) {
                                                            if (hasLivingPet(player.carriedPets)) {
                                                                setState(1);
                                                                switchCostsTurn = false;
                                                                switchCancelable = false;
                                                                break turnLoop;
                                                            }
                                                            // Without any reserve pet with HP, the battle is
                                                            // lost.
                                                            battleWon = false;
                                                            setWrappedText("\u6218\u6597\u5931\u8d25", null, null, -1, false);
                                                            finishBattle(false);
                                                            return;
                                                        }
                                                    }
                                                }
                                                // A caught pet has left lists[1], so the turn order's
                                                // indexes into it no longer hold: the round ends here.
                                                if (actionType == 3) {
                                                    break turnLoop;
                                                }
                                                running = 0;
                                                continue;
                                            default:
                                                continue;
                                        }
                                    }
                                }
                            }
                            // After a forced switch, state 1 is already stored and switchCostsTurn
                            // is false, so this skip keeps the battle on the deployment step
                            // instead of the menu.
                            if (switchCostsTurn) {
                                setState(2);
                            }
                            return;
                        default:
                            return;
                    }
                case 4:
                    // A switch chosen from the menu may be cancelled, which returns the player to
                    // the menu.
                    switchCancelable = true;
                    setState(1);
                    return;
                case 5:
                    {
                        canvas.setMode(0);
                        // The active pet's position is saved and restored around the item chooser,
                        // so any movement made while choosing is undone.
                        short[] savedPos = {selectedItem.origin[0], selectedItem.origin[1]};
                        byte item = chooseItem(player, (byte) 0);
                        selectedItem.origin[0] = savedPos[0];
                        selectedItem.origin[1] = savedPos[1];
                        // A negative item means the player cancelled, so the menu opens again. The
                        // break reaches the return after the switch.
                        if (item < 0) {
                            setState(2);
                            break;
                        }
                        // The pet's action becomes type 0 with the chosen item, and the item is
                        // used at the pet's place in the turn order.
                        selectedItem.setCounter(1, 0, false);
                        selectedItem.setCounter(2, item, false);
                        setState(3);
                        return;
                    }
                case 6:
                    {
                        // The escape chance is the average stat of the reserves (the active pet is
                        // in lists[0], not player.carriedPets) minus that of the enemies, plus 50.
                        // Averages of 30 and 40 give 40, so nextRandom(100) must be below 40.
                        int escapeChance = averageStat(player.carriedPets) - averageStat(lists[1]) + 50;
                        if (nextRandom(100) < escapeChance) {
                            battleWon = false;
                            finishBattle(true);
                            return;
                        }
                        // After a failed escape the round still runs. The active pet's action is
                        // still type 1 from the menu, so step 0 of state 3 asks the player for a
                        // skill.
                        message = "\u9003\u8dd1\u5931\u8d25\uff01";
                        setWrappedText(message, null, null, -1, false);
                        setState(3);
                        return;
                    }
                case 7:
                    {
                        // The capture is tried at the active pet's place in the turn order, always
                        // against lists[1][0].
                        selectedItem.setCounter(1, 3, false);
                        setState(3);
                        return;
                    }
                default:
                    return;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            accessState(0, previousScene, true);
            return;
        }
    }

    /**
     * Creates the arrays and lists that the screens index, each sized to its users; animations and
     * queue are not touched here.
     */
    private void loadData() {
        state = new byte[3];
        attributes = new int[3];
        timers = new int[2];
        lists = new Vector[]{new Vector(), new Vector()};
        actionQueue = new Vector();
        items = new Vector();
        turnOrder = new Vector();
        pendingSprites = new Vector();
        pendingFrames = new Vector();
        mapView = new short[12];
        clockValues = new short[5];
        frameCounter = new int[1];
        battleMenu = new byte[1];
        slidePos = new short[2];
        choiceFlags = new boolean[2];
        keyCounters = new byte[2];
        offsets = new short[2];
        bgColor = new short[3];
        selectionAnim = new int[2];
        animTimer = new int[2];
        listScroll = new byte[2];
        counters5 = new int[2];
        barFlags = new byte[2];
        barSizes = new short[2];
        barPositions = new short[2];
        actionCode = new byte[1];
        actionTarget = new byte[2];
        effectPos = new short[2];
        menuJunction = new short[2];
        animStates = new byte[3][5];
        bubbleSizes = new byte[3][2];
        lastPos = new short[3][2];
        anchorPos = new short[3][2];
        labelPos = new short[3][2];
        alignments = new byte[3][2];
        bubbleTexts = new String[3];
        gridPoints = new short[3][2];
        selectionTextPos = new short[2];
        captionPos = new short[2];
        textPos = new short[2];
        dialogRect = new short[8];
        creditsColor = new short[3];
        creditsAnim = new int[2];
        creditsPos = new short[2];
        bannerOffset = new short[2];
        creditsOrigin = new short[2];
        fadeSteps = new short[2];
        alphaLevels = new short[3];
        creditsFade = new short[3];
        stepCounters = new int[2];
        scriptCursor = new byte[2];
        lineCursor = new byte[2];
        frame = new short[4];
        colCounts = new short[2];
        captionRect = new short[4];
        sizes = new short[4];
        bFlags = new int[32];
        effectParams = new byte[2];
        effectAnim = new byte[2];
        effectTarget = new short[2];
        // The battle field is the view's rectangle, and its cells are the tiles of the battle
        // level 17 that startBattle loads.
        arena = bounds;
        cellSize = tileSize;
        neighbors = directions;
        // The panels draw the cursor that the handlers move.
        panelSelection = selection;
        // Wild encounters of the six areas (stages 11 to 16): species, level, special.
        battleSlots = new byte[][]{{0, 2, 0, 3, 3, 0}, {1, 4, 0, 4, 5, 0}, {2, 6, 0, 5, 7, 0},
                {6, 8, 0, 7, 9, 0}, {8, 10, 0, 9, 11, 0}, {10, 12, 0, 11, 13, 1}};
    }

    /**
     * The inverse of getTileScreenPos: with toTile set, map pixels (x, y) give the tile column and
     * row whose centre is nearest; otherwise they give the pixel point on the flat grid of
     * tileSize cells that findObjectAt and the hit boxes test. A null out writes into mapView, as
     * getTileScreenPos does.
     */
    final short[] convertPosition(int x, int y, short[] out, boolean toTile) {
        if (out == null) {
            out = this.mapView;
        }
        x -= (tiles[10] >> 1) + (tiles[0] == 5 ? tiles[10] >> 1 : 0);
        y -= (tiles[11] >> 1) + tiles[7] * (mapView[10] - 1);
        int det = tiles[6] * tiles[8] + tiles[9] * tiles[7];
        if (!toTile) {
            out[0] = (short) ((x * tiles[8] - y * tiles[9]) * tileSize[0] / det + (tileSize[0] >> 1));
            out[1] = (short) ((y * tiles[6] + x * tiles[7]) * tileSize[1] / det + (tileSize[1] >> 1));
            return out;
        }
        out[0] = (short) roundDiv(x * tiles[8] - y * tiles[9], det);
        out[1] = (short) roundDiv(y * tiles[6] + x * tiles[7], det);
        return out;
    }

    // Division rounded to the nearest whole number, also for negative numerators.
    private static int roundDiv(int num, int det) {
        int q = 2 * num + det;
        return q >= 0 ? q / (2 * det) : -((-q + 2 * det - 1) / (2 * det));
    }

    /**
     * Asks advanceTime to move the clock by amount of the given unit (3 hours, 4 minutes).
     */
    final void setCursorPos(int unit, int amount) {
        pendingTime[0] = unit;
        pendingTime[1] = amount;
        timeAdvancePending = true;
    }

    /**
     * A new day: new weather and forecast, and the shop prices and the quest board's offers are
     * made again on the next visit.
     */
    private void startNewDay(Pet pet) {
        randomizeType(false, 0, 0);
        prices = null;
        boardQuestTypes = null;
    }

    // Each day the award checks at home run once more.
    private void rollDailyEvents() {
        awardCheckPending = true;
    }

    // Each neighbour picks a new place from its schedule on the next move, and a new topic with
    // its first-meeting bonus at the next meeting (meetPet); its menu offers every option again.
    private void refreshNpcs() {
        for (byte i = 0; i < pets.size(); i++) {
            Pet pet = (Pet) pets.elementAt(i);
            pet.location[0] = -1;
            pet.seed[0] = -1;
            pet.ill = false;
            pet.visible = true;
        }
    }

    // Neighbours whose new place is this scene step in at a free spot.
    private void spawnActors() {
        moveActors();
        for (byte i = 0; i < pets.size(); i++) {
            Pet pet = (Pet) pets.elementAt(i);
            if (pet.location[0] == scene && !queue.contains(pet)) {
                placeUnit(pet, true, -1, -1, nextRandom(directions.length), nextRandom(2), false, true);
            }
        }
    }

    // setLabel with line textIndex of canvas.strings[7], the passing remarks, as the text.
    private void setLabel(int slot, int textIndex, int alignX, int alignY, int motion, int direction) {
        setLabel(slot, canvas.getString(7, textIndex), alignX, alignY, motion, direction);
    }

    // Up to count different priced items, in random order.
    private byte[] pickItems(int count) {
        byte[] ids = new byte[GameData.attributeLimit];
        int n = 0;
        for (byte i = 0; i < ids.length; i++) {
            if (lookupValue(i, priceColumn) > 0) {
                ids[n++] = i;
            }
        }
        byte[] picked = new byte[Math.min(count, n)];
        for (byte i = 0; i < picked.length; i++) {
            int k = nextRandom(n);
            picked[i] = ids[k];
            ids[k] = ids[--n];
        }
        return picked;
    }

    /**
     * Fills shopStock with the shop's stock; a sold entry becomes -1.
     */
    private void selectChoices(Pet pet) {
        shopStock = pickItems(6);
    }

    /**
     * Prices the shop's stock, entry for entry.
     */
    private void computeWeights() {
        prices = new short[shopStock.length];
        for (byte i = 0; i < prices.length; i++) {
            prices[i] = lookupValue(shopStock[i], priceColumn);
        }
    }

    /**
     * The three items of the TV sale.
     */
    private void pickThree() {
        choices = pickItems(3);
    }

    /**
     * Fills boardQuestTypes with up to three quest types offered on the board; each type owns five lines
     * of dialogs[0] from type*5+2 on.
     */
    private void prepareMenu() {
        if (boardQuestTypes == null) {
            byte[] types = new byte[(dialogs[0].length - 2) / 5];
            for (byte i = 0; i < types.length; i++) {
                types[i] = i;
            }
            int n = types.length;
            boardQuestTypes = new byte[Math.min(3, n)];
            for (byte i = 0; i < boardQuestTypes.length; i++) {
                int k = nextRandom(n);
                boardQuestTypes[i] = types[k];
                types[k] = types[--n];
            }
        }
    }

    /**
     * Lets the player pick one pet of list; null when cancelled. With living set only a pet that
     * can fight is taken. The caller's tabs, rows and cursor are put back afterwards.
     */
    private PetInfo pickTreasure(Pet owner, Vector list, boolean living, String[] tabs, String[] rows, boolean cancelable) {
        PetInfo picked = null;
        byte tab = selection[0], row = selection[1];
        // The panel shows the pets as tabs and rows; the current tab is the cursor, so no row is
        // boxed.
        itemNames = options = buildPetNames(owner, list);
        selection[1] = -1;
        setBounds(0, PetCanvas.screenHeight / 3, PetCanvas.screenWidth, PetCanvas.screenHeight - PetCanvas.screenHeight / 3);
        while (picked == null) {
            byte index = selectMenu(0, options, cancelable, true, false);
            if (index < 0) {
                break;
            }
            picked = (PetInfo) list.elementAt(index);
            if (living && picked.getValue(2, 0) <= 0) {
                picked = null;
            }
        }
        selection[0] = tab;
        selection[1] = row;
        itemNames = tabs;
        options = rows;
        return picked;
    }

    // Two dates match when every field is equal.
    private static boolean timesMatch(short[] saved, short[] now) {
        for (byte i = 0; i < saved.length; i++) {
            if (saved[i] != now[i]) {
                return false;
            }
        }
        return true;
    }

    // The partner steps in once, at a free spot of the map beside its owner; the outing's
    // partner (player.child) stays until it is ended.
    final void placeChild(Pet child, Pet parent, boolean sameScene) {
        placeUnit(child, true, -1, -1, parent.state[9], sameScene ? 1 : 0, false, true);
        parent.partner[0] = -1;
    }

    /**
     * Post office: index 0 sends a parcel, 1 receives one, 2 shows the friends; a cancel does
     * nothing.
     */
    private void setMenuIndex(int index) {
        if (index >= 0) {
            menuIndex = (byte) index;
            accessState(0, 18, true);
        }
    }

    // The arena needs count pets that can still fight.
    private boolean teamReady(byte count) {
        byte alive = 0;
        for (byte i = 0; i < player.carriedPets.size(); i++) {
            if (((PetInfo) player.carriedPets.elementAt(i)).getValue(2, 0) > 0) {
                alive++;
            }
        }
        return alive >= count;
    }

    // One animation frame of the battle, step ten-milliseconds long.
    private void advanceFrame(int step) {
        canvas.sleepMillis(step * 10);
        frameCounter[0]++;
    }

    // A map change opens with the screen transition, in steps of step.
    private void resetView(int step, boolean show) {
        if (show) {
            canvas.startTransition(step);
        }
    }

    // Byte section of the state in attributes[1] set before a map change.
    private void setViewMode(int section, int value) {
        accessState(section, value, true);
    }

    final boolean isDay() {
        return !isLateSeason();
    }

    /**
     * One tick of the game screen: the key goes to the handler of the stage or of the UI mode in
     * byte 0 of attributes[1]. Returns true when the ending asks for the title again.
     */
    final boolean handleKey(int key) {
        try {
            attributes[0]++;
            action = accessState(0, 0, false);
            if (stage == 26) {
                advanceScene();
            } else if (stage == 18 && boxVisible) {
                showDialogue();
            } else if (stage == 25) {
                advanceState();
                restartFlag = returnToTitle;
                returnToTitle = false;
            } else {
                switch (action) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        walk(key);
                        break;
                    case 6:
                        handleShopMenu(key, player);
                        break;
                    case 7:
                        handleItemMenu(key, player, true, false);
                        break;
                    case 8:
                        runBattleState(key);
                        break;
                    case 9:
                        updateTraining(key, player);
                        break;
                    case 10:
                        explore();
                        break;
                    case 11:
                        handleTreasureMenu(key, player, player.carriedPets, true);
                        break;
                    case 12:
                        handleQuest(key, player);
                        break;
                    case 13:
                        handleItemMenu(key, player, false, false);
                        break;
                    case 14:
                        handleItemMenu(key, player, false, true);
                        break;
                    case 15:
                        handleQuestReward(key, player);
                        break;
                    case 16:
                        handleTreasureMenu2(key, player);
                        break;
                    case 17:
                        updateCooking(key, player);
                        break;
                    case 18:
                        updatePhase(key, player);
                        break;
                    case 19:
                        updateGame();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return restartFlag;
    }

    // The walking map: the player moves or acts by the key, every other character runs its frame,
    // the neighbours wander now and then, and texts waiting for the player show.
    private void walk(int key) {
        // Modes 1 to 3 mark a map just entered or loaded; the walk itself is mode 4, in which the
        // in-game menu opens.
        if (action != 4) {
            accessState(0, 4, true);
        }
        if (!player.handleTrigger(-1, normalizeKey(key))) {
            rebuildVisible();
        }
        for (short i = 0; i < queue.size(); i++) {
            Object sprite = queue.elementAt(i);
            if (sprite != player && sprite instanceof Pet) {
                ((Pet) sprite).handleTrigger(-1, 0);
            }
        }
        if (attributes[0] % 50 == 0) {
            moveActors();
        }
        advanceTime(player);
        showPendingText();
        canvas.refreshScreen();
    }

    // A wild area: fish (plain or with the rod), explore it for a wild battle, or go back.
    private void explore() {
        selection[0] = (byte) canvas.runMenu(new String[]{"钓鱼", "用钓竿钓鱼", "探索", "返回"}, 0, 0, 1, true, false);
        switch (selection[0]) {
            case 0:
            case 1:
                fish(selection[0], true);
                break;
            case 2:
                encounterType = stage;
                sceneId = stage;
                areaIndex = (byte) (stage - 11);
                startBattle(17, player.state[0], player.state[1], player.state[9], true, false);
                break;
            case 3:
                startBattle(sourceStage, player.state[0], player.state[1], player.state[9], false, true);
                break;
            default:
                break;
        }
    }
}
