package Pet2007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles in mode 8 (job 24) as the arena (job 23), a challenge (job 22) and a wild area
 * (job 25) start them, in that order, and the battle formulas.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameHarness {

    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameState.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(state, args);
    }

    private static PetInfo pet(int kind, int rank) {
        return state.createEntry(kind, rank, state.player.getText(0), state.player.idNumber, false);
    }

    /** A new game, past its intro pages. */
    private static void game() throws Exception {
        if (state == null) {
            newGame();
            assertTrue(pressUntil(-7, () -> !state.boxVisible, 60000));
            waitFor(() -> state.stage == 18 && state.action == 4, 60000);
        }
    }

    /** A fresh game on map level at (x, y) facing dir, with one strong pet, ready to walk. */
    private static PetInfo start(int level, int x, int y, int dir) throws Exception {
        game();
        PetInfo[] mine = new PetInfo[1];
        paused(() -> {
            state.reset();
            state.player.active = true;
            mine[0] = pet(14, 60);
            state.player.carriedPets.addElement(mine[0]);
            state.startBattle(level, x, y, dir, false, true);
        });
        return mine[0];
    }

    /** Confirms through a battle (command menu, timing bar, texts); returns the enemies met. */
    private static int fight() throws Exception {
        assertTrue(waitFor(() -> state.stage == 17 && state.action == 8, 5000));
        Set<Object> enemies = new HashSet<Object>();
        long end = System.currentTimeMillis() + 120000;
        while (state.stage == 17 && System.currentTimeMillis() < end) {
            enemies.addAll((Vector<?>) ((Vector<?>[]) stateField("lists"))[1]);
            press(-5);
        }
        return enemies.size();
    }

    /** Confirms the dialog boxes the game thread waits in until it walks again. */
    private static void closeDialogs() throws Exception {
        for (int i = 0; i < 8 && waitForGameIn(20, "runDialog"); i++) {
            press(-5);
        }
        assertTrue(waitFor(() -> state.action == 4, 3000));
    }

    @Test
    public void arenaEntryFightsAndComesBackToTheHall() throws Exception {
        PetInfo mine = start(10, 2, 2, 2);
        paused(() -> state.player.bathed = true);
        int exp = mine.getValue(1, 0);
        // walk into the desk above, confirm its line: the entry checks pass, the contest starts
        press(-1);
        press(-5);
        fight();
        closeDialogs();
        assertEquals(10, state.stage);
        assertTrue(mine.getValue(1, 0) > exp);
        // won: the next challenge
        assertEquals(1, state.player.fatigue);
        // not qualified: its line, and no battle
        paused(() -> state.player.bathed = false);
        press(-1);
        closeDialogs();
        assertEquals(10, state.stage);
    }

    @Test
    public void challengeFromANeighboursMenuFightsItsPetAndComesBack() throws Exception {
        PetInfo mine = start(0, 5, 15, 1);
        Pet n = neighbour();
        PetInfo theirs = (PetInfo) n.carriedPets.elementAt(0);
        paused(() -> {
            n.active = false;
            n.reset(state.player.state[0] + 1, state.player.state[1], n.frames, n.packed, 1);
            n.setDirection(3, 0);
            state.player.setDirection(1, 0);
        });
        int exp = mine.getValue(1, 0);
        // walk into the neighbour, pass its greeting, pick the last option (challenge), accept
        press(-4);
        press(-5);
        press(-1);
        press(-5);
        press(-5);
        // back on the map the player faces away, so that no key talks to the neighbour again
        assertTrue(waitFor(() -> state.stage == 17, 5000));
        state.player.setDirection(0, 0);
        assertEquals(1, fight());
        // the closing lines, then the walk again
        closeDialogs();
        // the village, or its snowy map 1 when the weather is snow (3)
        assertTrue(state.stage <= 1);
        assertNull(stateField("opponent"));
        assertTrue(mine.getValue(1, 0) > exp);
        assertTrue(n.carriedPets.contains(theirs));
    }

    @Test
    public void wildOutingFightsTheAreasEnemiesAndComesBackToTheArea() throws Exception {
        PetInfo mine = start(11, 3, 3, 0);
        int exp = mine.getValue(1, 0);
        assertEquals(10, state.action);
        // area menu: fish, fish with the rod, explore, back
        press(-2);
        press(-2);
        press(-5);
        // fight: the timing bar has one segment per learned skill, each with a width, across the field
        assertTrue(pressUntil(-5, () -> gameIn("locateSegment"), 20000));
        short[] bar = (short[]) stateField("barWidths");
        assertEquals(((byte[]) call("collectLearnedIndices", new Class<?>[]{PetInfo.class}, mine)).length, bar.length);
        int width = 0;
        for (short w : bar) {
            assertTrue("a segment of width " + w, w > 0);
            width += w;
        }
        assertEquals(state.arena[2] - state.arena[0], width);
        // the command menu was shown, so the pet's HP bar is drawn: full, in green
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(state.arena[2], state.arena[3]);
        mine.paint(screen.getGraphics(), false, false);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, mine.position[0], mine.position[1], 1, 1);
        assertEquals(0x00ff00, pixel[0] & 0xffffff);
        // the area's two enemies, then the next two, then the area's menu again
        assertEquals(4, fight());
        assertEquals(11, state.stage);
        assertEquals(10, state.action);
        assertNull(stateField("opponent"));
        assertTrue(mine.getValue(1, 0) > exp);
        assertTrue(state.player.carriedPets.contains(mine));
        // a wild battle is no arena challenge, though one was won before
        assertEquals(0, state.player.fatigue);
    }

    @Test
    public void levelUpsFollowTheExperienceTable() throws Exception {
        game();
        PetInfo p = pet(0, 1);
        Class<?>[] one = {PetInfo.class};
        p.changeValue(3, 2, 1, false, 0, 99);
        p.changeValue(1, 0, 300, false, 0, Integer.MAX_VALUE);
        // level 1 needs 10 and level 2 needs 240: two levels at once
        assertEquals(10, call("getExpNeeded", one, p));
        assertEquals((byte) 2, call("countLevelUps", one, p));
        assertEquals(3, p.getValue(3, 2));
        // level 3 needs 580: none
        assertEquals((byte) -13, call("countLevelUps", one, p));
        assertEquals(3, p.getValue(3, 2));
        p.changeValue(3, 2, 99, false, 0, 99);
        assertEquals(-13, call("getExpNeeded", one, p));
    }

    @Test
    public void damageNeverPassesTheDefendersHitPoints() throws Exception {
        game();
        Class<?>[] types = {PetInfo.class, PetInfo.class, int.class};
        PetInfo strong = pet(14, 60);
        PetInfo weak = pet(1, 2);
        assertNotNull(weak);
        int hp = weak.getValue(2, 0);
        boolean hit = false;
        for (int i = 0; i < 20; i++) {
            // skill 1 always hits (accuracy 100)
            int damage = (Integer) call("calcDamage", types, strong, weak, 1);
            assertTrue(damage > 0 && damage <= hp);
            hit |= damage == hp;
        }
        assertTrue(hit);
        // a fainted defender takes nothing
        weak.changeValue(2, 0, 0, false, 0, hp);
        assertEquals(-1, call("calcDamage", types, strong, weak, 1));
    }
}
