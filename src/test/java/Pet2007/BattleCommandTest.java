package Pet2007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle commands besides the fight (job 24): swap, food, escape and capture, in a wild
 * battle of area 11; and the neighbour's pet trade (job 19, topic 6).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleCommandTest extends GameHarness {

    /** A fresh game on map level at (x, y) facing dir, with a team of kind-14 pets of these ranks. */
    private static PetInfo[] start(int level, int x, int y, int dir, int... ranks) throws Exception {
        if (state == null) {
            newGame();
            assertTrue(pressUntil(-7, () -> !state.boxVisible, 60000));
            waitFor(() -> state.stage == 18 && state.action == 4, 60000);
        }
        random(new Random());
        PetInfo[] team = new PetInfo[ranks.length];
        paused(() -> {
            state.reset();
            state.player.active = true;
            for (int i = 0; i < ranks.length; i++) {
                team[i] = state.createEntry(14, ranks[i], state.player.getText(0), state.player.idNumber, false);
                state.player.carriedPets.addElement(team[i]);
            }
            state.startBattle(level, x, y, dir, false, true);
        });
        return team;
    }

    /** Confirms the texts the game shows and the skill's target until it waits in method. */
    private static void until(String method) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!gameIn(method)) {
            assertTrue("never reached " + method, System.currentTimeMillis() < end);
            boolean target = false;
            for (Object p : side(1)) {
                target |= ((PetInfo) p).selected;
            }
            if (target || gameIn("runDialog")) {
                press(-5);
            } else {
                Thread.sleep(50);
            }
        }
        Thread.sleep(200);
    }

    /** The battle's command menu (not the pet chooser, which uses the same menu). */
    private static void commandMenu() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        do {
            until("selectMenu");
        } while (gameIn("pickTreasure") && System.currentTimeMillis() < end);
    }

    /** Explores area 11: a wild battle in the arena, up to the command menu. */
    private static void explore() throws Exception {
        // the area's menu: fish, fish with the rod, explore, back
        press(-2);
        press(-2);
        press(-5);
        assertTrue(waitFor(() -> state.stage == 17 && state.action == 8, 5000));
        commandMenu();
    }

    /** Picks command k (fight, swap, food, escape, capture), moving right from the menu's cursor. */
    private static void command(int k) throws Exception {
        for (int i = ((byte[]) stateField("selection"))[0]; i < k; i++) {
            press(-4);
        }
        press(-5);
    }

    @SuppressWarnings("unchecked")
    private static Vector<PetInfo> side(int i) throws Exception {
        return ((Vector<PetInfo>[]) stateField("lists"))[i];
    }

    @Test
    public void aNeighboursTradeSwapsTheTeamPetForItsOwnAndRestampsTheOwners() throws Exception {
        PetInfo mine = start(0, 5, 15, 1, 5)[0];
        Pet n = neighbour();
        Vector<Object> theirs = new Vector<Object>(n.carriedPets);
        int level = mine.getValue(3, 2);
        paused(() -> {
            n.seed[0] = 6;
            n.healthy = false;
            n.active = false;
            n.reset(state.player.state[0] + 1, state.player.state[1], n.frames, n.packed, 1);
            n.setDirection(3, 0);
            state.player.setDirection(1, 0);
        });
        // walk into the neighbour, pass its greeting, talk; accept the trade (first choice)
        press(-4);
        press(-5);
        press(-5);
        for (int i = 0; i < 8 && waitForGameIn(20, "runDialog"); i++) {
            press(-5);
        }
        assertEquals(4, state.action);
        assertEquals(1, state.player.carriedPets.size());
        PetInfo got = (PetInfo) state.player.carriedPets.elementAt(0);
        assertTrue(theirs.contains(got));
        assertTrue(n.carriedPets.contains(mine));
        assertFalse(n.carriedPets.contains(got));
        assertEquals(theirs.size(), n.carriedPets.size());
        assertEquals(state.player.getText(0), got.getName(1));
        assertEquals(state.player.idNumber, got.ownerId);
        assertEquals(n.getText(0), mine.getName(1));
        assertEquals(n.idNumber, mine.ownerId);
        // the pet received takes the level of the one given
        assertEquals(level, got.getValue(3, 2));
    }

    @Test
    public void battleSwapsInAReservePetFeedsItAndEscapes() throws Exception {
        PetInfo[] team = start(11, 3, 3, 0, 60, 60);
        PetInfo first = team[0];
        PetInfo second = team[1];
        int full = second.getValue(2, 0);
        int exp = first.getValue(1, 0);
        paused(() -> {
            second.changeValue(2, 0, full / 4, false, 0, full);
            state.player.changeItemCount(3, 1, false);
        });
        explore();
        assertSame(first, side(0).elementAt(0));
        // swap: the chooser lists the reserves; the swap takes the round
        command(1);
        until("pickTreasure");
        press(-5);
        commandMenu();
        assertSame(second, side(0).elementAt(0));
        assertEquals(1, state.player.carriedPets.size());
        assertSame(first, state.player.carriedPets.elementAt(0));
        // food: the item chooser lists the food held; the item heals at once in the round
        int hp = second.getValue(2, 0);
        command(2);
        until("chooseItem");
        press(-5);
        commandMenu();
        assertEquals(0, state.player.getItemCount(3));
        assertTrue(second.getValue(2, 0) > hp);
        // escape: the reserves (level 60) outclass the area's enemies, so the roll cannot fail
        command(3);
        assertTrue(waitFor(() -> state.stage == 11 && state.action == 10, 5000));
        assertEquals(2, state.player.carriedPets.size());
        assertSame(second, state.player.carriedPets.elementAt(0));
        assertTrue(side(0).isEmpty() && side(1).isEmpty());
        assertEquals(exp, first.getValue(1, 0));
    }

    /** The escape roll passes when it is below the reserves' level less the enemies' plus 50. */
    @Test
    public void escapeFailsOnAHighRollAndTheRoundGoesOn() throws Exception {
        // no reserves: their level counts as 5, against the enemies' 2 to 5
        start(11, 3, 3, 0, 60);
        explore();
        rolls(99);
        command(3);
        until("locateSegment");
        assertEquals(17, state.stage);
        assertEquals(8, state.action);
        assertFalse(state.message.isEmpty());
        press(-5);
        commandMenu();
        rolls(0);
        command(3);
        assertTrue(waitFor(() -> state.stage == 11 && state.action == 10, 5000));
    }

    /** A caught pet joins the team while it has room, and goes to boarding after that. */
    @Test
    public void captureTakesTheWildPetIntoTheTeamOrBoarding() throws Exception {
        start(11, 3, 3, 0, 60, 60);
        // the capture chance of the area's species stays under 50: the roll decides, fixed here
        rolls(0);
        explore();
        PetInfo wild = side(1).elementAt(0);
        command(4);
        commandMenu();
        assertEquals(2, state.player.carriedPets.size());
        assertSame(wild, state.player.carriedPets.elementAt(1));
        assertFalse(side(1).contains(wild));
        assertEquals(state.player.getText(0), wild.getName(1));
        assertEquals(state.player.idNumber, wild.ownerId);
        PetInfo next = side(1).elementAt(0);
        command(4);
        // the last enemy caught wins the battle; the area's next two enemies come
        assertTrue(waitFor(() -> state.player.boardedPets.contains(next), 10000));
        commandMenu();
        assertNotNull(side(1).elementAt(0));
        command(3);
        assertTrue(waitFor(() -> state.stage == 11 && state.action == 10, 5000));
        assertEquals(3, state.player.carriedPets.size());
        assertTrue(state.player.carriedPets.contains(wild));
        assertFalse(state.player.carriedPets.contains(next));
    }
}
