package Pet2007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The town: walking, doors, neighbours' talk, letters, outings, and the script commands. */
public class TownTest extends GameHarness {

    /** A fresh game put on map level at (x, y) facing dir, with one pet, ready to walk. */
    private static void start(int level, int x, int y, int dir) throws Exception {
        if (state == null) {
            newGame();
            // skip the intro pages, which run on the game thread
            assertTrue(pressUntil(-7, () -> !state.boxVisible, 60000));
        }
        paused(() -> {
            state.reset();
            state.player.active = true;
            state.player.carriedPets.addElement(state.createEntry(0, 5, "x", 0, false));
            state.startBattle(level, x, y, dir, false, true);
        });
    }

    /** Stands n still on the tile right of the player, who faces it. */
    private static void besidePlayer(Pet n) throws Exception {
        paused(() -> {
            n.active = false;
            n.reset(state.player.state[0] + 1, state.player.state[1], n.frames, n.packed, 1);
            n.setDirection(3, 0);
            state.player.setDirection(1, 0);
        });
    }

    /** Walks into n, passes its greeting, moves in its option menu by keys and picks. */
    private static void talk(Pet n, int... keys) throws Exception {
        besidePlayer(n);
        press(-4);
        press(-5);
        for (int key : keys) {
            press(key);
        }
        press(-5);
    }

    /** Confirms the dialog boxes the game shows until it walks again. */
    private static void closeDialogs() throws Exception {
        for (int i = 0; i < 12 && waitForGameIn(20, "runDialog", "runMenu"); i++) {
            press(-5);
        }
    }

    private static int flagWord(int i) {
        return ((int[]) stateField("bFlags"))[i];
    }

    @Test
    public void walkingMovesTileByTileWallsStopAndADoorChangesTheMap() throws Exception {
        start(0, 1, 26, 0);
        press(-2);
        assertTrue(waitFor(() -> state.player.state[1] == 27, 2000));
        assertEquals(4, state.action);
        press(-3);
        Thread.sleep(300);
        assertEquals(1, state.player.state[0]);
        press(-4);
        press(-4);
        assertTrue(waitFor(() -> state.player.state[0] == 3, 2000));
        // the draw list follows the walk: the player and the home door at (3, 24) are drawn
        assertTrue(state.items.contains(state.player));
        assertTrue(state.queue.stream().anyMatch(o -> ((PetSprite) o).state[0] == 3
                && ((PetSprite) o).state[1] == 24 && state.items.contains(o)));
        press(-1);
        press(-1);
        press(-1);
        // the home door at (3, 24)
        assertTrue(waitFor(() -> state.stage == 2, 3000));
        assertEquals(4, state.player.state[0]);
    }

    @Test
    public void talkingToANeighbourOpensItsMenuAndTheMeeting() throws Exception {
        start(0, 5, 15, 1);
        Pet n = neighbour();
        int happy = n.getHappiness();
        talk(n);
        closeDialogs();
        assertTrue(n.ill);
        assertEquals(happy + 2, n.getHappiness());
        // one pick a day: the menu offers only 聊天 until the next day opens it again
        assertFalse(n.visible);
        paused(() -> state.setCursorPos(2, 1));
        assertTrue(waitFor(() -> n.visible, 3000));
    }

    @Test
    public void aLetterIsAcceptedDeliveredAndRewarded() throws Exception {
        start(0, 5, 15, 1);
        Pet sender = neighbour();
        // the sender draws its id as the first neighbour of a new game does, before any other pet
        // is added, with a roll of 0: the id is still one a delivery can hold in delays[0]
        Method draw = GameState.class.getDeclaredMethod("nextUniqueId");
        draw.setAccessible(true);
        Object[] pets = state.pets.toArray();
        paused(() -> {
            rolls(0);
            state.pets.removeAllElements();
            try {
                sender.health = (Byte) draw.invoke(state);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            random(new java.util.Random());
            for (Object p : pets) {
                state.pets.addElement(p);
            }
            sender.seed[0] = 1;
            sender.healthy = false;
        });
        talk(sender);
        closeDialogs();
        assertEquals(sender.health, state.player.delays[0]);
        assertEquals(2, state.player.delays[3]);
        Pet recipient = null;
        for (int i = 0; i < state.pets.size(); i++) {
            if (((Pet) state.pets.elementAt(i)).health == state.player.delays[1]) {
                recipient = (Pet) state.pets.elementAt(i);
            }
        }
        Pet to = recipient;
        // the sender leaves the tile beside the player, where the recipient is put to be met
        paused(() -> sender.reset(1, 28, sender.frames, sender.packed, 1));
        paused(() -> to.location[0] = state.scene);
        assertTrue(waitFor(() -> state.queue.contains(to), 5000));
        talk(to);
        closeDialogs();
        assertEquals(1, state.player.delays[3]);
        paused(() -> to.reset(1, 28, to.frames, to.packed, 1));
        int items = itemTotal();
        talk(sender);
        closeDialogs();
        assertEquals(0, state.player.delays[0]);
        assertEquals(items + 1, itemTotal());
        // the topic comes again: a second letter, which the sender reminds of and which is kept
        paused(() -> {
            sender.seed[0] = 1;
            sender.ill = false;
        });
        talk(sender);
        closeDialogs();
        assertEquals(2, state.player.delays[3]);
        paused(() -> sender.reset(1, 28, sender.frames, sender.packed, 1));
        talk(sender);
        String said = "";
        for (int i = 0; i < 12 && waitForGameIn(20, "runDialog"); i++) {
            said += String.join("", (String[]) canvasField("messageLines")) + "|";
            press(-5);
        }
        // 不 keeps the letter, and the reminder is not shown a second time
        assertEquals(said, 2, said.split("请尽快").length);
        assertEquals(2, state.player.delays[3]);
    }

    /** The neighbour's yes/no question: the second answer is right when the draw says so. */
    @Test
    public void aNeighboursQuestionCountsTheSecondAnswer() throws Exception {
        start(0, 5, 15, 1);
        Pet n = neighbour();
        paused(() -> {
            n.seed[0] = 2;
            n.healthy = false;
        });
        int happy = n.getHappiness();
        talk(n);
        assertTrue(pressUntil(-5, () -> gameIn("askChoice"), 20000));
        rolls(1);
        press(-2);
        press(-5);
        assertTrue(waitForGameIn(20, "runDialog"));
        random(new java.util.Random());
        closeDialogs();
        // 2 for the talk and 3 for the right answer
        assertEquals(happy + 5, n.getHappiness());
    }

    private static int itemTotal() {
        int n = 0;
        for (int i = 0; i < GameData.attributeLimit; i++) {
            n += state.player.getItemCount(i);
        }
        return n;
    }

    @Test
    public void anOutingStartsWhenTheNeighbourAsksAndEndsFromItsMenu() throws Exception {
        start(0, 5, 15, 1);
        Pet n = neighbour();
        paused(() -> {
            n.seed[0] = 5;
            n.healthy = false;
        });
        talk(n);
        closeDialogs();
        assertSame(n, state.player.child);
        assertEquals(11, state.player.partner[0]);
        assertEquals(state.stage, state.player.partner[1]);
        assertFalse(state.pets.contains(n));
        // after a won trip the partner is put down once, not again at every step
        paused(() -> state.player.partner[2] = 1);
        press(-2);
        assertEquals(1, state.queue.stream().filter(o -> o == n).count());
        int drawn = state.queue.size();
        press(-2);
        press(-1);
        assertEquals(drawn, state.queue.size());
        assertSame(n, state.player.child);
        // a save and a continue: the partner comes back as the player's child, no longer following
        paused(() -> {
            try {
                Method save = GameState.class.getDeclaredMethod("saveGame");
                save.setAccessible(true);
                assertTrue((Boolean) save.invoke(state));
                assertTrue(state.loadGame(false));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(waitFor(() -> state.action == 4, 10000));
        Pet partner = state.player.child;
        int happy = partner.getHappiness();
        // end the outing: the last option, one step up from the first
        talk(partner, -1);
        closeDialogs();
        assertNull(state.player.child);
        assertTrue(state.pets.contains(partner));
        assertEquals(happy - 5, partner.getHappiness());
    }

    /**
     * The professor, whom a script meeting last put on another map, stands inside the post office,
     * where he lives, and his talk tells the next arena challenge.
     */
    @Test
    public void theProfessorStandsInThePostOfficeAndTellsTheNextChallenge() throws Exception {
        start(0, 5, 15, 1);
        Pet p = character(2);
        // meet (action 5) with type 2: the professor at (7, 20) in the village
        paused(() -> {
            state.runCommands(new int[]{5 << 20 | 7 << 14 | 20 << 8 | 2 << 4}, 0, 0, 0, new String[]{"x"}, null);
            state.player.active = true;
        });
        assertEquals(20, p.state[1]);
        enterLevel(7, 2, 4, 1);
        assertTrue(waitFor(() -> state.queue.contains(p), 60000));
        assertTrue(p.state[0] >= 1 && p.state[0] <= 6 && p.state[1] >= 1 && p.state[1] <= 6);
        paused(() -> state.player.fatigue = 2);
        talk(p);
        String said = "";
        for (int i = 0; i < 8 && waitForGameIn(20, "runDialog"); i++) {
            said += state.message + "|";
            press(-5);
        }
        assertTrue(said, said.contains("第3场"));
    }

    /** runCommands: kind, condition on sub or obj (bit 27), action and its fields. */
    @Test
    public void scriptCommandsRunByKindConditionAndAction() throws Exception {
        start(0, 5, 15, 1);
        int setValue = 4 << 28 | 1 << 24 | 2 << 20 | 77;            // touch, if sub=1: value 77
        int onObj = 4 << 28 | 1 << 27 | 3 << 24 | 2 << 20 | 55;     // touch, if obj=3: value 55
        int flag = 8 << 28 | 10 << 20 | 37 << 1 | 1;                // timer: flag 37 on
        int go = 9 << 28 | 1 << 20 | 2 << 14 | 4 << 8 | 5 << 2 | 2; // yes: goto 2 (4,5) facing 2
        String[] msgs = {"x"};
        boolean[] r = new boolean[8];
        int[] v = new int[8];
        paused(() -> {
            r[0] = state.runCommands(new int[]{setValue}, 5, 1, 0, msgs, null);
            v[0] = state.attributes[2] & 0xffff;
            r[1] = state.runCommands(new int[]{setValue}, 4, 2, 0, msgs, null);
            v[1] = state.attributes[2] & 0xffff;
            r[2] = state.runCommands(new int[]{setValue}, 4, 1, 0, msgs, null);
            v[2] = state.attributes[2] & 0xffff;
            state.runCommands(new int[]{onObj}, 4, 3, 1, msgs, null);
            v[3] = state.attributes[2] & 0xffff;
            state.runCommands(new int[]{onObj}, 4, 1, 3, msgs, null);
            v[4] = state.attributes[2] & 0xffff;
            r[3] = state.runCommands(new int[]{flag}, 8, 7, 0, msgs, null);
            v[5] = flagWord(1);
            r[4] = state.runCommands(new int[]{flag}, 8, 5, 0, msgs, null);
            r[5] = state.runCommands(new int[]{go, setValue}, 9, 0, 0, msgs, null);
        });
        assertFalse(r[0]);
        assertEquals(0, v[0]);
        assertEquals(0, v[1]);
        assertTrue(r[2]);
        assertEquals(77, v[2]);
        assertEquals(77, v[3]);
        assertEquals(55, v[4]);
        assertFalse(r[3]);
        assertFalse(r[4]);
        assertEquals(0, v[5]);
        assertEquals(1 << 5, flagWord(1));
        assertTrue(r[5]);
        assertEquals(2, state.stage);
        assertEquals(4, state.player.state[0]);
        assertEquals(5, state.player.state[1]);
        assertEquals(2, state.player.state[9]);
        assertEquals(0, state.attributes[2] & 0xffff);
        // move the player (action 13): x from bits 10-15, y from bits 4-9
        paused(() -> state.runCommands(new int[]{8 << 28 | 13 << 20 | 6 << 10 | 3 << 4}, 8, 0, 0, msgs, null));
        assertEquals(6, state.player.state[0]);
        assertEquals(3, state.player.state[1]);
    }
}
