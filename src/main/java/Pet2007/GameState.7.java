/*
 * Holds the game's shared state and uses it both for rules arithmetic and for drawing. The pure
 * calculations (key folding, symbol lookup, stat, damage and experience formulas) read species and
 * move tables from GameData and per-pet values through Pet, and report failure with -13 or -1
 * instead of throwing. reset rebuilds the per-game arrays, lists, clock and player, and must run
 * before the drawing methods, which read those same arrays. Each draw method paints one screen
 * from state[0..2], selection[0] and the counters3[0] timer, in a fixed back-to-front order.
 */
package Pet2007;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameState
{  
    public boolean active;
    
    private boolean hasSaveData;
    
    private boolean paused;
    
    public boolean blocked;
    
    /**
     * Nine switches; reset recreates them with only index 0 set.
     */
    private boolean[] flags;
    
    /**
     * Sized by reset to the number of lines in canvas.strings[15], with only the first entry set.
     */
    private boolean[] doneFlags;
    
    public boolean dirty;
    
    public boolean enabled;
    
    public boolean frozen;
    
    public boolean ready;
    
    private boolean alerted;
    
    public boolean hidden;
    
    boolean idle;
    
    public boolean initialized;
    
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
     * Point path for the effect of action 1; drawBattle reads index counters3[0] * effectType, so
     * the array must be at least that long.
     */
    private Point[] effects;
    
    /**
     * Current x and y of the battle effect sprite; action 1 rewrites it each frame, while actions
     * 0, 2, 3 and 4 draw at whatever it already holds.
     */
    private short[] effectPos;
    
    /**
     * Junction of the menu's connecting bars in drawMenu: [0] is its x, [1] its y.
     */
    private short[] anchorPos2;
    
    /**
     * Per bubble: [0] movement mode (0 jumps, 1 half steps, 3 quarter steps), [1] delay countdown,
     * [2] row of directions, [3] phase and [4] steps taken, as drawBubbles uses them.
     */
    private byte[][] animStates;
    
    /**
     * Per bubble panel width [0] and height [1].
     */
    private byte[][] levelTable;
    
    /**
     * Per bubble current centre, moved by drawBubbles between labelPos and anchorPos.
     */
    private short[][] lastPos;
    
    private short[][] anchorPos;
    
    private short[][] labelPos;
    
    /**
     * Anchor points of the three menu items; drawMenu joins items 0 and 1 down to anchorPos2 and
     * runs a bar from there to item 2.
     */
    private short[][] gridPoints;
    
    public byte stage;
    
    /**
     * Direction factors per bubble, indexed by animStates[i][2]; the two values of a row scale the
     * x and y steps.
     */
    byte[][] directions;
    
    protected GameCanvas canvas;
    
    /**
     * Red, green and blue components of the bar filled in drawSelection.
     */
    private short[] bgColor;
    
    /**
     * counters2[0] selects the animation and counters2[1] the frame drawn by drawSelection.
     */
    private int[] counters2;
    
    private short[] labelPos2;
    
    /**
     * Text lines drawn under the sprite in the later drawSelection states; null draws no text.
     */
    private String[] currentLine;
    
    private short[] barSizes;
    
    private short[] barPositions;
    
    private byte[] anchors;
    
    /**
     * Indexes both the five backdrop colours of drawBattle and the frames of its backdrop sprites,
     * so it must stay within 0..4.
     */
    private byte backdropIndex;
    
    /**
     * Particle rows: columns 0 and 1 give the position and column 4 is both the liveness test and
     * the frame drawn by drawParticles.
     */
    private int[][] entries;
    
    public int action;
    
    /**
     * state[0] picks the screen variant in every draw method; state[1] and state[2] narrow it
     * further in drawBattle.
     */
    public byte[] state;
    
    public byte level;
    
    protected byte[] buffer;
    
    protected Pet2 player;
    
    public short[] tempFlags;
    
    public byte errorCode;
    
    protected byte[] tiles;
    
    //Direction
    static byte[][] DIRECTIONS = 
    {
        {0, 1}, {1, 0}, {0, -1}, {-1, 0}
    };
    
    /**
     * Exclusive upper bound on a particle's column 4; rows at or above it are skipped.
     */
    private int maxAge;
    
    protected int[] attributes;
    
    private int[] timers;
    
    /**
     * counters3[0] is passed to every sprite call as the current step, its parity blinks the
     * choice cursor, and a negative value hides battle effects.
     */
    private int[] counters3;
    
    private byte[][] cache;
    
    protected byte[][] animIds;
    
    /**
     * selection[0] is the highlighted index in the menu, choice and battle-choice drawings.
     */
    public byte[] selection;
    
    /**
     * Drawing rectangle read as [0] left, [1] top, [2] right, [3] bottom, and passed as the clip
     * to every sprite call.
     */
    public short[] bounds;
    
    /**
     * bounds2[10] and bounds2[11] are the extents that random placement in placeUnit stays inside.
     */
    protected short[] bounds2;
    
    /**
     * Units placed by placeUnit; while stage is 10 or less a unit whose text 0 matches a queued
     * one is kept out.
     */
    protected Vector queue;
    
    private Pet opponent;
    
    private byte effectType;
    
    private short barX;
    
    private short barStart;
    
    /**
     * Widths of the coloured battle bar segments, drawn left to right; only four fill and border
     * colours exist, so at most four segments.
     */
    private short[] barWidths;
    
    private String[] dialogueLines;
    
    private String[] descriptions;
    
    /**
     * Per bubble slot text; null or empty skips the slot, and drawBubbles sets it to null when the
     * slot's movement ends.
     */
    private String[] bubbleTexts;
    
    private String[] menuItems;
    
    private String[] inputTexts;
    
    public String[] options;
    
    private String[] choices2;
    
    /**
     * lists[0] and lists[1] hold the pets drawn in drawBattle; reset replaces both with empty
     * vectors.
     */
    private Vector[] lists;
    
    public Vector pets;
    
    /**
     * Game clock as year, month, day, hour and minute, seeded randomly by reset and passed to
     * dayOfWeek in drawBubbles.
     */
    public short[] clock;
    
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
    private int calcDamage(final Pet attacker, final Pet defender, 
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
    private static int calcStat(final Pet pet) 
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
    (final Pet pet, final int index) 
    {
        int value = 0;
        
        try 
        {
            final int statValue = GameData.getStat(pet.getValue(3, 0), 
                    index + 1);
            
            final int level_ = (byte)pet.getValue(3, 2);
            
            final short effort = pet.getEffort(index);
            
            switch (index) 
            {
                case 0: 
                {
                    // Index 0 adds 10 plus the level: base 45, effort 0, level 10 gives 90*10/100
                    // = 9, then 9 + 10 + 10 = 29.
                    value = (statValue * 2 + effort) * level_ / 100 + 10 
                    + level_;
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
                    value = ((statValue * 2 + effort) * level_ / 100+ 5) 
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
    private int getExpNeeded(final Pet pet) 
    {
        int needed = 0;
        
        try 
        {
            final byte level_ = (byte)pet.getValue(3, 2);
            
            if(level_ >= 99) 
            {
                return -13;
            }
            
            needed = expForLevel(level_);
        }
        catch (final Exception e) 
        {
            e.printStackTrace();
            return -13;
        }
        
        return needed;
    }
    
    /**
     * Total experience needed to leave level level_, valid for 1 to 98 only; other levels give
     * -13.
     */
    private static int expForLevel(final int level_) 
    {
        int exp = 0;
        
        try
        {
            if(level_ <= 0 || level_ >= 99) 
            {
                return -13;
            }
            
            // Level 1 gives 20 + 2*110*5/10 - 120 = 10; level 2 gives 30 + 330 - 120 = 240; level
            // 3 gives 40 + 660 - 120 = 580.
            exp = 10 * (level_ + 1)       
            + (level_ + 1) * (level_ * 110) * 5 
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
    private byte countLevelUps(final Pet pet) 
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
        
        this.doneFlags = new boolean[GameCanvas.splitLines(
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
        
        this.inputTexts = new String[3];
        
        for(byte i = 0; i < this.inputTexts.length; ++i) 
        {
            // Empty strings rather than null, so the input texts can be measured or appended to
            // without null checks.
            this.inputTexts[i] = "";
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
        
        this.hasSaveData = false;
        
        // The player is built first because randomizeType and selectChoices run against it.
        this.player = new Pet2(this);
        
        this.randomizeType(false, 0, 0);
        
        this.dirty = false;
        
        this.level = (byte)randomInRange(1, 2);
        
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
    private void placeUnit(final Pet2 unit, final boolean randomPlace, 
            int x, int y, final int w, final int h, boolean duplicate, 
            final boolean keepPos) 
    {
        try
        {
            final byte typeId = unit.typeId;
            
            // The unit's typeId picks its animation through animIds[1], which must hold an entry
            // for every type.
            final byte animId = this.animIds[1][typeId];
            
            final int frameInfo = this.canvas.animInfo[animId];
            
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
                    dir = nextRandom(GameState.DIRECTIONS.length);
                    
                    // Redraws until dir is 1 or 3, the two horizontal entries of DIRECTIONS, so a
                    // nearby unit always lands beside the player on the same row.
                    while(dir % (GameState.DIRECTIONS.length / 2) != 1) 
                    {
                        dir = nextRandom(GameState.DIRECTIONS.length);
                    }
                    
                    x = this.player.coords[0] + GameState.DIRECTIONS[dir][0] 
                    * randomInRange(1, range);
                    
                    y = this.player.coords[1] + GameState.DIRECTIONS[dir][1] 
                    * randomInRange(1, range);
                }
                else 
                {
                    // Whole-map placement keeps one cell off each edge: x in 1..bounds2[10]-1, y
                    // in 1..bounds2[11]-1.
                    x =  randomInRange(1, this.bounds2[10] - 1);
                    y =  randomInRange(1, this.bounds2[11] - 1);
                }
                
                // The spot is redrawn for as long as canStepTo reports true for it, with the same
                // rule that produced the first try; there is no limit on the number of draws.
                while(this.canStepTo(x, y, spanX, spanY, unit, !randomPlace)) 
                {
                    if(randomPlace) 
                    {
                        dir = nextRandom(GameState.DIRECTIONS.length);
                        
                        while(dir % (GameState.DIRECTIONS.length / 2) != 1) 
                        {
                            dir = nextRandom(GameState.DIRECTIONS.length);
                        }
                        
                        x = this.player.coords[0] 
                        + GameState.DIRECTIONS[dir][0] 
                        * randomInRange(1, range);
                        
                        y = this.player.coords[1] 
                        + GameState.DIRECTIONS[dir][1] 
                        * randomInRange(1, range);
                    }
                    else 
                    {
                        x =  randomInRange(1, this.bounds2[10] - 1);
                        y =  randomInRange(1, this.bounds2[11] - 1);
                    }
                }
                
                // w and h are applied only after the final position is fixed.
                unit.setPosition(x, y, frames, frameInfo, 1);
                
                unit.setFrame(w, h);
            }
            else if(keepPos) 
            {
                unit.setPosition(x, y, frames, frameInfo, 1);
                unit.setFrame(w, h);
            }
            else 
            {
                unit.setAnimation(frames, frameInfo, 1);
                // Without a new position the frame comes from the unit's own coords[9] and
                // coords[10], not from w and h.
                unit.setFrame(unit.coords[9], unit.coords[10]);
            }
            
            // Duplicates are checked only up to stage 10 and only when the caller has not already
            // flagged one; units are compared by text 0.
            if(!duplicate && this.stage <= 10)
            {
                for(short i = 0; i < this.queue.size(); ++i) 
                {
                    // Per-element failures, such as a non-Pet2 element or a null text, are skipped
                    // so one bad entry does not stop the scan.
                    try 
                    {
                        final Pet2 unit2 = (Pet2)this.queue.elementAt(i);
                        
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
            // and levelTable[i][1] high.
            this.canvas.drawPanel(
                    graphics, this.lastPos[i][0] 
                    - this.levelTable[i][0] / 2 - 2, 
                    this.lastPos[i][1] - this.levelTable[i][1] / 2, 
                    this.levelTable[i][0] + 4, 
                    this.levelTable[i][1], 4934493, 0);
            
            graphics.setColor(16777215);
            
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the white text is centred on
            // lastPos x from the panel's top edge.
            graphics.drawString(this.bubbleTexts[i], this.lastPos[i][0], 
                    this.lastPos[i][1] - this.levelTable[i][1] / 2, 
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
                            this.lastPos[i][0] += this.directions[
                                                this.animStates[i][2]][0] 
                            * (this.anchorPos[i][0] - this.labelPos[i][0]) / 2;
                            
                            this.lastPos[i][1] += this.directions[
                                                this.animStates[i][2]][1] 
                            * (this.anchorPos[i][1] - this.labelPos[i][1]) / 2;
                            
                            break;
                        }
                        
                        case 3: 
                        {
                            ++this.animStates[i][4];
                            this.lastPos[i][0]  += this.directions[
                                                this.animStates[i][2]][0] 
                            * (this.anchorPos[i][0] - this.labelPos[i][0]) / 4;
                            
                            this.lastPos[i][1] += this.directions[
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
                            this.lastPos[i][0] += this.directions[
                                                this.animStates[i][2]][0] 
                            * (this.labelPos[i][0] - this.anchorPos[i][0]) / 2;
                            
                            this.lastPos[i][1] += this.directions[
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
                            this.lastPos[i][0] += this.directions[
                                                this.animStates[i][2]][0] 
                            * (this.labelPos[i][0] - this.anchorPos[i][0]) / 4;
                            
                            this.lastPos[i][1] += this.directions[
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
                    startEffect(2, this.nextRandom(dayOfWeek(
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
                GameCanvas.screenWidth, 
                GameCanvas.screenHeight);
        
        graphics.setColor(0);
        
        // Vertical bars from items 0 and 1 down to the junction, one from the junction down to
        // item 2, and a horizontal bar between items 0 and 1 at the junction height; all are 4
        // pixels thick and centred on their line.
        graphics.fillRect(this.gridPoints[0][0] - 2, 
                this.gridPoints[0][1], 
                4, 
                this.anchorPos2[1] - this.gridPoints[0][1]);
        
        graphics.fillRect(this.gridPoints[1][0] - 2, 
                this.gridPoints[1][1], 
                4, 
                this.anchorPos2[1] - this.gridPoints[1][1]);
        
        graphics.fillRect(this.anchorPos2[0] - 2, 
                this.anchorPos2[1], 
                4, 
                this.gridPoints[2][1] - this.anchorPos2[1]);
        
        graphics.fillRect(this.gridPoints[0][0] - 2, 
                this.anchorPos2[1] - 2, 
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
            
            GameCanvas.drawShadowText(this.menuItems[i], 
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
                GameCanvas.screenWidth, 
                GameCanvas.screenHeight);
        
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
                
                this.canvas.drawSprite(graphics, 
                        this.canvas.animations[this.counters2[0]][0], 
                        this.bounds[0] + this.barSizes[0] / 2, 
                        this.barPositions[1] + this.barSizes[1] / 2, 
                        this.counters3[0], -1, this.bounds);
                
                return;
            }
            
            case 1:
            case 6: 
            {
                // States 1 and 6 draw the current frame and then frame 0 over it, so frame 0 stays
                // on top.
                this.canvas.drawSprite(graphics, 
                        this.canvas.animations[this.counters2[0]][this.counters2[1]], 
                        this.bounds[0] + this.barSizes[0] / 2, 
                        this.barPositions[1] + this.barSizes[1] / 2, 
                        this.counters3[0], -1, this.bounds);
                
                this.canvas.drawSprite(graphics, 
                        this.canvas.animations[this.counters2[0]][0], 
                        this.bounds[0] + this.barSizes[0] / 2, 
                        this.barPositions[1] + this.barSizes[1] / 2, 
                        this.counters3[0], -1, this.bounds);
                
                return;
            }
            
            case 2:
            case 7:
            case 9: 
            {
                // States 2, 7 and 9 draw the current frame without clearing, leaving earlier
                // drawing underneath.
                this.canvas.drawSprite(graphics, 
                        this.canvas.animations[this.counters2[0]][this.counters2[1]], 
                        this.bounds[0] + this.barSizes[0] / 2, 
                        this.barPositions[1] + this.barSizes[1] / 2, 
                        this.counters3[0], -1, this.bounds);
                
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
                
                this.canvas.drawSprite(graphics, 
                        this.canvas.animations[this.counters2[0]][this.counters2[1]], 
                        this.bounds[0] + this.barSizes[0] / 2, 
                        this.barPositions[1] + this.barSizes[1] / 2, 
                        this.counters3[0], -1, this.bounds);
                
                if(this.currentLine == null) 
                {
                    return;
                }
                
                for(byte i = 0; i < this.currentLine.length; ++i) 
                {
                    // Lines stack downwards from labelPos2 one lineHeight apart, each centred on
                    // labelPos2 x.
                    final short y = (short)(this.labelPos2[1] 
                                                + this.canvas.lineHeight * i);
                    
                    GameCanvas.drawShadowText(this.currentLine[i], this.labelPos2[0], y, 
                            graphics, 16777215, 0, 17);
                }
                
                break;
            }
            
            default:
                break;
        }
    }
    
    /**
     * Draws the opponent, every option icon, the blinking selected icon, the selected option's
     * text at the bottom of the screen and finally the select panel.
     */
    private void drawChoices(final Graphics graphics) 
    {
        if(this.opponent != null)
        {
            this.opponent.paint(graphics, false, true);
        }
        
        if(this.options == null)
        {
            // Without options only the opponent is drawn; drawSelectPanel is skipped as well.
            return;
        }
        
        for(byte i = 0; i < this.options.length; ++i) 
        {
            if(i != this.selection[0]) 
            {
                // Unselected options are drawn from frame 0 with the option index as the sixth
                // argument, all at the same centre point.
                this.canvas.drawSprite(
                        graphics, this.canvas.animations[
                                                         this.animIds[0][1]][0], 
                                GameCanvas.screenWidth / 2, 
                                this.anchors[0] + this.anchors[1], 
                                0, 
                                i, 
                                this.bounds);
            }
        }
        
        this.advanceTimer(10);
        
        // The selected icon alternates each timer step: even steps draw it like the others, odd
        // steps draw frame selection[0] + 1, which gives the blink.
        if(this.counters3[0] % 2 == 0) 
        {
            this.canvas.drawSprite(graphics, 
                    this.canvas.animations[this.animIds[0][1]][0], 
                    GameCanvas.screenWidth / 2, 
                    this.anchors[0] + this.anchors[1], 
                    0, 
                    this.selection[0], 
                    this.bounds);
        }
        else 
        {
            this.canvas.drawSprite(graphics, 
                    this.canvas.animations[this.animIds[0][1]][this.selection[0] + 1], 
                    GameCanvas.screenWidth / 2, 
                    this.anchors[0] + this.anchors[1], 
                    0, 
                    -1, 
                    this.bounds);
        }
        
        GameCanvas.drawShadowText(this.options[this.selection[0]], 
                GameCanvas.screenWidth / 2, 
                GameCanvas.screenHeight - this.canvas.lineHeight, 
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
        
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        
        // backdropIndex outside 0..4 would throw here, since colors has five entries.
        graphics.setColor(colors[this.backdropIndex]);
        
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        
        this.canvas.drawSprite(graphics, 
                this.canvas.animations[this.animIds[0][0]][this.backdropIndex], 
                GameCanvas.screenWidth / 2, 
                GameCanvas.screenHeight / 2, 
                0, -1, this.bounds);
        
        switch (this.state[0]) 
        {
            case 0: 
            {
                // A negative timer hides the state-0 overlay.
                if(this.counters3[0] >= 0) 
                {
                    this.canvas.drawSprite(graphics, 
                            this.canvas.animations[this.animIds[0][1]][this.backdropIndex], 
                            GameCanvas.screenWidth / 2, 
                            GameCanvas.screenHeight / 2, 
                            this.counters3[0], -1, this.bounds);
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
                                if(this.actionCode[0] >= 0 && this.counters3[0] >= 0) 
                                {
                                    switch (this.actionCode[0]) 
                                    {
                                        case 5: 
                                        {
                                            graphics.setClip(0, 0, 
                                                    GameCanvas.screenWidth, 
                                                    GameCanvas.screenHeight);
                                            
                                            // Action 5 flashes the whole screen in a random colour
                                            // each frame, under the pets.
                                            graphics.setColor(
                                                    this.nextRandom(255), 
                                                    this.nextRandom(255), 
                                                    this.nextRandom(255));
                                            
                                            graphics.fillRect(0, 0, 
                                                    GameCanvas.screenWidth, 
                                                    GameCanvas.screenHeight);
                                            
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
            for(byte a = (byte)(this.lists[1].size() - 1); a >= 0; --a) 
            {
                final Pet pet = (Pet)this.lists[1].elementAt(a);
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
                                if(this.actionCode[0] < 0 || this.counters3[0] < 0) 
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
                                        final int index = this.counters3[0] 
                                                                               * this.effectType;
                                        
                                        this.effectPos[0] = (short)this.effects[index].x;
                                        this.effectPos[1] = (short)this.effects[index].y;
                                        
                                        this.canvas.drawSprite(graphics, 
                                                this.canvas.animations[this.animIds[0][this.actionTarget[0]]][this.actionTarget[1]], 
                                                this.effectPos[0], 
                                                this.effectPos[1], 
                                                this.counters3[0], -1, 
                                                this.bounds);
                                        
                                        break;
                                    }
                                    
                                    // Action 3 stays at the effectPos already stored.
                                    case 3: 
                                    {
                                        this.canvas.drawSprite(graphics, 
                                                this.canvas.animations[this.animIds[0][this.actionTarget[0]]][this.actionTarget[1]], 
                                                this.effectPos[0], 
                                                this.effectPos[1], 
                                                this.counters3[0], -1, 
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
            for(byte a = 0; a < this.lists[0].size(); ++a) 
            {
                final Pet pet = (Pet)this.lists[0].elementAt(a);
                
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
                if(this.choices2 == null)
                {
                    return;
                }
                
                final int centerX = (this.bounds[0] + this.bounds[2]) / 2;
                
                final short bottomY = this.bounds[3];
                
                this.canvas.drawSprite(graphics, 
                        this.canvas.animations[this.animIds[0][2]][0], 
                        centerX, 
                        bottomY, 
                        0, 
                        -1, 
                        this.bounds);
                
                // The timer is ticked with limit 2, so the selected choice animates between steps
                // 0 and 1 while the others stay on step 0.
                this.advanceTimer(2);
                
                for(byte i_ = 0; i_ < this.choices2.length; ++i_) 
                {
                    this.canvas.drawSprite(graphics, 
                            this.canvas.animations[this.animIds[0][2]][i_ + 1], 
                            centerX, 
                            bottomY, 
                            i_ == this.selection[0] ? this.counters3[0] : 0, 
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
                        // The move panel appears only while the opponent's counter 1 equals 1.
                        if(this.opponent.getCounter(1) == 1)
                        {
                            final int panelX = GameCanvas.screenWidth - 6;
                            
                            final int panelH = this.canvas.lineHeight * 2;
                            
                            final int panelY = GameCanvas.screenHeight 
                            - panelH - 3;
                            
                            final int[] fillColors = {
                                    2675456, 388601, 15265536, 13836800
                            };
                            
                            final int[] borderColors = {
                                    1403905, 92012, 5790466, 7147776
                            };
                            
                            graphics.setClip(
                                    0, 0, 
                                    GameCanvas.screenWidth, 
                                    GameCanvas.screenHeight);
                            
                            // Bar segments are laid end to end from barStart, 4 pixels high, 8
                            // pixels above the panel, each filled and then outlined in its own
                            // colour pair.
                            int barLeft = this.barStart;
                            
                            final int barY = panelY - 8;
                            
                            for(byte a = 0; a < this.barWidths.length; ++a) 
                            {
                                graphics.setColor(fillColors[a]);
                                graphics.fillRect(barLeft, barY, 
                                        this.barWidths[a], 4);
                                
                                graphics.setColor(borderColors[a]);
                                graphics.drawRect(barLeft, barY, 
                                        this.barWidths[a], 4);
                                
                                barLeft += this.barWidths[a];
                            }
                            
                            // The marker sprite is drawn at barX on the bar line.
                            this.canvas.drawSprite(graphics, 
                                    this.canvas.animations[this.animIds[0][4]][0], 
                                            this.barX, barY, 0, 4, 
                                            this.bounds);
                            
                            this.canvas.drawPanel(graphics, 3, panelY, 
                                    panelX, panelH, 
                                    4934493, 4);
                            
                            // Learned indices pick lines of canvas.strings[9]; items fill a
                            // two-column grid.
                            final byte[] learned = collectLearnedIndices(
                                    this.opponent);
                            
                            for(byte c = 0; c < learned.length; ++c) 
                            {
                                // Column from c % 2 and row from c / 2: c 0 is at width/7 one line
                                // above the bottom row, c 3 at width/7 + width/2 on the bottom
                                // row, which sits half a line above the screen's bottom.
                                final int itemX = GameCanvas.screenWidth 
                                    / 7 + c 
                                    % 2 * GameCanvas.screenWidth / 2;
                                
                                final int itemY = GameCanvas.screenHeight 
                                    - this.canvas.lineHeight / 2 + (
                                            c / 2 - 1) * this.canvas.lineHeight;
                                
                                // Anchor 20 is Graphics.TOP | Graphics.LEFT; the text starts half
                                // a line above the item's y, with its icon 8 pixels to the left.
                                GameCanvas.drawShadowText(
                                        GameCanvas.getLine(
                                                this.canvas.strings[9], 
                                                learned[c]), itemX, 
                                                itemY - this.canvas.lineHeight / 2, 
                                                graphics, 16777215, 0, 
                                                20);
                                
                                this.canvas.drawSprite(graphics, 
                                        this.canvas.animations[this.animIds[0][4]][0], 
                                                itemX - 8, 
                                                itemY, 0, c, 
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
                                   || this.counters3[0] < 0) 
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
                                        this.canvas.drawSprite(graphics, 
                                                this.canvas.animations[this.animIds[0][this.actionTarget[0]]][this.actionTarget[1]], 
                                                        this.effectPos[0], 
                                                        this.effectPos[1], 
                                                        this.counters3[0], -1, 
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
            
            this.canvas.drawSpriteFrame(graphics, 
                    this.canvas.mainSprites, 
                    this.entries[i][0], 
                    this.entries[i][1], 
                    this.entries[i][4], -1);
        }
    }
}
