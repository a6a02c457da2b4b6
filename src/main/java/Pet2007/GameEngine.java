/*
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
 * changeScene.
 */
package Pet2007;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Holds the state that runBattleState carries from one call to the next: the state bytes, the two
 * field lists, the skill weighting of the active pet and the data of the current effect animation.
 */
public final class GameEngine {
    public boolean waiting;
    /** 宠物被迫下场后为 false，此时换上新宠物不消耗回合 */
    private boolean switchCostsTurn;
    /** 战斗是否胜利 */
    private boolean battleWon;
    /** 战斗开始时自动派出第一只有体力的宠物 */
    private boolean firstDeploy;
    public boolean active;
    /**
     * Set to true when state 2 opens the command menu, and reset to false at each new encounter.
     */
    public boolean commandMenuShown;
    /** 为 true 时命令菜单中没有逃跑和捕获 */
    private boolean escapeForbidden;
    public boolean focused;
    public boolean enabled;
    public boolean buffering;
    /** 选择出战宠物时是否可以取消 */
    private boolean switchCancelable;
    private boolean animating;
    public boolean highlightOthers;
    boolean finished;
    /** 招式效果步骤：0：效果类型，1：参数 */
    private byte[] effectParams;
    /** 招式效果动画：0：动画组，1：动画序号 */
    private byte[] effectAnim;
    /**
     * Projectile path for a type 1 effect step, built from the actor to the target. It is null
     * outside such a step, because it is cleared before the message and again after every effect
     * step.
     */
    private PathPoint[] effectPath;
    /** 招式效果的目标坐标 */
    private short[] effectTarget;
    protected short[] bonus;
    byte[][] itemLocCache;
    /**
     * Does all drawing and input for the battle. Every animation loop here blocks on its refresh
     * and sleepMillis calls.
     */
    protected PetCanvas canvas;
    /**
     * Index into battleSlots that picks the wild encounter table. It is only read when there is no
     * trainer opponent.
     */
    private byte areaIndex;
    public int action;
    /** 战斗状态：0：主状态，1：回合内步骤，2：行动内步骤 */
    public byte[] state;
    protected byte[] buffer;
    /**
     * Owns the reserve pets in pets, an optional partner, the level, the quest values and the seen
     * marks that encounters update.
     */
    protected Pet player;
    /** 己方出战宠物上场动画前的位置 */
    private short[] lastPos;
    /**
     * For type 3 quests, sceneId - 11 is compared with the quest target value.
     */
    private byte sceneId;
    /**
     * The scene that changeScene returns to when a battle step throws.
     */
    public byte previousScene;
    private int[] timers;
    /**
     * Element 0 counts frames of the running battle animation. The loops run until advanceFrame
     * has moved it up to the frame count, and -1 is stored after the intro and before each effect
     * step.
     */
    private int[] frameCounter;
    /**
     * animIds[0][g] maps animation group g to its frame tables in canvas.animations. Group 1
     * serves the encounter intro, and skill effects use group param + 5.
     */
    protected byte[][] animIds;
    /**
     * menuIndex[0] keeps the last command chosen, so the menu reopens on it. It is reset to 0 at
     * each encounter.
     */
    public byte[] menuIndex;
    /** 各招式上次使用的回合 */
    private short[] lastUsedTurn;
    public short[] healthRegenRate;
    /** 战斗区域：0：左，1：上，2：右，3：下 */
    public short[] arena;
    private Pet opponent;
    /** 各区域的野外遭遇表，每 3 个字节一组：宠物、等级、是否特殊 */
    private byte[][] battleSlots;
    /** 己方当前出战的宠物 */
    private PetInfo selectedItem;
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
    Image background;
    /**
     * Weight of each learned skill of the active pet, in the order that collectLearnedIndices
     * returns them. It is rebuilt whenever it is null, and it is set to null on every deployment.
     */
    private int[] skillWeights;
    /**
     * Width in pixels of each skill's segment on the selection bar. The widths always add up to
     * exactly arena[2] - arena[0].
     */
    private short[] barWidths;
    /**
     * The text of the last battle message, reused as a buffer when building new messages.
     */
    public String message;
    /**
     * dialogs[0][0] holds the texts shown when a status ends, picked by status index, and
     * dialogs[0][skill + 1] holds the effect script of that skill.
     */
    protected String[][] dialogs;
    /** 战场上的宠物：0：己方，1：敌方 */
    private Vector[] lists;
    /**
     * The order in which pets act this round, rebuilt every round. Each entry is an int[] of
     * {side, index into lists[side]}.
     */
    private Vector turnOrder;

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
                        if (opponent != null && player.partner != null) {
                            endBattle(true);
                            return;
                        }
                        // This is checked before any pet is deployed. It also guarantees that the
                        // first deployment in case 1 finds a pet with HP above zero when it scans
                        // player.pets.
                        if (!anyAlive(player.pets)) {
                            endBattle(false);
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
                        // pass below creates the fielded enemies with fresh RNG(3) level rolls.
                        for (byte k = 0; k < enemyCount; k++) {
                            PetInfo enemy;
                            if (opponent == null) {
                                if (mode != 3) {
                                    mode = 1;
                                }
                                byte species = battleSlots[areaIndex][k * 3];
                                byte baseLevel = battleSlots[areaIndex][k * 3 + 1];
                                boolean special = battleSlots[areaIndex][k * 3 + 2] == 1;
                                enemy = createEntry(species, baseLevel + RNG(3), null, -1L, special);
                            } else {
                                if (mode != 3) {
                                    mode = 1;
                                }
                                enemy = (PetInfo) opponent.pets.elementAt(k);
                                enemy.setFlag(2, false);
                                // A trainer's pet is refreshed for the new battle: flag 2 is
                                // cleared, value 0 is reset and its HP is set to its maximum,
                                // bounded to the range 0 to maxHp.
                                short maxHp = (short) getMaxValue(enemy, 0);
                                enemy.resetValue(0);
                                enemy.adjustValue(2, 0, maxHp, false, 0, maxHp);
                            }
                            player.markSeen(enemy.getValue(3, 0), true);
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
                            canvas.refresh();
                            advanceFrame(2);
                        }
                        frameCounter[0] = -1;
                        commandMenuShown = false;
                        battleWon = false;
                        // Attr 3 collects the experience earned in this battle and starts at zero
                        // for every pet. That includes the pet deployed next, since all of the
                        // player's pets are still in player.pets at this point.
                        for (byte k = 0; k < player.pets.size(); k++) {
                            ((PetInfo) player.pets.elementAt(k)).setAttr(3, 0, false);
                        }
                        turnCount = 0;
                        menuIndex[0] = 0;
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
                                enemy = createEntry(species, baseLevel + RNG(3), null, -1L, special);
                            } else {
                                enemy = (PetInfo) opponent.pets.elementAt(k);
                                enemy.setFlag(2, false);
                                short maxHp = (short) getMaxValue(enemy, 0);
                                enemy.resetValue(0);
                                enemy.adjustValue(2, 0, maxHp, false, 0, maxHp);
                            }
                            // Example with arena[2] = 240 and cellSize {40, 40}: the home x is 220
                            // and the start x is 260, so the slide passes 250, 240, 230 and 220 in
                            // four refreshes. The next enemy's home x is 200.
                            enemy.homePos[0] = homeX;
                            enemy.homePos[1] = homeY;
                            enemy.pos[0] = (short) (arena[2] + cellSize[0] / 2);
                            enemy.pos[1] = homeY;
                            // Each name label sits 10 px further left and up per enemy index, so
                            // the labels of several enemies do not cover each other.
                            enemy.labelPos[0] = (short) (arena[0] + cellSize[0] / 4 - k * 10);
                            enemy.labelPos[1] = (short) (enemy.pos[1] + cellSize[1] / 4 - k * 10);
                            lists[1].addElement(enemy);
                            showText(new StringBuffer().append(enemy.getName(0)).append(" \u51fa\u73b0\u4e86\uff01").toString(), null,
                                    null, -1, false);
                            // 从右侧滑入
                            while (enemy.pos[0] > enemy.homePos[0]) {
                                enemy.pos[0] -= 10;
                                canvas.refresh();
                            }
                            // The slide moves in steps of 10 and can stop short of home when the
                            // distance is not a multiple of 10, so the position is snapped to
                            // home.
                            enemy.pos[0] = enemy.homePos[0];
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
                        if (player.partner != null) {
                            short partnerX = (short) (arena[0] + cellSize[0]);
                            short partnerY = (short) (arena[3] - cellSize[1]);
                            PetInfo helper = (PetInfo) player.partner.pets.elementAt(RNG(player.partner.pets.size()));
                            player.markSeen(helper.getValue(3, 0), true);
                            helper.setFlag(2, false);
                            helper.homePos[0] = partnerX;
                            helper.homePos[1] = partnerY;
                            helper.pos[0] = (short) (arena[0] - cellSize[0] / 2);
                            // The helper starts 16 px below its home y. The slide below changes
                            // only x.
                            helper.pos[1] = (short) (partnerY + 16);
                            helper.labelPos[0] = (short) (arena[2] - helper.sizes[0] - 4);
                            helper.labelPos[1] = (short) (helper.pos[1] + cellSize[1] / 8);
                            lists[0].addElement(helper);
                            while (helper.pos[0] < helper.homePos[0]) {
                                helper.pos[0] += 10;
                                canvas.refresh();
                            }
                            helper.pos[0] = helper.homePos[0];
                            canvas.sleepMillis(20);
                        }
                        // Leaving the encounter, the next voluntary switch may be cancelled. This
                        // is true until a faint forces a switch.
                        switchCancelable = true;
                        setBattleState(1);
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
                        setBattleState(2);
                        if (firstDeploy) {
                            // This scan cannot run past the end of the list, because case 0 ended
                            // the battle if no pet had HP.
                            byte index = 0;
                            selectedItem = (PetInfo) player.pets.elementAt(0);
                            while (selectedItem.getValue(2, 0) <= 0) {
                                index++;
                                selectedItem = (PetInfo) player.pets.elementAt(index);
                            }
                            selectedItem.setFlag(2, false);
                            // The pet moves from the reserves to the front of lists[0]. This keeps
                            // the active pet at index 0 and pushes any helper to index 1.
                            player.pets.removeElement(selectedItem);
                            lists[0].insertElementAt(selectedItem, 0);
                            firstDeploy = false;
                            lastUsedTurn = null;
                            skillWeights = null;
                        } else {
                            // Only the reserves are offered, since the current pet is already in
                            // lists[0].
                            selectedItem = selectPet(player, player.pets, true, null, null, switchCancelable);
                            // On a cancelled selection the current pet stays out. Its position is
                            // put back to what lastPos recorded, so any movement made while
                            // choosing is undone.
                            if (selectedItem == null) {
                                selectedItem = (PetInfo) lists[0].elementAt(0);
                                selectedItem.setFlag(2, false);
                                selectedItem.pos[0] = lastPos[0];
                                selectedItem.pos[1] = lastPos[1];
                                return;
                            }
                            // The prompt repeats until the chosen pet has HP. If the player
                            // cancels here, the current pet is taken instead, so a fainted current
                            // pet sends the player back to the prompt. Forced switches pass
                            // switchCancelable as false.
                            for (short hp = (short) selectedItem.getValue(2, 0); hp <= 0; hp = (short) selectedItem.getValue(2, 0)) {
                                message = "\u4f53\u529b\u4e0d\u8db3\uff0c\u8bf7\u66ff\u6362\u5176\u4ed6\u5b9d\u8d1d\uff01";
                                showText(message, null, null, -1, false);
                                selectedItem = selectPet(player, player.pets, true, null, null, switchCancelable);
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
                            player.pets.addElement(previous);
                            lists[0].insertElementAt(selectedItem, 0);
                            player.pets.removeElement(selectedItem);
                            // Action type 2 shows no message and applies nothing during the round,
                            // so a switch uses up the player's action for that round.
                            selectedItem.setAttr(1, 2, false);
                            // A voluntary switch goes to state 3, so the other pets still act this
                            // round. A forced switch after a faint goes straight to the menu.
                            // switchCostsTurn is then set back to true for the next switch.
                            setBattleState(switchCostsTurn ? 3 : 2);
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
                        selectedItem.homePos[0] = homeX;
                        selectedItem.homePos[1] = homeY;
                        selectedItem.pos[0] = (short) (arena[0] - cellSize[0] / 2);
                        selectedItem.pos[1] = homeY;
                        selectedItem.labelPos[0] = (short) (arena[2] - selectedItem.sizes[0] - 10);
                        selectedItem.labelPos[1] = (short) (selectedItem.pos[1] - cellSize[1] / 4);
                        // 从左侧滑入
                        while (selectedItem.pos[0] < selectedItem.homePos[0]) {
                            selectedItem.pos[0] += 10;
                            canvas.refresh();
                        }
                        // lastPos records where the slide stopped, before the snap to home. A
                        // later cancelled selection puts the pet back there.
                        lastPos[0] = selectedItem.pos[0];
                        lastPos[1] = selectedItem.pos[1];
                        selectedItem.pos[0] = selectedItem.homePos[0];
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
                        if (opponent != null || player.partner != null || escapeForbidden) {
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
                        menuIndex[0] = selectMenu(menuIndex[0], commands, false, true, false);
                        // Every command first marks the active pet's action as type 1. Food,
                        // capture and switching override this later; a failed escape keeps it.
                        selectedItem = (PetInfo) lists[0].elementAt(0);
                        selectedItem.setAttr(1, 1, false);
                        selectedItem.setAttr(0, 0, false);
                        // state[0] is 2 here, so menu index 0 leads to state 3, 1 to 4, 2 to 5, 3
                        // to 6 and 4 to 7, matching the states listed above.
                        setBattleState(state[0] + menuIndex[0] + 1);
                        return;
                    }
                case 3:
                    canvas.setMode(0);
                    switch (state[1]) {
                        case 0:
                            turnCount++;
                            // Only action type 1 asks the player to pick a skill. Items, capture
                            // and switches were already chosen in their own states.
                            if (selectedItem.getAttr(1) == 1) {
                                byte[] skills = collectLearnedIndices(selectedItem);
                                // Weights start at skill info field 3 times 100000. lastUsedTurn
                                // starts at -1, so a first use never counts as a repeat, because
                                // turnCount is at least 1 here.
                                if (lastUsedTurn == null || skillWeights == null) {
                                    lastUsedTurn = new short[skills.length];
                                    skillWeights = new int[skills.length];
                                    for (byte k = 0; k < skills.length; k++) {
                                        lastUsedTurn[k] = -1;
                                        skillWeights[k] = GameData.getSkillInfo(skills[k], 3) * 100000;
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
                                if ((petType = GameData.getPetInfo(selectedItem.getValue(3, 0), 0)) == 4 || petType == 5 || petType == 6) {
                                    stride = 8;
                                }
                                byte chosen;
                                // A negative result returns to the command menu and no round runs.
                                // turnCount has already gone up, so the cancelled pick still
                                // counts as a round for the repeat rule.
                                if ((chosen = locateSegment(cursorSpeed, stride)) < 0) {
                                    setBattleState(2);
                                    return;
                                }
                                // 连续使用同一招式会降低它的权重
                                if (turnCount - lastUsedTurn[chosen] == 1) {
                                    skillWeights[chosen] = skillWeights[chosen] * 7 / 10;
                                }
                                lastUsedTurn[chosen] = turnCount;
                                // Attr 2 receives the skill id taken from the learned list, not
                                // its position in the bar.
                                selectedItem.setAttr(2, skills[chosen], false);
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
                                        // If the first RNG(2) gives 1, the pet uses a skill. If it
                                        // gives 0, a second RNG(2) decides only in trainer battles
                                        // once the player is level 4 or higher; otherwise the pet
                                        // uses a skill.
                                        if ((actionType = RNG(2)) == 0) {
                                            if (player.level >= 4 && opponent != null) {
                                                actionType = RNG(2);
                                            } else {
                                                actionType = 1;
                                            }
                                        }
                                        actor.setAttr(1, actionType, false);
                                        // A pet with more than 10 HP turns an item choice into a
                                        // skill, so items are only used at 10 HP or less.
                                        if (actor.getAttr(1) == 0 && actor.getValue(2, 0) > 10) {
                                            actor.setAttr(1, 1, false);
                                        }
                                        switch (actor.getAttr(1)) {
                                            case 0:
                                                {
                                                    // The item is drawn at random from the ids that
                                                    // selectUnitIds(2, {1}, null) returns.
                                                    byte[] items = selectUnitIds(2, new int[]{1}, null);
                                                    actor.setAttr(2, items[RNG(items.length)], false);
                                                    break;
                                                }
                                            case 1:
                                                {
                                                    byte[] skills = collectLearnedIndices(actor);
                                                    actor.setAttr(2, skills[RNG(skills.length)], false);
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                            canvas.refresh();
                            state[1]++;
                            return;
                        case 2:
                            // The order is built only after every pet has chosen its action, so it
                            // covers every action of the round.
                            turnOrder = buildTurnOrder();
                            canvas.refresh();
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
                                    byte actionType = (byte) actor.getAttr(1);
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
                                                    actor.setAttr(5, targets[0], false);
                                                    if (GameData.getSkillInfo(actor.getAttr(2), 4) == 3) {
                                                        // 作用于全体
                                                        actor.setAttr(5, -1, false);
                                                    } else if (entry[0] == 0 && entry[1] == 0) {
                                                        // 玩家用左右键选择目标
                                                        if (targets.length > 1) {
                                                            // Only the player's own active pet picks a target by
                                                            // hand. Key 3 moves to the next target, key 4 to the
                                                            // previous one, and both wrap around; key 5
                                                            // confirms. With three targets, key 3 at position 2
                                                            // goes to 0 and key 4 at position 0 goes to 2.
                                                            byte cursor = 0;
                                                            actor.setAttr(5, targets[0], false);
                                                            PetInfo marked = (PetInfo) lists[targetSide].elementAt(actor.getAttr(5));
                                                            marked.selected = true;
                                                            for (int key = mapKey(canvas.pollKey()); key != 5; key = mapKey(canvas.pollKey())) {
                                                                if (key == 3 || key == 4) {
                                                                    // The mark on the old target is cleared before the
                                                                    // cursor moves. The selected flag then marks the new
                                                                    // target while choosing, and is cleared after the
                                                                    // player confirms.
                                                                    actor.setAttr(5, targets[cursor], false);
                                                                    ((PetInfo) lists[targetSide].elementAt(actor.getAttr(5))).selected = false;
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
                                                                    actor.setAttr(5, targets[cursor], false);
                                                                    marked = (PetInfo) lists[targetSide].elementAt(actor.getAttr(5));
                                                                    marked.selected = true;
                                                                }
                                                                // The key is cleared on every pass and the loop
                                                                // waits 100 ms, so each pass handles at most one
                                                                // key.
                                                                canvas.clearKey();
                                                                canvas.refresh();
                                                                canvas.sleepMillis(100);
                                                            }
                                                            marked.selected = false;
                                                        }
                                                    } else if (targets.length > 1) {
                                                        // The other actors, helpers and enemies, hit one of
                                                        // the living targets at random.
                                                        actor.setAttr(5, targets[RNG(targets.length)], false);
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
                                                            // The message names the item from canvas.texts[10],
                                                            // while skill messages use canvas.texts[9], both
                                                            // picked by the id in attr 2.
                                                            actor.setAttr(4, -1, false);
                                                            message = new StringBuffer().append(actor.getName(0))
                                                                    .append(" \u4f7f\u7528 ")
                                                                    .append(PetCanvas.pickEntry(canvas.texts[10], actor.getAttr(2))).toString();
                                                            canvas.showMessage(message, (int[]) null);
                                                            break;
                                                        }
                                                    case 1:
                                                        message = new StringBuffer().append(actor.getName(0))
                                                                .append(" \u4f7f\u51fa\u4e86 ")
                                                                .append(PetCanvas.pickEntry(canvas.texts[9], actor.getAttr(2))).toString();
                                                        canvas.showMessage(message, (int[]) null);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (actionType == 1) {
                                                    // 招式效果表：每两项为一步（类型，参数）
                                                    String[] steps = PetCanvas.splitLines(dialogs[0][actor.getAttr(2) + 1]);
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
                                                                    if ((byte) actor.getAttr(5) < 0) {
                                                                        // 全体目标取平均位置
                                                                        effectTarget[0] = 0;
                                                                        effectTarget[1] = 0;
                                                                        byte count = (byte) lists[targetSide].size();
                                                                        for (byte t = 0; t < count; t++) {
                                                                            PetInfo target = (PetInfo) lists[targetSide].elementAt(t);
                                                                            effectTarget[0] += target.pos[0];
                                                                            effectTarget[1] += target.pos[1];
                                                                        }
                                                                        effectTarget[0] /= count;
                                                                        effectTarget[1] /= count;
                                                                    } else {
                                                                        PetInfo target = (PetInfo) lists[targetSide].elementAt(actor.getAttr(5));
                                                                        effectTarget[0] = target.pos[0];
                                                                        effectTarget[1] = target.pos[1];
                                                                    }
                                                                    // Type 1 is a projectile that follows a path from
                                                                    // the actor to the target. A path of 50 points gives
                                                                    // 10 frames at 5 points per frame.
                                                                    if (effectParams[0] == 1) {
                                                                        effectAnim[1] = 0;
                                                                        effectPath = buildPath(actor.pos[0], actor.pos[1], effectTarget[0], effectTarget[1]);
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
                                                                effectTarget[0] = actor.pos[0];
                                                                effectTarget[1] = actor.pos[1];
                                                                break;
                                                            // Type 3 plays frame table 2 at the centre of the
                                                            // screen.
                                                            case 3:
                                                                effectAnim[1] = 2;
                                                                frames = canvas.animations[animIds[0][effectAnim[0]]][effectAnim[1]].length;
                                                                effectTarget[0] = (short) (PetCanvas.width / 2);
                                                                effectTarget[1] = (short) (PetCanvas.height / 2);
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
                                                            canvas.refresh();
                                                            advanceFrame(10);
                                                        }
                                                        effectPath = null;
                                                        actor.setFlag(2, false);
                                                    }
                                                }
                                                state[2]++;
                                                canvas.refresh();
                                                continue;
                                            case 2:
                                                switch (actionType) {
                                                    case 0:
                                                        {
                                                            // The player is passed only when the user is the
                                                            // player's own active pet; helpers and enemies pass
                                                            // null.
                                                            useItem(actor.getAttr(2), actor, entry[0] == 0 && entry[1] == 0 ? player : null, true);
                                                            break;
                                                        }
                                                    case 1:
                                                        {
                                                            byte[] targets = collectPositiveIndices(lists[targetSide]);
                                                            // An area skill hits every living target on the
                                                            // other side, while a single-target skill hits only
                                                            // the pet stored in attr 5.
                                                            PetInfo[] victims = new PetInfo[actor.getAttr(5) < 0 ? targets.length : 1];
                                                            for (byte k = 0; k < victims.length; k++) {
                                                                if (actor.getAttr(5) < 0) {
                                                                    victims[k] = (PetInfo) lists[targetSide].elementAt(targets[k]);
                                                                } else {
                                                                    victims[k] = (PetInfo) lists[targetSide].elementAt(actor.getAttr(5));
                                                                }
                                                            }
                                                            // Experience is checked only when performSkill
                                                            // returns true and the user is the player's active
                                                            // pet.
                                                            if (performSkill(actor.getAttr(2), actor, victims) && (entry[0] == 0 && entry[1] == 0)) {
                                                                // 己方出战宠物击倒对手时获得经验
                                                                for (byte k = 0; k < victims.length; k++) {
                                                                    short hp;
                                                                    int reward;
                                                                    // Damage waits in the pending delta until resolve,
                                                                    // so a blow is lethal when current HP plus the delta
                                                                    // is 0 or less. For example, 12 HP with a delta of
                                                                    // -15 gives -3, and the reward from expReward is
                                                                    // added to attr 3. -32768 means no change is
                                                                    // pending.
                                                                    if ((hp = (short) victims[k].getValue(2, 0)) > 0
                                                                            && victims[k].getPendingDelta() != -32768
                                                                            && hp + victims[k].getPendingDelta() <= 0
                                                                            && (reward = expReward(victims[k])) > 0) {
                                                                        actor.setAttr(3, reward, true);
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
                                                            if (actor.getPendingDelta() == -32768) {
                                                                actor.setPendingDelta(0, false);
                                                            }
                                                            // The loss amounts are fractions of selectedItem's
                                                            // maximum HP. With a maximum of 80, status 2 adds
                                                            // -10 and status 3 adds -5.
                                                            int maxHp = getMaxValue(selectedItem, 0);
                                                            if (actor.getStatus(2)) {
                                                                actor.setPendingDelta(-maxHp / 8, true);
                                                            }
                                                            if (actor.getStatus(3)) {
                                                                actor.setPendingDelta(-maxHp / 16, true);
                                                            }
                                                            // The loss is limited to the current HP, so HP
                                                            // cannot be driven below zero. With 6 HP and a delta
                                                            // of -15, the delta becomes -6.
                                                            actor.setPendingDelta(-Math.min(Math.abs(actor.getPendingDelta()), actor.getValue(2, 0)), false);
                                                        }
                                                        // hpBefore is taken before the animation. The status
                                                        // rules below and the quest check both compare
                                                        // against it.
                                                        short hpBefore = (short) actor.getValue(2, 0);
                                                        // 体力逐点变化的动画
                                                        while (actor.getPendingDelta() != 0 && actor.getPendingDelta() != -32768) {
                                                            actor.setFlag(2, true);
                                                            if (actor.getPendingDelta() > 0) {
                                                                actor.setPendingDelta(-1, true);
                                                                actor.adjustValue(2, 0, 1, true, 0, getMaxValue(actor, 0));
                                                            } else {
                                                                actor.setPendingDelta(1, true);
                                                                actor.adjustValue(2, 0, -1, true, 0, getMaxValue(actor, 0));
                                                            }
                                                            canvas.refresh();
                                                            canvas.sleepMillis(50);
                                                        }
                                                        actor.setFlag(2, false);
                                                        // Statuses only change for pets that had HP before
                                                        // this resolve and do not have status 0. Status 4
                                                        // ends on one draw in ten, and status 1 on one draw
                                                        // in five.
                                                        if (hpBefore > 0 && !actor.getStatus(0)) {
                                                            if (actor.getStatus(4) && RNG(10) == 0) {
                                                                actor.setStatus(4, false);
                                                            }
                                                            if (actor.getStatus(1) && RNG(5) == 0) {
                                                                actor.setStatus(1, false);
                                                            }
                                                            // Status 3 counts counter 3 down by one each
                                                            // resolve, and ends on the first resolve after the
                                                            // counter reaches zero.
                                                            if (actor.getStatus(3)) {
                                                                if (actor.getCounter(3) > 0) {
                                                                    actor.adjustCounter(3, -1, true);
                                                                } else {
                                                                    actor.setStatus(3, false);
                                                                }
                                                            }
                                                            if (actor.getStatus(2)) {
                                                                showText("\u56e0\u4e2d\u6bd2\u800c\u635f\u5931\u4e86\u4e00\u70b9\u4f53\u529b\u3002",
                                                                        null, actor.getName(0), -1, false);
                                                            }
                                                            if (actor.getStatus(3)) {
                                                                showText("\u56e0\u65cb\u6da1\u800c\u635f\u5931\u4e86\u4e00\u70b9\u4f53\u529b\u3002",
                                                                        null, actor.getName(0), -1, false);
                                                            }
                                                        }
                                                        int endedStatus;
                                                        // Attr 4 holds a status index to announce once,
                                                        // using the text from dialogs[0][0]. Index 2 is
                                                        // never announced this way.
                                                        if ((endedStatus = actor.getAttr(4)) >= 0 && endedStatus != 2) {
                                                            actor.setAttr(4, -1, false);
                                                            showText(PetCanvas.pickEntry(dialogs[0][0], endedStatus), null, null, -1, false);
                                                        }
                                                        short questType = player.getQuest(0);
                                                        int hpNow = actor.getValue(2, 0);
                                                        // 任务：击倒指定的敌方宠物
                                                        if (hpBefore != hpNow && side == 1 && player.getQuest(5) == 2 && (questType == 2
                                                                && player.getQuest(2) == actor.getValue(3, 0) || questType == 3 && player.getQuest(2) == sceneId - 11)
                                                                && hpNow <= 0 && (questType == 2 && !actor.getFlag(1) || questType == 3 && actor.getFlag(1))) {
                                                            // Each qualifying knockout lowers the quest count by
                                                            // one. At zero, quest 5 becomes 1, which adds the
                                                            // extra message when the battle is won.
                                                            player.setQuest(3, -1, true);
                                                            if (player.getQuest(3) <= 0) {
                                                                player.setQuest(5, 1, false);
                                                            }
                                                        }
                                                        // The battle is won as soon as no enemy has HP.
                                                        // endBattle gets false on a win too; the result is
                                                        // kept in battleWon.
                                                        if (!anyAlive(lists[1])) {
                                                            battleWon = true;
                                                            showText("\u6218\u6597\u80dc\u5229", null, null, -1, false);
                                                            if ((questType == 2 || questType == 3) && player.getQuest(5) == 1) {
                                                                showText("\u4efb\u52a1\u5df2\u7ecf\u5b8c\u6210\uff0c\u53ef\u4ee5\u56de\u53bb\u590d\u547d\u4e86\u3002",
                                                                        player.getPortrait(), player.getName(0), -1, false);
                                                            }
                                                            endBattle(false);
                                                            return;
                                                        }
                                                        // If the active pet has fainted but reserves remain,
                                                        // the switch is forced: the player cannot cancel it,
                                                        // it costs no turn, and the rest of the round is
                                                        // skipped.
                                                        if (selectedItem.getValue(2, 0) <= 0) {
                                                            if (anyAlive(player.pets)) {
                                                                setBattleState(1);
                                                                switchCostsTurn = false;
                                                                switchCancelable = false;
                                                                break turnLoop;
                                                            }
                                                            // Without any reserve pet with HP, the battle is
                                                            // lost.
                                                            battleWon = false;
                                                            showText("\u6218\u6597\u5931\u8d25", null, null, -1, false);
                                                            endBattle(false);
                                                            return;
                                                        }
                                                    }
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
                                setBattleState(2);
                            }
                            return;
                        default:
                            return;
                    }
                case 4:
                    // A switch chosen from the menu may be cancelled, which returns the player to
                    // the menu.
                    switchCancelable = true;
                    setBattleState(1);
                    return;
                case 5:
                    {
                        canvas.setMode(0);
                        // The active pet's position is saved and restored around the item chooser,
                        // so any movement made while choosing is undone.
                        short[] savedPos = {selectedItem.pos[0], selectedItem.pos[1]};
                        byte item = chooseItem(player, (byte) 0);
                        selectedItem.pos[0] = savedPos[0];
                        selectedItem.pos[1] = savedPos[1];
                        // A negative item means the player cancelled, so the menu opens again. The
                        // break reaches the return after the switch.
                        if (item < 0) {
                            setBattleState(2);
                            break;
                        }
                        // The pet's action becomes type 0 with the chosen item, and the item is
                        // used at the pet's place in the turn order.
                        selectedItem.setAttr(1, 0, false);
                        selectedItem.setAttr(2, item, false);
                        setBattleState(3);
                        return;
                    }
                case 6:
                    {
                        // The escape chance is the average stat of the reserves (the active pet is
                        // in lists[0], not player.pets) minus that of the enemies, plus 50.
                        // Averages of 30 and 40 give 40, so RNG(100) must be below 40.
                        int escapeChance = averageStat(player.pets) - averageStat(lists[1]) + 50;
                        if (RNG(100) < escapeChance) {
                            battleWon = false;
                            endBattle(true);
                            return;
                        }
                        // After a failed escape the round still runs. The active pet's action is
                        // still type 1 from the menu, so step 0 of state 3 asks the player for a
                        // skill.
                        message = "\u9003\u8dd1\u5931\u8d25\uff01";
                        showText(message, null, null, -1, false);
                        setBattleState(3);
                        return;
                    }
                case 7:
                    {
                        // The capture is tried at the active pet's place in the turn order, always
                        // against lists[1][0].
                        selectedItem.setAttr(1, 3, false);
                        setBattleState(3);
                        return;
                    }
                default:
                    return;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            changeScene(0, previousScene, true);
            return;
        }
    }
}
